// Stand-in for the host application server's CaseInsensitiveHashtable: a synchronized map whose
// String (or Key) keys are matched without regard to case.
package coldfusion.util;

import java.util.Map;
import java.util.Set;

public class CaseInsensitiveHashtable<K, V> extends CaseInsensitiveMap<K, V> {
	public CaseInsensitiveHashtable() {
	}

	public CaseInsensitiveHashtable(Map<? extends K, ? extends V> m) {
		super(m);
	}

	@Override public synchronized V get(Object key) { return super.get(key); }
	@Override public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
	@Override public synchronized V put(K key, V value) { return super.put(key, value); }
	@Override public synchronized V remove(Object key) { return super.remove(key); }
	@Override public synchronized int size() { return super.size(); }
	@Override public synchronized void clear() { super.clear(); }
	@Override public synchronized Set<Entry<K, V>> entrySet() { return super.entrySet(); }
}
