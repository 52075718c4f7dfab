// Stand-in for the host application server's CaseInsensitiveMap: String (or Key) keys are
// matched without regard to case; iteration shows each key as first written.
package coldfusion.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveMap<K, V> extends AbstractMap<K, V> implements Cloneable, java.io.Serializable {
	/** Folded key -> entry holding the original key and the value. */
	private LinkedHashMap<Object, Entry<K, V>> entries = new LinkedHashMap<>();

	public CaseInsensitiveMap() {
	}

	public CaseInsensitiveMap(Map<? extends K, ? extends V> m) {
		if (m != null) {
			putAll(m);
		}
	}

	/** Strings and Keys fold to their upper-cased name; any other key is used as it is. */
	static Object fold(Object key) {
		if (key instanceof Key) {
			key = ((Key) key).getName();
		}
		if (key instanceof String) {
			return ((String) key).toUpperCase(Locale.ROOT);
		}
		return key;
	}

	@Override
	public V get(Object key) {
		Entry<K, V> e = entries.get(fold(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(fold(key));
	}

	@Override
	public V put(K key, V value) {
		Object f = fold(key);
		Entry<K, V> e = entries.get(f);
		if (e == null) {
			entries.put(f, new SimpleEntry<>(key, value));
			return null;
		}
		return e.setValue(value);
	}

	@Override
	public V remove(Object key) {
		Entry<K, V> e = entries.remove(fold(key));
		return e == null ? null : e.getValue();
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public void clear() {
		entries.clear();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public Iterator<Entry<K, V>> iterator() {
				return entries.values().iterator();
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException {
		CaseInsensitiveMap<K, V> copy = (CaseInsensitiveMap<K, V>) super.clone();
		copy.entries = new LinkedHashMap<>();
		copy.putAll(this);
		return copy;
	}
}
