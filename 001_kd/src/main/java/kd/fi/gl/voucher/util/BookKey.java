/*
 * Identifies a book by org id and book-type id, taken from either a balance-log key or a cash-flow
 * log key, so logs of both kinds can share one book lookup. equals and hashCode use exactly these
 * two longs.
 */
package kd.fi.gl.voucher.util;

import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLogKey;

public class BookKey {
	private long orgId;
	private long bookTypeId;

	BookKey(BalanceLogKey key) {
		this.orgId = key.getOrgId();
		this.bookTypeId = key.getBookTypeId();
	}

	public BookKey(CashflowLogKey key) {
		this.orgId = key.getOrgId();
		this.bookTypeId = key.getBookTypeId();
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XOR of its high and low halves, then mixed in with
		// prime 31.
		result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
		result = prime * result + (int) (orgId ^ (orgId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a plain BookKey.
		if (getClass() != obj.getClass())
			return false;
		BookKey other = (BookKey) obj;
		if (bookTypeId != other.bookTypeId)
			return false;
		if (orgId != other.orgId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BookKey [orgId=" + orgId + ", bookTypeId=" + bookTypeId + "]";
	}

}
