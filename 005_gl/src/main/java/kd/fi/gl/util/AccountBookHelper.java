/*
 * Checks whether an account book may still be changed, by testing whether other data refers to it,
 * and looks up account books by organization and book type. Each check reads the book's org_id and
 * bookstype_id and runs an existence query against one kind of dependent data: vouchers,
 * amortization schemes, exchange-rate adjustment schemes, auto-transfer schemes or voucher
 * templates. The two checkAccountBookIsRefered overloads run some of these checks first, returning
 * as soon as one matches. They then fall back to the platform's base-data reference check, which
 * skips references held by the voucher table. queryAcctBooks returns rows keyed by Key, whose
 * equality and hash come from its "org-bookType" text.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;

public class AccountBookHelper {

	/**
	 * The only instance, returned by get(); the constructor is private, so queryAcctBooks, the
	 * sole instance method, is reached through this object.
	 */
	private static final AccountBookHelper instance = new AccountBookHelper();
	private static final Log LOGGER = LogFactory.getLog(AccountBookHelper.class);
	private static String ORG = "org";
	private static String ORG_ID = "org_id";
	private static String BOOKSTYPE_ID = "bookstype_id";

	public static AccountBookHelper get() {
		return instance;
	}

	private AccountBookHelper() {
	}

	/**
	 * 校验账簿是否被引用
	 * 
	 * @param bookId
	 * @return ture为有引用
	 */
	public static boolean checkAccountBookIsRefered(Object bookId) {
		// Loads the full gl_accountbook record by id, and the loaded object supplies the primary
		// key, entity name, org_id and bookstype_id used below.
		DynamicObject dataObj = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook");
		Object idValue = dataObj.getPkValue();
		String entityName = dataObj.getDataEntityType().getName();
		// 存在凭证等业务数据，禁止修改
		boolean isRefered = checkVoucherRef(dataObj);
		if (isRefered) {
			return isRefered;
		} else { // 校验是否被基础资料引用
			BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
			BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(entityName);
			// 忽略凭证表对账簿的引用
			List<BaseDataRefenceKey> refKeys = BaseDataUtil.getAllRefKeys(basedataEntityType);
			// Reference keys whose table is t_gl_voucher, matched ignoring case, are added to the
			// ignore list, so a book referenced only from the voucher table is not reported by the
			// checker.
			List<String> voucherEntityKeyList = refKeys.stream()
					.filter(baseDataRefenceKey -> "t_gl_voucher".equalsIgnoreCase(baseDataRefenceKey.getRefTable()))
					.map(BaseDataRefenceKey::getRefEntityKey).collect(Collectors.toList());
			checker.getIgnoreRefEntityIds().addAll(voucherEntityKeyList);
			BaseDataCheckRefrenceResult refrenceResult = checker.checkRef(basedataEntityType, idValue);
			if (refrenceResult.isRefence()) {
				// Reads the referencing entity's display name, then scans its field handles for
				// one whose alias equals the referencing column and takes that field's display
				// name; if none matches, the raw column name remains.
				MainEntityType refMainType = EntityMetadataCache
						.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
				String billName = refMainType.getDisplayName().toString();
				String fieldName = refrenceResult.getRefenceKey().getRefCol();
				Iterator<?> msg = refMainType.getAllFields().values().iterator();
				while (msg.hasNext()) {
					IDataEntityProperty property = (IDataEntityProperty) msg.next();
					if (property instanceof IFieldHandle) {
						if (StringUtils.equals(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
							fieldName = ((IFieldHandle) property).getDisplayName().toString();
							break;
						}
					}
				}
				// Any reference found yields true, whatever the name lookup found.
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验账簿是否被引用
	 *
	 * @param dataObj
	 * @return true为有引用
	 */
	public static boolean checkAccountBookIsRefered(DynamicObject dataObj) {
		Object idValue = dataObj.getPkValue();
		String entityName = dataObj.getDataEntityType().getName();

		// 存在凭证摊销方案，禁止修改
		if (checkVoucherAmortachemeRef(dataObj)) {
			return true;
		}

		// 存在汇率调整方案，禁止修改
		if (checkAdjustexChangeRateRef(dataObj)) {
			return true;
		}

		// 存在自动转账方案，禁止修改
		if (checkAutoTransRef(dataObj)) {
			return true;
		}

		// 存在生成凭证模板，禁止修改
		if (checkVchTemplateRef(dataObj)) {
			return true;
		}

		// 校验是否被基础资料引用
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
		BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache
				.getDataEntityType(entityName);
		// 忽略凭证表对账簿的引用
		List<BaseDataRefenceKey> refKeys = BaseDataUtil.getAllRefKeys(basedataEntityType);
		List<String> voucherEntityKeyList = refKeys.stream()
				.filter(baseDataRefenceKey -> "t_gl_voucher".equalsIgnoreCase(baseDataRefenceKey.getRefTable()))
				.map(BaseDataRefenceKey::getRefEntityKey).collect(Collectors.toList());
		// Same voucher-table exclusion as the id overload before the generic check.
		checker.getIgnoreRefEntityIds().addAll(voucherEntityKeyList);
		BaseDataCheckRefrenceResult refrenceResult = checker.checkRef(basedataEntityType, idValue);
		if (refrenceResult.isRefence()) {
			MainEntityType refMainType = EntityMetadataCache
					.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
			String billName = refMainType.getDisplayName().toString();
			String fieldName = refrenceResult.getRefenceKey().getRefCol();
			Iterator<?> msg = refMainType.getAllFields().values().iterator();
			while (msg.hasNext()) {
				IDataEntityProperty property = (IDataEntityProperty) msg.next();
				if (property instanceof IFieldHandle) {
					if (StringUtils.equals(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
						fieldName = ((IFieldHandle) property).getDisplayName().toString();
						break;
					}
				}
			}
			// The referencing bill and field are logged only when DebugTrace is enabled, for
			// example book 100 referenced by a bill's "Account book" field.
			if (DebugTrace.enable()) {
				LOGGER.info("账簿[{}]被[{}]字段[{}]引用", idValue, billName, fieldName);
			}
			return true;
		}
		return false;
	}

	/**
	 * 校验凭证单据
	 *
	 * @param dataObj
	 * @return true 为有凭证
	 */
	public static boolean checkVoucherRef(DynamicObject dataObj) {
		// The voucher entity stores the book type under "booktype", while the book itself is read
		// through "org_id" and "bookstype_id".
		long orgid = dataObj.getLong("org_id");
		long bookstypeid = dataObj.getLong("bookstype_id");
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter bookstypeFilter = new QFilter("booktype", "=", bookstypeid);
		return QueryServiceHelper.exists("gl_voucher", new QFilter[] {orgFilter, bookstypeFilter});
	}

	/**
	 * 查询账簿
	 * 
	 * @param orgIDS
	 * @param bookTypeID
	 * @param selectFields
	 * @return
	 */
	public Map<Key, DynamicObject> queryAcctBooks(List<Long> orgIDS, List<Long> bookTypeID, String selectFields) {
		// Both lists become IN filters. "org, bookstype" is always selected first so that
		// Key(DynamicObject) can read them; selectFields "number,name" gives "org,
		// bookstype,number,name".
		QFilter orgF = new QFilter("org", "in", orgIDS);
		QFilter bookTypeF = new QFilter("bookstype", "in", bookTypeID);
		StringBuilder fieldsBuilder = new StringBuilder();
		fieldsBuilder.append("org, bookstype");
		if (StringUtils.isNotEmpty(selectFields)) {
			fieldsBuilder.append(",").append(selectFields);
		}
		DynamicObjectCollection acctBookDyos = QueryServiceHelper.query("gl_accountbook", fieldsBuilder.toString(),
				new QFilter[] {orgF, bookTypeF});
		// Initial capacity follows the organization count only. A row with the same org and book
		// type as an earlier one replaces it in the map.
		Map<Key, DynamicObject> res = new HashMap<>(orgIDS.size());
		acctBookDyos.forEach(dyo -> {
			res.put(new Key(dyo), dyo);
		});
		return res;
	}

	/**
	 * 校验凭证摊销方案
	 *
	 * @param dataObj
	 * @return true 为有摊销方案
	 */
	public static boolean checkVoucherAmortachemeRef(DynamicObject dataObj) {
		long orgid = dataObj.getLong(ORG_ID);
		long bookstypeid = dataObj.getLong(BOOKSTYPE_ID);
		QFilter orgFilter = new QFilter(ORG, "=", orgid);
		// The amortization scheme holds the book type in the field "accountbooks", not
		// "bookstype".
		QFilter bookstypeFilter = new QFilter("accountbooks", "=", bookstypeid);
		return QueryServiceHelper.exists("gl_voucheramortacheme", new QFilter[] {orgFilter, bookstypeFilter});
	}

	/**
	 * 校验汇率调整方案
	 *
	 * @param dataObj
	 * @return true 为有汇率调整方案
	 */
	public static boolean checkAdjustexChangeRateRef(DynamicObject dataObj) {
		long orgid = dataObj.getLong(ORG_ID);
		long bookstypeid = dataObj.getLong(BOOKSTYPE_ID);
		QFilter orgFilter = new QFilter(ORG, "=", orgid);
		QFilter bookstypeFilter = new QFilter("bookstype", "=", bookstypeid);
		return QueryServiceHelper.exists("gl_adjustexchangerate", new QFilter[] {orgFilter, bookstypeFilter});
	}

	/**
	 * 校验用户自动转账方案
	 *
	 * @param dataObj
	 * @return true 为有转账方案
	 */
	public static boolean checkAutoTransRef(DynamicObject dataObj) {
		long orgid = dataObj.getLong(ORG_ID);
		long bookstypeid = dataObj.getLong(BOOKSTYPE_ID);
		QFilter orgFilter = new QFilter(ORG, "=", orgid);
		QFilter bookstypeFilter = new QFilter("bookstype", "=", bookstypeid);
		return QueryServiceHelper.exists("gl_autotrans", new QFilter[] {orgFilter, bookstypeFilter});
	}

	/**
	 * 校验生成凭证模板
	 *
	 * @param dataObj
	 * @return true 为有凭证模板
	 */
	public static boolean checkVchTemplateRef(DynamicObject dataObj) {
		long orgid = dataObj.getLong(ORG_ID);
		long bookstypeid = dataObj.getLong(BOOKSTYPE_ID);
        // Raw SQL on the "fi" route joins templates to their book-type entries by fid, filtered by
        // organization and book-type id. The callback returns rs.next(), so the result is true
        // when at least one row exists.
        SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(
				"select a.fid from  t_ai_vchtemplate  a inner join t_ai_vchbooktypes b on a.fid =b.fid ");
		sqlBuilder.append(" where  a.forgid = ?", new Object[] {orgid});
		sqlBuilder.append(" and b.fbasedataid =? ", new Object[] {bookstypeid});
		boolean exists = DB.query(DBRoute.of("fi"), sqlBuilder, rs -> rs.next());
		return exists;
	}

	public static String genCacheKey(Object id) {
		// For example, id 123 gives "book_updatelog_123".
		return String.format("book_updatelog_%s", id);
	}

	/**
	 * Composite map key of organization id and book type id, built either directly or from a
	 * queried row that has org and bookstype columns.
	 */
	public static class Key {
		public final Long org;
		public final Long bookType;

		public Key(Long org, Long bookType) {
			this.org = org;
			this.bookType = bookType;
		}

		protected Key(DynamicObject acctBookDyo) {
			this.org = acctBookDyo.getLong("org");
			this.bookType = acctBookDyo.getLong("bookstype");
		}

		@Override
		public String toString() {
			return org.toString() + "-" + bookType.toString();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality compares the "org-bookType" text, so Key(1L, 2L) equals a Key read from a
			// row with org 1 and bookstype 2, since both render "1-2".
			return obj != null && toString().equals(obj.toString());
		}

		@Override
		public int hashCode() {
			// The hash is derived from the same text as equals, so equal keys always hash alike.
			return Objects.hash(toString());
		}
	}
}
