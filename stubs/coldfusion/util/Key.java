// Stand-in for the host application server's Key: a name used as a map key, compared
// without regard to case.
package coldfusion.util;

import java.util.Locale;

public final class Key {
	public static final Key NAME = new Key("NAME");
	public static final Key FULLNAME = new Key("FULLNAME");
	public static final Key EXTENDS = new Key("EXTENDS");
	public static final Key PROPERTIES = new Key("PROPERTIES");
	public static final Key DEFAULT = new Key("DEFAULT");
	public static final Key TYPE = new Key("TYPE");
	public static final Key PARAMETERS = new Key("PARAMETERS");
	public static final Key REQUIRED = new Key("REQUIRED");

	private final String name;
	private final String upper;

	private Key(String name) {
		this.name = name;
		this.upper = name.toUpperCase(Locale.ROOT);
	}

	public static Key getInstance(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Key name is null");
		}
		return new Key(name);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Key && ((Key) o).upper.equals(upper);
	}

	@Override
	public int hashCode() {
		return upper.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
