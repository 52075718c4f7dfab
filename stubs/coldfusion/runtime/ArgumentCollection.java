// Stand-in for the host application server's ArgumentCollection: a function's arguments in
// order, by name (case-insensitive).
package coldfusion.runtime;

import java.util.Iterator;

public class ArgumentCollection extends AttributeCollection {
	private static final long serialVersionUID = 1L;

	public ArgumentCollection() {
	}

	/** Names the i-th value after names[i], or after its position (1, 2, ...) when unnamed. */
	public ArgumentCollection(String[] names, Object[] values) {
		if (values != null)
			for (int i = 0; i < values.length; i++)
				put(names != null && i < names.length ? names[i] : String.valueOf(i + 1), values[i]);
	}

	public Object get(String name) {
		return super.get(name);
	}

	public Iterator valuesIterator() {
		return values().iterator();
	}
}
