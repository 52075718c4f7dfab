// Stand-in for the host application server's AttributeCollection: an ordered map whose keys
// (String or Key, matched by name without regard to case) keep the spelling first written.
package coldfusion.runtime;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AttributeCollection extends AbstractMap<Object, Object> implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/** lower-cased name -> entry holding the key as first written (a String) and the value */
	private final LinkedHashMap<String, SimpleEntry<Object, Object>> map = new LinkedHashMap<>();

	public AttributeCollection() {
	}

	public AttributeCollection(Map<?, ?> m) {
		if (m != null)
			putAll(m);
	}

	static String norm(Object key) {
		return String.valueOf(key).toLowerCase(Locale.ROOT);
	}

	@Override
	public Object get(Object key) {
		SimpleEntry<Object, Object> e = map.get(norm(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(norm(key));
	}

	@Override
	public Object put(Object key, Object value) {
		String n = norm(key);
		SimpleEntry<Object, Object> e = map.get(n);
		if (e != null)
			return e.setValue(value);
		map.put(n, new SimpleEntry<>(String.valueOf(key), value));
		return null;
	}

	@Override
	public Object remove(Object key) {
		SimpleEntry<Object, Object> e = map.remove(norm(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		return new AbstractSet<Entry<Object, Object>>() {
			public Iterator<Entry<Object, Object>> iterator() {
				Iterator<SimpleEntry<Object, Object>> it = map.values().iterator();
				return new Iterator<Entry<Object, Object>>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Entry<Object, Object> next() {
						return it.next();
					}

					public void remove() {
						it.remove();
					}
				};
			}

			public int size() {
				return map.size();
			}
		};
	}

	/** A shallow copy of the same class when it has a no-argument constructor. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		AttributeCollection copy;
		try {
			copy = getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			copy = new AttributeCollection();
		}
		copy.putAll(this);
		return copy;
	}
}
