// Stand-in for the host application server's NeoException: the unchecked base of the host's
// errors. Without a message it renders its class name and public fields.
package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class NeoException extends RuntimeException {
	protected Throwable rootCause;
	protected String msg;
	protected String detail;
	protected Locale locale = Locale.getDefault();

	public NeoException() {
	}

	public NeoException(Throwable rootCause) {
		this.rootCause = rootCause;
	}

	public String getDetail() {
		return detail;
	}

	public Throwable getRootCause() {
		return rootCause;
	}

	@Override
	public synchronized Throwable getCause() {
		return rootCause == this ? null : rootCause;
	}

	/** Text of key in the RB bundle of caller's package (the key itself when missing). */
	public String getString(Object caller, String key, Locale locale) {
		return RB.getString(caller, key);
	}

	@Override
	public String getMessage() {
		if (msg != null)
			return msg;
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				sb.append(' ').append(f.getName()).append('=').append(f.get(this));
			} catch (IllegalAccessException e) {
				// not readable: left out
			}
		}
		String d;
		try {
			d = getDetail();
		} catch (RuntimeException e) {
			d = detail;
		}
		if (d != null)
			sb.append(": ").append(d);
		if (rootCause != null && rootCause != this)
			sb.append(" (cause: ").append(rootCause).append(')');
		return sb.toString();
	}
}
