/*
 * Builds an access-ordered LinkedHashMap, so each get or put moves an entry to the end and the
 * eldest entry is the least recently used. After each insert, removeEldestEntry drops that entry
 * once the size passes the cap for sizeClass. The constructors differ only in initial capacity.
 */
package app.tv;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache2 extends LinkedHashMap {
	public final int sizeClass;

	public LruCache2(int sizeClass, byte _marker) {
		super(4, 0.75F, true);
		this.sizeClass = sizeClass;
	}

	public LruCache2(int sizeClass, boolean _flag) {
		super(64, 0.75F, true);
		this.sizeClass = sizeClass;
	}

	public LruCache2(int sizeClass) {
		// Initial capacity is 8 for class 2, 6 for class 3, and 2048 for every other class.
		super(sizeClass == 2 ? 8 : sizeClass == 3 ? 6 : 2048,
				0.75F,
				true // LRU
		);
		this.sizeClass = sizeClass;
	}

	public LruCache2(int sizeClass, int _id) {
		super(128, 0.75F, true);
		this.sizeClass = sizeClass;
	}

	public LruCache2(int sizeClass, char _type) {
		super();
		this.sizeClass = sizeClass;
	}

	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		// Example: with sizeClass 3, the seventh insert makes size 7, which is more than 6, so the
		// eldest entry is removed and 6 remain.
		switch (this.sizeClass) {
			case 0:
				return size() > 2048;
			case 1:
				return size() > 512;
			case 2:
				return size() > 16;
			case 3:
				return size() > 6;
			case 4:
				return size() > 4;
			case 5:
				return size() > 512;
			case 6:
				return size() > 128;
			case 7:
				return size() > 16;
			case 8:
				return size() > 3;
			case 9:
				return size() > 2048;
			case 10:
				return size() > 128;
			default:
				return size() > 128;
		}
	}
}
