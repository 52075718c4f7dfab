// Stand-in for the host application server's Cast: converts values as the language does
// (booleans from true/false/yes/no and numbers, numbers from strings, dates).
package coldfusion.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Cast {
	private Cast() {
	}

	private static ApplicationException cannot(Object o, String type) {
		return new ApplicationException("The value " + (o instanceof String ? "'" + o + "'" : String.valueOf(o))
				+ " cannot be converted to " + type + ".");
	}

	private static Object unwrap(Object o) {
		return Variable.unwrap(o);
	}

	public static boolean _boolean(Object o) {
		o = unwrap(o);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).doubleValue() != 0;
		if (o != null) {
			String s = o.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
				return false;
			try {
				return Double.parseDouble(s) != 0;
			} catch (NumberFormatException e) {
				// falls through
			}
		}
		throw cannot(o, "boolean");
	}

	public static boolean _boolean(Object o, boolean defaultValue) {
		try {
			return o == null ? defaultValue : _boolean(o);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static BigDecimal _BigDecimal(Object o) {
		o = unwrap(o);
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		if (o instanceof BigInteger)
			return new BigDecimal((BigInteger) o);
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
			return BigDecimal.valueOf(((Number) o).longValue());
		if (o instanceof Number)
			return BigDecimal.valueOf(((Number) o).doubleValue());
		if (o instanceof Boolean)
			return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
		if (o != null) {
			String s = o.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
				return BigDecimal.ONE;
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
				return BigDecimal.ZERO;
			try {
				return new BigDecimal(s);
			} catch (NumberFormatException e) {
				// falls through
			}
		}
		throw cannot(o, "numeric");
	}

	public static double _double(Object o) {
		o = unwrap(o);
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return _BigDecimal(o).doubleValue();
	}

	public static long _long(Object o) {
		o = unwrap(o);
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
			return ((Number) o).longValue();
		BigDecimal d = _BigDecimal(o);
		if (d.scale() > 0 && d.stripTrailingZeros().scale() > 0)
			return Math.round(d.doubleValue());
		return d.longValue();
	}

	public static int _int(Object o) {
		return (int) _long(o);
	}

	public static short _short(Object o) {
		return (short) _long(o);
	}

	public static byte _byte(Object o) {
		return (byte) _long(o);
	}

	public static char _char(Object o) {
		o = unwrap(o);
		if (o instanceof Character)
			return (Character) o;
		if (o instanceof Number)
			return (char) ((Number) o).intValue();
		if (o != null && o.toString().length() > 0)
			return o.toString().charAt(0);
		throw cannot(o, "char");
	}

	public static String _String(Object o) {
		o = unwrap(o);
		if (o == null)
			return "";
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
		}
		if (o instanceof Boolean)
			return (Boolean) o ? "true" : "false";
		return o.toString();
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
			"EEE MMM dd HH:mm:ss zzz yyyy" };

	public static Date _Date(Object o) {
		o = unwrap(o);
		if (o instanceof Date)
			return (Date) o;
		if (o instanceof java.time.LocalDateTime)
			return Timestamp.valueOf((java.time.LocalDateTime) o);
		if (o instanceof java.time.LocalDate)
			return java.sql.Date.valueOf((java.time.LocalDate) o);
		if (o instanceof Number)
			return new Date(((Number) o).longValue());
		if (o != null) {
			String s = o.toString().trim();
			for (String f : DATE_FORMATS) {
				SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.US);
				fmt.setLenient(false);
				try {
					return fmt.parse(s);
				} catch (ParseException e) {
					// next format
				}
			}
		}
		throw cannot(o, "date");
	}

	/** Converts o to the Java class type; values already of that type, and null, stay as they are. */
	public static Object _cast(Object o, Class type) {
		o = unwrap(o);
		if (o == null || type == null || type.isInstance(o))
			return o;
		if (type == String.class)
			return _String(o);
		if (type == Integer.class || type == int.class)
			return _int(o);
		if (type == Long.class || type == long.class)
			return _long(o);
		if (type == Double.class || type == double.class)
			return _double(o);
		if (type == Float.class || type == float.class)
			return (float) _double(o);
		if (type == Short.class || type == short.class)
			return _short(o);
		if (type == Byte.class || type == byte.class)
			return _byte(o);
		if (type == Boolean.class || type == boolean.class)
			return _boolean(o);
		if (type == Character.class || type == char.class)
			return _char(o);
		if (type == BigDecimal.class)
			return _BigDecimal(o);
		if (type == BigInteger.class)
			return _BigDecimal(o).toBigInteger();
		if (type == Number.class)
			return _BigDecimal(o);
		if (type == Timestamp.class)
			return new Timestamp(_Date(o).getTime());
		if (type == java.sql.Date.class)
			return new java.sql.Date(_Date(o).getTime());
		if (type == java.sql.Time.class)
			return new java.sql.Time(_Date(o).getTime());
		if (type == Date.class)
			return _Date(o);
		if (type == java.util.Calendar.class) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTime(_Date(o));
			return c;
		}
		if (type == byte[].class && o instanceof String)
			return ((String) o).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (type == Object.class)
			return o;
		throw cannot(o, type.getName());
	}

	/**
	 * Converts a property default to the declared property type (numeric, boolean, string, date
	 * and the ORM type names); an unknown or null type leaves the value as it is.
	 */
	public static Object _typedDefault(Object value, String propType) {
		value = unwrap(value);
		if (value == null || propType == null)
			return value;
		switch (propType.trim().toLowerCase(Locale.ROOT)) {
		case "numeric":
		case "double":
		case "float":
			return _double(value);
		case "int":
		case "integer":
			return _int(value);
		case "long":
			return _long(value);
		case "short":
			return _short(value);
		case "byte":
			return _byte(value);
		case "big_decimal":
		case "bigdecimal":
			return _BigDecimal(value);
		case "big_integer":
		case "biginteger":
			return _BigDecimal(value).toBigInteger();
		case "boolean":
		case "yes_no":
		case "true_false":
			return _boolean(value);
		case "string":
		case "text":
		case "character":
		case "char":
			return _String(value);
		case "date":
		case "datetime":
		case "timestamp":
			return _Date(value);
		default:
			return value;
		}
	}
}
