/*
 * Turns voucher entries on reciprocal-checked accounts into current-account records in
 * gl_acccurrent, writes those records off and back through gl_reciprocal_log, and supplies scheme
 * lookup, assist-value and voucher-form helpers. Entry rows pass through a build method that signs
 * amounts by account direction times entry direction and starts each balance equal to its amount;
 * saveReciprocalRecord then resolves assist-group ids, assigns new ids and saves in chunks of 999.
 * Write-off paths lock the vouchers, reload records by id inside a transaction, adjust balances
 * and status, save or delete logs and batch-update T_GL_ACCCURRENT by master id, reporting the
 * touched account groups to UnAcccurrentUpdateUtil.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.AbstractCalculatorVersionBal;
import kd.fi.gl.balcal.AcccurrentVersionBalCal;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.service.reciprocal.MaxDiffdays;
import kd.fi.gl.business.service.reciprocal.ReciprocalDateDiffService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Task;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

	/**
	 * Same statement that reWriteReciprocalRecord runs inline; its placeholders bind in the order
	 * local balance, foreign balance, status, modify time, writer id, master id, so every Object[]
	 * row built for it must keep that order.
	 */
	private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
	private static final String MASTERID = "masterid";
	private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
	/**
	 * Status "0" marks a record with nothing written off. unWriteOffRecordAmount sets "1" whenever
	 * a balance differs from its amount, and checkRecordValidate refuses any pair where either
	 * side is "2", which its message describes as fully written off.
	 */
	private static final String STATUS_NOT_WRITEOFF = "0";
	private static final String BIZNUM = "biznum";
	private static final String SOURCETYPE = "sourcetype";
	private static final String DESCRIPTION = "description";
	/**
	 * Starting capacity for the small lists and maps of records and save objects; it is only a
	 * sizing hint and does not limit anything.
	 */
	private static final int INIT_RECORD_CAPACITY = 8;
	private static final String ID = "id";
	/**
	 * LEVEL_ONE to LEVEL_FOUR rank how closely a scheme matches in getSchemePriorityLevel; a
	 * larger level wins, so account plus currency (4) beats account only (3), currency only (2)
	 * and neither (1).
	 */
	private static final int LEVEL_ONE = 1;
	private static final int LEVEL_TWO = 2;
	private static final int LEVEL_THREE = 3;
	private static final int LEVEL_FOUR = 4;
	private static final String CURRENCY_BASEDATAID = "currency.fbasedataid";
	private static final String WRITEOFFENTRY = "writeoffentry";
	private static final String BUYERENTRY = "buyerentry";
	private static final String VOUCHERID = "voucherid";
	private static final String VOUCHERENTRY = "voucherentry";
	private static final String MODIFYTIME = "modifytime";
	private static final String CREATETIME = "createtime";
	private static final String BIZDATE = "bizdate";
	private static final String AMOUNTBAL = "amountbal";
	private static final String AMOUNT = "amount";
	private static final String AMOUNTBALFOR = "amountbalfor";
	private static final String WRITEOFFDATE = "writeoffdate";
	private static final String LOCALCURRENCY = "localcurrency";
	private static final String AMOUNTFOR = "amountfor";
	private static final String RECIPROCAL_LOG = "gl_reciprocal_log";
	private static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";
	private static final String EXPIREDATE = "expiredate";
	private static final String ORG = "org";
	private static final String BOOKTYPE = "booktype";
	private static final String PERIOD = "period";
	private static final String ACCOUNT = "account";
	private static final String ASSGRP = "assgrp";
	private static final String CURRENCY = "currency";
	private static final String BUSINESSNUM = "businessnum";
	private static final String STATUS = "status";
	private static final String ENTYRDC = "entrydc";
	private static final String ACCOUNTTABLE = "accounttable";
	private static final String BD_ACCOUNTTABLEREF = "bd_accounttableref";
	private static final String CREATOR = "creator";
	private static final String EDESCRIPTION = "edescription";
	private static final String BOOKEDDATE = "bookeddate";
	/**
	 * Same column list that queryWriteoffedReciMap passes when it reads the written-off records of
	 * a set of vouchers.
	 */
	private static final String ACCCURRENTFIELD = "id,voucherid,bizdate,voucherentry,status";
	private static final String OVERDUE = "overdue";
	/**
	 * Same select list that queryRecordsById uses; voucherentry is aliased vchentryid because
	 * getRecord reads that alias rather than the field name.
	 */
	private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,sourcetype,modifytime,status, effectivedate, uneffectivedate";
	private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);
	/**
	 * The %s is filled by deleteNotWriteoffRecord with a comma-joined list of at most 999 voucher
	 * ids; only rows whose status is '0' are removed, so written-off records survive a rebuild.
	 */
	private static final String DELACCCSQL = "delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)";
	/**
	 * Same field list that querySchemes loads from gl_reciprocal_scheme.
	 */
	private static final String select_fileds = "id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,reverordersamedire,equalamountpriority,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,voucherfilterjson,writeoffmode";
	private static final String ENDINITPERIOD = "endinitperiod";
	private static final String ISENDINIT = "isendinit";

	/**
	 * 根据凭证分录构建往来记录
	 * 
	 * @param entryRow        凭证分录数据
	 * @param org             核算组织
	 * @param bookType        账簿类型
	 * @param period          会计期间
	 * @param bizDate         业务日期
	 * @param acctTable       科目表
	 * @param localCurrency   核算本位币
	 * @param voucherid       凭证id
	 * @return
	 */
	public static ReciprocalRecord buildReciprocalRecord(final DynamicObject entryRow, final Long org,
			final Long bookType,
			final Long period, final Date bizDate, final Long acctTable, final Long localCurrency, final Long voucherid,
			final String sourceType, final Long creatorId) {
		// Fills a record from an entry object whose values are reached by dotted paths such as
		// account.masterid, while organisation, book type, period, account table, local currency,
		// voucher id, source type and creator come from the caller. Both balances start equal to
		// the signed amounts, so the new record begins with nothing written off.
		final ReciprocalRecord record = new ReciprocalRecord();
		record.setOrg(org);
		record.setBookType(bookType);
		record.setPeriod(period);
		record.setAccountTable(acctTable);
		record.setCreatorId(creatorId);
		// 科目id
		record.setAccount(entryRow.getLong("account.masterid"));
		// The record keeps two account ids: account is the master id shared by every version of
		// the account, and accountPkId is this version's own id, which saveReciprocalRecord uses
		// to look up the version's checked assist fields and validity dates.
		record.setAccountPkId(entryRow.getLong("account.id"));
		record.setAssgrp(entryRow.getLong("assgrp.id"));
		final String assgrpVal = entryRow.getString("assgrp.value");
		// When the entry carries no assist value the map stays null, and createSingleRecord then
		// stores assist group 0 for this record.
		if (StringUtils.isNotEmpty(assgrpVal)) {
			record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
		}
		// 币别
		record.setCurrency(entryRow.getLong("currency.id"));
		record.setLocalCurrency(localCurrency);
		// 科目方向
		final int accountDC = Integer.parseInt(entryRow.getString("account.dc"));
		// 原币借方发生额
		final BigDecimal debit = entryRow.getBigDecimal("debitori");
		// 原币贷方发生额
		final BigDecimal credit = entryRow.getBigDecimal("creditori");
		// 本位币借方发生额
		final BigDecimal debitlocal = entryRow.getBigDecimal("debitlocal");
		// 本位币贷方发生额
		final BigDecimal creditlocal = entryRow.getBigDecimal("creditlocal");

		// 分录方向（1：借方，否则为贷方）
		final int entryDC = Integer.parseInt(entryRow.getString(ENTYRDC));
		// 原币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amount = (entryDC == 1) ? debit : credit;
		// 本位币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

		// 按科目方向和分录方向调整金额符号
		amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
		// Both factors are 1 or -1, so only the sign changes. Example: on a debit account (dc 1) a
		// credit entry (entrydc -1) of 100 becomes 100 × 1 × -1 = -100; on a credit account (dc
		// -1) the same credit entry becomes +100. Any entry direction other than 1 takes the
		// credit amounts, and a direction string that is not an integer makes parseInt throw.
		amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

		// 初始化原币未核销金额、原币金额
		record.setAmountFor(amount);
		// Balances equal to amounts is exactly the state that unWriteOffRecordAmount treats as
		// status "0", so a fresh record looks the same as one whose write-offs were all reversed.
		record.setAmountBalFor(amount);
		// 初始化本位币未核销金额、本位币金额
		record.setAmount(amountlocal);
		record.setAmountBal(amountlocal);
		// 业务日期(单据日期)
		record.setBizDate(bizDate);
		// 到期日
		record.setExpireDate(entryRow.getDate("expiredate"));
		// 业务编号
		record.setBizNum(entryRow.getString("businessnum"));
		// 凭证摘要
		record.setDescription(entryRow.getString("edescription"));
		record.setVoucherId(voucherid);
		record.setVchEntryId(entryRow.getLong("id"));
		record.setSourceType(sourceType);
		// 分录方向
		record.setEntryDc(entryRow.getString(ENTYRDC));
		return record;
	}

	/**
	 * Builds current-account records for every voucher that matches buildFilter once reciprocal
	 * initialisation ends. All voucher primary keys are collected first and then handed to
	 * saveReciprocalRecordEndInitOnce in groups of 1000; each group runs in its own new
	 * transaction, so a failing group does not undo groups that were already processed.
	 */
	public static void batchSaveReciprocalRecordsEndInit(final Long org, final Long bookType, final Long period,
			final Long localCurrency, final Long acctTable, final Long accountid,
			DynamicObject reciprocalInitState) {

		final long tick = System.currentTimeMillis();
		// 拼接凭证查询条件
		final List<QFilter> lstFilters = buildFilter(reciprocalInitState, org, bookType, period, accountid);
		// The ids are gathered before any record is built so that every batch can narrow the same
		// base filters down to its own voucher ids.
		final List<Object> pkIds = VoucherQueryUtils.queryPrimaryKeys(lstFilters.toArray(new QFilter[0]), null, -1);
		logger.info("endreciprocalinit VoucherQueryUtils_queryPrimaryKeys cost:{}ms",
				System.currentTimeMillis() - tick);
		final List<Long> voucherIds = new ArrayList<>(pkIds.size());
		// Example: 2500 matching vouchers give two calls with 1000 ids from inside the loop and
		// one final call after it with the remaining 500.
		final int splitSize = 1000;
		for (Object pkId : pkIds) {
			voucherIds.add((Long) pkId);
			if (voucherIds.size() >= splitSize) {
				ReciprocalUtils.saveReciprocalRecordEndInitOnce(localCurrency, acctTable, lstFilters, voucherIds, org);
				voucherIds.clear();
			}
		}
		// 处理不满千条部分
		ReciprocalUtils.saveReciprocalRecordEndInitOnce(localCurrency, acctTable, lstFilters, voucherIds, org);
	}

	/**
	 * 构建查询条件
	 *
	 * @param  reciInitState 期初增量拼装凭证状态
	 * @param  org           核算组织
	 * @param  bookType      账簿类型
	 * @param  period        会计期间
	 * @param  accountid     科目id
	 * @return
	 */
	public static List<QFilter> buildFilter(DynamicObject reciInitState, long org, long bookType, long period,
			long accountid) {
		// The filters go out as a QFilter array and must all hold: one organisation and book type,
		// every period from the given one onwards, entries on the given account master id with
		// accheck "1", and billstatus B or C. Without an init-state object no modify-time limit is
		// added, so every such voucher qualifies; with one, only vouchers changed since its
		// modifydate do.
		final List<QFilter> lstFilters = new ArrayList<>();
		// 核算组织
		lstFilters.add(new QFilter("org", "=", org));
		// 账簿类型
		lstFilters.add(new QFilter("booktype", "=", bookType));
		// 会计期间
		lstFilters.add(new QFilter("period", ">=", period));
		// 凭证分录、科目id = 科目表中的科目id
		lstFilters.add(new QFilter("entries.account.masterid", "=", accountid));
		// 科目核算了往来户（统驭科目）
		lstFilters.add(new QFilter("entries.account.accheck", "=", "1"));
		// 凭证状态过滤
		Set<String> status = new HashSet<String>();
		status.add("B");
		status.add("C");
		lstFilters.add(new QFilter("billstatus", "in", status));

		// 期初早刷增量迭代任务状态
		if (reciInitState != null) {
			// 凭证修改时间 >= 期初早刷增量迭代任务状态的修改时间
			lstFilters.add(new QFilter("modifytime", ">=", reciInitState.getDate("modifydate")));
		}
		return lstFilters;
	}
	/**
	 * Processes one batch of voucher ids in a new transaction and returns how many entry rows it
	 * read. The vouchers are locked first so their rows cannot change while records are built;
	 * entry rows are then streamed, one record is built per row, and the pending records are
	 * flushed every 1000 distinct entry ids. Each flush first asks which entries already have
	 * records and skips them, so rerunning a batch does not duplicate records. Any failure is
	 * rethrown as KDBizException carrying the printed error.
	 */
	public static int saveReciprocalRecordEndInitOnce(final Long localCurrency, final Long acctTable,
			final Collection<QFilter> lstFilters,
			final List<Long> voucherIds,
			final long orgId) {
		int count = 0;
		// 开启新事务，隔离异常
		try (final TXHandle tx = TX.requiresNew()) {
			try {
				// 凭证锁定
				lockVoucher(voucherIds);

				final List<QFilter> batchFilters = new ArrayList<>(lstFilters);
				// The base filters are copied so the caller's list, which is reused for every
				// batch, never receives this batch's id filter.
				batchFilters.add(new QFilter(ID, "in", voucherIds));
				// 排除来源类型为 e 的凭证
				batchFilters.add(new QFilter("sourcetype", "!=", "e"));
				String selectFields = "id,org.id org, booktype.id booktype, period.id period,bizDate,bookeddate,isreverse,"
						+ "sourcetype, entries.id entryid, entries.account.masterid account, entries.account.id actpkid, entries.assgrp.id assgrp, entries.assgrp.value assgrpVal, entries.currency.id currency, "
						+ "entries.account.dc accountdc, entries.debitori debitori,entries.creditori creditori, entries.debitlocal debitlocal, entries.creditlocal creditlocal,"
						+ "entries.entrydc entrydc, entries.businessnum businessnum,entries.edescription edescription, entries.expiredate expiredate,creator," +
						"entries.ebizdate";
				// 凭证辅助核算维度编码加入到select中
				String vchComassistFieldStr = CommonAssistUtil.getAllSelectKeys("gl_voucher");
				// The common assist columns are appended so buildRecord can read each of them by
				// key; when none are configured the select list stays exactly as written.
				if (StringUtils.isNotEmpty(vchComassistFieldStr)) {
					selectFields += "," + vchComassistFieldStr;
				}
				// vchId is never cleared between flushes, so later existence checks use a wider
				// voucher filter; the entry-id filter still limits each answer to the current
				// chunk.
				final Set<Long> vchId = new HashSet<>(1000);
				final Set<Long> vchEntryId = new HashSet<>();
				final Set<ReciprocalRecord> lstRecords = new HashSet<>();
				// 每1000条开始数据插入
				final int splitSize = 1000;
				try (final DataSet dSet = QueryServiceHelper.queryDataSet(
						"ReciprocalUtils.batchBuildReciprocalRecords", "gl_voucher", selectFields,
						batchFilters.toArray(new QFilter[0]), null)) {
					while (dSet.hasNext()) {
						// count rises once per voucher-entry row, not once per voucher, so a
						// voucher with three qualifying entries adds 3 to the returned value.
						count++;
						final Row entryRow = dSet.next();
						final ReciprocalRecord record = buildRecord(entryRow, acctTable, localCurrency);
						vchId.add(entryRow.getLong(ID));
						vchEntryId.add(entryRow.getLong("entryid"));
						lstRecords.add(record);
						// Flushing at 1000 distinct entries keeps the IN list of entry ids passed
						// to queryExistsVchentryIds bounded.
						if (vchEntryId.size() >= splitSize) {
							final Set<Long> existsVchentryIds = 
									ReciprocalUtils.queryExistsVchentryIds(vchId, vchEntryId, orgId);
							ReciprocalUtils.saveReciprocalRecord(lstRecords, existsVchentryIds);
							vchEntryId.clear();
							lstRecords.clear();
						}
					}
				}
				// 若vchEntryId大于0表示还有数据没处理
				if (vchEntryId.size() > 0) {
					final Set<Long> existsVchentryIds = queryExistsVchentryIds(vchId, vchEntryId, orgId);
					ReciprocalUtils.saveReciprocalRecord(lstRecords, existsVchentryIds);
				}
			} catch (final Exception e) {
				// Rollback is marked before the rethrow so the requiresNew transaction closes
				// without committing.
				tx.markRollback();
				throw new KDBizException(
						// 往来初始化增量新增往来账出错：%s。
						String.format(ResManager.loadKDString("往来初始化增量新增往来账出错：%s。",
								"ReciprocalUtils_0", "fi-gl-common", new Object[0]),
								GLUtil.printError(e)));
			}
		}
		return count;
	}

	/**
	 * 创建往来数据实体对象
	 */
	private static ReciprocalRecord buildRecord(final Row entryRow, final long acctTable, final long localCurrency) {
		// Builds a record from one aliased voucher-entry row. Unlike the entry-object builder it
		// reads organisation, book type and period from the row, derives the source type and
		// booked date, prefers the entry business date when that option is on, and copies the
		// account table's common assist values.
		final ReciprocalRecord record = new ReciprocalRecord();
		record.setOrg(entryRow.getLong("org"));
		record.setBookType(entryRow.getLong("booktype"));
		record.setPeriod(entryRow.getLong("period"));
		record.setAccountTable(acctTable);
		// 科目id
		record.setAccount(entryRow.getLong("account"));
		record.setAccountPkId(entryRow.getLong("actpkid"));
		record.setAssgrp(entryRow.getLong("assgrp"));
		final String assgrpVal = entryRow.getString("assgrpVal");
		if (StringUtils.isNotEmpty(assgrpVal)) {
			record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
		}
		// 币别
		record.setCurrency(entryRow.getLong("currency"));
		record.setLocalCurrency(localCurrency);
		// 科目方向
		final int accountDC = Integer.parseInt(entryRow.getString("accountdc"));
		// 原币借方发生额
		final BigDecimal debit = entryRow.getBigDecimal("debitori");
		// 原币贷方发生额
		final BigDecimal credit = entryRow.getBigDecimal("creditori");
		// 本位币借方发生额
		final BigDecimal debitlocal = entryRow.getBigDecimal("debitlocal");
		// 本位币贷方发生额
		final BigDecimal creditlocal = entryRow.getBigDecimal("creditlocal");

		// 分录方向（1：借方，否则为贷方）
		final int entryDC = Integer.parseInt(entryRow.getString(ENTYRDC));
		// 原币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amount = (entryDC == 1) ? debit : credit;
		// 本位币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

		// 按科目方向和分录方向调整金额符号
		amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
		// Same sign rule as the entry-object builder: for instance a debit entry (entrydc 1) of 50
		// on a credit account (dc -1) becomes 50 × -1 × 1 = -50 in both currencies.
		amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

		// 初始化原币未核销金额、原币金额
		record.setAmountFor(amount);
		record.setAmountBalFor(amount);
		// 初始化本位币未核销金额、本位币金额
		record.setAmount(amountlocal);
		record.setAmountBal(amountlocal);
		// 业务日期：开关开启时优先取分录业务日期，没有值再取凭证头上的业务日期
		Date entryBizDate = null;
		// The switch is read from IVoucherBizDateService for every row; when it is off, or the
		// entry has no date of its own, the header bizDate is used instead.
		boolean isEntryBizDateEnable = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
		if (isEntryBizDateEnable) {
			entryBizDate = VoucherSchema.instance.entryBizDate.dateOf(entryRow);
		}
		if (entryBizDate == null) {
			entryBizDate = entryRow.getDate("bizDate");
		}
		record.setBizDate(entryBizDate);
		// 到期日
		record.setExpireDate(entryRow.getDate("expiredate"));
		// 业务编号
		record.setBizNum(entryRow.getString("businessnum"));
		// 凭证摘要
		record.setDescription(entryRow.getString("edescription"));
		record.setVoucherId(entryRow.getLong("id"));
		final long entryId = entryRow.getLong("entryid");
		record.setVchEntryId(entryId);
		record.setSourceType(getSourceType(entryRow));
		record.setCreatorId(entryRow.getLong("creator"));
		record.setEntryDc(entryRow.getString(ENTYRDC));
		record.setBookeddate(entryRow.getDate("bookeddate"));
		// Every common assist key of the account table is read from the row as a long, so the
		// select list must contain each of those keys under the same name.
		ComAssistTable comAssistTable = ComAssistTable.get(record.getAccountTable());
		List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
		for (CommonAssist commonAssist : commonAssists) {
			record.putRcpComAssist(commonAssist.getKey(), entryRow.getLong(commonAssist.getKey()));
		}
		return record;
	}

	/**
	 * 查询或生成往来辅助表-核算项目，用核算项目名称作为key
	 */
	private static Map<Long, Map<String, Long>> queryReciprocalAssgrp(final Set<ReciprocalRecord> records,
			Map<Long, List<String>> acctAndFieldMap) {
		// Builds, per account version id, a map from an assist value string to the assist-group id
		// that createSingleRecord will store. Records whose value map already fits the account's
		// checked fields keep their own group id; the others get a trimmed value set that is saved
		// as new flex data, and each original string is then pointed at the new id. The keys are
		// the value maps' toString output, the same string createSingleRecord looks up.
		final Map<Long, Map<String, Long>> accIdAndAssValAndIdMap = new HashMap<>(8);
		final Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap = new HashMap<>(8);
		final Map<Long, Map<String, String>> accIdAndOldAndNewValMap = new HashMap<>(8);
		// 按照数据状态分离数据，拼接核算项目名称（结构 key:核算项目名称  val：往来辅助表id ）
		for (final ReciprocalRecord record : records) {
			addRecordAssgrpToMap(acctAndFieldMap, accIdAndAssValAndIdMap, accIdAndFlexEntireDataMap,
					 accIdAndOldAndNewValMap,  record);
		}
		// 若存在需要插入的往来辅助表数据，插入数据
		for (Map.Entry<Long, List<FlexEntireData>> flexEntireDataEntry : accIdAndFlexEntireDataMap.entrySet()) {
			Long accountId = flexEntireDataEntry.getKey();
			// computeIfAbsent gives an account whose records all needed trimming a map that can
			// receive the new ids.
			Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(accountId, m -> new HashMap<>(8));
			Map<String, String> oldValAndNewValMap = accIdAndOldAndNewValMap.get(accountId);
			List<FlexEntireData> flexEntireDatas = flexEntireDataEntry.getValue();
			// addValAndIdMap looks the result up by each FlexEntireData's concatFlexData string,
			// so that string is the key this map is used with.
			Map<String, Long> map = saveNewAssgrpVal(flexEntireDatas);
			if (map != null && null != oldValAndNewValMap) {
				addValAndIdMap(assValAndIdMap, oldValAndNewValMap, map);
			}
		}
		return accIdAndAssValAndIdMap;
	}

	/**
	 * Translates original value strings into new group ids: for each original-to-new pair it looks
	 * up the new string in the saved map and records the id under the original string. Pairs whose
	 * new string got no id are left out, so those records fall back to group 0 in
	 * createSingleRecord.
	 */
	private static void addValAndIdMap(Map<String, Long> valAndIdMap, Map<String, String> oldAndNewValMap,
			Map<String, Long> map) {
		for (Map.Entry<String, String> entry : oldAndNewValMap.entrySet()) {
			String oriVal = entry.getKey();
			String newVal = entry.getValue();
			Long id = map.get(newVal);
			if (id != null) {
				valAndIdMap.put(oriVal, id);
			}
		}
	}

	/**
	 * Sorts one record into either the keep path or the rebuild path. It returns at once when the
	 * account version has no loaded check items or the record has no assist value. Only key counts
	 * are compared: with checked fields [f1, f2], a value {f1, f2} keeps the record's group id,
	 * while {f1, f2, f3} is trimmed to the checked fields and queued as new flex data, its
	 * original string mapped to the trimmed concatenated string.
	 */
	private static void addRecordAssgrpToMap(final Map<Long, List<String>> acctAndFieldMap,
			final Map<Long, Map<String, Long>> accIdAndAssValAndIdMap,
			final Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap,
			final Map<Long, Map<String, String>> accIdAndOldAndNewValMap,
			final ReciprocalRecord record) {
		Long lAssgrpId = record.getAssgrp();
		Map<String, Object> valueMap = record.getAssgrpVals();
		Long lAcctId = record.getAccountPkId();
		List<String> lstAssgrps = acctAndFieldMap.get(lAcctId);
		if (lstAssgrps == null || valueMap == null) {
			return;
		}
		if (valueMap.size() == lstAssgrps.size()) {
			Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(lAcctId, m -> new HashMap<>());
			assValAndIdMap.put(valueMap.toString(), lAssgrpId);
			accIdAndAssValAndIdMap.put(lAcctId, assValAndIdMap);
		} else {
			Map<String, Object> newValueMap = createValueMap(valueMap, lstAssgrps);
			FlexEntireData flexEntireData = buildFlexEntireData(newValueMap);
			Map<String, String> oldAssValAndIdMap = accIdAndOldAndNewValMap.computeIfAbsent(lAcctId, m -> new HashMap<>(8));
			oldAssValAndIdMap.put(valueMap.toString(), flexEntireData.concatFlexData());
			accIdAndOldAndNewValMap.put(lAcctId, oldAssValAndIdMap);
			List<FlexEntireData> flexEntireDatas = accIdAndFlexEntireDataMap.computeIfAbsent(lAcctId, f -> new ArrayList<>(8));
			flexEntireDatas.add(flexEntireData);
			accIdAndFlexEntireDataMap.put(lAcctId, flexEntireDatas);
		}
	}

	/**
	 * Keeps only the account's checked fields that have a non-null value; a checked field absent
	 * from the value is dropped rather than stored as null. A JSONObject serves as the map.
	 */
	private static Map<String, Object> createValueMap(Map<String, Object> valueMap, List<String> lstAssgrps) {
		Map<String, Object> newValueMap = new JSONObject();
		for (String assgrpField : lstAssgrps) {
			Object value = valueMap.get(assgrpField);
			if (value != null) {
				newValueMap.put(assgrpField, value);
			}
		}
		return newValueMap;
	}

    //查询科目启用核对的核算项目字段，并记录科目的起止日期
    public static Map<Long, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds, Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap) {
        // Loads the account versions from cache by primary key and, for each one found, lists the
        // flex field of every check item with enaccheck set, while also writing its start and end
        // dates into the caller's map. Ids that do not load appear in neither map, so records on
        // them skip assist resolution.
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        final Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());

        for (DynamicObject account : accounts.values()) {
            Long id = account.getLong("id");
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(id, lstFields);
            Date startDate = account.getDate("startdate");
            Date endDate = account.getDate("enddate");
            acctAndAcctRefDateMap.put(id, new Tuple<>(startDate,endDate));
        }
        return map;
    }

    /**
     * 科目id与其启用核对的核算项目字段的对应关系
     */
    public static Map<Long, List<String>> acctIdToFlexFields(Collection<Long> lstAcctIds) {
        // Same field lists as the object-keyed overload, rekeyed by each account's id for callers
        // that hold ids.
        Map<DynamicObject, List<String>> acctToAssgrpFlexFied = queryAccountAndAssgrpMap(lstAcctIds);
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());

        acctToAssgrpFlexFied.forEach((k, v) -> {
            Long id = k.getLong("id");
            map.put(id, v);
        });
        return map;
    }

    /**
     * Same scan of check items as the date-collecting overload, but keyed by the loaded account
     * object and without collecting dates.
     */
    public static Map<DynamicObject, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        final Map<DynamicObject, List<String>> map = new HashMap<>(lstAcctIds.size());

        for (DynamicObject account : accounts.values()) {
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(account, lstFields);
        }
        return map;
    }

    /**
     * 保存勾对记录，传入已存在的凭证分录id，以过滤重复保存
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records, Set<Long> existsVchentryIds) {
        // Saves the records whose voucher entry is not in existsVchentryIds. Assist groups are
        // resolved for all given records first; each new record then gets a fresh id from
        // T_GL_ACCCURRENT that also serves as its master id, is filled by createSingleRecord, and
        // is saved through persistentTODb every 999 objects, so each chunk commits in its own new
        // transaction, independent of the caller.
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>();
        records.forEach( p -> {
            lstAcctIds.add(p.getAccountPkId());
        });
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);

        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(INIT_RECORD_CAPACITY);
        // 999 objects per save call; for example 2100 new records are saved as 999, 999 and 102.
        int size = 999;

        for (ReciprocalRecord record : records) {
            Long entryId = record.getVchEntryId();
            // Entries that already have a record are skipped, which lets a rerun over the same
            // vouchers add only what is missing.
            if (!existsVchentryIds.contains(entryId)) {
                newReciprocalRecords.add(record);
            }
        }
        if (!newReciprocalRecords.isEmpty()) {
            List<DynamicObject> newData = new ArrayList<>(1024);
            DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
            // One id is reserved per new record and also used as its masterid; createSingleRecord
            // relies on id equal to masterid to set account table, account, assist group and
            // effective dates.
            long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
            MaxDiffdays maxday = new MaxDiffdays();
            for (int i = 0; i < newReciprocalRecords.size(); i++) {
                ReciprocalRecord record = newReciprocalRecords.get(i);
                // Each record's business and booked dates feed maxday, and the collected maximum
                // is stored through ReciprocalDateDiffService once every record has been built.
                maxday.calMax(record.getBizDate(), record.getBookeddate());
                DynamicObject saveObj = new DynamicObject(recordType);
                long newRecordId = newRecordIds[i];
                saveObj.set("id", newRecordId);
                saveObj.set("masterid", newRecordId);
                // createSingleRecord works on a list, so the single new object is wrapped in one.
                List<DynamicObject> saveObjs = new ArrayList<>(INIT_RECORD_CAPACITY);
                saveObjs.add(saveObj);
                createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record,
                        saveObjs, true);
                newData.add(saveObj);
                if (newData.size() >= size) {
                    persistentTODb(newData);
                    newData.clear();
                }
            }
            ReciprocalDateDiffService.store(maxday.getMaxDay());
            if (!newData.isEmpty()) {
                persistentTODb(newData);
                newData.clear();
            }

        }

    }

    /**
     * 保存勾对记录，不过滤已存在的凭证分录
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records) {
        // Saves every given record without checking for existing ones, in the caller's
        // transaction, because storeAcccurrent saves directly. It also records in the thread cache
        // which stored assist group each pair of account master id and original group id ended up
        // with, so later code on the same thread can reuse that mapping.
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>(32);
        records.forEach( p -> {
            lstAcctIds.add(p.getAccountPkId());
        });
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(records);
        int size = 999;
        List<DynamicObject> newData = new ArrayList<>(1024);
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
        long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
        // The map is read from the thread cache, extended inside the loop and written back once,
        // after the loop ends.
        Map<Pair<Long, Long>, Long> assgrpMap = getAssgrpMap();
        MaxDiffdays maxday = new MaxDiffdays();
        for (int i = 0; i < newReciprocalRecords.size(); i++) {
            ReciprocalRecord record = newReciprocalRecords.get(i);
            maxday.calMax(record.getBizDate(), record.getBookeddate());
            DynamicObject saveObj = new DynamicObject(recordType);
            long newRecordId = newRecordIds[i];
            saveObj.set("id", newRecordId);
            saveObj.set("masterid", newRecordId);
            List<DynamicObject> saveObjs = new ArrayList<>(INIT_RECORD_CAPACITY);
            saveObjs.add(saveObj);

            createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record,
                    saveObjs, true);
            newData.add(saveObj);

            // The key is the account master id with the entry's original group id; the value is
            // the group id createSingleRecord stored, which differs when the value was trimmed and
            // is 0 when no group was resolved.
            assgrpMap.put(Pair.of(record.getAccount(),record.getAssgrp()),saveObj.getLong("assgrp"));

            if (newData.size() >= size) {
                storeAcccurrent(newData);
                newData.clear();
            }

        }
        ReciprocalDateDiffService.store(maxday.getMaxDay());
        setAssgrpMap(assgrpMap);
        if (!newData.isEmpty()) {
            storeAcccurrent(newData);
            newData.clear();
        }
    }


    /**
     * Saves in whatever transaction is current, unlike persistentTODb, so a failure here rolls
     * back together with the caller.
     */
    private static void storeAcccurrent(List<DynamicObject> lstSaveDatas) {

        saveAcccurrent(lstSaveDatas);
    }

    /**
     * 在新事务中执行数据库持久化动作
     */
    private static void persistentTODb(List<DynamicObject> lstSaveDatas){

        // Rollback is marked before rethrowing so a failed chunk leaves nothing behind, while
        // chunks saved by earlier calls are already committed.
        try (TXHandle tx = TX.requiresNew("kd.fi.gl.reciprocal.ReciprocalUtils.persistentTODb")) {
            try {
                saveAcccurrent(lstSaveDatas);
            } catch(Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * All objects go to SaveServiceHelper.save as one array in a single call.
     */
    private static void saveAcccurrent(List<DynamicObject> lstSaveDatas){
        SaveServiceHelper.save(lstSaveDatas.toArray(new DynamicObject[0]));
    }

    /**
     * 精准勾对后异步执行核销操作
     */
    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTable,
                                       List<Long> acctMasterIds, List<Long> acctIds,Set<Long> accCurIds) {
        // The id lists are Base64-serialised because operation variables carry strings. A new
        // empty gl_reci_autowriteoff object only serves as the operation target; the
        // reciprocal_writeoff operation then runs as a task handed to GLThreadService, so this
        // method returns without waiting for the write-off.
        String acctMasterIdsStr = SerializationUtils.serializeToBase64(acctMasterIds);
        String acctIdsStr = SerializationUtils.serializeToBase64(acctIds);
        String reciIdsStr = SerializationUtils.serializeToBase64(accCurIds);

        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        option.setVariableValue("autoByPage", "1");
        option.setVariableValue("accountmater", acctMasterIdsStr);
        option.setVariableValue("account", acctIdsStr);
        option.setVariableValue("reciIds", reciIdsStr);
        option.setVariableValue("manualWriteoff", "true");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
        Runnable writeOffTask = new Task(() -> OperationServiceHelper.executeOperate("reciprocal_writeoff",
                "gl_reci_autowriteoff", new DynamicObject[]{dynamicObject}, option));
        GLThreadService.ayncPageLoadingTask(ReciprocalUtils.class.getName(), writeOffTask);
    }

    /**
     * 创建一条勾对记录
     * 可以传入多条对象
     */
    private static void createSingleRecord(Date modifyDate, Map<Long, Map<String, Long>> assgrpValAndIdMap,
                                           Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap, ReciprocalRecord record, List<DynamicObject> saveObjs, boolean isCreateNew) {

        // Fills each save object from the record. A null status counts as "0": such objects get
        // every field, and head objects (id equal to masterid) also get account table, account
        // master id and an assist group looked up by value string, defaulting to 0. Objects with
        // any other status only have period, dates, description, modify time and booked date
        // refreshed, leaving amounts, balances and status untouched.
        ComAssistTable comAssistTable = ComAssistTable.get(record.getAccountTable());
        for (DynamicObject saveObj : saveObjs) {
            // A new object has no status yet, so it takes the not-written-off path and is stored
            // with "0".
            String status = saveObj.getString("status") == null ? "0" : saveObj.getString("status");
            if ("0".equals(status)) {
                saveObj.set("org", record.getOrg());
                saveObj.set("booktype", record.getBookType());
                saveObj.set("period", record.getPeriod());
                //id与masterid相同时，设置科目与核算项目组合
                if (saveObj.getLong("id") == saveObj.getLong("masterid")) {
                    saveObj.set("accounttable", record.getAccountTable());
                    saveObj.set("account", record.getAccount());
                    Long newAssgrpId = 0L;
                    Map<String, Object> assgrpVal = record.getAssgrpVals();
                    if (assgrpVal != null) {
                        Map<String, Long> assValAndIdMap = assgrpValAndIdMap.get(record.getAccountPkId());
                        if (assValAndIdMap != null) {
                            // The lookup key is the same toString output that was used when
                            // assgrpValAndIdMap was built.
                            Long tmpId = assValAndIdMap.get(assgrpVal.toString());
                            if (tmpId != null) {
                                newAssgrpId = tmpId;
                            }
                        }
                    }
                    saveObj.set("assgrp", newAssgrpId);
                }
                saveObj.set("currency", record.getCurrency());
                saveObj.set("amountfor", record.getAmountFor());
                saveObj.set("amountbalfor", record.getAmountBalFor());
                saveObj.set("localcurrency", record.getLocalCurrency());
                Optional<Map<String, Long>> rcpComAssist = record.getRcpComAssist();
                //赋值辅助维度
                if (rcpComAssist.isPresent()) {
                    // Values are copied only for the keys listed by getCommonAssists of the
                    // record's account table; a key absent from the record's map is stored as
                    // null.
                    for (CommonAssist rcpCommonAssist : comAssistTable.getCommonAssists()) {
                        saveObj.set(rcpCommonAssist.getKey(), record.getRcpComAssist().get().get(rcpCommonAssist.getKey()));
                    }
                }
                saveObj.set("amount", record.getAmount());
                saveObj.set("amountbal", record.getAmountBal());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("biznum", record.getBizNum());
                saveObj.set("description", record.getDescription());
                saveObj.set("voucherentry", record.getVchEntryId());
                saveObj.set("voucherid", record.getVoucherId());
                saveObj.set("status", status);
                saveObj.set("sourcetype", record.getSourceType());
                saveObj.set("modifytime", modifyDate);
                // Create time is set to the same moment as modify time whenever this branch runs.
                saveObj.set("createtime",modifyDate);
                saveObj.set("creator",record.getCreatorId());
                saveObj.set(ENTYRDC,record.getEntryDc());
                saveObj.set("bookeddate",record.getBookeddate());
            } else {
                saveObj.set("period", record.getPeriod());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("description", record.getDescription());
                saveObj.set("modifytime", modifyDate);
                saveObj.set("bookeddate",record.getBookeddate());
            }
            // The account's date tuple only decides whether effective dates are set; the values
            // written are BalanceTransferUtils' initial begin and end dates, not the account's own
            // dates.
            if ( isCreateNew && saveObj.getLong("id") == saveObj.getLong("masterid")) {
                Tuple<Date, Date> dateTpl = acctAndAcctRefDateMap.get(record.getAccountPkId());
                if(dateTpl!=null) {
                    saveObj.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
                    saveObj.set("uneffectivedate", BalanceTransferUtils.getEndDate());
                }
            }
        }
    }

    /**
     * 查询已存在勾对记录的凭证分录id
     */
    private static Set<Long> queryExistsVchentryIds(Set<Long> vchId, Set<Long> lstEntryId, long orgId) {
        // Returns the entry ids among lstEntryId that already have a record under the given
        // vouchers. The sharding hint on forgid routes the query to the organisation's shard and
        // is closed when the block ends.
        QFilter vchIdFilter = new QFilter("voucherid", "in", vchId);
        QFilter vchentryFilter = new QFilter("voucherentry", "in", lstEntryId);
        //已经存在的勾稽记录
        final Set<Long> accVchentryIds = new HashSet<>(16);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_gl_acccurrent",
                new HintCondition[]{new HintCondition("forgid", "=", Long.valueOf(orgId))}
        ).prepareShardingIndex()
        ) {
            try (DataSet reciDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_acccurrent",
                    "voucherentry", new QFilter[]{vchIdFilter, vchentryFilter}, null)) {
                for (Row row : reciDs) {
                    accVchentryIds.add(row.getLong("voucherentry"));
                }
            }
        }
        return accVchentryIds;
    }

    @SdkDeprecated
    public static ReciprocalRecord queryOneRecordById(Long id, Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroup) {
        // Loads the one record and returns it, or null when the id has no record; acctGroup is
        // filled as a side effect, as in queryRecordsById.
        Set<Long> ids = new HashSet<>(1);
        ids.add(id);
        Map<Long, ReciprocalRecord> map = queryRecordsById(ids, acctGroup);
        return map.isEmpty() ? null : map.values().iterator().next();
    }

    /**
     * 查询勾对执行记录
     *
     * @param ids    查询勾对记录的主键ID
     * @param acctGroupMap    核算维度组合map key==核算类型组合，value==核销项目组合
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids, Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        // Loads records by id without common assist values. When acctGroupMap is given, each
        // record's group of organisation, book type, account table, account and currency is added
        // with the record's assist-group id in the left set; the right set is created empty and
        // not touched here. Calling this twice with the same map only re-adds ids to the sets.
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();

        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord", "gl_acccurrent",
                "id, masterid, org.id org, booktype.id booktype," +
                        "accounttable.id accounttable, period.id period," +
                        "account.id account, assgrp.id assgrp," +
                        "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid," +
                        "sourcetype,modifytime,status, effectivedate, uneffectivedate",
                lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row, null);
                records.put(record.getId(), record);
                if (Objects.nonNull(acctGroupMap)) {
                    AccountGroup acctGroup = AccountGroup.of(record.getOrg(), record.getBookType(), record.getAccountTable(), record.getAccount(), record.getCurrency());
                    Pair<Set<Long>, Set<Long>> pair = acctGroupMap.get(acctGroup);
                    if (Objects.isNull(pair)) {
                        pair = Pair.of(Sets.newHashSet(record.getAssgrp()), Sets.newHashSet());
                        acctGroupMap.put(acctGroup, pair);
                    } else {
                        pair.getLeft().add(record.getAssgrp());
                    }
                }
            }
        }
        return records;
    }

    /**
     * 根据过滤条件查询勾对执行记录
     *
     * @param accountTableId      核算维度
     */
    @SdkDeprecated
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> lstFilters, Long accountTableId, String orderByString, int rowSize) {
        // Returns an empty map when no filters are given, so the whole table is never read by
        // accident.
        Map<Long, ReciprocalRecord> map = new HashMap<>();
        if(lstFilters == null || lstFilters.isEmpty()) {
            return map;
        }
        String fields = "id, masterid, org.id org, booktype.id booktype," +
                        "accounttable.id accounttable, period.id period," +
                        "account.id account, assgrp.id assgrp," +
                        "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid," +
                        "sourcetype,modifytime,status, effectivedate, uneffectivedate";
        if(accountTableId != null) {
            // When an account table is given, its common assist fields are added to the select
            // list so getRecord can read them.
            fields = CommonAssistUtil.appendComAssistField(false, accountTableId, fields.split(","));
        }

        List<QFilter> lstAllFilters = new ArrayList<>();
        lstAllFilters.addAll(lstFilters);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryRecords", "gl_acccurrent", fields, lstAllFilters.toArray(new QFilter[0]), orderByString)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row, accountTableId);
                map.put(record.getId(), record);
                // rowSize is decremented before the test, so 5 stops after the fifth row, while -1
                // goes to -2, -3 and so on, never reaches zero and reads every row.
                if(--rowSize == 0) {
                    break;
                }
            }
        }

        return map;
    }

    /**
     * 根据过滤条件查询勾对执行记录，不限行数
     *
     * @param accountTableId 核算维度
     */
    @SdkDeprecated
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> lstFilters, Long accountTableId) {
        return queryRecords(lstFilters, accountTableId, null, -1);
    }


	/**
	 * 由查询行构建核销记录
	 * 
	 * @param row            查询行
	 * @param accountTableId 科目表id，不为空时读取往来通用辅助项
	 * @return 核销记录
	 */
	private static ReciprocalRecord getRecord(Row row, Long accountTableId) {
		// Maps one gl_acccurrent row onto a record and needs the vchentryid alias. Common assist
		// values are read with the account table's getRcpCommonAssists keys, and only when a table
		// id is given.
		ReciprocalRecord record = new ReciprocalRecord();
		record.setId(row.getLong("id"));
		record.setOrg(row.getLong("org"));
		record.setAccountTable(row.getLong("accounttable"));
		record.setBookType(row.getLong("booktype"));
		record.setPeriod(row.getLong("period"));
		record.setAccount(row.getLong("account"));
		record.setAssgrp(row.getLong("assgrp"));
		record.setCurrency(row.getLong("currency"));
		record.setAmountFor(row.getBigDecimal("amountfor"));
		record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
		record.setLocalCurrency(row.getLong("localcurrency"));
		record.setAmount(row.getBigDecimal("amount"));
		record.setAmountBal(row.getBigDecimal("amountbal"));
		record.setBizNum(row.getString("biznum"));
		record.setVoucherId(row.getLong("voucherid"));
		record.setVchEntryId(row.getLong("vchentryid"));
		String key = row.getString("sourcetype");
		record.setSourceType(key);
		record.setModifyTime(row.getDate("modifytime"));
		record.setStatus(row.getString("status"));
		record.setMasterId(row.getLong("masterid"));
		record.setEffectiveDate(row.getDate("effectivedate"));
		record.setUneffectiveDate(row.getDate("uneffectivedate"));
		if (accountTableId != null) {
			ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
			for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
				record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
			}
		}
		return record;
	}

	/**
	 * 执行核销操作
	 * 
	 * @param vchids         凭证id
	 * @param recordAndOppRecordMap {"核销单核销分录id":"被核销单分录id"}
	 */
	public static String doWriteOff(List<Long> vchids, Map<Long, Long> recordAndOppRecordMap) {
		// Writes off each key record against its value record in one required transaction, joining
		// the caller's transaction when there is one. Both ids of every pair are reloaded after
		// the vouchers are locked so balances are current; pairs failing checkRecordValidate are
		// skipped, and the rest go to RcpWriteOffUtils.generateWriteOffLog. Logs are then saved
		// and changed records written back with the current user as writer, and the messages are
		// returned joined by commas.
		Set<Long> recordIds = new HashSet<>(recordAndOppRecordMap.size() * 2);
		for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
			recordIds.add(entry.getKey());
			recordIds.add(entry.getValue());
		}
		List<String> operationMsgs = new ArrayList<>();
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		try (TXHandle handler = TX.required()) {
			try {
				//锁定单据，防并发
				lockVoucher(vchids);
				//查询核销记录
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				// Account groups collected while reloading are passed on before any change;
				// asyncCalAndDeleteStatus receives the same map only after the transaction block
				// ends without an exception.
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				//上下文
				ReciprocalContext context = new ReciprocalContext();
				for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
					ReciprocalRecord srcRecord = recordMap.get(entry.getKey());
					ReciprocalRecord tgtRecord = recordMap.get(entry.getValue());
					Boolean checkResult = checkRecordValidate(srcRecord, tgtRecord, operationMsgs);
					if (!checkResult)
						continue;
					RcpWriteOffUtils.generateWriteOffLog(srcRecord, tgtRecord, context, Boolean.FALSE);
				}
				//保存核销日志并更新源单核销信息
				List<ReciprocalLog> saveLogs = context.getReciprocalLogs();
				if (!saveLogs.isEmpty()) {
					String logMsg = saveReciprocalLog(saveLogs);
					operationMsgs.add(logMsg);
				}
				//关联核销记录的状态
				Map<Long, ReciprocalRecord> reWriteRecords = context.getSuccessRecords().stream()
						.collect(Collectors.toMap(ReciprocalRecord::getId, x -> x, (oldVal, newVal) -> newVal));
				// Records are keyed by id, and when one appears in several pairs the merge
				// function keeps the later instance, so each record is written back once.
				if (!reWriteRecords.isEmpty()) {
					String recordMsg = reWriteReciprocalRecord(reWriteRecords, true);
					operationMsgs.add(recordMsg);
				}
			} catch (Exception e) {
				handler.markRollback();
				throw e;
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	/**
	 * 查找本笔记录的对手核销记录
	 * 
	 * @param record
	 * @return 对手方核销记录
	 */
	public static Map<Long, List<ReciprocalLog>> queryOppReciprocalLog(ReciprocalRecord record) {

		// Finds write-off logs involving any row with this record's master id and groups them by
		// the other side. All gl_acccurrent ids sharing the master id are read first on the
		// organisation's shard, then logs whose buyer or write-off entry is one of them. Example:
		// record id 10 with master 10; a log with buyer 10 and write-off 20 goes under 20, and one
		// with buyer 30 and write-off 10 goes under 30.
		Long masterId = record.getMasterId();

		Set<Long> acctRefIds = new HashSet<>(8);
		try (ShardingHintContext ctx = ShardingHintContext
				.createAndSet("t_gl_acccurrent",
						new HintCondition[] { new HintCondition("forgid", "=", record.getOrg()) })
				.prepareShardingIndex()) {
			try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
					"gl_acccurrent", "id", new QFilter[] {
							new QFilter("masterid", "=", masterId) },
					"effectivedate")) {
				for (Row row : dSet) {
					acctRefIds.add(row.getLong("id"));
				}
			}
		}
		String selectFields = "id, buyerentry, writeoffentry, amountfor, amount, writeoffdate,writer";
		Map<Long, List<ReciprocalLog>> map = new HashMap<>();
		DataSet buyerDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] {
						new QFilter("buyerentry", "in", acctRefIds) },
				null);
		DataSet writeOffDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] {
						new QFilter("writeoffentry", "in", acctRefIds) },
				null);
		DataSet ds = buyerDs.union(writeOffDs);
		// Only the record's own id and master id count as this side; a log whose write-off entry
		// is another row id of the same master is grouped under that id.
		Set<Long> ids = new HashSet<>(2);
		ids.add(record.getId());
		ids.add(record.getMasterId());
		while (ds.hasNext()) {
			Row row = ds.next();
			ReciprocalLog rcpLog = new ReciprocalLog();
			rcpLog.setId(row.getLong("id"));
			rcpLog.setAmount(row.getBigDecimal("amount"));
			rcpLog.setAmountFor(row.getBigDecimal("amountfor"));
			rcpLog.setBuyerEntryId(row.getLong("buyerentry"));
			rcpLog.setWriteOffEntryId(row.getLong("writeoffentry"));
			rcpLog.setWriteOffDate(row.getDate(WRITEOFFDATE));
			rcpLog.setWriter(row.getLong("writer"));
			// 被核销分录不是本记录时按被核销分录归组，否则按核销分录归组
			if (!ids.contains(row.getLong("writeoffentry"))) {
				map.computeIfAbsent(row.getLong("writeoffentry"), v -> new ArrayList<>(2)).add(rcpLog);
			} else {
				map.computeIfAbsent(row.getLong("buyerentry"), v -> new ArrayList<>(2)).add(rcpLog);
			}
		}
		return map;
	}

	/**
	 * 执行反核销操作
	 *
	 * @param srcRecord
	 * @param tgtRecords
	 * @return
	 */
	@SdkDeprecated
	public static String doUnWriteOff(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		// Reverses write-offs between the source record and each target in a new transaction.
		// After every voucher involved is locked the records are reloaded, replacing the in-memory
		// arguments; the source is split off and the rest become targets. Each target's logs are
		// reversed and deleted and all records written back with writer 0. When the source or
		// every target is gone only a message is returned; any exception is logged and rethrown as
		// a system-error KDBizException after rollback.
		List<Long> vchids = new ArrayList<>(tgtRecords.size() + 1);
		Set<Long> recordIds = new HashSet<>(tgtRecords.size() + 1);

		// 核销单ID
		Long srcRecordId = srcRecord.getId();
		recordIds.add(srcRecordId);
		vchids.add(srcRecord.getVoucherId());
		for (ReciprocalRecord record : tgtRecords.values()) {
			recordIds.add(record.getId());
			vchids.add(record.getVoucherId());
		}
		List<String> operationMsgs = new ArrayList<>();
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// 创建一个新的事务
		try (TXHandle handler = TX.requiresNew()) {
			try {
				// 锁定参与的凭证
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				// srcRecord and tgtRecords now refer to reloaded objects, so any state the caller
				// passed in is discarded.
				srcRecord = recordMap.remove(srcRecordId);
				tgtRecords = recordMap;
				if (srcRecord != null && !tgtRecords.isEmpty()) {
					// 查询对手方核销日志
					Map<Long, List<ReciprocalLog>> map = queryOppReciprocalLog(srcRecord);
					// 删除对应的核销日志
					List<Long> logIds = doUnWriteOffLogic(srcRecord, tgtRecords, map);
					String logMsg = delReciprocalLog(logIds);
					operationMsgs.add(logMsg);
					// 重新设置状态和金额
					Map<Long, ReciprocalRecord> records = new HashMap<>();
					records.put(srcRecord.getId(), srcRecord);
					records.putAll(tgtRecords);
					String recordMsg = reWriteReciprocalRecord(records, false);
					operationMsgs.add(recordMsg);
				} else {
					operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。", "ReciprocalUtils_1", "fi-gl-common"));
				}
			} catch (Exception e) {
				handler.markRollback();
				logger.error(e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	/**
	 * 根据核销日志反核销，回写分录金额、状态并删除核销日志。
	 * 
	 * @param logIdList
	 * @return
	 */
	@SdkDeprecated
	public static String doUnWriteOff(List<Long> logIdList) {
		// Reverses logs in groups of 2000, each group in its own new transaction, so groups
		// already done stay committed when a later one fails. For each group the logs and their
		// records are read once to learn the voucher ids, the vouchers are locked, and both are
		// read again so the reversal works on data taken after the lock. The account-group map
		// accumulates across all groups.
		List<List<Long>> logIdsPartition = Lists.partition(logIdList, 2000);
		List<String> operationMsgs = new ArrayList<>(8);
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		try {
			for (List<Long> logIds : logIdsPartition) {
				// 查询核销日志涉及的分录及凭证
				List<ReciprocalLog> logs = queryLogInfo(logIds);
				Set<Long> entryIds = new HashSet<>(logs.size() * 2);
				for (ReciprocalLog log : logs) {
					entryIds.add(log.getBuyerEntryId());
					entryIds.add(log.getWriteOffEntryId());
				}
				Set<Long> vchIds = new HashSet<>();
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				recordMap.values().forEach(record -> vchIds.add(record.getVoucherId()));
				// 防止并发
				try (TXHandle handler = TX.requiresNew()) {
					try {
						lockVoucher(new ArrayList<>(vchIds));
						// Re-read because the first read happened before the vouchers were locked.
						recordMap = queryRecordsById(entryIds, acctGroupMap);
						logs = queryLogInfo(logIds);
						List<Long> delLogIds = new ArrayList<>();
						unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
						String logMsg = delReciprocalLog(delLogIds);
						operationMsgs.add(logMsg);
						String recordMsg = reWriteReciprocalRecord(recordMap, false);
						operationMsgs.add(recordMsg);
					} catch (Exception e) {
						handler.markRollback();
						throw e;
					}
				}
			}
		} finally {
			// Runs after a failed block as well, so the accounts marked above do not stay marked.
			UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		}
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	/**
	 * Reverses each log whose two records are both loaded, queuing its id for deletion and an
	 * operation-log entry; a log with an absent record only adds a message and is not deleted.
	 * Logs arrive in descending id order, and a record shared by several logs collects every
	 * reversal on the same object.
	 */
	private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
			List<String> operationMsgs, List<Long> delLogIds) {
		// 查询凭证号
		Map<Long, String> billnoMap = queryVchBillNoMap(recordMap);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		// 回写金额并记录操作日志
		for (ReciprocalLog log : logs) {
			ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
			ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
			if (srcRecord != null && tgtRecord != null) {
				unWriteOffRecordAmount(log, srcRecord, tgtRecord);
				delLogIds.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, tgtRecord));
			} else {
				operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。", "ReciprocalUtils_1", "fi-gl-common"));
			}
		}
		new OpLogHelper().addBatchOperateLog(appLogInfos);
	}

	/**
	 * Ordered by id descending; only the id, both entry ids and the two amounts are read, which is
	 * all the reversal uses.
	 */
	private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
		List<ReciprocalLog> logs = new ArrayList<>();
		// 查询日志信息
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff",
				"gl_reciprocal_log", "id,buyerentry,writeoffentry,amount,amountfor",
				new QFilter[] { new QFilter("id", "in", logIds) }, "id desc")) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				ReciprocalLog log = new ReciprocalLog();
				log.setId(row.getLong("id"));
				log.setBuyerEntryId(row.getLong("buyerentry"));
				log.setWriteOffEntryId(row.getLong("writeoffentry"));
				log.setAmount(row.getBigDecimal("amount"));
				log.setAmountFor(row.getBigDecimal("amountfor"));
				logs.add(log);
			}
		}
		return logs;
	}

	/**
	 * 反核销逻辑
	 * 
	 * @param srcRecord
	 * @param tgtRecords
	 * @param map
	 * @return
	 */
	private static List<Long> doUnWriteOffLogic(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords,
			Map<Long, List<ReciprocalLog>> map) {
		// For every target it reverses the logs grouped under that target's id; logs grouped under
		// ids that are not among the targets are left alone. Operation-log entries for all
		// reversals are written in one batch before the log ids are returned.
		Map<Long, String> billnoMap = queryVchBillNoMap(srcRecord, tgtRecords);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		List<Long> lstLogs = new ArrayList<>(tgtRecords.size());
		//核销分录能核销对手的多张单子。
		for (ReciprocalRecord targetRecord : tgtRecords.values()) {
			List<ReciprocalLog> logs = map.get(targetRecord.getId());
			if (logs == null || logs.isEmpty())
				continue;
			for (ReciprocalLog log : logs) {
				unWriteOffRecordAmount(log, srcRecord, targetRecord);
				lstLogs.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, targetRecord));
			}
		}
		new OpLogHelper().addBatchOperateLog(appLogInfos);
		return lstLogs;
	}

	/**
	 * 反核销时，对两边的余额进行回写
	 * 
	 * @param log          核销日志
	 * @param srcRecord
	 * @param targetRecord
	 */
	private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
			ReciprocalRecord targetRecord) {
		//取消核销。未核销余额加回本次核销金额
		BigDecimal writeOffAmt = log.getAmount();
		// Both records receive the log's local and foreign amounts, then each record's status is
		// recalculated on its own.
		BigDecimal writeOffAmtFor = log.getAmountFor();
		srcRecord.addBalLocal(writeOffAmt);
		srcRecord.addBalFor(writeOffAmtFor);
		targetRecord.addBalLocal(writeOffAmt);
		targetRecord.addBalFor(writeOffAmtFor);
		// 调整核销状态
		if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0
				&& srcRecord.getAmountBal().compareTo(srcRecord.getAmount()) == 0) {
			// "0" needs both balances to equal their amounts by compareTo, which ignores scale, so
			// 100.00 matches 100. Example: amount 100 with the balance back at 100 gives "0"; a
			// balance of 70 gives "1".
			srcRecord.setStatus("0");
		} else {
			srcRecord.setStatus("1");
		}
		if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0
				&& targetRecord.getAmountBal().compareTo(targetRecord.getAmount()) == 0) {
			targetRecord.setStatus("0");
		} else {
			targetRecord.setStatus("1");
		}
	}

	/**
	 * 删除核销日志
	 * 
	 * @param logIds
	 * @return
	 */
	private static String delReciprocalLog(Collection<Long> logIds) {
		// 删除核销绑定日志
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_reciprocal_log",
				(Object[]) logIds.toArray(new Long[0]), OperateOption.create());
		// A failed delete throws, so the calling transaction is rolled back because of it.
		if (result.isSuccess()) {
			return ResManager.loadKDString("核销日志删除成功。", "ReciprocalUtils_2", "fi-gl-common");
		}
		// The operation result's message is placed into the localized text so the caller sees why
		// deletion failed.
		throw new KDBizException(String.format(ResManager.loadKDString("删除核销日志失败：%s。", "ReciprocalUtils_3", "fi-gl-common"), result.getMessage()));
	}
    /**
     * Returns false without a message for an absent side or a record paired with itself. Status
     * "2" on either side, or any difference in organisation, book type, account, assist group,
     * currency or business number, adds a message naming both ids and returns false.
     */
    private static Boolean checkRecordValidate(ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord, List<String> operationMsgs) {
        if (srcRecord == null || tgtRecord == null) {
            return false;
        }
        if (srcRecord.getId().equals(tgtRecord.getId())) {
            return false;
        }
        if ("2".equals(srcRecord.getStatus()) || "2".equals(tgtRecord.getStatus())) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s，%2$s已存在完全核销，不允许核销。", "ReciprocalUtils_4", "fi-gl-common", new Object[0]), srcRecord.getId(), tgtRecord.getId()));
            return false;
        }
        if (!srcRecord.getOrg().equals(tgtRecord.getOrg())
                || !srcRecord.getBookType().equals(tgtRecord.getBookType())
                || !srcRecord.getAccount().equals(tgtRecord.getAccount())
                || !srcRecord.getAssgrp().equals(tgtRecord.getAssgrp())
                || !srcRecord.getCurrency().equals(tgtRecord.getCurrency())
                || !srcRecord.getBizNum().equals(tgtRecord.getBizNum())) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s，%2$s科目、币种、核算维度、业务编号存在不相同，不允许核销。", "ReciprocalUtils_6", "fi-gl-common", new Object[0]), srcRecord.getId(), tgtRecord.getId()));
            return false;
        }
        return true;
    }

    /**
     * 锁定凭证
     */
    @SdkDeprecated
    public static void lockVoucher(List<Long> vchids) {
        // Callers run this inside their transaction before reloading records, so what they read
        // afterwards belongs to locked vouchers.
        GLUtil.lockVouchersWithoutModify(vchids);
    }

    /**
     * 构建核销日志
     */
    @Deprecated
    protected static ReciprocalLog buildReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord,
            BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
        // Dimensions and period come from the buyer record; the two entry ids are record ids
        // rather than master ids, the write-off date is the current server time and the writer is
        // the current user.
        ReciprocalLog rcpLog = new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(TimeServiceHelper.now());
        rcpLog.setAcctTable(buyerRecord.getAccountTable());
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());
        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);
        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(ContextUtil.getUserId());
        return rcpLog;
    }

    /**
     * 保存核销日志
     */
    private static String saveReciprocalLog(List<ReciprocalLog> logs) {
        // Every log is saved with writeofftype "0" through a single save operation on
        // gl_reciprocal_log.
        DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_reciprocal_log");
        List<DynamicObject> lstSaveDatas = new ArrayList<>(logs.size());
        for (ReciprocalLog log : logs) {
            DynamicObject saveObj = logType.createInstance();
            saveObj.set("org", log.getOrg());
            saveObj.set("booktype", log.getBookType());
            saveObj.set("period", log.getPeriod());
            saveObj.set(WRITEOFFDATE, log.getWriteOffDate());
            saveObj.set("accounttable", log.getAcctTable());
            saveObj.set("account", log.getAccount());
            saveObj.set("assgrp", log.getAssgrp());
            saveObj.set("currency", log.getCurrency());
            saveObj.set("amountfor", log.getAmountFor());
            saveObj.set("localcurrency", log.getLocalCurrency());
            saveObj.set("amount", log.getAmount());
            saveObj.set("buyerentry", log.getBuyerEntryId());
            saveObj.set("writeoffentry", log.getWriteOffEntryId());
            saveObj.set("writer", log.getWriter());
            saveObj.set("writeofftype", "0");
            lstSaveDatas.add(saveObj);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "gl_reciprocal_log",
                lstSaveDatas.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save throws, so the calling transaction is rolled back.
        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志保存成功。", "ReciprocalUtils_8", "fi-gl-common", new Object[0]);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("核销日志保存失败：%s。", "ReciprocalUtils_9", "fi-gl-common", new Object[0]), result.getMessage()));
    }

    /**
     * 核销记录反写
     *
     * @param isWriteOff 是否核销
     */
    private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
        // Writes balances and status back by FMASTERID, so every row sharing a master id gets the
        // same values. Records with master id 0 are skipped. The writer becomes the current user
        // on write-off and 0 otherwise, which clears it after a reversal. The success text is
        // returned even when nothing needed updating.
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_RECORD_CAPACITY);
        Long zeroId = 0L;
        Set<Long> orgIds = new HashSet<>(records.size());
        for (ReciprocalRecord record : records.values()) {
            if (record.getMasterId().equals(zeroId)) {
                // 过滤掉临时的
                continue;
            }
            updateParams.add(new Object[]{
                    record.getAmountBal(),
                    record.getAmountBalFor(),
                    record.getStatus(),
                    modifyDate,
                    isWriteOff ? ContextUtil.getUserId() : 0L,
                    record.getMasterId()
            });
            orgIds.add(record.getOrg());
        }
        if (!updateParams.isEmpty()) {
            // The sharding hint names every organisation in the batch so the update reaches all of
            // their shards.
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                    new HintCondition[]{new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()){
                DB.executeBatch(new DBRoute("gl"), "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?", updateParams);
            }
        }
        return ResManager.loadKDString("往来账记录反写成功。", "ReciprocalUtils_10", "fi-gl-common", new Object[0]);
    }

    /**
     * 保存核算维度值
     */
    @SdkDeprecated
    public static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        // T_GL_ASSIST on the gl route is described by a bare MainEntityType, which tells the flex
        // save which table to write into.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
    }

    /**
     * 创建实体数据
     */
    @SdkDeprecated
    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        // String values are typed STRING and every other value LONG; null values are built but not
        // added. Example: {f1: 123, f2: "A", f3: null} yields two flex entries. Each entry gets
        // its index from bd_asstacttype when the field is known there.
        Map<String, Integer> map = getFlexIndexCache();
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            } else {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            }
            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField));
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * 获取FlexIndexCache信息
     */
    private static Map<String, Integer> getFlexIndexCache() {
        // The flex field index map is cached in ThreadCache under flexproperty-index, so the
        // bd_asstacttype query runs only once while that cache lives.
        Map<String, Integer> map = (Map<String, Integer>) ThreadCache.get("flexproperty-index");
        if (map == null) {
            map = new HashMap<>(50);
            DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".getFlexIndexCache", "bd_asstacttype", "flexfield,index", null, null);
            for (Row row : ds) {
                map.put(row.getString("flexfield"), row.getInteger("index"));
            }
            ThreadCache.put("flexproperty-index", map);
        }
        return map;
    }

    /**
     * 根据F7维度字段重新构建核算分录
     */
    @SdkDeprecated
    public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
        // Differs from buildFlexEntireData in typing: Long and Integer become LONG, String becomes
        // STRING, and other types keep no type. The single combination is then saved through
        // FlexService and its id returned.
        Map<String, Integer> map = getFlexIndexCache();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            if (value instanceof Long || value instanceof Integer) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField));
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filterInfo) {
        // The org comes from the parentOrg filter and is 0 without it. Currency "allcurrency" or
        // "basecurrency" becomes 0, which loadReciScheme treats as any currency. With selected
        // accounts their master ids are used; with the account item present but empty, every leaf
        // accheck account of the child organisations is queried; with no account item at all the
        // list stays empty and no scheme is returned.
        long orgId = 0;
        QFilter pOrgF = filterInfo.getCommFilter().get("parentOrg");
        if (pOrgF != null) {
            String s = pOrgF.getValue().toString();
            orgId = Long.parseLong(s);
        }
        Long actTableId = filterInfo.getLong("accounttable");
        Long currencyId = 0L;
        String curStr = filterInfo.getString("currency");
        if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
            currencyId = Long.valueOf(curStr);
        }
        List<Long> accountids = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
        if (itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    accountids.add(dyn.getLong("masterid"));
                }
            } else {
                MulOrgQPRpt qParam = new MulOrgQPRpt(filterInfo, "gl_rpt_agingschedule");
                QFilter extFilter = new QFilter("isleaf", "=", Boolean.TRUE);
                extFilter.and(new QFilter("accheck", "=", "1"));
                try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(new ArrayList<>(qParam.getChildOrg()), qParam.getAccountTable(), qParam.getEndPeriod(), "masterid", (Set<String>) null, extFilter)) {
                    while (dataSet.hasNext()) {
                        accountids.add(dataSet.next().getLong("masterid"));
                    }
                }
            }
        }
        return loadRcpSchemes(orgId, actTableId, accountids, Collections.singletonList(currencyId));
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    @SdkDeprecated
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids, List<Long> currencyIds) {
        // Tries every account with every currency, keeps the best scheme for each pair and merges
        // pairs that chose the same scheme by id. The merged scheme's org is set to the requested
        // org and it collects each account and currency involved. Example: accounts A1 and A2 both
        // resolving to scheme S give one S whose account list is [A1, A2].
        Map<Long, ReciprocalScheme> schemes = new HashMap<>();
        DynamicObjectCollection schemeCollection = getScheDynamicObjects(orgId, acctTableId);
        ReciprocalScheme scheme;
        for (Long account : accountids) {
            for (Long currencyId : currencyIds) {
                ReciprocalScheme curScheme = loadReciScheme(account, currencyId, schemeCollection);
                if (curScheme == null) {
                    continue;
                }
                scheme = schemes.get(curScheme.getId());
                if (scheme == null) {
                    scheme = curScheme;
                    schemes.put(scheme.getId(), scheme);
                }
                scheme.setOrg(orgId);
                // Account 0 and currency 0 are never added, so a request for any currency leaves
                // the currency list empty.
                if (account != 0 && !scheme.getAccountList().contains(account)) {
                    scheme.getAccountList().add(account);
                }
                if (currencyId != 0 && !scheme.getCurrencyList().contains(currencyId)) {
                    scheme.getCurrencyList().add(currencyId);
                }
            }
        }
        List<ReciprocalScheme> schemesList = new ArrayList<>(schemes.size());
        for (ReciprocalScheme sche : schemes.values()) {
            schemesList.add(sche);
        }
        return schemesList;
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids, Long currencyId) {
        return loadRcpSchemes(orgId, acctTableId, accountids, Collections.singletonList(currencyId));
    }

    /**
     * 查询核销方案数据
     */
    private static DynamicObjectCollection getScheDynamicObjects(Long orgId, Long acctTableId) {
        // Only enabled schemes of the account table with write-off way "2" or "0" are read,
        // further limited by the org's base-data rule when one exists.
        String selectFields = "id,number,name,useorg org,writeoffmode,verifiorder,reverordersamedire,verifidiffbusino,"
                + "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, "
                + "currency.fbasedataid currency,voucherfilterjson,equalamountpriority";
        List<QFilter> filters = new ArrayList<>(8);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter("accounttable", "=", acctTableId));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(getWriteOffWayFilter("2"));
        DynamicObjectCollection schemeCollection = QueryServiceHelper.query("gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null);
        return schemeCollection;
    }

    @SdkDeprecated
    public static ReciprocalScheme loadRcpScheme(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        // Reads candidate schemes already restricted by getSchemeFilter and keeps the first row
        // with the highest priority level; a later row of the same level does not replace it.
        // Returns null when no row qualifies.
        ReciprocalScheme rstScheme = null;
        String selectFields = "id,number,name,useorg org,verifiorder,reverordersamedire,equalamountpriority,"
                + "verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, "
                + "currency.fbasedataid currency,voucherfilterjson,writeoffmode";
        List<QFilter> filters = getSchemeFilter(orgId, acctTableId, accountid, currencyId);
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.loadRcpScheme", "gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null)) {
            int matchLevel = 0;
            while (dSet.hasNext()) {
                Row row = dSet.next();
                long account = row.getLong("account");
                long currency = row.getLong("currency");
                // 取最优先的记录
                Integer level = getSchemePriorityLevel(account, currency);
                if (level > matchLevel) {
                    rstScheme = buildScheme(row);
                    matchLevel = level;
                }
            }
        }
        return rstScheme;
    }

    /**
     * 加载核销方案
     */
    public static ReciprocalScheme loadReciScheme(Long accountid, Long currencyId, DynamicObjectCollection schemeCollection) {
        // A scheme qualifies when its account is empty or equal to accountid and its currency is
        // empty, equal to currencyId, or any value when currencyId is 0. Example with account 5
        // and currency 0: rows (5, 7), (5, 0) and (0, 0) qualify at levels 4, 3 and 1, so the (5,
        // 7) row wins; ties keep the earlier row.
        ReciprocalScheme rstScheme = null;
        int matchLevel = 0;
        for (DynamicObject schDynamicObj : schemeCollection) {
            long account = schDynamicObj.getLong("account");
            long currency = schDynamicObj.getLong("currency");
            boolean flag = false;
            if (account != 0 && account == accountid && currency != 0 && (currency == currencyId || currencyId == 0)) {
                flag = true;
            } else if (account != 0 && account == accountid && currency == 0) {
                flag = true;
            } else if (account == 0 && currency != 0 && (currency == currencyId || currencyId == 0)) {
                flag = true;
            } else if (account == 0 && currency == 0) {
                flag = true;
            }
            if (!flag) {
                continue;
            }
            Integer level = getSchemePriorityLevel(account, currency);
            if (level > matchLevel) {
                rstScheme = buildSchemeByDynamicObject(schDynamicObj);
                matchLevel = level;
            }
        }
        return rstScheme;
    }

    /**
     * 计算核销方案的优先级等级
     */
    private static Integer getSchemePriorityLevel(long account, long currency) {
        // Negative ids fall through every branch and give level 0, which never beats the starting
        // match level of the callers.
        Integer level = 0;
        if (account > 0 && currency > 0) {
            level = LEVEL_FOUR;
        } else if (account > 0 && currency == 0) {
            level = LEVEL_THREE;
        } else if (account == 0 && currency > 0) {
            level = LEVEL_TWO;
        } else if (account == 0 && currency == 0) {
            level = LEVEL_ONE;
        }
        return level;
    }

    /**
     * An account id of 0 allows only schemes without accounts; any other id allows that account or
     * none. Currency follows the same rule, and write-off way "1" or "0" is required.
     */
    private static List<QFilter> getSchemeFilter(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter("accounttable", "=", acctTableId));
        if (accountid != 0) {
            filters.add(new QFilter("account.fbasedataid.masterid", "=", accountid).or(new QFilter("account.fbasedataid", "is null", null)));
        } else {
            filters.add(new QFilter("account.fbasedataid", "is null", null));
        }
        if (currencyId != 0) {
            filters.add(new QFilter(CURRENCY_BASEDATAID, "=", currencyId).or(new QFilter(CURRENCY_BASEDATAID, "is null", null)));
        } else {
            filters.add(new QFilter(CURRENCY_BASEDATAID, "is null", null));
        }
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(getWriteOffWayFilter("1"));
        return filters;
    }

	/**
	 * 获取符合条件的对账方案
	 *
	 * @param orgId
	 *            对账主体id
	 * @param acctTableId
	 *            科目表id
	 * @param accountMasterIdList
	 *            科目过滤条件
	 * @param currencyIdList
	 *            币别过滤条件
	 * @param writeOffWay
	 *            适用核销方式 "1" 或 "2"
	 * @return DynamicObject[]
	 */
	@SdkDeprecated
	public static DynamicObject[] querySchemes(long orgId, long acctTableId, List<Long> accountMasterIdList,
			List<Long> currencyIdList, String writeOffWay) {
		// region 创建查询过滤
		List<QFilter> qFilterList = new ArrayList<>(16);
		// 对账主体
		qFilterList.add(BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId));
		// 科目表
		qFilterList.add(new QFilter("accounttable", "=", acctTableId));
		// 启用
		qFilterList.add(new QFilter("enable", "=", "1"));
		// 科目
		if (accountMasterIdList != null && !accountMasterIdList.isEmpty()) {
			// Any listed account, or no account on the scheme, qualifies; with no accounts given
			// only account-free schemes do.
			qFilterList.add(new QFilter("account.fbasedataid.masterid", QCP.in, accountMasterIdList)
					.or(new QFilter("account.fbasedataid", QCP.is_null, null)));
		} else {
			qFilterList.add(new QFilter("account.fbasedataid", QCP.is_null, null));
		}
		// 币别
		if (currencyIdList != null && !currencyIdList.isEmpty()) {
			// Currency filtering has three states: a non-empty list allows listed or empty
			// currency, an empty list allows only empty currency, and null adds no currency filter
			// at all.
			qFilterList.add(new QFilter(CURRENCY_BASEDATAID, QCP.in, currencyIdList)
					.or(new QFilter(CURRENCY_BASEDATAID, QCP.is_null, null)));
		} else if (currencyIdList != null && currencyIdList.isEmpty()) {
			qFilterList.add(new QFilter(CURRENCY_BASEDATAID, QCP.is_null, null));
		}
		// 适用核销方式
		if ("1".equals(writeOffWay)) {
			// Values other than "1" and "2" add no write-off way filter here, whereas
			// getWriteOffWayFilter would reject them.
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("1"));
		} else if ("2".equals(writeOffWay)) {
			qFilterList.add(ReciprocalUtils.getWriteOffWayFilter("2"));
		}
		// endregion

		return BusinessDataServiceHelper.load("gl_reciprocal_scheme",
				"id,number,name,useorg,account,currency,verifiorder,verifidiffbusino,reverordersamedire,equalamountpriority,"
						+ "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher,enable,voucherfilterjson,writeoffmode",
				qFilterList.toArray(new QFilter[0]));
	}

	/**
	 * <b>获取对账方案核销方式过滤</b><br>
	 * <p>
	 * <ul>
	 * <li>该方法生成的过滤器用于querySchemes</li>
	 * <li>见querySchemes()</li>
	 * </ul>
	 * 
	 * @param writeoffWay
	 *            核销方式："1" 或 "2"，其他值抛出异常
	 * @return 核销方式过滤
	 */
	public static QFilter getWriteOffWayFilter(String writeoffWay) {
		// Anything other than "1" or "2", null included, is rejected with a KDBizException before
		// any filter is built.
		if (!"1".equals(writeoffWay) && !"2".equals(writeoffWay)) {
			throw new KDBizException(
					ResManager.loadKDString("适用核销方式有误。", "ReciprocalUtils_17", "fi-gl-common", new Object[0]));

		}
		List<String> writeOffWayTypes = new ArrayList<>(2);
		writeOffWayTypes.add(writeoffWay);

		// 同时匹配核销方式为 0 的方案
		writeOffWayTypes.add("0");
		return new QFilter("writeoffway", "in", writeOffWayTypes);
	}

	/**
	 * 组装对账方案信息
	 *
	 * @param row
	 *            对账方案行
	 * @return ReciprocalScheme
	 */
	private static ReciprocalScheme buildScheme(Row row) {
		// Order options are read only in ORDER mode; for other modes those settings keep their
		// defaults. The account and currency lists start empty so loadRcpSchemes can fill them.
		ReciprocalScheme scheme = new ReciprocalScheme();
		scheme.setId(row.getLong("id"));
		scheme.setNumber(row.getString("number"));
		scheme.setOrg(row.getLong("org"));
		scheme.setAccountList(new ArrayList<>());
		scheme.setCurrencyList(new ArrayList<>());
		scheme.setWriteOffMode(row.getString("writeoffmode"));

		if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
			scheme.setVerifiOrder(row.getString("verifiorder"));
			scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
			scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
			scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
			scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
			scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
			scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
			scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
		}
		return scheme;
	}

	/**
	 * 组装对账方案信息
	 * 
	 * @param row
	 *            对账方案数据
	 * @return ReciprocalScheme
	 */
	private static ReciprocalScheme buildSchemeByDynamicObject(DynamicObject row) {
		// Same mapping as buildScheme, taken from a query result object instead of a DataSet row.
		ReciprocalScheme scheme = new ReciprocalScheme();
		scheme.setId(row.getLong("id"));
		scheme.setNumber(row.getString("number"));
		scheme.setOrg(row.getLong("org"));
		scheme.setAccountList(new ArrayList<>(8));
		scheme.setCurrencyList(new ArrayList<>(8));
		scheme.setWriteOffMode(row.getString("writeoffmode"));

		if (scheme.getWriteOffMode() == WriteOffMode.ORDER) {
			scheme.setVerifiOrder(row.getString("verifiorder"));
			scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
			scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
			scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
			scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
			scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
			scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
			scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
		}
		return scheme;
	}

	/**
	 * 返回指定科目已结束初始化的组织
	 * 
	 * @return Set<Long>
	 */
	@SdkDeprecated
	public static Set<Long> queryEndInitOrgs(Set<Long> orgs, Long bookType, Set<Long> accountids) {
		// An org is returned when at least one of the given accounts is end-initialised for it in
		// that book type.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "in", orgs));
		filters.add(new QFilter("booktype", "=", bookType));
		filters.add(new QFilter("isendinit", "=", "1"));
		filters.add(new QFilter("account.masterid", "in", accountids));
		Set<Long> orgSet = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
				"gl_reci_init_state", "org", filters.toArray(new QFilter[0]), null)) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				orgSet.add(row.getLong("org"));
			}
		}
		return orgSet;
	}

	/**
	 * 返回已结束初始化科目的过滤条件
	 * 
	 * @return QFilter
	 */
	@SdkDeprecated
	public static QFilter queryEndInitActFilter(Set<Long> orgs, Long bookType) {
		// Collects the master ids of accounts end-initialised in any of the orgs; when there are
		// none the filter is an IN over an empty set.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "in", orgs));
		filters.add(new QFilter("booktype", "=", bookType));
		filters.add(new QFilter("isendinit", "=", "1"));
		Set<Long> masterIds = new HashSet<>();
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
				"gl_reci_init_state", "account.masterid masterid", filters.toArray(new QFilter[0]), null)) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				masterIds.add(row.getLong("masterid"));
			}
		}
		return new QFilter("masterid", "in", masterIds);
	}

	/**
	 * 获取往来科目的过滤条件
	 * 
	 * @return 科目过滤条件
	 */
	public static List<QFilter> getAccAccountFilter(final Long orgId, final Long bookTypeId,
			final Long accountTableId) {
		// 基础过滤
		List<QFilter> acctFilters = new ArrayList<>(8);
		// Starts from the reciprocal account F7 filter and narrows it to account version ids valid
		// in the book's current period. Without a book or current period the base filter is
		// returned unchanged. Versions are scanned ordered by parent and create time: first
		// versions under a parent may wait until the parent's accheck is known, later versions are
		// taken when the current period falls inside them, and new accounts mapped from old
		// accounts that already have an init state are removed.
		ReciprocalInitUtils.addReciprocalAccountF7Filter(acctFilters, orgId, accountTableId, true);
		Set<Long> acctIds = new HashSet<>(8);
		QFilter oldAcctFilter = null;
		Map<String, Long> masterAndIdMap = new HashMap<>(8);
		// 父科目Id -> 子科目Id
		Map<Long, Set<Long>> parentAndIdMap = new HashMap<>(8);

		AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if (Objects.isNull(accountBookInfo)) {
			return acctFilters;
		}

		// 获取账簿的会计期间对应的日期数据
		final DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(),
				"bd_period");
		if (period == null) {
			return acctFilters;
		}
		final Date curPeriodDate = period.getDate("enddate");
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accountview",
				"id,masterid,startdate,enddate,parent,createtime", acctFilters.toArray(new QFilter[0]),
				"parent,createtime");) {
			Long preParentId = 0L;
			Date initBeginDate = BalanceTransferUtils.getInitBeginDate();
			for (Row row : dSet) {
				final Long masterId = row.getLong("masterid");
				final Long acctId = row.getLong("id");
				final Date startDate = row.getDate("startdate");
				final Long parentId = row.getLong("parent");

				// 如果开始日期为空则跳过
				if (startDate == null) {
					continue;
				}

				// 开始日期等于初始化开始日期，加入到列表中
				if (startDate.compareTo(initBeginDate) == 0) {
					// A version starting on the initial begin date is taken without further
					// checks.
					acctIds.add(acctId);
				} else if (masterId.compareTo(acctId) == 0) { // 科目首个版本
					// 父科目为0，加入到筛选列表中
					if (parentId.compareTo(0L) == 0) {
						// A first version with no parent is taken directly.
						acctIds.add(acctId);
					} else if (preParentId.compareTo(parentId) == 0) {
						// 与上一行的父科目相同
						acctIds.add(acctId);
					} else {
						// 按父科目缓存，稍后校验父科目
						Set<Long> accts = parentAndIdMap.computeIfAbsent(parentId, k -> new HashSet<>(8));
						// Rows are sorted by parent, so a first version whose parent differs from
						// the previous row's waits here, while following rows with that same
						// parent are taken directly by the branch above.
						accts.add(acctId);
					}
				} else {
					final Date endDate = row.getDate("enddate");
					// 当前期间结束日期在科目的开始日期和结束日期之间
					if (startDate.compareTo(curPeriodDate) <= 0 && endDate.compareTo(curPeriodDate) >= 0) {
						// Pairs this version with its predecessor, whose end date equals this
						// start date; the key masterId-startDate lets the old version's row be
						// matched back to this id. Example: master 7 starting on date D gives key
						// 7-D.
						final QFilter tmpFilter = new QFilter("masterid", QCP.equals, masterId)
								.and(new QFilter("enddate", QCP.equals, startDate));
						if (oldAcctFilter == null) {
							oldAcctFilter = tmpFilter;
						} else {
							oldAcctFilter = oldAcctFilter.or(tmpFilter);
						}
						masterAndIdMap.put(masterId + "-" + startDate, acctId);
						acctIds.add(acctId);
					}
				}
				// 记录上一行的父科目
				preParentId = parentId;
			}
		}

		// 按旧版本科目的 accheck 补充科目
		if (oldAcctFilter != null) {
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(oldAcctFilter);
			try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "accheck,masterid,enddate",
					filters);) {
				for (Row row : dSet) {
					// When the old version has accheck set its row is skipped; otherwise the id
					// recorded for its master id and end date is added.
					if (row.getBoolean("accheck")) {
						continue;
					}
					Long acctId = masterAndIdMap.get(row.get("masterid") + "-" + row.get("enddate"));
					if (acctId != null) {
						acctIds.add(acctId);
					}
				}
			}
		}

		// 父科目未勾选 accheck 时加入其子科目
		if (!parentAndIdMap.isEmpty()) {
			// Waiting first versions are added only under parents found here with accheck false.
			QFilter parentFilter = new QFilter("id", "in", parentAndIdMap.keySet());
			QFilter isAccFilter = new QFilter("accheck", QCP.equals, false);
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(parentFilter);
			filters.add(isAccFilter);

			try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id", filters);) {
				for (Row row : dSet) {
					Long pAcctId = row.getLong("id");
					final Set<Long> cAcctIds = parentAndIdMap.get(pAcctId);
					if (cAcctIds != null) {
						acctIds.addAll(cAcctIds); // 加入子科目
					}
				}
			}
		}
		// Old-to-new mappings are read from the account table reference under the org's base-data
		// rule, restricted to new accounts still selected.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(BD_ACCOUNTTABLEREF, orgId);

		// 根据科目映射表取旧科目与新科目的对应关系
		Map<Long, Long> oldAcctAndNewAcctMap = new HashMap<>(8);
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", BD_ACCOUNTTABLEREF,
				"mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount",
				new QFilter[] { new QFilter("mappingentry.newaccount", "in", acctIds), baseDataFilter }, null)) {
			for (Row row : dSet) {
				oldAcctAndNewAcctMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
			}
		}

		// 旧科目已有初始化状态的新科目去除
		QFilter filter = new QFilter("account.masterid", "in", oldAcctAndNewAcctMap.keySet());
		filter.and(new QFilter("booktype", QCP.equals, bookTypeId));
		filter.and(new QFilter("org", QCP.equals, orgId));
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state",
				"account.masterid account", new QFilter[] { filter }, null);) {
			for (Row row : dSet) {
				// A new account is dropped when its mapped old account already has an init state
				// in this org and book type.
				Long newAcct = oldAcctAndNewAcctMap.get(row.getLong("account"));
				if (newAcct != null) {
					acctIds.remove(newAcct);
				}
			}
		}
		List<QFilter> lstFilters = new ArrayList<>(8);
		lstFilters.add(new QFilter("accounttable", QCP.equals, accountTableId));
		// The caller gets versions of the account table whose start date is on or before, and end
		// date on or after, the current period's end.
		lstFilters.add(new QFilter("startdate", QCP.less_equals, curPeriodDate));
		lstFilters.add(new QFilter("enddate", QCP.large_equals, curPeriodDate));
		lstFilters.add(new QFilter("id", QCP.in, acctIds));
		return lstFilters;
	}

	/**
	 * Returns whether reciprocal initialisation is finished for every accheck account valid in the
	 * period. No such accounts gives true; an init-state row failing the test below gives false;
	 * accounts left without an init-state row make it false only when gl_balance holds rows for
	 * them from the rounded-down lower period up to this one.
	 */
	public static boolean isEndInit(long orgId, long bookTypeId, long periodId) {

		// 期间对应的科目表
		long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", QCP.equals, periodId);
		DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
				String.join(",", "begindate", "enddate"), qfBuilder.toArray());
		if (Objects.isNull(periodDO)) {
			throw new GLException(GLErrorCode.common,
					String.format(ResManager.loadKDString("ID“%s”对应的期间数据不存在，已被删除。",
							"ReciprocalUtils_11", "fi-gl-common", new Object[0]),
							periodId));

		}
		// 查询对应日期上生效的科目
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter("accheck", QCP.equals, true));
		// Missing period dates fall back to the general init begin and end dates, widening the
		// validity window.
		if (Objects.isNull(periodDO.getDate("begindate"))) {
			filters.add(new QFilter("enddate", QCP.large_equals, GLUtil.getInitBeginDate()));

		} else {
			filters.add(new QFilter("enddate", QCP.large_equals, periodDO.getDate("begindate")));
		}
		if (Objects.isNull(periodDO.getDate("enddate"))) {
			filters.add(new QFilter("startdate", QCP.less_equals, GLUtil.getEndDate()));
		} else {
			filters.add(new QFilter("startdate", QCP.less_equals, periodDO.getDate("enddate")));
		}
		filters.add(new QFilter("enable", QCP.equals, "1"));
		try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(orgId, curPeriodAccountTableId, "masterid",
				filters, null)) {
			Set<Long> acAccountIds = new HashSet<>(10);
			for (Row row : accountDataSet) {
				acAccountIds.add(row.getLong("masterid"));
			}
			if (CollectionUtils.isEmpty(acAccountIds)) {
				return true;
			}
			// 逐个检查科目的初始化状态
			qfBuilder.clear();
			qfBuilder.add("org", QCP.equals, orgId);
			qfBuilder.add("booktype", QCP.equals, bookTypeId);
			qfBuilder.add("account.masterid", QCP.in, acAccountIds);
			try (DataSet reciprotalInitStates = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
					"gl_reci_init_state", String.join(",", "account.masterid", "isendinit", "endinitperiod"),
					qfBuilder.toArray(), null)) {
				for (Row row : reciprotalInitStates) {
					long endInitPeriod = row.getLong("endinitperiod");
					// An init-state row makes the result false when the account is not
					// end-initialized and its end-init period is at or before the given period, or
					// when its end-init period is after the given period; since && binds
					// tighter than ||, the second test applies regardless of isendinit.
					if (!row.getBoolean("isendinit") && endInitPeriod <= periodId || endInitPeriod > periodId) {
						return false;
					}
					acAccountIds.remove(row.getLong("account.masterid"));
				}
			}
			if (CollectionUtils.isEmpty(acAccountIds)) {
				return true;
			}
			// 剩余科目在该期间范围内存在余额记录，则视为未结束初始化
			qfBuilder.clear();
			qfBuilder.add("org", QCP.equals, orgId);
			qfBuilder.add("booktype", QCP.equals, bookTypeId);
			qfBuilder.add("account", QCP.in, acAccountIds);
			qfBuilder.add("period", QCP.less_equals, periodId);
			// periodId is divided and then multiplied by GLUtil.TYPE_PERIOD_L in integer
			// arithmetic, which rounds it down to the nearest multiple of that constant; that
			// multiple is the lower bound of the balance search.
			qfBuilder.add("period", QCP.large_equals,
					(periodId / GLUtil.TYPE_PERIOD_L) * GLUtil.TYPE_PERIOD_L);
			return !QueryServiceHelper.exists("gl_balance", qfBuilder.toArray());

		}

	}


    /**
     * 获取特殊权限控制项的操作规则id
     */
    @SdkDeprecated
    public static String checkSpecialPerm(boolean isWrite) {
        // Returns the operation rule id of the active control item chosen by isWrite, or null when
        // none is active.
        DynamicObject permCon;
        if (isWrite) {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXGXDQW=R57", "id,operationrule");
        } else {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXHPDFDC/4C", "id,operationrule");
        }
        if (permCon != null) {
            return permCon.getString("operationrule");
        }
        return null;
    }

    @SdkDeprecated
    public static QFilter getSpecialPermFilter(String ruleId, ITimeService timeService, IUserService userService) {
        // Turns the stored rule JSON into a QFilter over gl_acccurrent, resolving time- and
        // user-dependent conditions through the given services. The OR lets rows with voucherid 0
        // pass whatever the rule says.
        DynamicObject rule = SpecialPermItemHelper.getInstance().getActivePermRuleController(ruleId);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(rule.getString("rule"), FilterCondition.class);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_acccurrent");
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.setTimeService(timeService);
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        QFilter qFilter = filterBuilder.getQFilter();
        qFilter.or( "voucherid", "=", 0);
        return qFilter;
    }


    /**
     * 校验反核销权限
     */
    @Deprecated
    public static boolean checkPermForUnWriteOff(Long recordId, final ITimeService timeService, final IUserService userService) {
        // The result stays true when there is no controller or rule id; otherwise it becomes false
        // when no gl_reciprocal_log row involving the record as buyer or write-off entry also
        // satisfies the rule filter.
        boolean result = true;
        DynamicObject permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZCUN6OZ1TWD",
            "id,operationrule");
        if(permCon != null){
            String ruleId = permCon.getString("operationrule");
            if (StringUtils.isNotEmpty(ruleId)) {
                QFilter qFilter = getSpecialPermFilter(ruleId, timeService, userService);
                QFilter qFilter1 = new QFilter("buyerentry", "=", recordId)
                    .or("writeoffentry", "=", recordId);
                DynamicObject[] dyn = BusinessDataServiceHelper.load("gl_reciprocal_log", "id", new QFilter[] {qFilter, qFilter1 });
                if(dyn.length == 0){
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds current-account records for the given vouchers. Entry rows on accheck accounts,
     * excluding sourcetype e, are read once; written-off records are loaded before all
     * not-written-off records of these vouchers are deleted. Each entry then refreshes its
     * written-off records or, when its account finished initialisation by that period, gets a new
     * record, and every entry's account is queued for a balance update. Outside repair mode an
     * entry earlier than its account's end-init period aborts the whole call.
     */
    public static void processReciprocalRecord(Set<Long> voucherIds, Set<Long> orgIds, boolean isRepair) {

        // Returning here also skips the delete, so an empty call changes nothing.
        if(voucherIds == null || voucherIds.isEmpty()){
            return;
        }

        Date modifyDate = TimeServiceHelper.now();
        Set<ReciprocalRecord> newReciRecordList = new HashSet<>(32);
        Map<String,Map<Long,List<Long>>> bookAndAcctMap = new HashMap<>(voucherIds.size());

        //查询凭证分录字段，含所有通用辅助项
        String VCHFIELD = "id,bizdate,period.id,entries.expiredate,modifytime,sourcetype,isreverse,booktype,booktype.id,"
            + "localcur,creator,creator.id,bookeddate,entries.currency.id currency,entries.account.dc,"
            + "entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
            + "entries.entrydc entrydc,entries.businessnum businessnum,org,org.id,suppstatus,entries.id,entries.account,"
            + "entries.account.accounttable accounttable,entries.account.id,entries.account.masterid masterid, "
            + "entries.account.accheck accheck,entries.assgrp,entries.assgrp.id,entries.assgrp.value,entries.edescription edescription,"
            + "entries.ebizdate %1$s";
        // %1$s becomes one entries.comassistN column per possible common assist key; with 3 keys
        // the tail reads ",entries.comassist1,entries.comassist2,entries.comassist3".
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; ++i) {
            sb.append(",").append("entries.comassist").append(i);
        }
        VCHFIELD = String.format(VCHFIELD, sb.toString());

        DataSet vchdataSet = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(voucherIds,
                new QFilter[]{new QFilter("entries.account.accheck","=","1"),new QFilter("sourcetype","!=", "e")}, VCHFIELD, "id");

        // A copy is handed over because getReciInitMap iterates its DataSet, and the loop below
        // still has to read the original.
        Map<String, DynamicObject> reciInitMap = getReciInitMap(vchdataSet.copy());

        // Written-off records are loaded before the delete, which removes only status "0" rows, so
        // they survive and are updated instead of recreated.
        Map<Long, List<DynamicObject>> writeoffedReciMap = queryWriteoffedReciMap(voucherIds, orgIds);
        //先删除未核销的往来流水
        deleteNotWriteoffRecord(voucherIds, orgIds);
        ReciprocalRecord rc;
        List<DynamicObject> lstSaveDatas = new ArrayList<>(32);
        int maxDiff = 0;

        for (Row row : vchdataSet){
            long periodId = row.getLong("period.id");
            long orgId = row.getLong("org.id");
            long bookTypeId = row.getLong("booktype.id");
            // The account table is looked up for each row's own period, so entries of different
            // periods can use different tables.
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            // 已核销的流水，更新其期间、日期等字段
            if (writeoffedReciMap.containsKey(row.getLong("entries.id"))) {
                buildWriteoffedReci(writeoffedReciMap,lstSaveDatas,row,modifyDate);
            }else{//未结束往来初始化则不生成流水。
                Long acctMasterId = row.getLong("masterid");
                // Same org-booktype-master key format as getReciInitMap, for example 1-2-3 for org
                // 1, book type 2 and account 3. Without an init state no record is made.
                String key = orgId +"-"+ bookTypeId + "-" + acctMasterId;
                if(reciInitMap.containsKey(key)){
                    DynamicObject reciInit = reciInitMap.get(key);
                    long initPeriod = reciInit.getLong("endinitperiod");
                    boolean isEndInit = reciInit.getBoolean("isendinit");
                    // A record is created only when initialisation ended and the entry's period is
                    // not earlier than the end-init period; a state that is not end-initialised
                    // creates nothing and raises nothing.
                    if (isEndInit && periodId >= initPeriod) {
                        // 科目已结束往来初始化，生成流水
                        rc = buildReciprocalRecord(row, orgId,bookTypeId,acctTableId);
                        newReciRecordList.add(rc);
                        // The set is flushed once it passes 10000, that is at 10001 records, into
                        // the current transaction.
                        if (newReciRecordList.size() > 10000) {
                            saveReciprocalRecord(newReciRecordList);
                            newReciRecordList.clear();
                        }
                    }else if(isEndInit && periodId < initPeriod && !isRepair){
                        throw new KDBizException(ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
                            "ReciprocalUtils_16", "fi-gl-common", new Object[0]));
                    }
                }
            }
            // Every row is queued, including rows that produced no record, so balances are
            // recalculated for all touched accounts.
            putAcctMap(bookAndAcctMap,periodId,orgId,bookTypeId,acctTableId,row.getLong("masterid"));
        }
        vchdataSet.close();
        // Refreshed written-off records left below the 999 threshold are saved here.
        if (!lstSaveDatas.isEmpty()) {
            storeAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }
        if (!newReciRecordList.isEmpty()) {
            saveReciprocalRecord(newReciRecordList);
        }
        // Balances are recalculated for every queued combination of org, book type, account table,
        // period and account.
        if (!bookAndAcctMap.isEmpty()){
            AbstractCalculatorVersionBal bal = new AcccurrentVersionBalCal();
            bal.updateBal(bookAndAcctMap,false);
        }
    }

    /**
     * Reversal vouchers map to "1", source type "4" to "3", everything else to "0"; the reversal
     * test is checked first.
     */
    private static String getSourceType(Row row) {
        if (row.getBoolean("isreverse")) {
            return "1";
        }

        if ("4".equals(row.getString("sourcetype"))) {
            return "3";
        }

        return "0";
    }

    /**
     * 用凭证分录的数据更新已核销的往来流水，存入lstSaveDatas，满999条时保存
     */
    private static void buildWriteoffedReci(Map<Long, List<DynamicObject>> writeoffedReciMap,
        List<DynamicObject> lstSaveDatas, Row voucher, Date modifyDate) {
        // Fields describing the posting are refreshed, while amounts, balances and status from the
        // write-off remain. The caller only calls this for entry ids present in the map, so the
        // list is not null here. Saves go through saveAcccurrent in the current transaction.
        Long vchEntryId = voucher.getLong("entries.id");
        List<DynamicObject> saveObjs = writeoffedReciMap.get(vchEntryId);

        for (final DynamicObject saveObj : saveObjs) {
            saveObj.set("period", voucher.getLong("period.id"));
            saveObj.set("bizdate", voucher.getDate("bizdate"));
            saveObj.set("expiredate", voucher.getDate("entries.expiredate"));
            saveObj.set("description", voucher.getString("edescription"));
            // 更新本地处理时间
            saveObj.set("modifytime", modifyDate);
            saveObj.set("bookeddate", voucher.getDate("bookeddate"));
        }
        lstSaveDatas.addAll(saveObjs);

        if (lstSaveDatas.size() >= 999) {
            saveAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }
    }

    private static ReciprocalRecord buildReciprocalRecord(Row row, long orgId, long bookTypeId,long acctTableId) {
        // Builds a record from a processReciprocalRecord row. Common assists are read with an
        // entries. prefix because that query selects them as entries.comassistN; local currency
        // comes from the voucher's localcur, and the sign rule, entry business date switch and
        // source type follow buildRecord.
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookTypeId);
        record.setPeriod(row.getLong("period.id"));
        record.setAccountTable(acctTableId);
        //流水创建人
        record.setCreatorId(row.getLong("creator.id"));
        ComAssistTable comAssistTable = ComAssistTable.get(record.getAccountTable());
        List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
        for (CommonAssist commonAssist : commonAssists) {
            record.putRcpComAssist(commonAssist.getKey(), row.getLong("entries." + commonAssist.getKey()));
        }
        record.setAccount(row.getLong("masterid"));
        record.setAccountPkId(row.getLong("entries.account.id"));
        record.setAssgrp(row.getLong("entries.assgrp.id"));
        String assgrpVal = row.getString("entries.assgrp.value");

        if (StringUtils.isNotEmpty(assgrpVal)) {
            record.setAssgrpVals(JSONObject.parseObject(assgrpVal));
        }
        record.setCurrency(row.getLong("currency"));
        record.setLocalCurrency(row.getLong("localcur"));

        int accountDC = Integer.parseInt(row.getString("entries.account.dc"));//取科目借贷方向
        BigDecimal debit = row.getBigDecimal("debitori");
        BigDecimal credit = row.getBigDecimal("creditori");

        BigDecimal debitlocal = row.getBigDecimal("debitlocal");
        BigDecimal creditlocal = row.getBigDecimal("creditlocal");

        int entryDC = Integer.parseInt(row.getString(ENTYRDC));

        //原币
        BigDecimal amount = entryDC == 1 ? debit : credit;
        //本位币
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;

        //方向账=分录方向账 * 科目方向账
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        record.setAmountFor(amount);
        record.setAmountBalFor(amount);

        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        Date entryBizDate = null;
        if(GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()){
            entryBizDate = VoucherSchema.instance.entryBizDate.dateOf(row);
        }
        if(null == entryBizDate){
             entryBizDate = row.getDate("bizdate");
        }
        record.setBizDate(entryBizDate);
        record.setExpireDate(row.getDate("entries.expiredate"));
        record.setBizNum(row.getString("businessnum"));
        record.setDescription(row.getString("edescription"));
        record.setVoucherId(row.getLong("id"));
        record.setVchEntryId(row.getLong("entries.id"));
        record.setSourceType(getSourceType(row));
        record.setEntryDc(row.getString(ENTYRDC));
        // 过账时间
        record.setBookeddate(row.getDate("bookeddate"));
        return record;
    }

    private static Map<String, DynamicObject> getReciInitMap(DataSet vchDataSet){

        // Builds org-booktype-master keys to init states from two sources. Accounts listed in the
        // distributed cache for their org and book type become synthetic end-initialised states
        // carrying the cached period; gl_reci_init_state rows are then read and put afterwards,
        // replacing cached entries with the same key. Only rows of accheck accounts contribute
        // accounts.
        Set<Long> orgIds = new HashSet<>(32);
        Set<Long> bookTypeIds = new HashSet<>(32);

        Map<String, DynamicObject> reciInitMap = new HashMap<>(8);
        Set<Long>  acctMasterIds = new HashSet<>(8);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
        // The id 0 query result is used only for its DynamicObjectType, which creates the
        // synthetic state objects.
        DynamicObjectCollection reciInitObj = QueryServiceHelper.query("gl_reci_init_state","org,booktype,account.masterid,endinitperiod,isendinit",
            new QFilter[]{new QFilter("id","=",0L),null});
        for (Row vch : vchDataSet) {
            Long orgId = vch.getLong("org.id");
            orgIds.add(orgId);
            Long bookTypeId = vch.getLong("booktype.id");
            bookTypeIds.add(bookTypeId);
            if(vch.getBoolean("accheck")){//只处理往来核算的科目

                Long acctMastreId = vch.getLong("masterid");
                acctMasterIds.add(acctMastreId);
                try {
                    // The cache value is JSON mapping account master id strings to end-init
                    // periods, under the key from getAccountBookKey; a parse or cache failure is
                    // logged and rethrown as a system error.
                    String cacheValue = cache.get(getAccountBookKey(orgId, bookTypeId));
                    if (Objects.nonNull(cacheValue)) {
                        Map<String, Long> acctMstIdMapPeriod = (Map<String, Long>) SerializationUtils.fromJsonString(cacheValue, Map.class);
                        String acctMstIdStr = String.valueOf(acctMastreId);
                        if (Objects.nonNull(acctMstIdMapPeriod) && Objects.nonNull(acctMstIdMapPeriod.get(acctMstIdStr))) {
                            String key = orgId +"-"+ bookTypeId + "-" + acctMastreId;
                            DynamicObject obj = reciInitObj.getDynamicObjectType().createInstance();
                            obj.set("org",orgId);
                            obj.set("booktype",bookTypeId);
                            obj.set("account.masterid",acctMastreId);
                            obj.set("isendinit", Boolean.TRUE);//下面直接判断这个属性
                            obj.set("endinitperiod",acctMstIdMapPeriod.get(acctMstIdStr));
                            reciInitMap.put(key,obj);
                        }
                    }
                }catch (RuntimeException e){
                    logger.error(e);
                    throw new KDBizException(e, GLErrorCode.SYS_ERR);
                }


            }
        }

        if(!acctMasterIds.isEmpty()) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter bookTypeFilter = new QFilter("booktype", "in", bookTypeIds);
            QFilter reciInitFilter = new QFilter("account.masterid", "in", acctMasterIds);
            // The IN filters apply independently, so combinations of org, book type and account
            // that no voucher uses may also come back; they only add unused keys.
            DynamicObjectCollection reciInitobjs = QueryServiceHelper.query("gl_reci_init_state","org,booktype,account.masterid,endinitperiod,isendinit",new QFilter[]{orgFilter,bookTypeFilter,reciInitFilter});
            for (DynamicObject obj : reciInitobjs) {
                String key = obj.getLong("org") +"-"+ obj.getLong("booktype") + "-" + obj.getLong("account.masterid");
                reciInitMap.put(key,obj);
            }
        }
          return reciInitMap;
    }


    /**
     * 删除凭证未核销的往来流水
     */
    private static void deleteNotWriteoffRecord(Set<Long> voucherIds, Set<Long> orgIds) {
        // Deletes status "0" records of the vouchers in groups of 999 ids, within the caller's
        // transaction; the ids are Longs, so the formatted IN list holds plain numbers.
        List<Long> voucherIdList = new ArrayList<>(voucherIds);
        List<List<Long>> vchIdList = Lists.partition(voucherIdList, 999);
        for (List<Long> vchIds : vchIdList) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition[] {new HintCondition("forgid", "in", orgIds) }).prepareShardingIndex()) {
                String idsStr = kd.bos.dataentity.utils.StringUtils.join(vchIds.toArray(), ",");
                //fstatus 0 为未核销
                DB.execute(DBRoute.of("gl"), String.format(DELACCCSQL,idsStr));
            }
        }
    }


    /**
     * 查询凭证已核销的往来流水
     * @return <分录id,往来流水列表>
     */
    private static Map<Long, List<DynamicObject>> queryWriteoffedReciMap(Set<Long> voucherIds,
        Set<Long> orgIds) {


        // Returns each voucher entry's records with a status other than "0", loaded as full
        // objects so buildWriteoffedReci can change and save them.
        Map<Long,List<DynamicObject>> writeoffedReciMap = new HashMap<>();

        List<QFilter> reciFilters = new ArrayList<>(2);
        QFilter vchFilter = new QFilter("voucherid", "in",
            voucherIds);
        //状态不为0，即已核销的流水
        QFilter statusFilter = new QFilter("status", "!=", "0");
        reciFilters.add(vchFilter);
        reciFilters.add(statusFilter);

        List<Long> acctIds = new ArrayList<>(16);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
            new HintCondition[] {new HintCondition("forgid", "in", orgIds) }).prepareShardingIndex()) {
            DataSet reciDs = QueryServiceHelper.queryDataSet("ReciprocalVchTask.run.queryReciprocalVchentry",
                "gl_acccurrent", "id,voucherid,bizdate,voucherentry,status",
                reciFilters.toArray(new QFilter[0]), null);
            try {
                for (Row row : reciDs) {
                    acctIds.add(row.getLong("id"));
                }
            }finally {
                if(reciDs !=null) {
                    reciDs.close();
                }
            }
        }

        if(!acctIds.isEmpty()) {
            DynamicObject[] col = BusinessDataServiceHelper.load(acctIds.toArray(),
                MetadataServiceHelper.getDataEntityType("gl_acccurrent"));
            for (DynamicObject obj : col) {

                long vchEnryId = obj.getLong("voucherentry");
                List<DynamicObject> records = writeoffedReciMap.computeIfAbsent(vchEnryId,k-> new ArrayList<>(INIT_RECORD_CAPACITY));
                records.add(obj);
            }
        }
        return writeoffedReciMap;
    }

    private static void putAcctMap(Map<String,Map<Long,List<Long>>> bookAndAcctMap,
                                   long periodId, long orgId,long bookTypeId,long acctTableId, long acctMasterId){

        // Adds the account master id under the key from BalanceTransferUtils and the period; both
        // branches give the same result, and repeated ids stay in the list.
        String key = BalanceTransferUtils.getBalTranferKey(orgId, bookTypeId, acctTableId);
        if (bookAndAcctMap.containsKey(key)) {
            Map<Long,List<Long>> map = bookAndAcctMap.get(key);
            List<Long> tmpAcctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>(8));
            tmpAcctIds.add(acctMasterId);
        } else {
            Map<Long,List<Long>> map = bookAndAcctMap.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> tmpAcctIds = new ArrayList<>(10);
            tmpAcctIds.add(acctMasterId);
            map.put(periodId, tmpAcctIds);
        }
    }

    /**
     * 记录表核销人与传入核销人不一致时，收集更新参数
     */
    public static void getUpdateWriterByLog(Long recordId,
        Long writerId, List<Object[]> params){
        //记录表查询
        QFilter qFilter = new QFilter("id","=", recordId);
        // Adds a (writerId, recordId) pair only when the record exists and its stored writer
        // differs; that order matches the placeholders of updateWriteoffPersonByLog.
        DynamicObject result = QueryServiceHelper
            .queryOne("gl_acccurrent","id,writeoffperson",
                new QFilter[]{qFilter});
        if(result != null){
            Long writeOffPerson = (Long) result.getLong("writeoffperson");
            //记录表核销人与凭证不一致
            if(!writerId.equals(writeOffPerson)){
                params.add(new Object[]{
                    writerId,
                    recordId
                });
            }
        }
    }

    /**
     * 修复记录表中的核销人
     */
    public static void updateWriteoffPersonByLog(List<Object[]> params) {
        //记录表批量修正核销人
        if(!CollectionUtils.isEmpty(params)){
            // Each pair sets fwriteoffpersonid for one fid in a single batch; an empty list issues
            // nothing.
            DB.executeBatch(new DBRoute("fi"),
                "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ? ",
                params);
        }
    }


    /**
     * 删除往来初始化期间之前的往来账记录
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, Long acctMasterId, Long periodId) {
        // All four ids are required, otherwise a KDBizException is thrown. Each period returned by
        // PeriodService.getAvailablePeriodIds is deleted separately in its own new transaction,
        // removing every record of that org, book type and account master in that period
        // regardless of status.
        if (orgId != null && bookTypeId != null
            && acctMasterId != null && periodId != null) {
            List<Long> periodIds = PeriodService.getAvailablePeriodIds(orgId, bookTypeId, periodId, acctMasterId);
            for (Long pid : periodIds) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_acccurrent where ", new Object[0]);
                sqlBuilder.append(" forgid = ?", new Object[]{orgId});
                sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
                sqlBuilder.append(" and faccountid = ?", new Object[]{acctMasterId});
                sqlBuilder.append(" and fperiodid = ? ", new Object[]{pid});
                executeSqlDelete(sqlBuilder, orgId);
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("删除往来结束初始化期间之前往来账记录失败。", "ReciprocalInitEndInitPlugin_10", "fi-gl-formplugin"));
        }

    }

    private static void executeSqlDelete(SqlBuilder sqlBuilder, long orgId) {
        // Same flow as a try-with-resources over the sharding hint and a new transaction: the
        // statement runs on the org's shard, a failure marks rollback and is rethrown, and errors
        // while closing are added as suppressed to the original instead of replacing it.
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{new HintCondition("forgid", "=", orgId)}).prepareShardingIndex();
        Throwable ctxError = null;

        try {
            TXHandle tx = TX.requiresNew("delAcccBeforePeroid");
            Throwable txError = null;

            try {
                try {
                    DB.execute(DBRoute.of("fi"), sqlBuilder);
                } catch (Exception executeEx) {
                    tx.markRollback();
                    throw executeEx;
                }
            } catch (Throwable txEx) {
                txError = txEx;
                throw txEx;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable txCloseEx) {
                            txError.addSuppressed(txCloseEx);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

        } catch (Throwable ctxEx) {
            ctxError = ctxEx;
            throw ctxEx;
        } finally {
            if (ctx != null) {
                if (ctxError != null) {
                    try {
                        ctx.close();
                    } catch (Throwable ctxCloseEx) {
                        ctxError.addSuppressed(ctxCloseEx);
                    }
                } else {
                    ctx.close();
                }
            }

        }

    }

    /**
     * 字段转为json对象取值
     */
    public static Map<String, Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject acct) {
        // Builds a map from every checked flex field of the account to the set of its value in the
        // assist group: a field with a value gets a one-element set, a field without one gets an
        // empty set. Example: checked [f1, f2] with value {f1: 5} gives {f1: [5], f2: []}.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache((Long) acct.getLong("id"), EntityMetadataCache.getDataEntityType("bd_accountview"));
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList(8);
        for (DynamicObject assistRow : assistEntry) {
            if (assistRow.getBoolean("enaccheck")) {
                String fieldName = assistRow.getString("asstactitem.flexfield");
                lstFields.add(fieldName);
            }
        }

        String flexValue = assgrp.getString("value");
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(flexValue, Map.class);
        Map<String, Object> flexFieldToValue = new HashMap(8);
        for (String lstField : lstFields) {
            Object value = valueMap.get(lstField);
            if (value != null) {
                flexFieldToValue.put(lstField, value);
            }
        }


        Map<String, Set<Object>> propValues = new HashMap(8);

        for (String propName : lstFields) {
            Object value = flexFieldToValue.get(propName);
            if (null != value) {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                }).add(value);
            } else {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                });
            }
        }


        return propValues;
    }

    public static boolean needClearBizNumRecord(ChangeData data, IDataModel m) {
        // Returns true only when the changed row has a business number, old and new assist groups
        // both have non-zero ids, the account has accheck, and at least one checked flex field is
        // absent from either value or differs between them. Example: checked f1 with old {f1: 1}
        // and new {f1: 2} gives true; an account with no checked fields gives false.
        int index = data.getRowIndex();
        DynamicObject currentEntryRow = m.getEntryRowEntity("entries", index);
        //是否已经填写了单据号
        String currentBusinessNum = currentEntryRow.getString("businessnum");
        if (StringUtils.isBlank(currentBusinessNum)) {
            return false;
        }
        if (data.getOldValue() != null && data.getNewValue() != null) {
            long oldId = ((DynamicObject) data.getOldValue()).getLong("id");
            long newId = ((DynamicObject) data.getNewValue()).getLong("id");
            if (oldId != 0L && newId != 0L) {
                DynamicObject currentRowAccount = currentEntryRow.getDynamicObject("account");
                //是否启用往来核算
                boolean accheck = currentRowAccount.getBoolean("accheck");
                //是否启用往来核算的科目
                long accountId = currentRowAccount.getLong("id");
                if (!accheck) {
                    return false;
                }
                DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                DynamicObjectCollection col = accountDyn.getDynamicObjectCollection("checkitementry");
                List<String> accheckFlexFields = new ArrayList(6);
                for (DynamicObject obj : col) {
                    boolean enaccheck = obj.getBoolean("enaccheck");
                    if (enaccheck) {
                        DynamicObject asstactitem = (DynamicObject) obj.get("asstactitem");
                        if (asstactitem != null) {
                            accheckFlexFields.add(asstactitem.getString("flexfield"));
                        }
                    }
                }
                //旧的辅助项字段值
                String oldFlexValue = ((DynamicObject) data.getOldValue()).getString("value");
                Map<String, Object> oldFlexMap = SerializationUtils.fromJsonString(oldFlexValue, Map.class);
                //新的辅助项字段值
                String newFlexValue = ((DynamicObject) data.getNewValue()).getString("value");
                Map<String, Object> newFlexMap = SerializationUtils.fromJsonString(newFlexValue, Map.class);
                if (!accheckFlexFields.isEmpty()) {
                    for (String flexField : accheckFlexFields) {
                        if (oldFlexMap.get(flexField) != null && newFlexMap.get(flexField) != null &&
                            oldFlexMap.get(flexField).equals(newFlexMap.get(flexField))) {
                            continue;
                        }
                        return true;
                    }
                }

                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取往来账的辅助项值
     */
    public static FlexEntireData getflexValueMap(DynamicObject acccurrent,
                                                 DynamicObject vchEntryAssgrp,
                                                 Long vchEntryAccount,
                                                 DynamicObject vchEntryRefAcccu) {
        //取往来账辅助项值
        String accheckFlexValue = acccurrent.getString("assgrpvalue");
        // Merges assist values in order of precedence: the record's values first, then the current
        // entry's values overwrite them, then the referenced entry's values fill only fields still
        // absent. Example: record {f1: 1}, entry {f2: 2}, reference {f1: 9, f3: 3} give {f1: 1,
        // f2: 2, f3: 3}. The merged map is converted by buildFlexEntireData.
        FlexValueJson accheckFlexValueJson = new FlexValueJson(accheckFlexValue);
        Map<String, Object> flexValueMap = accheckFlexValueJson.getValueMap();
        if (vchEntryAssgrp != null) {
            //取分录辅助项值
            String entryFlexValue = vchEntryAssgrp.getString("value");
            FlexValueJson entryFlexValueJson = new FlexValueJson(entryFlexValue);
            Map<String, Object> entryFlexValueMap = entryFlexValueJson.getValueMap();
            //分录辅助项值添加到往来账辅助项值中
            flexValueMap.putAll(entryFlexValueMap);
        }
        if (vchEntryRefAcccu != null) {
            // 取当前凭证行引用的往来账对应凭证行的辅助项
            long vchEntryAcctIdRefAcccu = vchEntryRefAcccu.getLong("accountid");
            // 版本科目
            boolean isVersionAccount = vchEntryAccount != vchEntryAcctIdRefAcccu;
            // When the current account differs from the referenced entry's account, only flex
            // fields of the current account's check items may come from the reference; with the
            // same account every field may. The Long is unboxed for that comparison, so values are
            // compared.
            List<String> vchEntryAsstactitems = null;
            if (isVersionAccount) {
                // 当前凭证行科目启用核算项
                DynamicObject vchEntryAccountObj = BusinessDataServiceHelper.loadSingleFromCache(vchEntryAccount,
                        "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                DynamicObjectCollection checkitementry = vchEntryAccountObj
                        .getDynamicObjectCollection("checkitementry");

                // Every check item is listed here, whether or not enaccheck is set.
                vchEntryAsstactitems = checkitementry.stream().map(c -> c.getString("asstactitem.flexfield"))
                        .collect(Collectors.toList());
            }

            // 当前凭证行引用的往来账对应凭证行的辅助项值
            String entryRefAcccuFlexValue = vchEntryRefAcccu.getString("assgrpvalue");
            FlexValueJson entryRefAcccuFlexValueJson = new FlexValueJson(entryRefAcccuFlexValue);
            Map<String, Object> entryRefAcccuFlexValueMap = entryRefAcccuFlexValueJson.getValueMap();
            for (Map.Entry<String, Object> entry : entryRefAcccuFlexValueMap.entrySet()) {
                // 版本科目如果当前启用核算项不包含该核算项则跳过
                String vchEntryFlex = entry.getKey();
                if (vchEntryAsstactitems != null && !vchEntryAsstactitems.contains(vchEntryFlex)) {
                    continue;
                }
                flexValueMap.computeIfAbsent(vchEntryFlex, k -> entry.getValue());
            }
        }
        return buildFlexEntireData(flexValueMap);
    }

    @Deprecated
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        // In export mode the values come from each flex filter item; otherwise from the id of the
        // matching property on obj. Every flex filter property gets an entry, with an empty set
        // when nothing was collected.
        Map<String, Set<Object>> propValues = new HashMap(8);
        List<String> props = (List) reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        if (SubsiDiaryHelper.isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                HashSet valSet = (HashSet) itemInfo.getValue();
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet();
                    });
                } else {
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    }).addAll(valSet);
                }
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    Object o = valueDyn.get("id");
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    }).add(o);
                }
            }
        }

        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
            return (Collection) props.stream().map((k) -> {
                return new FlexUtils.AssistFilterEntry(k, propValues.get(k) == null ? new HashSet(0) : (Set) propValues.get(k), propInfos.get(k));
            }).collect(Collectors.toList());
        }
    }

    @Deprecated
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(Map<String, Set<Object>> propValues) {
        // Each value set is copied into a new set before wrapping, so later changes to the
        // caller's sets do not reach the entries.
        Set<String> props = propValues.keySet();
        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
            List<FlexUtils.AssistFilterEntry> result = new ArrayList(2);
            for (Map.Entry<String, Set<Object>> entry : propValues.entrySet()) {
                FlexProperty flexProperty = propInfos.get(entry.getKey());
                Set<Object> vals = new HashSet(8);
                vals.addAll((Collection) entry.getValue());
                FlexUtils.AssistFilterEntry assistFilterEntry = new FlexUtils.AssistFilterEntry(entry.getKey(), vals, flexProperty);
                result.add(assistFilterEntry);
            }
            return result;
        }
    }


    /**
     * 根据科目id 查出所有的末级科目，包括末级核算科目
     */
    @Deprecated
    @SdkDeprecated
    public static Set<Long> getAllLeafAccount(Set<Long> accountId) {
        // Collects leaf account master ids below the given parents by recursion: leaf children are
        // kept and non-leaf children are queried again as parents, one query per tree level. No
        // account table filter is applied.
        Set<Long> masterIds = new HashSet();
        Set<Long> pmIds = new HashSet();
        DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".account", "bd_accountview", "id, masterid,isleaf", new QFilter[]{new QFilter("parent.masterid", "in", accountId)}, (String) null);
        Throwable queryError = null;

        try {
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    masterIds.add(masterId);
                    continue;
                }
                // 非末级科目继续向下查找
                pmIds.add(masterId);
            }
        } catch (Throwable queryEx) {
            queryError = queryEx;
            throw queryEx;
        } finally {
            if (dSet != null) {
                if (queryError != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeEx) {
                        queryError.addSuppressed(closeEx);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        if (!pmIds.isEmpty()) {
            masterIds.addAll(getAllLeafAccount(pmIds));
        }

        return masterIds;
    }

    /**
     * @param accountId 科目id
     * @return 所有末级核算科目的id
     */
    @Deprecated
    public static Set<Long> getAllLeafAccount(Long accountId, long acctTableId) {
        // Returns an empty set when the account is not in the table; otherwise matches leaf
        // accounts of the same table through the ftlike pattern made of the parent's long number
        // followed by "_".
        Set<Long> masterIds = new HashSet();
        QFilter facctId = new QFilter("id", "=", accountId);
        QFilter facctTable = new QFilter("accounttable", "=", acctTableId);
        DynamicObject dynAcct = QueryServiceHelper.queryOne("bd_accountview", "longnumber", new QFilter[]{facctId, facctTable});
        if (Objects.isNull(dynAcct)) {
            return masterIds;
        } else {
            QFilter filter = new QFilter("longnumber", "ftlike", dynAcct.getString("longnumber") + "_");
            filter.and(new QFilter("isleaf", "=", true));
            filter.and(facctTable);
            DataSet dataSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + "#getAllLeafAccount", "bd_accountview", "masterid", filter.toArray(), (String) null);
            Throwable queryError = null;

            try {
                for (Row row : dataSet) {
                    masterIds.add(row.getLong("masterid"));
                }
            } catch (Throwable queryEx) {
                queryError = queryEx;
                throw queryEx;
            } finally {
                if (dataSet != null) {
                    if (queryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeEx) {
                            queryError.addSuppressed(closeEx);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }

            return masterIds;
        }
    }

    /**
     * @param acctMasterId 科目id
     * @return 所有末级核算科目的id
     */
    @Deprecated
    public static Set<Long> getAllLeafAccount(Long orgId, Long acctMasterId, long acctTableId, Date date) {
        // Without a date the current version is used, picked by the end date from
        // AccountVersionUtil; with a date, the version valid on it. If several rows come back, the
        // last one's long number builds the pattern.
        QFilter acctFilter = new QFilter("masterid", "=", acctMasterId);
        if (Objects.isNull(date)) {
            acctFilter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        } else {
            acctFilter.and(new QFilter("startdate", "<=", date));
            acctFilter.and(new QFilter("enddate", ">", date));
        }
        QFilter filter = null;
        //查询出科目长编码
        DataSet dataSet = AccountUtils.queryAccountDataSet(orgId.longValue(), acctTableId, "longnumber", Collections.singletonList(acctFilter));
        Throwable queryError = null;

        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                //封装末级科目的条件
                filter = new QFilter("longnumber", "ftlike", next.getString("longnumber") + "_");
            }
        } catch (Throwable queryEx) {
            queryError = queryEx;
            throw queryEx;
        } finally {
            if (dataSet != null) {
                if (queryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeEx) {
                        queryError.addSuppressed(closeEx);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        Set<Long> masterIds = new HashSet();
        if (Objects.isNull(filter)) {
            return masterIds;
        } else {
            filter.and(new QFilter("isleaf", "=", true));
            DataSet leafDataSet = AccountUtils.queryAccountDataSet(orgId.longValue(), acctTableId, "masterid,longnumber", Collections.singletonList(filter));
            Throwable leafQueryError = null;

            try {
                for (Row row : leafDataSet) {
                    masterIds.add(row.getLong("masterid"));
                }
            } catch (Throwable leafQueryEx) {
                leafQueryError = leafQueryEx;
                throw leafQueryEx;
            } finally {
                if (leafDataSet != null) {
                    if (leafQueryError != null) {
                        try {
                            leafDataSet.close();
                        } catch (Throwable closeEx) {
                            leafQueryError.addSuppressed(closeEx);
                        }
                    } else {
                        leafDataSet.close();
                    }
                }

            }

            return masterIds;
        }
    }

    public static boolean existsWriteOffRecord(IDataModel model, int row) {
        // Returns true only when the row's account has accheck, the entry has an id, and a record
        // with status other than "0" exists for that entry. A new row with id 0 always yields
        // false.
        DynamicObject entryRow = model.getEntryRowEntity("entries", row);
        long entryId = 0L;
        DynamicObject account = entryRow.getDynamicObject("account");
        if (account != null) {
            boolean accheck = account.getBoolean("accheck");
            if (accheck) {
                entryId = entryRow.getLong("id");
            }
        }

        if (entryId != 0L) {
            long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
            ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{new HintCondition("forgid", "=", orgId)}).prepareShardingIndex();
            Throwable ctxError = null;

            try {
                QFilter entryIdFilter = new QFilter("voucherentry", "=", entryId);
                QFilter voucherIdFilter = new QFilter("voucherid", "=", model.getDataEntity().getPkValue());
                QFilter statusFilter = new QFilter("status", "!=", "0");
                return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{entryIdFilter, statusFilter});
            } catch (Throwable queryEx) {
                ctxError = queryEx;
                throw queryEx;
            } finally {
                if (ctx != null) {
                    if (ctxError != null) {
                        try {
                            ctx.close();
                        } catch (Throwable closeEx) {
                            ctxError.addSuppressed(closeEx);
                        }
                    } else {
                        ctx.close();
                    }
                }

            }
        } else {
            return false;
        }
    }

    /**
     * 生成key
     */
    public static String getAccountBookKey(Object orgId, Object bookTypeId) {
        // Example: org 1 and book type 2 give "CurrentAcctEndInit-1-2", the key getReciInitMap
        // reads from the distributed cache.
        return "CurrentAcctEndInit-" + orgId + "-" + bookTypeId;
    }

    public static int getAmountSignType(BigDecimal amount) {
        // compareTo ignores scale, so 0.00 gives 0 and -0.01 gives -1.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            return 1;
        } else {
            return amount.compareTo(BigDecimal.ZERO) < 0 ? -1 : 0;
        }
    }

	private static Map<Long, String> queryVchBillNoMap(Map<Long, ReciprocalRecord> recordMap) {
        // Voucher ids are deduplicated and queried in groups of 999 to keep each IN list bounded;
        // ids without a voucher are simply absent from the map.
        Map<Long, String> billnoMap = new HashMap<>(16);
        Set<Long> vchIdSet = new HashSet<>(8);
        recordMap.values().forEach(p -> vchIdSet.add(p.getVoucherId()));
        List<Long> vchIds = new ArrayList<>(vchIdSet);
        List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
        for(List<Long> vchIdlist : vchIdlists){
            QFilter vchFilter = new QFilter("id", "in", vchIdlist);
            try(DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno", new QFilter[] {vchFilter}, null, -1)){
                voucherDt.forEach(vch -> {
                    String s = billnoMap.put(vch.getLong("id"), vch.getString("billno"));
                });
            }
        }
        return billnoMap;
	}

    private static Map<Long, String> queryVchBillNoMap(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
        // Same lookup as the map overload, with the source record's voucher added to the ids.
        Map<Long, String> billnoMap = new HashMap<>(16);
        Set<Long> vchIdSet = new HashSet<>(8);
        vchIdSet.add(srcRecord.getVoucherId());
        tgtRecords.values().forEach(r -> vchIdSet.add(r.getVoucherId()));
        List<Long> vchIds = new ArrayList<>(vchIdSet);
        List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
        for(List<Long> vchIdlist : vchIdlists){
            QFilter vchFilter = new QFilter("id", "in", vchIdlist);
            try(DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno", new QFilter[] {vchFilter}, null, -1)){
                voucherDt.forEach(vch -> {
                    String s = billnoMap.put(vch.getLong("id"), vch.getString("billno"));
                });
            }
        }
        return billnoMap;
    }

	private static AppLogInfo getAppLogInfo(Map<Long, String> billnoMap, ReciprocalLog log, ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord) {
		// Fills the operation log for one reversal with both voucher bill numbers and the log's
		// foreign amount; a side whose voucher id has no bill number is described by the localized
		// initialisation-record text.
		String initOpDesc = ResManager.loadKDString("初始化记录", "ReciprocalUtils_15", "fi-gl-common", new Object[0]);
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("反核销", "ReciprocalUtils_13", "fi-gl-common");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("挂账凭证号“%1$s”，对应核销凭证号“%2$s”，反核销金额%3$s。",
                "ReciprocalUtils_14", "fi-gl-common");
        // 记录数据变更日志。
        OpLogAppInfo info = new OpLogAppInfo();
        info.setBizAppID(appId);
        info.setBizObjID("gl_reciprocal_log");
        info.setOpTime(TimeServiceHelper.now());
        info.setKeyWord("antiWriteOff");
        info.setOpName("antiWriteOff", opNameBridge);
        info.setOpDesc(opDescBridge, new String[]{
                billnoMap.get(srcRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(srcRecord.getVoucherId()),
                billnoMap.get(tgtRecord.getVoucherId()) == null ? initOpDesc : billnoMap.get(tgtRecord.getVoucherId()),
                log.getAmountFor().toString()
        });
		return info;
	}

	public static Map<Long, DynamicObject> getAcccurrentMap(ListSelectedRowCollection rows) {
		// Loads the selected records with currency precision, assist value and balances; duplicate
		// ids keep the later row.
		Set<Object> acccuIds = new HashSet<>(6);
		rows.forEach(row -> {
			acccuIds.add(row.getPrimaryKeyValue());
		});
		QFilter acccuIdsFilter = new QFilter("id", "in", acccuIds);
		String selectField = "id, currency, currency.amtprecision amtprecision, assgrp.value assgrpvalue, amountbalfor, amountbal, biznum, voucherentry, voucherid, entrydc, amount ,"
				+ CommonAssistUtil.getAllSelectKeys("gl_acccurrent");
		DynamicObjectCollection acccuDyns = QueryServiceHelper.query("gl_acccurrent", selectField,
				new QFilter[] { acccuIdsFilter });
		return acccuDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}
	
	public static Map<Long, DynamicObject> getVchEntryMap(Map<Long, DynamicObject> acccurrentMap) {
		// Loads the referenced entries by both entry id and voucher id, keyed by entry id under
		// the alias id, with the account id and assist value that getAssgrpIds needs.
		Set<Long> voucherIds = new HashSet<>(6);
		Set<Long> vchentryIds = new HashSet<>(6);
		acccurrentMap.entrySet().forEach(x -> {
			voucherIds.add(x.getValue().getLong("voucherid"));
			vchentryIds.add(x.getValue().getLong("voucherentry"));
		});
		List<QFilter> voucherFilters = new ArrayList<>(2);
        voucherFilters.add(new QFilter("entries.id", "in", vchentryIds));
        voucherFilters.add(new QFilter("id", "in", voucherIds));
		String selectField = "entries.id id,entries.account.id accountid, entries.assgrp.value assgrpvalue ,"
				+ CommonAssistUtil.getAllSelectKeys("gl_voucher");
		DynamicObjectCollection vchEntryDyns = QueryServiceHelper.query("gl_voucher", selectField, voucherFilters.toArray(new QFilter[0]));
		return vchEntryDyns.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x, (oldVal, newVal) -> newVal));
	}
	
	public static void updateAcccurrentAmount(IDataModel m, int curIndex, DynamicObject acccurrent, RateType rateType, ExchangeRate exchangeRate) {
		// Sets the voucher row so it offsets the record's open balance: the row direction is the
		// opposite of the record's, and the amounts are balance × account dc × record dc. Example:
		// account dc 1, record dc 1 and balance 80 give a credit row of 80. A blank record
		// direction is derived from the amount: negative means -accountDC, otherwise accountDC.
		int accountDC = ((DynamicObject) m.getValue("account", curIndex)).getInt("dc");
    	String entryDCStr = acccurrent.getString(ENTYRDC).trim();
    	if (StringUtils.isEmpty(entryDCStr)) {
    		BigDecimal amount = acccurrent.getBigDecimal("amount");
        	if (BigDecimal.ZERO.compareTo(amount) > 0) {
                entryDCStr = String.valueOf(accountDC * -1);
            } else {
                entryDCStr = String.valueOf(accountDC);
            }
    	}
    	int entryDC = Integer.parseInt(entryDCStr);
    	
 		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
 		BigDecimal amountbalfor = acccurrent.getBigDecimal("amountbalfor");

 		BigDecimal debitBal = BigDecimal.ZERO;
        BigDecimal creditBal = BigDecimal.ZERO;
        BigDecimal debitori = BigDecimal.ZERO;
        BigDecimal creditori = BigDecimal.ZERO;
        BigDecimal accountDcBigDecimal = new BigDecimal(accountDC);
        BigDecimal entryDcBigDecimal = new BigDecimal(entryDC);
        BigDecimal creditOrDebitAmountBal = amountBal.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal);
        BigDecimal creditOrDebitAmountFor = amountbalfor.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal);
        if (entryDC == 1) {
        	m.setValue(ENTYRDC, "-1", curIndex);
            creditBal = creditOrDebitAmountBal;
            creditori = creditOrDebitAmountFor;
        } else {
        	m.setValue(ENTYRDC, "1", curIndex);
            debitBal = creditOrDebitAmountBal;
            debitori = creditOrDebitAmountFor;
        }
        m.setValue("debitlocal", debitBal, curIndex);
        m.setValue("creditlocal", creditBal, curIndex);
        m.setValue("debitori", debitori, curIndex);
        m.setValue("creditori", creditori, curIndex);
        m.setValue("oriamount", amountbalfor.abs(), curIndex);
        // A zero balance in either currency leaves the rate blank; otherwise the rate is computed
        // from the two balances with the exchange rate's precision, or 8 when none is given.
        if (amountBal.compareTo(BigDecimal.ZERO) == 0 || amountbalfor.compareTo(BigDecimal.ZERO) == 0) {
        	m.setValue("localrate", "", curIndex);
        } else {
        	acccurrent.getLong("currency");
            int precision = (exchangeRate == null) ? 8 : exchangeRate.getPrecision();
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            BigDecimal localRate = rateCalculator.calRate(amountbalfor, amountBal, precision);
         	m.setValue("localrate", localRate.stripTrailingZeros(), curIndex);
        }
	}
	
	public static void updateMulLocalAmount(IMCVoucherModel voucherModel, int curIndex, MulLocalConfig[] configs) { 
		// For each extra local currency config, skips a zero original amount or an absent rate;
		// otherwise converts the amount with the rate and the local currency precision, sets rate
		// type and rate, and writes the result to the debit side when the entry direction is "1",
		// else to the credit side.
		String entryDC = voucherModel.getEntryDC(curIndex);
		for (MulLocalConfig config : configs) {
			BigDecimal originalAmount = voucherModel.getMCOriAmt(config, curIndex);
			if (originalAmount.signum() == 0) {
				continue;
			}
			ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(
					voucherModel.getMCOriCurId(config, curIndex), 
					voucherModel.getMCLocalCurId(config), 
					voucherModel.getMCExRateTableId(config), 
					voucherModel.getExRateDate(curIndex));
			if (exchangeRate == null || exchangeRate.getValue() == null) {
				continue;
			}
			BigDecimal localAmount = exchangeRate.getRateType().getRateCalculator().calLocAmount(
					exchangeRate.getValue(), originalAmount,
					voucherModel.getMCLocalCurAmtPrecision(config));
			voucherModel.setValue(config.getExRateTypeField(), exchangeRate.getRateType().getValue(), curIndex);
			voucherModel.setValue(config.getExRateField(), exchangeRate.getValue(), curIndex);
			if ("1".equalsIgnoreCase(entryDC)) {
				 voucherModel.setMCDebitAmount(config, localAmount, curIndex);
			} else {
				 // 贷方金额
				 voucherModel.setMCCreditAmount(config, localAmount, curIndex);
			}
		}	
	}

	public static List<Long> getAssgrpIds(ListSelectedRowCollection rows, IDataModel m, Map<Long, DynamicObject> acccurrentMap, Map<Long, DynamicObject> voucherEntryMap){
		// Builds merged assist values for each selected record using the current row's account and
		// assist group, then saves them in one batch. A record pointing at a voucher entry that
		// was not loaded stops everything with a message giving its 1-based row.
		int curIndex = m.getEntryCurrentRowIndex("entries");
		Long vchEntryAccount = ((DynamicObject) m.getValue("account", curIndex)).getLong("id");
	    List<FlexEntireData> flexEntireDatas = new ArrayList<>(8);
		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow seldata = rows.get(i);
            Object id = seldata.getPrimaryKeyValue();
            DynamicObject acccurrent = acccurrentMap.get(id);
            Long vchentryId = acccurrent.getLong("voucherentry");
            DynamicObject vchEntryRefAcccu = null;
            if (vchentryId != 0) {
                vchEntryRefAcccu = voucherEntryMap.get(vchentryId) ;
                if (vchEntryRefAcccu == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("所选往来账第%s行，对应的凭证不存在。", "VoucherEdit_77", "fi-gl-formplugin", i + 1));
                }
            }
            DynamicObject vchEntryAssgrp = (DynamicObject) m.getValue("assgrp", curIndex);
            FlexEntireData flexEntireData = ReciprocalUtils.getflexValueMap(acccurrent, vchEntryAssgrp, vchEntryAccount, vchEntryRefAcccu);
            flexEntireDatas.add(flexEntireData);
		}
		return FlexUtils.batchSaveFlexData(flexEntireDatas);
	}
	
	public static void fillRangeMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> map, String colFieldName) {
		// Builds aging column ranges from day limits. Example with range [30, 60] and "overdue":
		// overdue0 (1, 30), overdue1 (31, 60), overdue2 (61, 0). Any other name negates the
		// bounds: col0 (0, -30), col1 (-31, -60), col2 (-61, 0). Incrementing i in the last pass
		// also ends the loop.
		int curDay = "overdue".equals(colFieldName) ? 0 : -1;
		Integer tag = "overdue".equals(colFieldName) ? 1 : -1;
		for (int i = 0; i < range.size(); i++) {
			int day = range.get(i);
			String colKey = colFieldName + i;
			map.put(colKey, new Tuple<>(tag * (curDay + 1), tag * day));
			curDay = day;
			if (i == range.size() - 1) {
				String colKey1 = colFieldName + (++i);
				map.put(colKey1, new Tuple<>(tag * (curDay + 1), 0));
			}
		}
	}

	public static DataSet getFilterVoucherDt(ReciprocalScheme scheme) {
		// Returns null unless the scheme has no explicit record ids and a page voucher filter
		// exists; then it queries voucher and entry ids in the scheme's org, book type, period
		// range and page accounts. The caller owns the returned DataSet and must close it.
		DataSet filterVoucherDt = null;
		QFilter vchFromPageQFilter = scheme.getVchQFilterFromPage();
		if (CollectionUtils.isEmpty(scheme.getReciprocalIdList()) && vchFromPageQFilter != null) {
			List<QFilter> vchFilters = new ArrayList<>(8);
			vchFilters.add(new QFilter("org", "=", scheme.getOrg()));
			vchFilters.add(new QFilter("booktype", "=", scheme.getBookType()));
			vchFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
			vchFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
			List<Long> accountListFromPage = scheme.getAccountListFromPage();
			if (!CollectionUtils.isEmpty(accountListFromPage)) {
				vchFilters.add(new QFilter("entries.account.masterid", "in", accountListFromPage));
			}
			vchFilters.add(vchFromPageQFilter);
			filterVoucherDt = VoucherQueryUtils.queryDataSet("id fvoucherid, entries.id vchentryid", vchFilters.toArray(new QFilter[] {}), null, -1);
		}
		return filterVoucherDt;
	}

	public static Map<Pair<Long, Long>, Long> getAssgrpMap() {
		// A missing cache entry yields a new empty map, which is not cached until setAssgrpMap is
		// called.
		Map<Pair<Long, Long>, Long> assgrpMap = (Map<Pair<Long, Long>, Long>) ThreadCache.get(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
		if (Objects.isNull(assgrpMap)) {
			assgrpMap = new HashMap<>(1);
		}
		return assgrpMap;
	}

	public static void setAssgrpMap(Map<Pair<Long, Long>, Long> assgrpMap) {
		// Stores the map under the same key getAssgrpMap reads, for the current thread.
		ThreadCache.put(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey(), assgrpMap);
	}

	/**
	 * 根据凭证和分录id集合查出已核销的分录id。
	 *
	 * @param vchId
	 *            凭证id
	 * @param ids
	 *            凭证分录id集合
	 * @return 已核销的凭证分录
	 */
	public static Set<Long> writeOffEndtryIds(Long vchId, List<Long> ids) {
		// A null voucher id or an empty id list returns an empty set without a query; otherwise
		// the entry ids that have a record with status other than "0" are returned.
		Set<Long> idset = new HashSet<>();
		if ((vchId == null) || (ids.isEmpty())) {
			return idset;
		}
		// 凭证id
		QFilter fvchId = new QFilter("voucherid", "=", vchId);
		// 凭证分录id
		QFilter fentryId = new QFilter("voucherentry", "in", ids);
		QFilter fstatus = new QFilter("status", "!=", "0");
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherentry",
				new QFilter[] { fvchId, fentryId, fstatus }, null)) {
			for (Row row : ds) {
				idset.add(row.getLong("voucherentry"));
			}
		}
		return idset;
	}
}
