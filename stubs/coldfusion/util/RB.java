// Stand-in for the host application server's RB: message texts from the bundle "RB" in the
// caller's package, formatted with java.text.MessageFormat.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class RB {
	private RB() {
	}

	/**
	 * @param caller a Class or an instance; its package names the bundle and its class loader loads it
	 * @return the formatted text, or the key itself when the bundle or the key is missing
	 */
	public static String getString(Object caller, String key, Object... args) {
		Class<?> c = caller instanceof Class ? (Class<?>) caller : caller.getClass();
		String text;
		try {
			String pkg = c.getPackageName();
			ResourceBundle bundle = ResourceBundle.getBundle(pkg.isEmpty() ? "RB" : pkg + ".RB", Locale.getDefault(),
					c.getClassLoader() != null ? c.getClassLoader() : ClassLoader.getSystemClassLoader());
			text = bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		// always formatted, so quoting in the texts ('' for an apostrophe) reads the same with or without arguments
		try {
			return MessageFormat.format(text, args == null ? new Object[0] : args);
		} catch (IllegalArgumentException badPattern) {
			return text;
		}
	}
}
