// Stand-in for the host application server's Utils: canonical file names and the reading of
// a struct literal such as {a='x', b=2}.
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Utils {
	private Utils() {
	}

	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	public static String getCanonicalPath(String path) {
		return getCanonicalFile(new File(path)).getPath();
	}

	/**
	 * Reads "{name=value, name2='quoted, value'}" (braces optional; ':' also accepted as the
	 * separator; values in single or double quotes may hold commas). Keys keep their case.
	 *
	 * @throws IllegalArgumentException for an entry without a separator or an unclosed quote
	 */
	public static Map<String, String> parseStructString(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		String s = text.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1);
		}
		int i = 0;
		int n = s.length();
		while (i < n) {
			while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) {
				i++;
			}
			if (i >= n) {
				break;
			}
			int sep = i;
			while (sep < n && s.charAt(sep) != '=' && s.charAt(sep) != ':') {
				sep++;
			}
			if (sep >= n) {
				throw new IllegalArgumentException("Invalid struct string: " + text);
			}
			String name = unquote(s.substring(i, sep).trim());
			i = sep + 1;
			while (i < n && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			String value;
			if (i < n && (s.charAt(i) == '\'' || s.charAt(i) == '"')) {
				char q = s.charAt(i);
				int end = s.indexOf(q, i + 1);
				if (end < 0) {
					throw new IllegalArgumentException("Unclosed quote in struct string: " + text);
				}
				value = s.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = s.indexOf(',', i);
				end = end < 0 ? n : end;
				value = s.substring(i, end).trim();
				i = end;
			}
			result.put(name, value);
		}
		return result;
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(s.length() - 1) == s.charAt(0)) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
