/*
 * Looks up general-ledger account books and the accounting organisations a user may work with, and
 * builds filters, combo items and default choices from them. Book lookups resolve an organisation
 * and book type to a book id through ThreadCache first, then a distributed cache, then a query of
 * gl_accountbook. Organisation lookups start from view-to-organisation-to-book-type maps held in a
 * distributed cache. They narrow those maps by the user's permission result and walk
 * bos_org_structure rows upward or downward recursively. Several entry points check a boolean bill
 * parameter first and, when it is true, delegate to AcctOrgPermUtil and log the elapsed time
 * instead of running the logic here.
 */
package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BdBusinessDataServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

public class AccSysUtil {
	/**
	 * Logger used only for the timing output of the delegated AcctOrgPermUtil branches.
	 */
	private static Log LOG = LogFactory.getLog(AccSysUtil.class);

	/**
	 * Private constructor: every member is static, so the class is never instantiated.
	 */
	private AccSysUtil() {
	}

	/**
	 * 获取某业务组织下某个账簿类型对应会计期间的核算账簿表
	 * 
	 * @param orgId
	 *            业务组织
	 * @param bookTypeId
	 *            账簿类型
	 * @param periodId
	 *            当前期间
	 * @return 核算账簿表ID
	 */
	@SdkDeprecated
	public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
		// Pure delegation; no caching or checking is added on this side.
		return AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
	}

	/**
	 * @see AccountRefUtils#getCurDateAccountTableId(long, long, Date)
	 */
	public static long getCurDateAccountTableId(long orgId, long bookTypeId, Date date) {
		// Pure delegation to AccountRefUtils with the same arguments.
		return AccountRefUtils.getCurDateAccountTableId(orgId, bookTypeId, date);
	}

	/**
	 * 清除多版本缓存
	 */
	public static void clearAccountBookVersionsFromCache(long orgId, long bookTypeId) {
		// Both caches use the same key built from org and book type, so this one key clears the
		// local copy and the distributed copy together.
		CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, orgId, bookTypeId);
		LocalCacheHelper.remove(cacheKey);// 移除单机缓存

		// The distributed entry must be cleared as well as the local one, otherwise a later local
		// miss would refill from stale distributed data.
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.bookVersion);
		cache.remove(cacheKey.toString());// 移除业务账簿版本缓存
	}

	/**
	 * 根据业务组织和账簿类型获取对应的账簿信息
	 * 
	 * @param org
	 * @param bookType
	 * @return
	 */
	@SdkDeprecated
	public static AccountBookInfo getBookFromAccSys(long org, long bookType) {
		// The id comes from getBookIdFromCache and is wrapped in a new AccountBookInfo, all inside
		// ThreadCache; null is returned when no book exists for the pair.
		return ThreadCache.get(ThreadCacheKey.getAccountBookKey(org, bookType),
				() -> {
					Long bookId = getBookIdFromCache(org, bookType);
					return bookId == null ? null : new AccountBookInfo(bookId);
				});
	}

	/**
	 * 根据组织视图,业务组织和账簿类型获取对应的账簿信息<br>
	 * 如果orgView参数为0,则直接走{@link #getBookFromAccSys(long, long)}获取账簿.
	 * 
	 * @param orgView
	 * @param org
	 * @param bookType
	 * @return
	 */
	@SdkDeprecated
	public static AccountBookInfo getBookFromAccSys(long orgView, long org, long bookType) {
		// An org view of 0 means no view was chosen, so the plain org/book-type lookup is used.
		if (orgView == 0) {
			return getBookFromAccSys(org, bookType);
		}

		// 获取高级核算视图对应的核算体系
		long acctSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "accountingsys", new QFilter("id", QCP.equals, orgView).toArray())
				.getLong("accountingsys");

		// A book is identified by its accounting system, org and book type together; only the
		// first matching primary key is used.
		QFilter acctSysF = new QFilter("accountingsys", QCP.equals, acctSys);
		QFilter orgF = new QFilter("org", QCP.equals, org);
		QFilter bookTypeF = new QFilter("bookstype", QCP.equals, bookType);
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] { acctSysF, orgF, bookTypeF }, null, -1);

		// Returns null when no book matches; no cache is involved on this path.
		return CollectionUtils.isNotEmpty(pks) ? new AccountBookInfo((Long) pks.get(0)) : null;
	}

	/**
	 * 根据组织和账簿类型获取对应的账簿信息
	 * 
	 * @param orgNumber
	 * @param bookTypeNumber
	 * @return
	 */
	@SdkDeprecated
	public static AccountBookInfo getBookFromAccSys(String orgNumber, String bookTypeNumber) {
		// Same pattern as the id overload, but keyed and queried by org number and book-type
		// number.
		return ThreadCache.get(ThreadCacheKey.getAccountBookKey(orgNumber, bookTypeNumber),
				() -> {
					Long bookId = getBookIdFromCache(orgNumber, bookTypeNumber);
					return bookId == null ? null : new AccountBookInfo(bookId);
				});
	}

	/**
	 * Loads full book rows for many orgs of one book type; orgSet is split into batches by
	 * BatchProcessUtil so each IN filter stays bounded, and the batch results come back as one
	 * DataSet.
	 */
	@SdkDeprecated
	public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgSet, long bookType) {
		List<AccountBookInfo> result = new ArrayList<>();

		// Column list that the loop below copies into AccountBookInfo; a field added here also
		// needs a setter call there.
		String selectFields = "id,org,bookstype,bookstype.number,basecurrency,periodtype,startperiod,curperiod,exratetable,accounttable,"
				+ "cashinitperiod,isendinit,enable,isbizunit,accountingsys,yearprofitacct,isbudget";
		QFilter bookTypeF = new QFilter("bookstype", QCP.equals, bookType);

		// 分批查询
		DataSet ds = BatchProcessUtil.batchQueryDataSet(orgSet, (orgList) -> {
			QFilter orgF = new QFilter("org", QCP.in, orgList);
			return QueryServiceHelper.queryDataSet("AccsysUtil.getAccountbooks", "gl_accountbook", selectFields, new QFilter[] { orgF, bookTypeF },
					null);
		});

		// try-with-resources closes the combined DataSet after the loop, even if a row read
		// throws.
		try (DataSet d = ds) {
			for (Row row : ds) {
				AccountBookInfo book = new AccountBookInfo();
				book.setId(row.getLong("id"));
				book.setOrg(row.getLong("org"));

				book.setBookstype(row.getLong("bookstype"));
				book.setBookstypeNum(row.getString("bookstype.number"));
				book.setAccounttable(row.getLong("accounttable"));
				book.setBasecurrency(row.getLong("basecurrency"));
				book.setPeriodtype(row.getLong("periodtype"));
				book.setStartperiod(row.getLong("startperiod"));
				book.setCurPeriodId(row.getLong("curperiod"));
				book.setExratetable(row.getLong("exratetable"));
				book.setCashinitperiod(row.getLong("cashinitperiod"));
				book.setAccountingsys(row.getLong("accountingsys"));
				book.setIsbizunit(row.getBoolean("isbizunit"));
				book.setIsendinit(row.getBoolean("isendinit"));
				// enable is read as a string, unlike the boolean flags around it.
				book.setEnable(row.getString("enable"));
				book.setYearprofitacct(row.getLong("yearprofitacct"));
				book.setIsBudget(row.getBoolean("isbudget"));
				result.add(book);
			}
			return result;
		}
	}

	/**
	 * 获取业务组织的默认账簿信息
	 * 
	 * @param orgId 业务组织
	 * @return
	 */
	public static AccountBookInfo getDefaultBookFromAccSys(Long orgId) {
		// The default book is the org's first book in bookstype.accounttype order, found by
		// getDefBookIdFromCache; null when the org has no book.
		return ThreadCache.get(ThreadCacheKey.getDefAccountBookIdKey(orgId),
				() -> {
					Long bookId = getDefBookIdFromCache(orgId);
					return bookId == null ? null : new AccountBookInfo(bookId);
				});
	}

	/**
	 * 根据账簿类型权限获取业务组织的默认账簿信息
	 * 
	 * @param orgId 业务组织
	 * @return
	 */
	public static AccountBookInfo getBookByDataPermission(Long orgId) {
		// The permitted book types are computed for this single org so the query below picks the
		// first book the user may see.
		List<Long> orgIds = new ArrayList<Long>();
		orgIds.add(orgId);
		List<Long> btIds = getBookTypeDataPermission(orgIds);
		QFilter qf = new QFilter("org", QCP.equals, orgId);
		if (btIds != null) {
			qf.and(new QFilter("bookstype", QCP.in, btIds));
		}

		// Fetches at most one row ordered by book-type account type, so the first permitted book
		// in that order wins.
		DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray(), "bookstype.accounttype", 1);
		return bookColl == null || bookColl.isEmpty() ? null : new AccountBookInfo(bookColl.get(0).getLong("id"));
	}

	/**
	 * 获取业务组织下的所有账簿ID
	 * @param orgId 业务组织
	 */
	public static List<Long> getAllBookFromAccSys(final long orgId) {
		// Ids are listed in bookstype.accounttype order and cached per thread under the org key;
		// an org with no books yields an empty list.
		return ThreadCache.get(ThreadCacheKey.getAllBookIdKey(orgId),
				() -> {
					QFilter h = new QFilter("org", QCP.equals, orgId);
					DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[] { h }, "bookstype.accounttype");
					List<Long> idList = new ArrayList<>();
					for (DynamicObject obj : coll) {
						idList.add(obj.getLong("id"));
					}
					return idList;
				});
	}

	/**
	 * 获取业务组织下的所有账簿
	 * @param orgId 业务组织
	 */
	public static List<AccountBookInfo> getAllBookInfoFromAccSys(final long orgId) {
		// The ThreadCache key is a plain string built from the org id, so the result is reused for
		// repeated calls with the same org.
		return ThreadCache.get("getAllBookInfoFromAccSys-" + orgId,
				() -> {
					QFilter h = new QFilter("org", QCP.equals, orgId);
					DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id,periodtype,bookstype,accounttable,number",
							new QFilter[] { h }, "bookstype.accounttype");
					List<AccountBookInfo> accList = new ArrayList<>();
					for (DynamicObject obj : coll) {
						AccountBookInfo accountBookInfo = new AccountBookInfo();
						accountBookInfo.setId(obj.getLong("id"));
						accountBookInfo.setPeriodtype(obj.getLong("periodtype"));
						accountBookInfo.setBookstype(obj.getLong("bookstype"));
						accountBookInfo.setAccounttable(obj.getLong("accounttable"));
						// The book's own number column is what gets stored as bookstypeNum here.
						accountBookInfo.setBookstypeNum(obj.getString("number"));
						accList.add(accountBookInfo);
					}
					return accList;
				});
	}

	/**
	 * 获取业务组织下的所有账簿
	 * 
	 * @param orgId 业务组织
	 * @param selectField 查询字段
	 */
	public static List<DynamicObject> getAllBookDynFromAccSys(final long orgId, final String selectField) {
		// The select string is part of the cache key, so different column lists for the same org
		// are cached apart.
		return ThreadCache.get("getAllBookDynFromAccSys-" + orgId + "-" + selectField,
				() -> {
					QFilter h = new QFilter("org", QCP.equals, orgId);
					DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", selectField, new QFilter[] { h }, "bookstype.accounttype");
					// Copies the query result into a plain ArrayList before it is cached.
					return new ArrayList<DynamicObject>(coll);
				});
	}

	/**
	 * Returns distinct book-type ids of the org's books; the alias "id" lets the loop read
	 * bookstype.id by that name.
	 */
	public static Set<Long> getAllBookTypeFromAccSys(final long orgId) {
		return ThreadCache.get(ThreadCacheKey.getAllBookTypeIdKey(orgId),
				() -> {
					QFilter h = new QFilter("org", QCP.equals, orgId);
					DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "bookstype.id id", new QFilter[] { h }, "bookstype.accounttype");
					Set<Long> idSet = new HashSet<>();
					for (DynamicObject obj : coll) {
						idSet.add(obj.getLong("id"));
					}
					return idSet;
				});
	}

	/**
	 * 根据组织和账簿类型获取对应的账簿数据包
	 * 
	 * @param orgId
	 * @param bookTypeId
	 */
	public static DynamicObject loadSingleBook(Object orgId, Object bookTypeId, String sel) {
		// orgId and bookTypeId are cast to Long, so callers must pass Long values; any other type
		// raises ClassCastException.
		Long bookId = getBookIdFromCache((Long) orgId, (Long) bookTypeId);
		// Loads the book from the cache-backed business data service with only the requested
		// fields; null when the pair has no book.
		return bookId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(bookId, "gl_accountbook", sel);
	}

	/**
	 * Two-level lookup: ThreadCache wraps a distributed cache keyed "org-bookType", which falls
	 * back to a gl_accountbook query. Example: org 100, book type 7 gives key "100-7"; on a miss
	 * the id is queried and stored as a string.
	 */
	private static Long getBookIdFromCache(long org, long bookType) {
		return (Long) ThreadCache.get(ThreadCacheKey.getBookIdKey(org, bookType),
				() -> {
					String key = org + "-" + bookType;
					DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
					String bookIdStr = cache.get(key);
					long result;
					if (StringUtils.isEmpty(bookIdStr)) {
						QFilter orgF = new QFilter("org", QCP.equals, org);
						QFilter bookTypeF = new QFilter("bookstype", QCP.equals, bookType);
						DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[] { orgF, bookTypeF });
						// A missing book is not written to the distributed cache, so each new
						// thread queries the database again until the book exists.
						if (book == null) {
							return null;
						}
						result = book.getLong("id");
						cache.put(key, String.valueOf(result));
					} else {
						// Distributed values are stored as decimal strings and parsed back here.
						result = Long.parseLong(bookIdStr);
					}
					return result;
				});
	}
	
	/**
	 * Evicts every cached form of one book id: the thread entry keyed by ids, plus both
	 * distributed keys, the id form "org-bookType" and the number form "orgNumber-booksType".
	 */
	public static void disabledBookIDCache(long org, long bookType, String orgNumber, String booksType) {
		ThreadCache.remove(ThreadCacheKey.getBookIdKey(org, bookType));

		String distributeKey = org + "-" + bookType;
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
		cache.remove(distributeKey);
		
		String distributeNumberKey = orgNumber + "-" + booksType;
		cache.remove(distributeNumberKey);
	}

	@SdkDeprecated
	public static int getAllBookTypeCount() {
		// Counts every book type row, with no filter and no permission check.
		DynamicObjectCollection book = QueryServiceHelper.query("bd_accountbookstype", "id", null);
		return book == null ? 0 : book.size();
	}

	/**
	 * Number-based twin of the id lookup; it shares the same distributed cache module, with keys
	 * "orgNumber-bookTypeNumber".
	 */
	private static Long getBookIdFromCache(String orgNumber, String bookTypeNumber) {
		return (Long) ThreadCache.get(ThreadCacheKey.getBookIdKey(orgNumber, bookTypeNumber),
				() -> {
					String key = orgNumber + "-" + bookTypeNumber;
					DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
					String bookIdStr = cache.get(key);
					long result;
					if (StringUtils.isEmpty(bookIdStr)) {
						QFilter orgF = new QFilter("org.number", QCP.equals, orgNumber);
						QFilter bookTypeF = new QFilter("bookstype.number", QCP.equals, bookTypeNumber);
						DynamicObjectCollection book = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[] { orgF, bookTypeF });
						// Several books may match by number; only the first row's id is used and
						// cached.
						if (book.isEmpty()) {
							return null;
						}
						result = book.get(0).getLong("id");
						cache.put(key, String.valueOf(result));
					} else {
						result = Long.parseLong(bookIdStr);
					}
					return result;
				});
	}

	/**
	 * Result is cached per thread by org; the Long is null when the org has no book.
	 */
	private static Long getDefBookIdFromCache(Long orgId) {
		return (Long) ThreadCache.get(ThreadCacheKey.getDefBookIdKey(orgId),
				() -> {
					QFilter qf = new QFilter("org", QCP.equals, orgId);
					DynamicObjectCollection bookColl = QueryServiceHelper.query("gl_accountbook", "id", qf.toArray(), "bookstype.accounttype", 1);
					return bookColl == null || bookColl.isEmpty() ? null : bookColl.get(0).getLong("id");
				});
	}

	/**
	 * 判断业务组织是否启用了核算组织<br>
	 * 只要启用了账簿且账簿为业务单位的都认为核算组织为true
	 * 
	 * @param orgId 业务组织
	 * @return true 启用<br>
	 *         false 未启用
	 */
	@SdkDeprecated
	public static boolean isBizUnit(long orgId) {
		// queryOne picks one of the org's books; the answer is false when the org has no book and
		// otherwise follows that book's isbizunit flag.
		QFilter qFilter = new QFilter("org", QCP.equals, orgId);
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "id,isbizunit", new QFilter[] { qFilter });
		if (dyn == null) {
			return false;
		}
		return dyn.getBoolean("isbizunit");
	}

	/**
	 * 获取核算组织下拉项，并补充自定义过滤中尚未包含的组织
	 * 
	 * @param entityId 表单标识
	 * @param isIncludeUnit 是否包含组织
	 * @return 组织下拉项
	 */
	public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean isIncludeUnit, PermissonType permType, List<Long> customFilterOrgIds) {
		// Builds the permitted list first, then appends items for custom-filter orgs whose id is
		// not already a value in it; null ids are skipped.
		List<ComboItem> comboItems = getAcctOrgComboItem(entityId, isIncludeUnit, permType);
		if (CollectionUtils.isNotEmpty(customFilterOrgIds)){
			// Combo values are org ids as strings, so membership is checked with org.toString().
			Set<String> itemValues = comboItems.stream().map(item -> item.getValue()).collect(Collectors.toSet());
			Set<Long> orgIds = customFilterOrgIds.stream()
					.filter(org ->  Objects.nonNull(org) && !itemValues.contains(org.toString())).collect(Collectors.toSet());
			// Appended items follow the number-sorted list rather than being merged into its
			// order.
			comboItems.addAll(getAcctOrgComboItem(orgIds).values());
		}
		return comboItems;
	}

	/**
	 * Older path with no size limit: it collects every permitted org that owns a book, then reads
	 * org names in batches.
	 */
	public static List<ComboItem> getAcctOrgComboItemOld(String entityId, boolean isIncludeUnit, PermissonType permType){

		List<Long> acctOrgPkList = getAcctOrgPkList(entityId, isIncludeUnit, permType);

		// 获取核算组织下的账簿业务单元列表
		Set<Long> accountBookOrgSet = new HashSet<Long>(acctOrgPkList.size());

		// The org IN filter carries the whole permitted list in one query on this path.
		DataSet accountBookCol = QueryServiceHelper.queryDataSet("getAcctOrgComboItem#getAccountBookOrgList", "gl_accountbook", "org",
				new QFilter[] { new QFilter("org", QCP.in, acctOrgPkList) }, null);

		try (DataSet d = accountBookCol) {
			accountBookCol.forEachRemaining((Row row) -> accountBookOrgSet.add(row.getLong("org")));
		}

		// 查询组织标准信息辅助类
		List<Map<String, ComboItem>> resultList = BatchProcessUtil.batchProcess(accountBookOrgSet, batchData -> {

			Map<String, ComboItem> r = new HashMap<>(16);

			DataSet orgCol = QueryServiceHelper.queryDataSet("getAcctOrgComboItem#queryOrgInfo", "bos_org", "id orgId,number,name orgname",
					new QFilter[] { new QFilter("id", QCP.in, batchData) }, null);

			try (DataSet d = orgCol) {
				for (Row r1 : orgCol) {
					ComboItem c = new ComboItem();
					String orgPk = r1.getString("orgId");
					c.setCaption(new LocaleString(r1.getString("orgname")));
					c.setValue(orgPk);
					r.put(r1.getString("number"), c);
				}
			}
			return r;
		});

		// 处理排序
		Map<String, ComboItem> allComboItemMap = new TreeMap<>();
		resultList.stream().filter(x -> !kd.bos.orm.util.CollectionUtils.isEmpty(x)).forEach(allComboItemMap::putAll);
		return new ArrayList<>(allComboItemMap.values());
	}

	/**
	 * 会计组织过滤为：当前用户有指定权限，且组织下存在账簿
	 */
	public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean isIncludeUnit, PermissonType permType) {

		// A bill parameter switches between this size-limited version and the older unlimited one.
		if(!BillParamService.isOrgComboItemNewVersion()) {
			return getAcctOrgComboItemOld(entityId,  isIncludeUnit,  permType);
		}
		List<Long> acctOrgPkList = getAcctOrgPkList(entityId, isIncludeUnit, permType);

		// 获取核算组织下的账簿业务单元列表
		Set<Long> accountBookOrgSet = new HashSet<>(128);

		// Collection stops once bookOrgThreshold orgs with books are found. The check runs before
		// each batch and after each row, so later batches are skipped entirely.
		int bookOrgThreshold = BillParamService.queryOrgThresholdSize();
		// The batch callbacks return null; the real output is accountBookOrgSet, which the lambda
		// fills as a side effect.
		BatchProcessUtil.batchProcess(acctOrgPkList, batchData -> {
			if (accountBookOrgSet.size() >= bookOrgThreshold) {
				return null;
			}
			DataSet accountBookCol = QueryServiceHelper.queryDataSet("getAcctOrgComboItem#getAccountBookOrgList", "gl_accountbook", "org",
					new QFilter[] { new QFilter("org", QCP.in, batchData) }, null);

			try (DataSet d = accountBookCol) {
				while (accountBookCol.hasNext()) {
					Row row = accountBookCol.next();
					accountBookOrgSet.add(row.getLong("org"));
					if (accountBookOrgSet.size() >= bookOrgThreshold) {
						break;
					}
				}
			}
			return null;
		});

		// The login org may have been cut off by the threshold, so it is added back whenever it is
		// permitted and owns at least one book.
		Long curLoginOrg = RequestContext.get().getOrgId();
		Set<Long> acctOrgPkSet = new HashSet<>(acctOrgPkList);
		if (acctOrgPkSet.contains(curLoginOrg) &&
				Objects.nonNull(BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", new QFilter("org", QCP.equals, curLoginOrg).toArray()))){
			accountBookOrgSet.add(curLoginOrg);
		}

		Map<String, ComboItem> comboItemMap = getAcctOrgComboItem(accountBookOrgSet);
		// The name query is itself capped by a row limit, so the login org can still be missing
		// from the map; it is then queried alone and merged.
		boolean hasCurLoginOrg = comboItemMap.values().stream().anyMatch(x -> Objects.equals(String.valueOf(curLoginOrg), x.getValue()));
		if (!hasCurLoginOrg && accountBookOrgSet.contains(curLoginOrg)) {
			comboItemMap.putAll(getAcctOrgComboItem(Collections.singleton(curLoginOrg)));
		}
		return new ArrayList<>(comboItemMap.values());
	}

	/**
	 * Builds number-keyed, number-sorted combo items for the given org ids, reading at most
	 * defOrgThreshold rows ordered by number.
	 */
	private static  Map<String, ComboItem> getAcctOrgComboItem(Set<Long> accountBookOrgSet) {
		// 查询组织标准信息辅助类
		Map<String, ComboItem> comboItemMap = new TreeMap<>();
		int defOrgThreshold = BillParamService.queryDefaultOrgThresholdSize();
		DataSet orgCol = QueryServiceHelper.queryDataSet("getAcctOrgComboItem#queryOrgInfo", "bos_org", "id orgId,number,name orgname",
				new QFilter("id", QCP.in, accountBookOrgSet).toArray(), "number", defOrgThreshold);

		try (DataSet d = orgCol) {
			for (Row r : orgCol) {
				String orgPk = r.getString("orgId");
				ComboItem c = new ComboItem();
				c.setCaption(new LocaleString(r.getString("orgname")));
				c.setValue(orgPk);
				comboItemMap.put(r.getString("number"), c);
			}
		}
		return comboItemMap;
	}

	/**
	 * 获取组织下面账簿类型combo项
	 */
	public static List<ComboItem> getBookTypeComboByOrg(long orgId) {
		// Single-org convenience wrapper around getBookTypeCombo.
		List<Long> orgIds = new ArrayList<Long>(10);
		orgIds.add(orgId);
		return getBookTypeCombo(orgIds);
	}

	/**
     * 获取组织下面账簿类型权限列表
     *
     * @return
     */
	@SdkDeprecated
    public static List<Long> getBookTypeDataPermission(List<Long> orgIdList) {
        // Without orgs the permission filter is computed for the user over all orgs; with orgs it
        // is limited to them. Keys are converted through toString so any key type becomes Long.
        List<Long> bookTypeIdList;
        QFilter dataPermissionFilter;
        if (orgIdList != null && !orgIdList.isEmpty()) {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype", orgIdList);
        } else {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype");
        }
        // Sorted by accounttype, with -1 meaning no row limit.
        bookTypeIdList = QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype", new QFilter[]{dataPermissionFilter}, "accounttype", -1)
                .stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
        return bookTypeIdList;
    }

	/**
	 * 获取组织下面账簿类型combo项
	 */
	public static List<ComboItem> getBookTypeCombo(List<Long> orgIdList){
		// With no orgs the permitted book types are returned directly from the cache, in the map's
		// value order.
		List<Long> bookTypeIdList = getBookTypeDataPermission(orgIdList);
		if (orgIdList == null || orgIdList.isEmpty()) {
			return BusinessDataServiceHelper.loadFromCache(bookTypeIdList.toArray(new Object[0]), "bd_accountbookstype").values().stream().map(x -> {
				ComboItem item = new ComboItem();
				item.setValue(x.getString("id"));
				item.setCaption(new LocaleString(x.getString("name")));
				return item;
			}).collect(Collectors.toList());
		}

		Set<Long> orgIdSet = new HashSet<>(orgIdList);
		// Up to 1000 distinct orgs are passed as an SQL IN filter and deduplicated with groupBy.
		if (orgIdSet.size() <= 1000) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("bookstype", QCP.in, bookTypeIdList);
			qfBuilder.add("isbizunit", QCP.equals, true);
			qfBuilder.add("org", QCP.in, orgIdSet);
			try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName(), "gl_accountbook",
					String.join(",", "bookstype", "bookstype.name"),
					qfBuilder.toArray(), "bookstype.accounttype").groupBy(new String[]{"bookstype", "bookstype.name"}).finish()) {
				List<ComboItem> comboItemList = new ArrayList<>(bookTypeIdList.size());

				for (Row row : bookDataSet) {
					ComboItem item = new ComboItem();
					item.setValue(row.getString("bookstype"));
					item.setCaption(new LocaleString(row.getString("bookstype.name")));
					comboItemList.add(item);
				}
				return comboItemList;
			}
		} else {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("bookstype", QCP.in, bookTypeIdList);
			qfBuilder.add("isbizunit", QCP.equals, true);
			try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName(), "gl_accountbook",
					String.join(",", "org", "bookstype", "bookstype.name"),
					qfBuilder.toArray(), "bookstype.accounttype")) {
				List<ComboItem> comboItemList = new ArrayList<>(bookTypeIdList.size());
				Set<Long> bookTypeIdSet = new HashSet<>(2);
				for (Row row : bookDataSet) {
					// Column positions follow the select list: 0 is org, 1 is bookstype.
					Long bookTypeId = row.getLong(1);
					if (!orgIdSet.contains(row.getLong(0))) {
						continue;
					}
					// Set.add returns false for a repeat, so each book type appears once, at its
					// first position in accounttype order.
					if (!bookTypeIdSet.add(bookTypeId)) {
						continue;
					}
					ComboItem item = new ComboItem();
					item.setValue(bookTypeId.toString());
					item.setCaption(new LocaleString(row.getString("bookstype.name")));
					comboItemList.add(item);
				}
				return comboItemList;
			}
		}
	}

	/**
	 * Returns the book-type id of every business-unit book of a permitted type in the orgs; one id
	 * per book, so a type can repeat.
	 */
	public static List<Long> getBookTypeIdList(List<Long> orgIdList){
		List<Long> bookTypeIdList = getBookTypeDataPermission(orgIdList);
		if (orgIdList == null || orgIdList.isEmpty()) {
			return bookTypeIdList;
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("bookstype", QCP.in, bookTypeIdList);
		qfBuilder.add("isbizunit", QCP.equals, true);
		qfBuilder.add("org", QCP.in, orgIdList);
		return BusinessDataServiceHelper.loadFromCache("gl_accountbook", "bookstype.id", qfBuilder.toArray())
				.values().stream().map(x -> x.getLong("bookstype.id")).collect(Collectors.toList());
	}

	/**
	 * 根据组织列表获取账簿类型
	 */
	public static List<ComboItem> getAssBookTypeCombo(List<Long> orgs) {
		// Like getBookTypeCombo, but restricted to business-unit books whose accounttype is "2",
		// grouped so each book type appears once.
		List<ComboItem> result = new ArrayList<>(10);
		List<Long> bookTypeIds = getBookTypeDataPermission(orgs);
		QFilter org = new QFilter("org", QCP.in, orgs);
		if (null != bookTypeIds) {
			// The book-type and accounttype conditions are only added when a permission list
			// exists.
			org = org.and(new QFilter("bookstype", QCP.in, bookTypeIds).and(new QFilter("accounttype", QCP.equals, "2")));
		}
		QFilter[] filter = { org, new QFilter("isbizunit", QCP.equals, "1") };
		DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.accsys.AccSysUtil.getBookTypeCombo", "gl_accountbook",
				"org,bookstype,bookstype.name btname", filter, "bookstype.accounttype").groupBy(new String[] { "bookstype", "btname" }).finish();
		try (DataSet d = ds) {
			for (Row row : ds) {
				ComboItem item = new ComboItem();
				long bookstype = row.getLong("bookstype");
				String btname = row.getString("btname");
				item.setCaption(new LocaleString(btname));
				item.setValue(String.valueOf(bookstype));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * 获取组织下所有启用账簿类型
	 * @return
	 */
	@SdkDeprecated
	public static List<Long> getAllBookTypeByOrg(long orgId) {
		// Unlike getBookTypeByOrg, this also requires enable = "1", so disabled books are left
		// out.
		List<Long> bookTypeList = new ArrayList<Long>(10);
		List<Long> orgIds = new ArrayList<Long>(10);
		orgIds.add(orgId);
		List<Long> bookTypeIds = getBookTypeDataPermission(orgIds);
		QFilter org = new QFilter("org", QCP.equals, orgId);
		
		if (null != bookTypeIds) {
			org = org.and(new QFilter("bookstype", QCP.in, bookTypeIds));
		}
		
		DataSet bookTypeSet = QueryServiceHelper.queryDataSet("AccSysUtil.getAllBookTypeByOrg", "gl_accountbook",
				"bookstype", new QFilter[] { org, new QFilter("isbizunit", QCP.equals, "1"), new QFilter("enable", QCP.equals, "1") }, 
				"bookstype.accounttype");

		if (bookTypeSet != null) {
			try (DataSet d = bookTypeSet) {
				for (Row row : bookTypeSet) {
					bookTypeList.add(row.getLong("bookstype"));
				}
			}
		}

		return bookTypeList;
	}
	
	/**
	 * 获取组织下所有账簿类型
	 * @return
	 */
	@SdkDeprecated
	public static List<Long> getBookTypeByOrg(long orgId) {
		// Same as getAllBookTypeByOrg without the enable condition.
		List<Long> bookTypeList = new ArrayList<Long>(10);
		List<Long> orgIds = new ArrayList<Long>(10);
		orgIds.add(orgId);
		List<Long> bookTypeIds = getBookTypeDataPermission(orgIds);
		QFilter org = new QFilter("org", QCP.equals, orgId);
		
		if (null != bookTypeIds) {
			org = org.and(new QFilter("bookstype", QCP.in, bookTypeIds));
		}
		
		DataSet bookTypeSet = QueryServiceHelper.queryDataSet("AccSysUtil.getAllBookTypeByOrg", "gl_accountbook",
				"bookstype", new QFilter[] { org, new QFilter("isbizunit", QCP.equals, "1") }, 
				"bookstype.accounttype");

		if (bookTypeSet != null) {
			try (DataSet d = bookTypeSet) {
				for (Row row : bookTypeSet) {
					bookTypeList.add(row.getLong("bookstype"));
				}
			}
		}

		return bookTypeList;
	}
	

	/**
	 * 以用户有当前操作权限的核算组织作为过滤条件
	 */
	public static QFilter getAccountingOrgFilter(String entityId, boolean isIncludeUnit, PermissonType permType) {

		// Builds an id IN filter over the permitted accounting orgs; an empty list gives a filter
		// that matches no rows.
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		QFilter filter = new QFilter("id", QCP.in, orgIds);

		return filter;
	}

	@Deprecated
	public static QFilter getAcctOrgFilter(String entityId, boolean isIncludeUnit, PermissonType permType) {

		// Same body as getAccountingOrgFilter.
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		QFilter filter = new QFilter("id", QCP.in, orgIds);
		return filter;
	}

	public static boolean checkDateAccountable(long orgID, long bookTypeID, Date date) {
		// Throws KDBizException when the org has no book of that type.
		AccountBookInfo book = Optional.ofNullable(getBookFromAccSys(orgID, bookTypeID))
				.orElseThrow(
						() -> new KDBizException(
								String.format("none book found on book type %s with org %s", bookTypeID, orgID)));

		long curPeriod = book.getCurPeriodId();
		Date beginDate = BusinessDataServiceHelper.loadSingleFromCache(curPeriod, "bd_period").getDate("begindate");
		// Any date on or after the start of the book's current period is accountable.
		if (beginDate.compareTo(date) <= 0) {
			return true;
		}

		// Earlier dates are accepted only when they fall inside a period recorded as opened for
		// this org and book type. Both ends are inclusive: a period of 1 to 31 March accepts both
		// of those days.
		List<Long> periods = new ArrayList<>();
		QFBuilder qfBuilder = new QFBuilder().add("org", QCP.equals, orgID).add("booktype", QCP.equals, bookTypeID);
		QueryServiceHelper.query("gl_openedperiod", "period", qfBuilder.toArray())
				.stream().mapToLong(dyo -> dyo.getLong("period"))
				.forEach(periods::add);
		// 日期落在任一已打开期间内即可记账
		return BdBusinessDataServiceHelper.loadFromCache(periods.toArray(), String.join(",", "begindate", "enddate"), "bd_period")
				.values().stream().anyMatch(periodDyo -> periodDyo.getDate("begindate").compareTo(date) <= 0
						&& periodDyo.getDate("enddate").compareTo(date) >= 0);
	}

	/**
	 * 获取核算组织<br>
	 * 逻辑：当前用户有指定权限的核算组织，默认当前登录组织(如果符合条件情况下)，否则取第一个
	 * 
	 * @param entityId 表单标识
	 * @param isIncludeUnit 是否包含组织
	 * @return 组织id
	 */
	@SdkDeprecated
	public static long getAccountingOrg(String entityId, boolean isIncludeUnit, PermissonType permType) {

		// Returns 0 when the user has no permitted accounting org.
		List<Long> orgIds = getAcctOrgPkList(entityId, isIncludeUnit, permType);
		long orgId = 0;
		if (orgIds.isEmpty()) {
			return orgId;
		}

		Long curLoginOrg = RequestContext.get().getOrgId();
		// Prefers the login org; otherwise the first element of the permitted list.
		if (orgIds.contains(curLoginOrg)) {
			orgId = curLoginOrg;
		} else {
			orgId = orgIds.get(0);
		}

		return orgId;
	}

	/**
	 * 获取用户有权限且存在账簿的核算组织PK列表
	 * 
	 * @param entityId 实体标识，用于指定在哪个实体上进行权限检查。
	 * @param isIncludeUnit 是否包含上级组织
	 * @param permType 权限类型，用于指定在获取组织PK列表时应用的具体权限。
	 * @return List<Long> 返回包含符合条件的组织PK的列表。
	 */
	@SdkDeprecated
	public static List<Long> getAcctOrgPkList(String entityId, boolean isIncludeUnit, PermissonType permType) {
		// Copies the set into a list, keeping the set's iteration order.
		return new ArrayList<>(getAcctOrgPkList2(entityId, isIncludeUnit, permType));
	}

	/**
	 * Builds the set of accounting orgs the user may use: all orgs in the view maps, cut to
	 * permitted ones, and with isIncludeUnit also their permitted ancestors placed ahead of them.
	 * The flag chooses all views or only main views.
	 */
	public static Set<Long> getAcctOrgPkList2(String entityId, boolean isIncludeUnit, PermissonType permType) {
		boolean isOrigin = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.accsys.AcctOrgPermUtil.getAcctOrgPkList", false);
		if (isOrigin) {
			PerformanceWatch watch = new PerformanceWatch(AccSysUtil.class, "AcctOrgPermUtil.getAcctOrgPkList",
					true);
			watch.start("AcctOrgPermUtil.getAcctOrgPkList getAcctOrgPkList1 isIncludeUnit: " + isIncludeUnit);

			List<Long> orgList = AcctOrgPermUtil.getAcctOrgPkList(entityId, isIncludeUnit, permType);
			watch.stop();
			LOG.info(watch.show());
			return new HashSet<>(orgList);
		}

		String appId = AppMetadataCache.getAppInfo("gl").getId();
		// The permission result either grants all orgs or lists specific ones; only the latter
		// triggers retainAll below.
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId, entityId, permType.getPermId());
		Set<Long> orgSet = new LinkedHashSet<>();
		Map<Long, Set<Long>> viewOrgMap = isIncludeUnit ? getViewOrgMap() : getMainViewOrgMap();
		// 获取所有会计组织
		for (Set<Long> orgs : viewOrgMap.values()) {
			orgSet.addAll(orgs);
		}

		Set<Long> permOrgs = new HashSet<>();
		if (!permOrgRs.hasAllOrgPerm()) {
			permOrgs.addAll(permOrgRs.getHasPermOrgs());
			// 取有权限组织过滤
			orgSet.retainAll(permOrgs);
		}

		// Snapshot of the permitted orgs, used to trim each view's org set in the stream below.
		Set<Long> permChildOrg = new HashSet<>(orgSet);
		if (isIncludeUnit) {
			// 先过滤视图组织，如果组织不在权限范围内，则过滤掉（根据权限组织生成的结构）
			// 过滤有权限组织的物理上的父级组织
			Map<Long, Set<Long>> filteredViewOrgMap = viewOrgMap.entrySet().stream().filter(x -> {
				Set<Long> value = x.getValue();
				value.retainAll(permChildOrg);
				return !value.isEmpty();
			}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// 获得视图下的所有有权限父级组织
			Set<Long> parentOrgs = new LinkedHashSet<>();

			// 根据组织视图id进行分组过滤获取组织关系
			try (DataSet orgStructureByViews = getOrgStructureByViews(filteredViewOrgMap.keySet());) {
				// 查询每个组织视图下的父级组织
				for (Entry<Long, Set<Long>> entry : filteredViewOrgMap.entrySet()) {
					List<Long> rs = new LinkedList<>();
					Set<Long> orgs = entry.getValue();

					// 获取有权限的会计组织
					orgs.retainAll(orgSet);
					if (!orgs.isEmpty()) {
						try (DataSet orgDataSet = orgStructureByViews.copy().filter("view = " + entry.getKey());) {
							// Collects ancestors only, without the orgs themselves; higher
							// ancestors come first.
							rs = getParentOrgId(orgDataSet, orgs, false);
						}
					}
					parentOrgs.addAll(rs);
				}
			}
			// 如果不含有全部权限则进行权限过滤
			if (!permOrgRs.hasAllOrgPerm()) {
				// Ancestors are kept only when they are permitted themselves, unless the user has
				// all-org permission.
				parentOrgs.retainAll(permOrgs);
			}

			// Ancestors go first and the accounting orgs follow, in LinkedHashSet order.
			parentOrgs.addAll(orgSet);
			orgSet = parentOrgs;
		}
		return orgSet;
	}

	public static HasPermOrgResult getAllPermOrgs(String entityId, String permType) {
		String appId = AppMetadataCache.getAppInfo("gl").getId();
		// Permission is queried for org view type "10" within the gl application.
		return PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", appId, entityId, permType);
	}

	@SdkDeprecated
	public static boolean isPerm(String entityId, String permType) {
		HasPermOrgResult hasPermOrg = getAllPermOrgs(entityId, permType);
		// True when the user has all-org permission or at least one permitted org; false when the
		// result is null.
		return hasPermOrg != null && (hasPermOrg.hasAllOrgPerm() || !hasPermOrg.getHasPermOrgs().isEmpty());
	}

	public static boolean isCustomPerm(String entityId, String permId) {
		HasPermOrgResult hasPermOrg = getAllPermOrgs(entityId, permId);
		// True only when the user has all-org permission; a partial list is not enough.
		return hasPermOrg != null && hasPermOrg.hasAllOrgPerm();
	}

	/**
	 * 根据主组织和账簿类型找对应的对应关系组织视图ID
	 * @param orgId
	 * @param bookTypeId
	 * @return
	 */
	public static Long getMainViewByOrgAndBT(Long orgId, Long bookTypeId) {
		// Scans the main-view map for the first view in which the org carries this book type;
		// HashMap order decides if several match, and null means none.
		Map<Long, Map<Long, List<Long>>> mainViewOrgBTMap = getMainViewOrgBTMap();
		for (Map.Entry<Long, Map<Long, List<Long>>> entry : mainViewOrgBTMap.entrySet()) {
			Map<Long, List<Long>> orgBTMap = entry.getValue();
			for (Map.Entry<Long, List<Long>> listEntry : orgBTMap.entrySet()) {
				if (listEntry.getKey().equals(orgId) && listEntry.getValue().contains(bookTypeId)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * 根据主组织<br>
	 * 根据主组织和财务组织视图生成的组织结构获取对应的主组织视图和组织视图id
	 *
	 * @return 获取到的视图id集合
	 * @param orgId 业务组织id
	 */
	@SdkDeprecated
	public static Set<Long> getViewByOrg(Long orgId) {
		// Same bill-parameter switch as getAcctOrgPkList2.
		boolean isOrigin = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.accsys.AcctOrgPermUtil.getAcctOrgPkList", false);
		if (isOrigin) {
			PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class, "AcctOrgPermUtil.getViewByOrg", true);
			watch.start("AcctOrgPermUtil.getViewByOrg getViewByOrg1");
			Set<Long> orgSet = AcctOrgPermUtil.getViewByOrg(orgId);
			watch.stop();
			LOG.info(watch.show());
			return orgSet;
		}
		final Map<Long, Set<Long>> viewOrgMap = getViewOrgMap();
		final Map<Long, Set<Long>> statViewOrgMap = getStatViewOrgMap();
		Set<Long> viewList = new LinkedHashSet<>();
		// 查询数据库,根据视图组织生成的组织结构获取对应的父级
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter viewFilter = new QFilter("view", QCP.in, viewOrgMap.keySet());
		DynamicObjectCollection orgStructure = QueryServiceHelper.query("bos_org_structure", "view,view.number number", new QFilter[] { orgFilter, viewFilter });
		// 对组织按视图排序
		orgStructure.sort((v1, v2) -> {
			String num1 = v1.getString("number");
			if (num1 == null) {
				return -1;
			}

			String num2 = v2.getString("number");
			if (num2 == null) {
				return 1;
			}

			String[] split1 = num1.split(":");
			String[] split2 = num2.split(":");
			String splitNum1 = split1.length > 1 ? split1[1] : split1[0];
			String splitNum2 = split2.length > 1 ? split2[1] : split2[0];
			return splitNum1.compareTo(splitNum2);
		});

		for (DynamicObject dyn : orgStructure) {
			long view = dyn.getLong("view");
			Set<Long> orgs = statViewOrgMap.get(view);
			// Views where the org is a summary-view member are skipped.
			if (null != orgs && orgs.contains(orgId)) {
				continue;
			}

			viewList.add(view);
		}

		Set<Long> result = new LinkedHashSet<>();

		try (DataSet orgStructureByViews = getOrgStructureByViews(viewList);) {
			for (Long view : viewList) {
				Set<Long> orgs = viewOrgMap.get(view);
				List<Long> parentOrgId = new LinkedList<>();
				try (DataSet orgDataSet = orgStructureByViews.copy().filter("view = " + view);) {
					// includeChildSelf is true, so the view's own orgs are in the list as well as
					// their ancestors.
					parentOrgId = getParentOrgId(orgDataSet, orgs, true);
				}

				// A view is kept when the org is one of its accounting orgs or an ancestor of one.
				if (parentOrgId.contains(orgId)) {
					result.add(view);
				}
			}
		}
		return result;
	}

	/**
	 * The caller owns the returned DataSet and must close it; callers filter copies of it per
	 * view.
	 */
	private static DataSet getOrgStructureByViews(Collection<Long> views) {
		QFilter mainViewFilter = new QFilter("view", QCP.in, views);
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure", "org,parent,view", new QFilter[] { mainViewFilter },
				null);
		return orgDataSet;
	}

	/**
	 * 根据组织视图id获取该组织下能核算的组织id,用于获取会计主体权限存在的组织
	 * 
	 * @return
	 */
	protected static Map<Long, Set<Long>> getViewOrgMap() {
		// Reduces the combined view map to view to org-set, dropping the book types; every set is
		// a new HashSet, so callers may change it.
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}

		return viewOrgMap;
	}

	/**
	 * 根据组织视图获取对应的关系组织<br>
	 * -- 涉及财务组织、汇总组织、成本中心
	 * 
	 * @return Map<视图,Map<组织,List<账簿类型>>>
	 */
	@SdkDeprecated
	public static Map<Long, Map<Long, List<Long>>> getViewOrgBTMap() {
		// Summary-view entries are merged into the main-view map; keys do not clash because each
		// view row has one ismainview value.
		Map<Long, Map<Long, List<Long>>> mainViewOrgBTMap = getMainViewOrgBTMap();
		Map<Long, Map<Long, List<Long>>> statViewOrgBTMap = getStatViewOrgBTMap();

		mainViewOrgBTMap.putAll(statViewOrgBTMap);
		return mainViewOrgBTMap;
	}

	/**
	 * Wraps getChildOrgsByView in ThreadCache, keyed by org, view and form id.
	 */
	public static Set<Long> getChildOrgsByViewWithTCache(Long org, Long view, String formId) {
		return ThreadCache.get(String.format("%s-%s-%s", org, view, formId), () -> getChildOrgsByView(org, view, formId), true);
	}

	/**
	 * 获取组织视图下的所有关系组织，根据组织id
	 * 
	 * @param org id
	 * @param view id
	 * @return 关系组织列表
	 */
	@SdkDeprecated
	public static Set<Long> getChildOrgsByView(Long org, Long view, String formId) {
		boolean isOrigin = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.accsys.AcctOrgPermUtil.getAcctOrgPkList", false);
		if (isOrigin) {
			PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class, "AcctOrgPermUtil.getChildOrgsByView start", true);
			watch.start("AcctOrgPermUtil.getChildOrgsByView getChildOrgsByView1");
			Set<Long> orgSet = AcctOrgPermUtil.getChildOrgsByView(org, view, formId);
			watch.stop();
			LOG.info(watch.show());
			return orgSet;
		}

		// Starts from the org itself, since includeParentSelf is true, and adds every descendant
		// in the view.
		Set<Long> parent = new HashSet<>();
		parent.add(org);
		Set<Long> childOrgList = getChildOrgId("10", view, parent, true);
		Set<Long> orgViewSet = new HashSet<>();

		// 获取组织视图
		Map<Long, Set<Long>> viewOrgMap = getViewOrgMap();
		Set<Long> orgSet = viewOrgMap.get(view);
		if (orgSet != null) {
			orgViewSet.addAll(orgSet);
		}

		// 获取用户有权限的组织
		Set<Long> permOrgList = getAcctOrgPkList2(formId, false, PermissonType.VIEW);

		// 获取同时属于权限组织和组织视图的组织
		childOrgList.retainAll(orgViewSet);
		childOrgList.retainAll(permOrgList);
		return childOrgList;
	}

	/**
	 * 查询关系组织<br>
	 * 根据组织树类型,组织视图id,下属组织列表,获取树结构下的所有业务组织
	 *
	 * @return 组织id 集合
	 * @param ovType 组织树类型(如:10)
	 * @param iOrgViewId 组织视图id
	 * @param parentList 父级组织id集合
	 */
	@SdkDeprecated
	public static Set<Long> getChildOrgId(String ovType, Long iOrgViewId, Set<Long> parentList, boolean includeParentSelf) {
		Set<Long> result = new HashSet<>();

		// Empty or null parents give an empty set without a query.
		if (parentList == null || parentList.isEmpty()) {
			return result;
		}

		if (includeParentSelf) {
			result.addAll(parentList);
		}

		QFilter mainViewFilter = new QFilter("view", QCP.equals, iOrgViewId);
		try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure", "org,parent", new QFilter[] { mainViewFilter },
				null)) {
			// The whole view structure is read once; the helper only filters copies of it.
			getChildOrgIdHelper(parentList, result, orgDataSet);
		}
		return result;
	}

	/**
	 * Walks downward one level per call: finds rows whose parent is in parentList and recurses on
	 * the new children until none remain.
	 */
	private static void getChildOrgIdHelper(Set<Long> parentList, Set<Long> result, DataSet orgDataSet) {
		Set<Long> childOrgId = new HashSet<Long>();

		// 下级列表是上级列表的下级组织
		String parentStr = parentList.toString().replace("[", "(").replace("]", ")");
		DataSet childOrgSet = orgDataSet.copy().filter("parent in " + parentStr);
		try (DataSet d = childOrgSet;) {
			for (Row row : childOrgSet) {
				Long org = row.getLong("org");
				// A null or 0 org id is skipped.
				if (org == null || org == 0) {
					continue;
				}
				childOrgId.add(org);
			}

			if (!childOrgId.isEmpty()) {
				result.addAll(childOrgId);
				// 继续查找下级的下级
				getChildOrgIdHelper(childOrgId, result, orgDataSet);
			}
		}
	}

	/**
	 * 根据组织视图生成的组织结构获取对应的关系组织<br>
	 * -- 涉及成本中心、组织视图
	 * 
	 * @return Map<视图,List<组织>>
	 */
	protected static Map<Long, Set<Long>> getMainViewOrgMap() {
		// Same reduction as getViewOrgMap, but limited to main views.
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getMainViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}

		return viewOrgMap;
	}

	/**
	 * 获取汇总组织视图下的组织列表<br>
	 * 汇总组织的树结构都在这个视图下面（目前）
	 * 
	 * @return Map<视图,List<组织>>
	 */
	private static Map<Long, Set<Long>> getStatViewOrgMap() {
		// Same reduction, limited to summary (non-main) views.
		Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getStatViewOrgBTMap();
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
		for (Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
			Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
			viewOrgMap.put(entry.getKey(), orgSet);
		}

		return viewOrgMap;
	}

	/**
	 * 根据组织视图生成的组织结构获取对应的关系组织<br>
	 * -- 涉及财务组织、成本中心
	 * 
	 * @return Map<视图,Map<组织,List<账簿类型>>>
	 */
	private static Map<Long, Map<Long, List<Long>>> getMainViewOrgBTMap() {
		// true selects views flagged ismainview.
		return getViewOrgBTMapHelper(true);
	}

	/**
	 * 获取汇总组织视图下的组织列表<br>
	 * 汇总组织的树结构都在这个视图下面（目前）
	 * 
	 * @return Map<视图,Map<组织,List<账簿类型>>>
	 */
	private static Map<Long, Map<Long, List<Long>>> getStatViewOrgBTMap() {
		// false selects views not flagged ismainview.
		return getViewOrgBTMapHelper(false);
	}

	/**
	 * Map<视图,Map<组织,List<账簿类型>>>
	 */
	private static Map<Long, Map<Long, List<Long>>> getViewOrgBTMapHelper(boolean isMainView) {
		// The result is read from the distributed cache when present; otherwise it is built from
		// three queries and written back under a key chosen by isMainView.
		boolean isOrigin = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.accsys.AcctOrgPermUtil.getAcctOrgPkList", false);
		if (isOrigin) {
			PerformanceWatch watch = new PerformanceWatch(AcctOrgPermUtil.class, "AcctOrgPermUtil.getViewOrgBTMapHelper", true);
			watch.start("AcctOrgPermUtil.getViewOrgBTMapHelper getViewOrgBTMapHelper1");

			Map<Long, Map<Long, List<Long>>> resultMap = AcctOrgPermUtil.getViewOrgBTMapHelper(isMainView);
			watch.stop();
			LOG.info(watch.show());
			return resultMap;
		}

		// 先从缓存中获取
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
		// A cache hit skips all queries, so changes to books or structures show only after this
		// key is replaced or removed.
		String str = cache.get(isMainView ? CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString() : CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
		if (str != null) {
			return GLUtil.fromSerializedString(str);
		}
		
		// 获取指定组织视图下的所有会计组织
		Map<Long, Map<Long, List<Long>>> result = new HashMap<>();
		QFilter[] bookQF = new QFilter[] { new QFilter("isbizunit", QCP.equals, "1") };
		QFilter[] viewQF = new QFilter[] { new QFilter("ismainview", QCP.equals, isMainView) };
		try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getBook", "gl_accountbook",
				"bookstype,org,accountingsys", bookQF, null);
				// 获取核算视图
				DataSet viewDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getView", "bd_accountingsysviewsch",
						"id,accountingsys", viewQF, null);
				// 根据组织树过滤
				DataSet orgstructure = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getOrgStructure", "bos_org_structure",
						"org,view", new QFilter[] { new QFilter("view.treetype", QCP.equals, "10"), new QFilter("isleaf", QCP.equals, true) }, null);
				DataSet structure = viewDataSet.join(orgstructure, JoinType.INNER).on("id", "view").select(new String[] { "id", "accountingsys", "org" }).finish();
				DataSet finish = bookDataSet.join(structure, JoinType.INNER).on("accountingsys", "accountingsys").on("org", "org")
						.select(new String[] { "bookstype", "org" }, new String[] { "id" }).finish();) {

			for (Row row : finish) {
				long mainView = row.getLong("id");
				long org = row.getLong("org");
				long bookType = row.getLong("bookstype");

				// Groups rows into view, then org, then list of book types. Example: rows
				// (v1,o1,bt1) and (v1,o1,bt2) give {v1:{o1:[bt1,bt2]}}. The put calls write back
				// the same objects already in the maps.
				if (result.containsKey(mainView)) {
					// 获取组织映射
					Map<Long, List<Long>> orgBookTypeMap = result.get(mainView);
					if (orgBookTypeMap.containsKey(org)) {
						// 获取账簿类型
						List<Long> bookTypeList = orgBookTypeMap.get(org);
						bookTypeList.add(bookType);
						orgBookTypeMap.put(org, bookTypeList);
						result.put(mainView, orgBookTypeMap);
					} else {
						List<Long> bookTypeList = new ArrayList<>();
						bookTypeList.add(bookType);
						orgBookTypeMap.put(org, bookTypeList);
						result.put(mainView, orgBookTypeMap);
					}
				} else {
					Map<Long, List<Long>> orgBookTypeMap = new HashMap<>();
					List<Long> bookTypes = new ArrayList<>();
					bookTypes.add(bookType);
					orgBookTypeMap.put(org, bookTypes);
					result.put(mainView, orgBookTypeMap);
				}
			}
		}

		// 设置缓存
		CacheHelper.getDistributeCache(CacheModule.accSys).put(
				isMainView ? CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString() : CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString(),
				GLUtil.toSerializedString(result));
		return result;
	}

	/**
	 * 获取组织的上级id<br>
	 * 根据组织结构数据和下级组织id列表,获取父级组织id集合(递归实现)<br>
	 * 例如：获取某个组织下的所有父级组织
	 *
	 * @return 父组织id 集合
	 * @param childList 下级组织id集合
	 */
	private static List<Long> getParentOrgId(DataSet orgDataSet, Set<Long> childList, boolean includeChildSelf) {
		LinkedList<Long> result = new LinkedList<>();

		if (childList == null || childList.isEmpty()) {
			return result;
		}

		// The helper fills result with ancestors only; the children are appended afterwards when
		// includeChildSelf is set.
		getParentOrgIdHelper(childList, result, orgDataSet);
		if (includeChildSelf) {
			result.addAll(childList);
		}
		return result;
	}

	/**
	 * Walks upward one level per call. Example: chain C under B under A with child {C} gives [B],
	 * then A is put first, giving [A,B].
	 */
	private static void getParentOrgIdHelper(Set<Long> childList, LinkedList<Long> result, DataSet orgDataSet) {
		Set<Long> parentOrgId = new LinkedHashSet<Long>();

		// 上级列表是下级列表的上级组织
		DataSet parentOrgSet = orgDataSet.copy().filter(new FilterFunction() {

			private static final long serialVersionUID = 5578416618246765024L;

			@Override
			public boolean test(Row row) {
				// Matches structure rows whose org is in the current child set; those rows carry
				// the parents.
				return childList.contains(row.getLong("org"));
			}

		});

		try (DataSet d = parentOrgSet) {
			for (Row row : parentOrgSet) {
				Long parent = row.getLong("parent");
				if (parent == null || parent == 0) {
					continue;
				}
				parentOrgId.add(parent);
			}

			if (!parentOrgId.isEmpty()) {
				for (Long pid : parentOrgId) {
					// 越上级的越靠前
					if (!result.contains(pid)) {
						result.addFirst(pid);
					}
				}
				// 继续查找上级的上级
				getParentOrgIdHelper(parentOrgId, result, orgDataSet);
			}
		}
	}

	/**
	 * 使用深度优先算法（DFS）遍历树结构<br>
	 * 区间包含关系就是父子关系
	 * <p>
	 * 1.程序：前序、后序遍历<br>
	 * 2.后序遍历：从左到右<br>
	 * 3.已访问：0、1、2...<br>
	 * 4.未访问：空<br>
	 * 5.先找同一层节点（找到上级）<br>
	 * 6.再找下层节点<br>
	 * 7.后遍历深层节点，再遍历上层节点<br>
	 * 8.两个区间：第一个区间是前序，第二个区间是后序，分别用两个数组保存区间<br>
	 * 9.区间包含关系是父子关系
	 *
	 * @return 组织id
	 * @param filterOrgs 组织列表
	 */
	@SdkDeprecated
	public static long getParentOrgByChildre(List<Long> filterOrgs) {
		// Uses view id 10 as the default.
		return getParentOrgByChildre(filterOrgs, 10L);
	}

	@SdkDeprecated
	public static long getParentOrgByChildre(List<Long> filterOrgs, Long viewId) {
		if (filterOrgs == null || filterOrgs.isEmpty()) {
			return 0;
		}

		// One org is its own common parent; none yields 0.
		if (filterOrgs.size() == 1) {
			return filterOrgs.get(0);
		}

		// 构建树，获取最小的公共祖先组织id
		// 查询数据库,根据视图组织生成的组织结构获取对应的父级
		try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("TaxReportFormHelper.getParentOrg", "bos_org_structure", "org,parent",
				new QFilter[] { new QFilter("view", QCP.equals, viewId) }, null);) {

			Map<Long, Set<Long>> orgTreeMap = getOrgTreeMap(orgDataSet);
			// Roots are stored under parent key 0; with no root 0 is returned. Only the first root
			// in set order is explored.
			Set<Long> topOrgs = orgTreeMap.get(0L);
			if (topOrgs == null || topOrgs.isEmpty()) {
				return 0;
			}

			Map<Long, Tuple2<Integer, Integer>> orgTagMap = new HashMap<>();
			Long topOrg = topOrgs.iterator().next();

			// One-element array so the recursion can share and advance one counter.
			int[] cnt = { 0 };
			explore(orgTreeMap, topOrg, orgTagMap, cnt);

			// 根据后序遍历区间查询根组织
			Tuple2<Integer, Integer> range = getRange(filterOrgs, orgTagMap);
			// None of the filter orgs is in the explored tree, so the root is returned.
			if (range == null) {
				return topOrg;
			}
			// The nodes whose interval holds every filter org are their common ancestors, and the
			// smallest exit number marks the lowest one. Example: R(0,7), A(1,4), C(2,3), B(5,6);
			// for {C,A} the range is (1,4), R and A match, and A wins.
			List<Map.Entry<Long, Tuple2<Integer, Integer>>> collect = orgTagMap.entrySet().stream()
					// 找到组织集合的包含区间
					.filter(e -> e.getValue().t1 <= range.t1 && e.getValue().t2 >= range.t2)
					// 按照右区间值升序排序
					.sorted(Comparator.comparing(o -> o.getValue().t2)).collect(Collectors.toList());
			return collect.get(0).getKey();
		}
	}


	/**
	 * 深度优先遍历树，并对每个节点打上前序、后序标记
	 */
	private static void explore(Map<Long, Set<Long>> orgTreeMap, Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap, int[] cnt) {
		// A placeholder entry marks the node visited before its children run, so a node reached
		// twice is explored once.
		orgTagMap.put(org, new Tuple2<>(0, 0));

		// 前序遍历
		preVisit(org, orgTagMap, cnt);

		// 遍历所有叶组织
		for (Long leafOrg : orgTreeMap.get(org)) {
			// Children already tagged are skipped.
			if (orgTagMap.get(leafOrg) != null) {
				continue;
			}
			explore(orgTreeMap, leafOrg, orgTagMap, cnt);
		}

		// 后序遍历
		postVisit(org, orgTagMap, cnt);
	}

	private static void postVisit(Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap, int[] cnt) {
		Tuple2<Integer, Integer> old = orgTagMap.get(org);
		// Keeps the entry number and stamps the exit number from the shared counter, then advances
		// it.
		orgTagMap.put(org, new Tuple2<>(old.t1, cnt[0]++));
	}

	private static void preVisit(Long org, Map<Long, Tuple2<Integer, Integer>> orgTagMap, int[] cnt) {
		// Stamps the entry number and advances the counter.
		orgTagMap.put(org, new Tuple2<>(cnt[0]++, 0));
	}

	/**
	 * 转换成父组织对应所有子组织的map
	 */
	private static Map<Long, Set<Long>> getOrgTreeMap(DataSet orgDataSet) {

		// Every org gets an entry, even with no children, so explore can iterate orgTreeMap.get
		// for any node it reaches.
		Map<Long, Set<Long>> result = new HashMap<>();
		for (Row row : orgDataSet) {
			Long org = row.getLong("org");
			Long parent = row.getLong("parent");
			result.putIfAbsent(org, new HashSet<>());

			// Adds the org to its parent's child set, creating the set on first use.
			result.compute(parent, (k, v) -> {
				if (v == null) {
					Set<Long> leaf = new HashSet<>();
					leaf.add(org);
					return leaf;
				}
				v.add(org);
				return v;
			});
		}
		return result;
	}

	/**
	 * 获取所有组织后续遍历标记值的最值
	 */
	private static Tuple2<Integer, Integer> getRange(List<Long> filterOrgs, Map<Long, Tuple2<Integer, Integer>> orgTagMap) {

		// Filter orgs missing from the tree are ignored; the range is the smallest entry number
		// and largest exit number among the rest, or null if none remain.
		Set<Tuple2<Integer, Integer>> collect = orgTagMap.entrySet().stream().filter(e -> filterOrgs.contains(e.getKey()))// 满足组织号集合
				.map(Map.Entry::getValue)// 获取标记值
				.collect(Collectors.toSet());

		Optional<Integer> min = collect.stream().map(x -> x.t1).min(Integer::compareTo);
		Optional<Integer> max = collect.stream().map(x -> x.t2).max(Integer::compareTo);
		return min.map(integer -> new Tuple2<>(integer, max.get())).orElse(null);
	}

	public static boolean existsBudgetBook(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
		// Empty org or book-type input means false without a query.
		if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
			return false;
		}
		Set<Long> orgIdSet = new HashSet<>(orgIds);
		// Up to 1000 orgs use an IN filter and an exists check; above that, budget books of the
		// types are scanned and matched in memory, stopping at the first match.
		if (orgIdSet.size() <= 1000) {
			QFilterBuilder qFilterBuilder = new QFilterBuilder()
					.addIn("org", orgIds)
					.addIn("bookstype", bookTypeIds)
					.addEqual("isbudget", Boolean.TRUE);
			return QueryServiceHelper.exists("gl_accountbook", qFilterBuilder.toArray(new QFilter[0]));
		} else {
			QFilterBuilder qFilterBuilder = new QFilterBuilder()
					.addIn("bookstype", bookTypeIds)
					.addEqual("isbudget", Boolean.TRUE);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName(), "gl_accountbook", "org",
					qFilterBuilder.toArray(new QFilter[0]), null)) {
				for (Row row : dataSet) {
					if (orgIdSet.contains(row.getLong(0))) {
						return true;
					}
				}
				return false;
			}
		}
	}

	public static long getMainBookTypeId() {
		// Cached per thread; returns 0 when no book type has the main-book account type.
		return (long) ThreadCache.get("getMainBookTypeId", () -> {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("accounttype", QCP.equals, AccountBooksType.MAIN_BOOK.getValue());
			DynamicObject mainBookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
					"id", qfBuilder.toArray());
			return mainBookType == null ? 0L : mainBookType.getLong("id");
		});
	}

	/**
	 * 获取默认组织
	 */
	public static long getDefaultOrgId(String entityId, boolean supportVirtual, PermissonType permType) {
		Objects.requireNonNull(permType);

		// The cache key covers user, login org, entity, the virtual flag and permission, so each
		// combination keeps its own default.
		RequestContext context = RequestContext.getOrCreate();
		long curUserId = context.getCurrUserId(), curOrgId = context.getOrgId();
		CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.DEFAULT_ORG_ID_CACHE,
				String.valueOf(curUserId), String.valueOf(curOrgId), entityId,
				String.valueOf(supportVirtual), permType.getPermId()
		);
		Long defaultOrgId = LocalCacheHelper.get(cacheKey, Long.class);
		if (Objects.isNull(defaultOrgId)) {
			// Double-checked: the cache is read again under the class lock, so only one thread
			// computes a missing value.
			synchronized (AccSysUtil.class) {
				defaultOrgId = LocalCacheHelper.get(cacheKey, Long.class);
				if (Objects.isNull(defaultOrgId)) {
					//判断当前组织是否为业务单元
					if (OrgUnitServiceHelper.checkOrgFunction(curOrgId, "10")) {
						if (isLeafOrg(curOrgId)) {
							//当前组织为叶子组织，且有权限
							Set<Long> acctOrgPkList = getAcctOrgPkList2(entityId, false, permType);
							if (acctOrgPkList.contains(curOrgId)) {
								defaultOrgId = curOrgId;
							} else {
								//默认取有权限组织中 的虚拟组织或有权限组织中 的编码顺序最小的业务单元
								defaultOrgId = getOrgIdByHasPermOrg(supportVirtual, acctOrgPkList);
							}
						} else {
							//当前登录组织非叶子组织
							//判断是否支持虚拟组织
							if (supportVirtual && getAcctOrgPkList(entityId, true, permType).contains(curOrgId)) {
								//包含虚拟组织情况，且当前登录组织是父组织，有权限
								defaultOrgId = curOrgId;
							} else {
								//取有权限组织中 的虚拟组织或有权限组织中 的编码顺序最小的业务单元
								defaultOrgId = getOrgIdByHasPermOrg(supportVirtual, getAcctOrgPkList(entityId, supportVirtual, permType));
							}
						}
					} else {
						//默认取有权限组织中 的虚拟组织或有权限组织中 的编码顺序最小的业务单元
						defaultOrgId = getOrgIdByHasPermOrg(supportVirtual, getAcctOrgPkList(entityId, supportVirtual, permType));
					}
					// The computed id is cached even when it is 0.
					LocalCacheHelper.put(cacheKey, defaultOrgId);
				}
			}
		}
		return defaultOrgId;

	}

	private static long getFirstOrgOrderByNum(Collection<Long> ids) {
		// Each batch returns only its lowest-numbered org, and the batch winners are then sorted
		// by number; the first is the overall lowest.
		List<Tuple<Long, String>> resultList = BatchProcessUtil.batchProcess(ids, batchData -> {
			DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id, number", new QFilter[]{new QFilter("id", QCP.in, batchData)}, "number", 1);
			if (!orgDyns.isEmpty()) {
				DynamicObject orgDyn = orgDyns.get(0);
				return new Tuple<>(orgDyn.getLong("id"), orgDyn.getString("number"));
			}
			return null;
		});
		resultList.sort(Comparator.comparing(o -> o.item2));
		// An empty input, or batches with no rows, gives 0.
		if (resultList.isEmpty()){
			return 0;
		}
		return resultList.get(0).item1;
	}

	private static boolean isLeafOrg(long orgId) {
		// A leaf is an org marked isleaf under any main view; false when no main view exists.
		Set<Long> viewIdSet = new HashSet<>(8);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName(), "bd_accountingsysviewsch",
				"id", new QFilter[]{new QFilter("ismainview", QCP.equals, "1")}, null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				viewIdSet.add(row.getLong("id"));
			}
		}
		if (!viewIdSet.isEmpty()) {
			return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{
					new QFilter("org", QCP.equals, orgId),
					new QFilter("view", QCP.in, viewIdSet),
					new QFilter("isleaf", QCP.equals, true)
			});
		}
		return false;
	}

	private static long getOrgIdByHasPermOrg(boolean supportVirtual, Collection<Long> hasPermOrgIdList) {
		if (supportVirtual) {
			// With virtual orgs allowed, the root of org view type 10 is preferred if permitted;
			// otherwise the lowest-numbered permitted org is returned.
			long orgViewTypeId = Long.parseLong("10");
			Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(orgViewTypeId));
			long orgId = rootOrgIdMap.getOrDefault(orgViewTypeId, 0L);
			if (hasPermOrgIdList.contains(orgId)) {
				return orgId;
			}
			return getFirstOrgOrderByNum(hasPermOrgIdList);
		} else {
			return getFirstOrgOrderByNum(hasPermOrgIdList);
		}
	}

	public static Set<Long> getAllOrgIdByComboItems(Collection<ComboItem> comboItems){
		// Combo values must be numeric ids; null values are skipped, and other text throws
		// NumberFormatException.
		return comboItems.stream().filter(x -> x.getValue() != null).mapToLong(x -> Long.parseLong(x.getValue())).boxed().collect(Collectors.toSet());
	}

	public static void dealCacheOrgCustomFilter(FilterColumn orgfilterColumn, IPageCache pageCache){
		// Rewrites the cached custom filter so any entry whose FieldName contains "useorg.id"
		// takes the column's default values, then stores the JSON back.
		String customFilterSer = pageCache.get("customfilter");
		if (!StringUtils.isEmpty(customFilterSer)) {
			List<Map<String, List<Object>>> customfilters = SerializationUtils.fromJsonString(customFilterSer, List.class);
			for (Map<String, List<Object>> filter : customfilters) {
				List<Object> nameFieds = filter.get("FieldName");
				if (nameFieds != null) {
					for (Object name : nameFieds) {
						if ("useorg.id".equals(String.valueOf(name))) {
							// Only the first matching name in an entry matters, since break ends
							// that entry's scan.
							filter.put("Value", orgfilterColumn.getDefaultValues());
							break;
						}
					}
				}
			}
			pageCache.put("customfilter", SerializationUtils.toJsonString(customfilters));
			// get(0) needs at least one default value; its text form is cached as "createOrg".
			pageCache.put("createOrg", String.valueOf(orgfilterColumn.getDefaultValues().get(0)));

		}
	}
}
