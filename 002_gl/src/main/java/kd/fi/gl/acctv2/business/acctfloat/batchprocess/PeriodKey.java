/*
 * Hash key for a period range within a book type and account table. The constructor reads the
 * first and last period ids to build a cached hash, while equality compares the whole period array
 * element by element.
 */
package kd.fi.gl.acctv2.business.acctfloat.batchprocess;

import java.util.Arrays;
import java.util.Objects;

public class PeriodKey {

	private long bookTypeId;
	private long accountTableId;
	private Long[] periodIds;
	private int hashcode;

	public long getBookTypeId() {
		return bookTypeId;
	}

	/**
	 * Neither setter recomputes the cached hash, so these fields must not change while the key
	 * sits in a hash-based collection.
	 */
	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	/**
	 * The array must be non-empty: the constructor calls this and getStartPeriodId, so an empty
	 * array fails at construction.
	 */
	public final long getEndPeriodId() {
		return periodIds[periodIds.length - 1];
	}

	public final long getStartPeriodId() {
		return periodIds[0];
	}

	public PeriodKey(long bookTypeId, long accountTableId, Long[] periodIds) {
		this.bookTypeId = bookTypeId;
		this.accountTableId = accountTableId;
		this.periodIds = periodIds;
		long startPeriodId = getStartPeriodId();
		long endPeriodId = getEndPeriodId();
		// Only the first and last ids feed the hash. Element-equal arrays always share them, so
		// hashing agrees with equals; [1,2,3] and [1,5,3] share a hash but are not equal.
		this.hashcode = calcHashCode(bookTypeId, accountTableId, startPeriodId, endPeriodId);

	}

	private static int calcHashCode(long bookTypeId, long accountTableId, long startPeriodId, long endPeriodId) {
		return Objects.hash(bookTypeId, accountTableId, startPeriodId, endPeriodId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PeriodKey that = (PeriodKey) o;
		return equals(this, that.bookTypeId, that.accountTableId, that.periodIds);
	}

	public static boolean equals(PeriodKey keyObject, long bookTypeId, long accountTableId, Long[] periodIds) {
		return Objects.equals(keyObject.bookTypeId, bookTypeId) &&
				Objects.equals(keyObject.accountTableId, accountTableId) &&
				Arrays.equals(keyObject.periodIds, periodIds);
	}

	@Override
	public int hashCode() {
		return hashcode;
	}

	@Override
	public String toString() {
		return "BalanceKey{" +
				"bookTypeId=" + bookTypeId +
				", accountTableId=" + accountTableId +
				", periodId=" + Arrays.toString(periodIds) +
				'}';
	}
}
