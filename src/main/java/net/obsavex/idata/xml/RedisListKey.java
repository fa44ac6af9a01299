/*
 * Identifies one slice of a Redis list by key and start and end indexes; it serves as the cache
 * key for fetched ranges and can carry an LLEN size.
 */
package net.obsavex.idata.xml;

import org.apache.commons.lang3.StringUtils;

public class RedisListKey {
	private String key;
	private int startIndex;
	private int endIndex;
	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public RedisListKey(String key, int start, int end) {
		this.key = key;
		this.startIndex = start;
		this.endIndex = end;
	}

	@Override
	public int hashCode() {
		// Hash and equality use key, start and end only, never size. A null key hashes like an
		// empty one but equals only another null key.
		return StringUtils.defaultString(key).hashCode() + startIndex + endIndex + 10;
	}

	@Override
	public boolean equals(Object o) {
		RedisListKey other = (o instanceof RedisListKey) ? (RedisListKey) o : null;
		if (other == null)
			return false;
		if (this.startIndex == other.startIndex && this.endIndex == other.endIndex
				&& StringUtils.equals(this.key, other.key)) {
			return true;
		}
		return false;
	}

	public String getKey() {
		return key;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
