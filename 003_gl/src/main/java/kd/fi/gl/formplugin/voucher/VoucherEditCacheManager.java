package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IPageCache;

/**
 * Values the voucher edit form keeps between requests, in its page cache under keys of its own.
 */
public class VoucherEditCacheManager {

	/**
	 * The prefix keeps these keys apart from other entries of the same page cache; "rate" is
	 * stored as "VoucherEdit#rate".
	 */
	private static final String PREFIX = "VoucherEdit#";

	private final IPageCache pageCache;

	public VoucherEditCacheManager(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public String get(String key) {
		return pageCache.get(PREFIX + key);
	}

	public void set(String key, String value) {
		pageCache.put(PREFIX + key, value);
	}

	public void removeCache(String key) {
		pageCache.remove(PREFIX + key);
	}
}
