/*
 * Converts balances when a chart-of-accounts version for an org and book type is enabled or
 * disabled, and looks up the versions, account tables, periods and accounts that conversion needs.
 * The transfer entry points first check that the book belongs to a business unit. They then wrap
 * their arguments in an AccountRefContext and pick a transfer implementation by BalTransferType.
 * The rest are stateless queries over gl_book_version, gl_accountbook and bd_accountview, plus key
 * builders and two lazily cached boundary dates held in static fields.
 */
package kd.fi.gl.accountref.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AccountRefContext;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.transferbal.AcccurrentBalTransfer;
import kd.fi.gl.accountref.transferbal.AcctBalanceBalTransfer;
import kd.fi.gl.accountref.transferbal.DefaultBalTransfer;
import kd.fi.gl.accountref.transferbal.IAccountRefBalTransfer;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目表版本余额转换及版本信息查询工具类
 **/
public class BalanceTransferUtils {
	/**
	 * Lazily set by getEndDate and then shared by every caller; callers must not mutate the
	 * returned Date.
	 */
	private static Date endDate;
	/**
	 * Lazily set by getInitBeginDate and then shared, with the same rule as endDate.
	 */
	private static Date initBegindate;

	public static void transfer(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef,
			BalTransferType type) {
		// The book is looked up by both org and book type; a missing gl_accountbook row counts as
		// not a business unit, so nothing is converted.
		if (!isBizUnit(orgId, bookTypeId)) {
			return;
		}
		AccountRefContext context = buildContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
		IAccountRefBalTransfer accountRefBalTrans = getTransBalConstructor(context, type);
		accountRefBalTrans.transBal();
	}

	public static void transBalWithoutBalLock(Long orgId, Long bookTypeId, Date date, Long periodId,
			AccountTableRef acctTblRef, BalTransferType type) {
		if (!isBizUnit(orgId, bookTypeId)) {
			return;
		}
		AccountRefContext context = buildContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
		IAccountRefBalTransfer accountRefBalTrans = getTransBalConstructor(context, type);
		// Same flow as transfer, but ends in the implementation's variant that skips the balance
		// lock.
		accountRefBalTrans.transBalWithoutBalLock();
	}

	public static String getBalTranferKey(Long orgId, Long bookTypeId, Long accountTableId) {
		// Joins the three ids with hyphens, e.g. 1, 2, 3 gives "1-2-3"; a null id appears as
		// "null".
		return orgId + "-" + bookTypeId + "-" + accountTableId;
	}

