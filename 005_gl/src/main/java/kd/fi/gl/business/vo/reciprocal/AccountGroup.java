/*
 * Key that groups data by organisation, book type, account table, account and currency. The five
 * ids are assigned only in the constructor, reached directly or through of, and no setters exist.
 * hashCode and equals both use all five, so instances can serve as map keys or set members.
 */
package kd.fi.gl.business.vo.reciprocal;

import java.util.Objects;

/**
 * 数据分组比较处理类
 */
public class AccountGroup {

	private long orgId;

	private long bookTypeId;

	private long acctTableId;

	private long accountId;

	private long currencyId;

	public static AccountGroup of(long orgId, long bookTypeId, long acctTableId, long accountId, long currencyId){
		return new AccountGroup(orgId, bookTypeId, acctTableId, accountId, currencyId);
	}

	public AccountGroup(long orgId, long bookTypeId, long acctTableId, long accountId, long currencyId) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.acctTableId = acctTableId;
		this.accountId = accountId;
		this.currencyId = currencyId;
	}

	public long getOrgId() {
		return this.orgId;
	}

	public long getBookTypeId() {
		return this.bookTypeId;
	}

	public long getAcctTableId() {
		return this.acctTableId;
	}

	public long getAccountId() {
		return this.accountId;
	}

	public long getCurrencyId() {
		return this.currencyId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each long's high 32 bits into its low ones before the multiply-by-31 mix; for
		// orgId=1 and the rest 0 the result runs 32, 992, 30752, 953312, 29552672.
		result = prime * result + (int) (orgId ^ (orgId >>> 32));
		result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
		result = prime * result + (int) (acctTableId ^ (acctTableId >>> 32));
		result = prime * result + (int) (accountId ^ (accountId >>> 32));
		result = prime * result + (int) (currencyId ^ (currencyId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Requires the exact same class, so a subclass instance compares unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}

		AccountGroup other = (AccountGroup) obj;
		// Objects.equals boxes the longs to Long, which compares by value, so this is a plain
		// numeric comparison.
		if (!Objects.equals(this.orgId,other.orgId)) {
			return false;
		}

		if (!Objects.equals(this.bookTypeId,other.bookTypeId)) {
			return false;
		}

		if (!Objects.equals(this.acctTableId,other.acctTableId)) {
			return false;
		}

		if (!Objects.equals(this.accountId,other.accountId)) {
			return false;
		}
		if (!Objects.equals(this.currencyId,other.currencyId)) {
			return false;
		}
		return true;
	}
}
