/*
 * Checks which general-ledger account books of one organization may switch from an old account
 * table to a new one on a given enable date, and which may be switched back. Both public methods
 * build an AccountBookCheckResult inside ThreadCache, keyed by organization, enable date and old
 * account table id. Each method loads account books and book-version records, runs checks on each
 * book that add error messages and set success to false, then clears the book list on any failure
 * or adds more books on success. The private helpers wrap period lookup and the loading of
 * business data.
 */
package kd.fi.gl.accountref.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;

public class GLAccountRefUtil {
	
	
	/**
	 * Only static helpers live here, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private GLAccountRefUtil() {}


	/**
	 * 获取可启用的账簿
	 * @param orgId 组织id
	 * @param enableDate 启用日期
	 */
	public static AccountBookCheckResult getEnableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef) {
		// The old table id is used twice: as part of the cache key and as the filter that selects
		// the books to check.
		long oldAccountTableId = accountTableRef.getOldAccountTableId();
		// The key holds only orgId, enableDate and the old table id, so the new table id and the
		// account id sets of accountTableRef do not affect which cached entry is used.
		return (AccountBookCheckResult) ThreadCache.get(ThreadCacheKey.getEnableableAccountBookKey(orgId, enableDate, oldAccountTableId), () -> {
			AccountBookCheckResult accountBookCheckResult = new AccountBookCheckResult();
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("org", "=", orgId);
			qfBuilder.add("accounttable", "=", oldAccountTableId);
			// Loads every book of the organization that currently uses the old account table, with
			// the fields the later checks read.
			DynamicObject[] accountBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(), "org", "curperiod", "bookstype", "accounttable",
					"isbizunit", "periodtype");
			for(DynamicObject accountBook : accountBooks) {
				long bookTypeId = accountBook.getLong("bookstype_id");
				// Business-unit books must also have their current period be the last adjustment
				// period of its year, and that period must contain the enable date.
				if(accountBook.getBoolean("isbizunit")) {
					long curPeriodId = accountBook.getLong(GLField.id_("curperiod"));
					String errorMsg = isTheYearLastAdjustPeriod(curPeriodId,enableDate);
					if(StringUtils.isNotBlank(errorMsg)) {
						accountBookCheckResult.addErrorMsg(String.format(
								ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
								accountBook.getString("org.name"), accountBook.getString("bookstype.name"),errorMsg));
						accountBookCheckResult.setSuccess(false);
					}
				}
				
				// Finds the period of this book's period type that contains enableDate, and a null
				// result means no such period exists. Its id becomes the enable period used by the
				// version and voucher checks below.
				DynamicObject periodDO = GLUtil.getPeriodByDate(enableDate, accountBook.getLong("periodtype_id"));
				if(Objects.isNull(periodDO)) {
					accountBookCheckResult.addErrorMsg(String.format(
							ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
							accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
							ResManager.loadKDString("启用日期对应的期间不存在。", "GLAccountRefUtil_1", "fi-gl-common")));
					accountBookCheckResult.setSuccess(false);
				}
				else {
					long enablePeriod = periodDO.getLong("id");
					// qfBuilder is reused, so it must be cleared first, or the org and
					// accounttable conditions from the book query would still be applied to
					// gl_book_version.
					qfBuilder.clear();
					qfBuilder.add("org", "=", orgId);
					qfBuilder.add("booktype", "=", bookTypeId);
					qfBuilder.add("enableperiod", "=", enablePeriod);
					// A version record that already starts in this period for the same
					// organization and book type blocks the book.
					if(QueryServiceHelper.exists("gl_book_version", qfBuilder.toArray())) {
						accountBookCheckResult.addErrorMsg(String.format(
								ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
								accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
								ResManager.loadKDString("启用日期对应的期间存在版本化记录。", "GLAccountRefUtil_2", "fi-gl-common")));
						accountBookCheckResult.setSuccess(false);
					}
					else if(accountBook.getBoolean("isbizunit")) {
						qfBuilder.clear();
						qfBuilder.add("org", "=", orgId);
						qfBuilder.add("booktype", "=", bookTypeId);
						qfBuilder.add("entries.account", "in", accountTableRef.getOldAccountIdSet());
						qfBuilder.add("period", ">=", enablePeriod);
						// When the accversionupdatevoucher parameter is on (the default is false),
						// vouchers that use the source accounts no longer block enabling.
						boolean autoUpdateFutureVoucher = SystemParamHelper.getBooleanParam("accversionupdatevoucher", orgId, false);
						if(!autoUpdateFutureVoucher && VoucherQueryUtils.exists(qfBuilder.toArray())) {
							accountBookCheckResult.addErrorMsg(String.format(
									ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
									accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
									ResManager.loadKDString("在启用期间及以后期间存在使用源科目的凭证。", "GLAccountRefUtil_3", "fi-gl-common")));
							accountBookCheckResult.setSuccess(false);
						}
						// Reciprocal initialization must have ended at the enable period, as
						// ReciprocalUtils reports it.
						boolean isACEndInit = ReciprocalUtils.isEndInit(orgId, bookTypeId, enablePeriod);
						if(!isACEndInit) {
							accountBookCheckResult.addErrorMsg(String.format(
									ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
									accountBook.getString("org.name"), accountBook.getString("bookstype.name"),
									ResManager.loadKDString("在启用期间还未结束往来初始化或存在往来初始化业务。", "GLAccountRefUtil_4", "fi-gl-common")));
							accountBookCheckResult.setSuccess(false);
						}
					}
				}
				if(accountBookCheckResult.getCheckResult().isSuccess()){
					accountBookCheckResult.addBook(new AccountBookInfo(accountBook.getLong("id")));
				}
			}
			// On any failure the book list is emptied, so callers get errors and no books.
			if(!accountBookCheckResult.getCheckResult().isSuccess()) {
				accountBookCheckResult.getBooks().clear();
			}
			else {
				// On success the method also collects books that already have an open version
				// record for this exact switch: same org, old table and new table, this enable
				// date, and disabledate equal to GLUtil.getEndDate().
				qfBuilder.clear();
				qfBuilder.add("org", "=", orgId);
				qfBuilder.add("oldaccttab", "=", oldAccountTableId);
				qfBuilder.add("accounttable", "=", accountTableRef.getNewAccountTableId());
				qfBuilder.add("enabledate", "=", enableDate);
				qfBuilder.add("disabledate", "=", GLUtil.getEndDate());
				DynamicObject[] accountTableRefRecordDOs = getBusinessDataDO("gl_book_version", qfBuilder.toArray(), "booktype", "enableperiod");
				for(DynamicObject recordDO : accountTableRefRecordDOs) {
					qfBuilder.clear();
					qfBuilder.add("org", "=", orgId);
					qfBuilder.add("bookstype", "=", recordDO.getLong("booktype_id"));
					qfBuilder.add("curperiod", "=", recordDO.getLong("enableperiod_id"));
					// Takes at most one primary key, for the book whose current period equals the
					// record's enable period.
					List<Object> bookIds = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", qfBuilder.toArray(), null, 1);
					if (!bookIds.isEmpty()) {
						accountBookCheckResult.addBook(new AccountBookInfo(Long.parseLong(bookIds.get(0).toString())));
					}
				}
			}
			return accountBookCheckResult;
		});
		
		
	}
	
	
	/**
	 * 获取可禁用的账簿
	 * @param orgId 组织id
	 * @param enableDate 启用日期
	 */
	public static AccountBookCheckResult getDisableableAccountBook(long orgId, Date enableDate, AccountTableRef accountTableRef) {
		long oldAccountTableId = accountTableRef.getOldAccountTableId();
		return (AccountBookCheckResult)ThreadCache.get(ThreadCacheKey.getDisableableAccountBookKey(orgId, enableDate, oldAccountTableId), () -> {
			AccountBookCheckResult accountBookCheckResult = new AccountBookCheckResult();
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("org", "=", orgId);
			// Selects version records of this org made from the given old table to a different
			// table and enabled on enableDate. These are the switches that could be undone.
			qfBuilder.add("oldaccttab", "=", oldAccountTableId);
			qfBuilder.add("accounttable", "!=", oldAccountTableId);
			qfBuilder.add("enabledate", "=", enableDate);
			DynamicObject[] accountTableRefRecordDOs = getBusinessDataDO("gl_book_version", qfBuilder.toArray(), 
					"oldaccttab", "oldyearacct", "accounttable", "booktype", "enableperiod", "enabledate", "disabledate");
			List<Long> bookTypeIds = Stream.of(accountTableRefRecordDOs).map(x -> x.getLong("booktype_id")).collect(Collectors.toList());
			qfBuilder.clear();
			qfBuilder.add("org", "=", orgId);
			qfBuilder.add("bookstype", "in", bookTypeIds);
			DynamicObject[] accountBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(), "org", "curperiod", "bookstype", "accounttable",
					"isbizunit");
			// Maps each book type to its book. Collectors.toMap throws IllegalStateException if
			// two loaded books share a book type.
			Map<Long, DynamicObject> allBookDOs = Stream.of(accountBooks).collect(Collectors.toMap(x -> x.getLong("bookstype_id"), x -> x));
			for(DynamicObject accountTableRefRecordDO : accountTableRefRecordDOs) {
				long bookTypeId = accountTableRefRecordDO.getLong("booktype_id");
				DynamicObject accountBookDO = allBookDOs.get(bookTypeId);
				// A book that is missing only adds a message and leaves success unchanged.
				if(Objects.isNull(accountBookDO)) {
					accountBookCheckResult.addErrorMsg(String.format(
							ResManager.loadKDString("组织ID“%1$s”,账簿类型ID“%2$s”对应的账簿存在科目表版本化，但是账簿已经丢失。",
									"GLAccountRefUtil_5", "fi-gl-common"),orgId, bookTypeId));
				}
				else if(GLUtil.getEndDate().compareTo(accountTableRefRecordDO.getDate("disabledate")) != 0){
					accountBookCheckResult.addErrorMsg(String.format(
							ResManager.loadKDString("组织“%1$s”账簿类型“%2$s”：启用该目标科目表后，账簿的科目表或本年利润科目已经再次发生过版本化。",
									"GLAccountRefUtil_6", "fi-gl-common"),accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
					accountBookCheckResult.setSuccess(false);
				}
				else {
					// The book must still use the target table that this record enabled.
					long curAccountTableId = accountBookDO.getLong(AccountBook.id_("accounttable"));
					long newAccountTableId = accountTableRefRecordDO.getLong("accounttable_id");
					if(curAccountTableId != newAccountTableId) {
						accountBookCheckResult.addErrorMsg(String.format(
								ResManager.loadKDString("组织“%1$s”账簿类型“%2$s”：当前科目表并不是原先启用的目标科目表。",
										"GLAccountRefUtil_7", "fi-gl-common"),accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
						
						accountBookCheckResult.setSuccess(false);
					}
					else {
						// Business-unit books must still sit in the enable period. Vouchers at or
						// after that period that use the new accounts block the change unless
						// accversionupdatevoucher is on.
						if(accountBookDO.getBoolean("isbizunit")) {
							long curPeriodId = accountBookDO.getLong(AccountBook.id_("curperiod"));
							long enablePeriodId = accountTableRefRecordDO.getLong("enableperiod_id");
							if(curPeriodId != enablePeriodId) {
								accountBookCheckResult.addErrorMsg(String.format(
										ResManager.loadKDString("组织“%1$s”账簿类型“%2$s”：当前期间不是启用期间。",
												"GLAccountRefUtil_8", "fi-gl-common"),accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name")));
								accountBookCheckResult.setSuccess(false);
							} else {
								qfBuilder.clear();
								qfBuilder.add("org", "=", orgId);
								qfBuilder.add("booktype", "=", accountBookDO.getLong("bookstype_id"));
								qfBuilder.add("period", ">=", enablePeriodId);
								qfBuilder.add("entries.account", "in", accountTableRef.getNewAccountIdSet());
								boolean autoUpdateFutureVoucher = SystemParamHelper.getBooleanParam("accversionupdatevoucher", orgId, false);
								if(!autoUpdateFutureVoucher && VoucherQueryUtils.exists(qfBuilder.toArray())) {
									accountBookCheckResult.addErrorMsg(String.format(
											ResManager.loadKDString("组织-%1$s账簿类型-%2$s：%3$s", "GLAccountRefUtil_0", "fi-gl-common"),
											accountBookDO.getString("org.name"), accountBookDO.getString("bookstype.name"),
											ResManager.loadKDString("在启用期间及以后期间存在使用目标科目的凭证。", "GLAccountRefUtil_9", "fi-gl-common")));
									accountBookCheckResult.setSuccess(false);
								}
							}
						}
						// As in the enable check, success carries over from earlier records, so
						// after one failure no further book is added.
						if(accountBookCheckResult.getCheckResult().isSuccess()) {
							accountBookCheckResult.addBook(new AccountBookInfo(accountBookDO.getLong("id")));
						}
					}
				}
				
			}
			if(!accountBookCheckResult.getCheckResult().isSuccess()) {
				accountBookCheckResult.getBooks().clear();
			}
			else {
				// On success the method adds business-unit books of the org that still use the old
				// table and whose book type is not among the books loaded above.
				qfBuilder.clear();
				qfBuilder.add("org", "=", orgId);
				qfBuilder.add("accounttable", "=", oldAccountTableId);
				qfBuilder.add("bookstype","not in", allBookDOs.keySet());
				qfBuilder.add("isbizunit","=", Boolean.TRUE);
				DynamicObject[] doneBooks = getBusinessDataDO("gl_accountbook", qfBuilder.toArray(), "id");
				for(DynamicObject doneBook : doneBooks) {
					accountBookCheckResult.addBook(new AccountBookInfo(doneBook.getLong("id")));
				}
			}
			return accountBookCheckResult;
		});
	}
	
	
	/**
	 * Returns an empty string when the period passes and a localized message otherwise. The range
	 * test includes begindate and excludes enddate, so a date equal to enddate fails with the
	 * out-of-range message. For an adjustment period numbered 13 that contains the date, the
	 * method passes only if no bd_period of the same type and year has a number above 13.
	 */
	private static String isTheYearLastAdjustPeriod(long periodId, Date date) {
		DynamicObject periodDO = getPeriodDO(periodId, "periodtype", "periodyear", "periodnumber", "isadjustperiod", "begindate", "enddate");
		if (null == periodDO) {
            return ResManager.loadKDString("账簿当前期间不存在。", "GLAccountRefUtil_10", "fi-gl-common");
        }
		else if(periodDO.getDate("begindate").compareTo(date) <= 0 && 
				periodDO.getDate("enddate").compareTo(date) > 0) {
			if(!periodDO.getBoolean("isadjustperiod")) {
				return ResManager.loadKDString("当前期间不是最后一期调整期间。", "GLAccountRefUtil_12", "fi-gl-common");
			}
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("periodtype", "=", periodDO.getLong("periodtype_id"));
			qfBuilder.add("periodyear", "=", periodDO.getLong("periodyear"));
			qfBuilder.add("periodnumber", ">", periodDO.getInt("periodnumber"));
			if(QueryServiceHelper.exists("bd_period", qfBuilder.toArray())) {
				return ResManager.loadKDString("当前期间不是最后一期调整期间。", "GLAccountRefUtil_12", "fi-gl-common");
			}
			else return "";
		}
		else return ResManager.loadKDString("启用日期不在当前期间范围内。", "GLAccountRefUtil_11", "fi-gl-common");
	}
	
	
	/**
	 * Loads a single bd_period by id with only the requested fields.
	 */
	private static DynamicObject getPeriodDO(long periodId, String... fields) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "=", periodId);
		return getSingleBusinessDataDO("bd_period", qfBuilder.toArray(), fields);
	}
	
	
	/**
	 * A null fields array makes the method load the first matching entity in full by primary key,
	 * or return null when none matches. Otherwise it loads one object restricted to the
	 * comma-joined fields.
	 */
	private static DynamicObject getSingleBusinessDataDO(String entityName, QFilter[] filters, String... fields) {
		if(null == fields) {
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1);
			return primaryKeys.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(primaryKeys.get(0), entityName);
		}
		return BusinessDataServiceHelper.loadSingle(entityName, String.join(",", fields), filters);
	}
	
	
	/**
	 * Same as getSingleBusinessDataDO but for many rows. With null fields and no match it returns
	 * null rather than an empty array, while every caller here passes fields.
	 */
	private static DynamicObject[] getBusinessDataDO(String entityName, QFilter[] filters, String... fields) {
		if(null == fields) {
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
			return primaryKeys.isEmpty() ? null : BusinessDataServiceHelper.load(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		}
		return BusinessDataServiceHelper.load(entityName, String.join(",", fields), filters);
	}
	
	
	/**
	 * Holds the books accepted so far together with a CheckResult that carries the success flag
	 * and the accumulated messages. The methods above only ever set success to false.
	 */
	public static class AccountBookCheckResult {
		private List<AccountBookInfo> books;
		private CheckResult checkResult;
		public AccountBookCheckResult(){
			books = new ArrayList<>(10);
			checkResult = new CheckResult();
		}
		public final void addBook(AccountBookInfo book) {
			books.add(book);
		}
		
		/**
		 * Messages are joined with a newline: adding "A" and then "B" gives "A\nB".
		 */
		public final void addErrorMsg(String msg) {
			if(StringUtils.isBlank(checkResult.getMessage())) {
				checkResult.setMessage(msg);
			}
			else {
				StringBuilder sb = new StringBuilder(checkResult.getMessage());
				sb.append("\n");
				sb.append(msg);
				checkResult.setMessage(sb.toString());
			}
		}
		public final void setSuccess(boolean isSuccess) {
			checkResult.setSuccess(isSuccess);
		}
		/**
		 * Returns the internal list itself, which is why calling clear() on it empties the
		 * result's books.
		 */
		public final List<AccountBookInfo> getBooks() {
			return books;
		}
		public final CheckResult getCheckResult() {
			return checkResult;
		}
	}

}