	/**
	 * orgId is a primitive here, so a null Long passed by a caller fails on unboxing.
	 */
	private static boolean isBizUnit(long orgId, Long bookTypeId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter qBTFilter = new QFilter("bookstype", "=", bookTypeId);
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "isbizunit", new QFilter[] { qFilter, qBTFilter });
		if (dyn == null) {
			return false;
		}
		return dyn.getBoolean("isbizunit");
	}

	public static void unTransfer(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef,
			BalTransferType type) {
		// Unlike transfer, this check uses only the org through AccSysUtil, not the book type.
		if (!AccSysUtil.isBizUnit(orgId)) {
			return;
		}
		AccountRefContext context = buildContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
		IAccountRefBalTransfer accountRefBalTrans = getTransBalConstructor(context, type);
		accountRefBalTrans.unTransBal();
	}

	private static IAccountRefBalTransfer getTransBalConstructor(AccountRefContext context, BalTransferType type) {
		// Only ACCOUNTBALANCE and ACCCURRENT get dedicated classes; every other value, including
		// null, falls through to DefaultBalTransfer.
		if (BalTransferType.ACCOUNTBALANCE == type) {
			return new AcctBalanceBalTransfer(context);
		} else if (BalTransferType.ACCCURRENT == type) {
			return new AcccurrentBalTransfer(context);
		}
		return new DefaultBalTransfer(context);
	}

	private static AccountRefContext buildContext(Long orgId, Long bookTypeId, Date date, Long periodId,
			AccountTableRef acctTblRef, BalTransferType type) {
		return new AccountRefContext(orgId, bookTypeId, date, periodId, acctTblRef, type);
	}

	public static String getAccountBalanceKey(Object accountId, Object currencyId, Object assgrpId, Object measureUnitId) {
		// Comma-joined balance dimension key, e.g. account 100, currency 1, assist group 0, unit 5
		// gives "100,1,0,5"; nulls render as "null".
		StringBuilder balKey = new StringBuilder();
		balKey.append(accountId);
		balKey.append(",");
		balKey.append(currencyId);
		balKey.append(",");
		balKey.append(assgrpId);
		balKey.append(",");
		balKey.append(measureUnitId);
		return balKey.toString();
	}

	public static String getAcccurrentKey(Object vchEntryId) {
		// vchEntryId must be non-null, or toString throws.
		return vchEntryId.toString();
	}

	@SdkDeprecated
	public static Date getEndDate() {
		// The check and the assignment are not synchronized, so concurrent first calls may each
		// parse; they store equal values.
		if (endDate != null) {
			return endDate;
		}
		try {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			// Parsed in the JVM default time zone, so the instant is midnight local time.
			return endDate = dt.parse("2999-12-31");
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "BalanceTransferUtils_0", "fi-gl-common", new Object[0]));
		}
	}

	public static Date getInitBeginDate() {
		if (initBegindate != null) {
			return initBegindate;
		}
		try {
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
			return initBegindate = dt.parse("1900-01-01");
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期解析异常", "BalanceTransferUtils_0", "fi-gl-common", new Object[0]));
		}
	}

	@SdkDeprecated
	public static QFilter getAccountRefFilter(Date bookDate) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date effectiveDate = null;
		try {
			// Formatting and reparsing with a day-only pattern drops the time, so a 15:30 value
			// becomes 00:00 of the same day; on a parse failure the error is only logged and
			// effectiveDate stays null.
			effectiveDate = simpleDateFormat.parse(simpleDateFormat.format(bookDate));
		} catch (ParseException e) {
			GLUtil.printError(e);
		}
		// Half-open range: a version ending on the book date is excluded, and one starting on it
		// is included.
		return new QFilter("startdate", "<=", effectiveDate).and(new QFilter("enddate", ">", effectiveDate));
	}

	@SdkDeprecated
	public static boolean isAccountTableVersion(Long orgId, Long bookTypeId) {
		// True when at least one version row exists for the org and book type, whatever its dates.
		return QueryServiceHelper.exists("gl_book_version", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId) });
	}

	public static Set<Long> queryEffectivePeriod(Long orgId, Long bookTypeId) {
		Set<Long> periods = new HashSet<>(8);
		// The DataSet is closed by try-with-resources, and the set collapses versions that share
		// an enable period.
		try (DataSet dSet = QueryServiceHelper.queryDataSet("BalanceTransferUtils.queryEffectiveBookInfo", "gl_book_version", "enableperiod", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId) }, null)) {
			for (Row row : dSet) {
				periods.add(row.getLong("enableperiod"));
			}
		}
		return periods;
	}

	/**
	 * 查询所有科目表版本相关科目表
	 */
	public static Set<Long> queryAccountTableIds(Long orgId, Long bookTypeId) {
		Map<Object, DynamicObject> bookVersions = queryBookVersions(orgId, bookTypeId);
		Set<Long> acctTblIds = new HashSet<>(8);
		// With no version rows, the only table is the one the accounting system assigns to the
		// book; if that book is absent, the set stays empty.
		if (bookVersions == null || bookVersions.isEmpty()) {
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			if (bookInfo != null) {
				acctTblIds.add(bookInfo.getAccountTableId());
			}
		} else {
			for (DynamicObject bookVersion : bookVersions.values()) {
				// Both sides of each version are added, so a chain A to B then B to C yields {A,
				// B, C}.
				acctTblIds.add(bookVersion.getLong("oldaccttab.id"));
				acctTblIds.add(bookVersion.getLong("accounttable.id"));
			}
		}

		return acctTblIds;
	}

	private static Map<Object, DynamicObject> queryBookVersions(Long orgId, Long bookTypeId) {
		return BusinessDataServiceHelper.loadFromCache("gl_book_version", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId) });
	}

	public static DynamicObject queryEffectiveVersionInfo(Long orgId, Long bookTypeId, Long period) {
		return BusinessDataServiceHelper.loadSingleFromCache("gl_book_version", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId), new QFilter("enableperiod", "=", period) });
	}

	public static Map<Object, DynamicObject> queryVersionInfosByDate(Long orgId, Long oldAcctTblId, Long newAcctTblId, Date date) {
		// Matches versions for the old-to-new table pair active on date, with enabledate <= date <
		// disabledate; book type is not filtered.
		return BusinessDataServiceHelper.loadFromCache("gl_book_version", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("enabledate", "<=", date), new QFilter("disabledate", ">", date), new QFilter("oldaccttab", "=", oldAcctTblId), new QFilter("accounttable", "=", newAcctTblId) });
	}

	public static Map<Long, DynamicObject> queryAccountInfos(Set<Long> accountIds, boolean isAccCheck) {
		DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
		Map<Long, DynamicObject> results = new HashMap<>(accounts.length);
		for (DynamicObject account : accounts) {
			// When isAccCheck is set, accounts whose accheck flag is false are left out of the
			// map.
			if (isAccCheck) {
				Boolean accheck = account.getBoolean("accheck");
				if (!accheck) {
					continue;
				}
			}
			results.put(account.getLong("id"), account);
		}
		return results;
	}

	public static GLAccountRefUtil.AccountBookCheckResult getEnableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef, boolean isEnable) {
		// When old and new tables are the same, isEnable is ignored, and every business-unit book
		// of the org using that table is returned.
		if (accountTableRef.getNewAccountTableId() == accountTableRef.getOldAccountTableId()) {
			GLAccountRefUtil.AccountBookCheckResult accountBookCheckResult = new GLAccountRefUtil.AccountBookCheckResult();
			try (DataSet dSet = QueryServiceHelper.queryDataSet("BalanceTransferUtils.getEnableableAccountBook", "gl_accountbook", "id", new QFilter[] { new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableRef.getOldAccountTableId()), new QFilter("isbizunit", "=", true) }, null)) {
				for (Row row : dSet) {
					AccountBookInfo bookInfo = new AccountBookInfo(row.getLong("id"));
					// The current period is the one containing enableDate for the book's own
					// period type; if none exists, the book is still added with its period left
					// unset.
					DynamicObject period = GLUtil.getPeriodByDate(enableDate, bookInfo.getPeriodTypeId());
					if (period != null) {
						bookInfo.setCurPeriodId(period.getLong("id"));
					}
					accountBookCheckResult.addBook(bookInfo);
				}
			}
			return accountBookCheckResult;
		}
		// For different tables, the choice between enabling and disabling is delegated to
		// GLAccountRefUtil.
		if (isEnable) {
			return GLAccountRefUtil.getEnableableAccountBook(orgId, enableDate, accountTableRef);
		} else {
			return GLAccountRefUtil.getDisableableAccountBook(orgId, enableDate, accountTableRef);
		}
	}
}
