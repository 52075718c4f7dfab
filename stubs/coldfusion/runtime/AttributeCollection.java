// Stand-in for the host application server's AttributeCollection: an ordered map whose keys
// (String or Key, matched by name without regard to case) keep the spelling first written.
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.Map;

public class AttributeCollection extends CaseInsensitiveMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public AttributeCollection() {
	}

	public AttributeCollection(Map<?, ?> m) {
		if (m != null)
			putAll(m);
	}

	/** A Key is kept under its name, so the keys read back are Strings. */
	@Override
	public Object put(Object key, Object value) {
		return super.put(key instanceof Key ? ((Key) key).getName() : key, value);
	}
}
