package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Builds reciprocal (current-account) records from voucher entries and saves them in batches
 * during end-of-initialisation processing.
 */
public class ReciprocalUtils {

	private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
	private static final String MASTERID = "masterid";
	private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";
	private static final String STATUS_NOT_WRITEOFF = "0";
	private static final String BIZNUM = "biznum";
	private static final String SOURCETYPE = "sourcetype";
	private static final String DESCRIPTION = "description";
	private static final int INIT_RECORD_CAPACITY = 8;
	private static final String ID = "id";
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
	private static final String ACCCURRENTFIELD = "id,voucherid,bizdate,voucherentry,status";
	private static final String OVERDUE = "overdue";
	private static final String SELECTFIELDS = "id, masterid, org.id org, booktype.id booktype,accounttable.id accounttable, period.id period,account.id account, assgrp.id assgrp,currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid,sourcetype,modifytime,status, effectivedate, uneffectivedate";
	private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);
	private static final String DELACCCSQL = "delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)";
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
		final ReciprocalRecord record = new ReciprocalRecord();
		record.setOrg(org);
		record.setBookType(bookType);
		record.setPeriod(period);
		record.setAccountTable(acctTable);
		record.setCreatorId(creatorId);
		// 科目id
		record.setAccount(entryRow.getLong("account.masterid"));
		record.setAccountPkId(entryRow.getLong("account.id"));
		record.setAssgrp(entryRow.getLong("assgrp.id"));
		final String assgrpVal = entryRow.getString("assgrp.value");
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
		final int entryDC = Integer.parseInt(entryRow.getString("entrydc"));
		// 原币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amount = (entryDC == 1) ? debit : credit;
		// 本位币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

		// 按科目方向和分录方向调整金额符号
		amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
		// Sign rule: the stored amount is the picked side multiplied by account direction and
		// entry direction. With direction 1 for debit and -1 for credit, a debit account with a
		// credit entry of 100 gives 100 × 1 × -1 = -100, and a credit account with a credit entry
		// of 100 gives 100 × -1 × -1 = 100.
		amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

		// 初始化原币未核销金额、原币金额
		record.setAmountFor(amount);
		// A new record starts fully open, so the unsettled foreign-currency balance equals the
		// foreign-currency amount.
		record.setAmountBalFor(amount);
		// 初始化本位币未核销金额、本位币金额
		record.setAmount(amountlocal);
		// Local-currency balance starts equal to the local-currency amount for the same reason;
		// settlement later lowers only the balance fields.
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
		record.setEntryDc(entryRow.getString("entrydc"));
		return record;
	}

	/**
	 * Loads voucher ids matching the filters, then processes them in chunks of 1000 ids, each
	 * chunk in its own transaction through saveReciprocalRecordEndInitOnce.
	 */
	public static void batchSaveReciprocalRecordsEndInit(final Long org, final Long bookType, final Long period,
			final Long localCurrency, final Long acctTable, final Long accountid,
			DynamicObject reciprocalInitState) {

		final long tick = System.currentTimeMillis();
		// 拼接凭证查询条件
		final List<QFilter> lstFilters = buildFilter(reciprocalInitState, org, bookType, period, accountid);
		final List<Object> pkIds = VoucherQueryUtils.queryPrimaryKeys(lstFilters.toArray(new QFilter[0]), null, -1);
		logger.info("endreciprocalinit VoucherQueryUtils_queryPrimaryKeys cost:{}ms",
				System.currentTimeMillis() - tick);
		final List<Long> voucherIds = new ArrayList<>(pkIds.size());
		final int splitSize = 1000;
		for (Object pkId : pkIds) {
			voucherIds.add((Long) pkId);
			// The list is cleared after each flush, so every chunk passes at most 1000 ids to the
			// IN filter.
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
		// Period uses >= so vouchers from the start period onward are included, not only that
		// period.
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
		// Only vouchers whose billstatus is B or C are picked up.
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
	 * Processes one chunk of voucher ids in a new transaction. Any exception marks that
	 * transaction for rollback and is rethrown as KDBizException, leaving other chunks' committed
	 * work untouched. Returns the number of entry rows read.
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

				// Copies the shared filters, so adding the id and source-type conditions never
				// alters the caller's list across chunks.
				final List<QFilter> batchFilters = new ArrayList<>(lstFilters);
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
				if (StringUtils.isNotEmpty(vchComassistFieldStr)) {
					selectFields += "," + vchComassistFieldStr;
				}
				// vchId is never cleared inside the loop, so every existence check uses all
				// voucher ids seen so far in this chunk, while vchEntryId holds only the current
				// batch.
				final Set<Long> vchId = new HashSet<>(1000);
				final Set<Long> vchEntryId = new HashSet<>();
				// This is a HashSet, so duplicate records are dropped according to
				// ReciprocalRecord's equals and hashCode.
				final Set<ReciprocalRecord> lstRecords = new HashSet<>();
				// 每1000条开始数据插入
				final int splitSize = 1000;
				try (final DataSet dSet = QueryServiceHelper.queryDataSet(
						"ReciprocalUtils.batchBuildReciprocalRecords", "gl_voucher", selectFields,
						batchFilters.toArray(new QFilter[0]), null)) {
					while (dSet.hasNext()) {
						count++;
						final Row entryRow = dSet.next();
						final ReciprocalRecord record = buildRecord(entryRow, acctTable, localCurrency);
						vchId.add(entryRow.getLong(ID));
						vchEntryId.add(entryRow.getLong("entryid"));
						lstRecords.add(record);
						// Flushes every 1000 distinct entry ids. Existing entry ids are looked up
						// first so saveReciprocalRecord can tell already-recorded entries apart
						// from new ones.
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
		final int entryDC = Integer.parseInt(entryRow.getString("entrydc"));
		// 原币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amount = (entryDC == 1) ? debit : credit;
		// 本位币金额（借方（正数）、贷方（负数）金额）
		BigDecimal amountlocal = (entryDC == 1) ? debitlocal : creditlocal;

		// 按科目方向和分录方向调整金额符号
		amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
		// Same sign rule as buildReciprocalRecord: amount times account direction times entry
		// direction. A debit account with a debit entry of 50 stays 50, and with a credit entry of
		// 50 becomes -50.
		amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));

		// 初始化原币未核销金额、原币金额
		record.setAmountFor(amount);
		record.setAmountBalFor(amount);
		// 初始化本位币未核销金额、本位币金额
		record.setAmount(amountlocal);
		record.setAmountBal(amountlocal);
		// 业务日期：开关开启时优先取分录业务日期，没有值再取凭证头上的业务日期
		Date entryBizDate = null;
		// Entry-level business date is used only when the service reports the switch as on;
		// otherwise the voucher header date is always used.
		boolean isEntryBizDateEnable = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
		if (isEntryBizDateEnable) {
			entryBizDate = VoucherSchema.instance.entryBizDate.dateOf(entryRow);
		}
		// Also covers an enabled switch where the entry carries no date, so the record falls back
		// to the voucher header business date.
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
		record.setEntryDc(entryRow.getString("entrydc"));
		record.setBookeddate(entryRow.getDate("bookeddate"));
		// Each configured common assist key is read from the row by the same key, so the query's
		// select list must include those columns, as added through
		// CommonAssistUtil.getAllSelectKeys.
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
			Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(accountId, m -> new HashMap<>(8));
			Map<String, String> oldValAndNewValMap = accIdAndOldAndNewValMap.get(accountId);
			List<FlexEntireData> flexEntireDatas = flexEntireDataEntry.getValue();
			Map<String, Long> map = saveNewAssgrpVal(flexEntireDatas);
			// Old strings whose new value got no id back from saveNewAssgrpVal are left out of the
			// result.
			if (map != null && null != oldValAndNewValMap) {
				addValAndIdMap(assValAndIdMap, oldValAndNewValMap, map);
			}
		}
		return accIdAndAssValAndIdMap;
	}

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

	private static void addRecordAssgrpToMap(final Map<Long, List<String>> acctAndFieldMap,
			final Map<Long, Map<String, Long>> accIdAndAssValAndIdMap,
			final Map<Long, List<FlexEntireData>> accIdAndFlexEntireDataMap,
			final Map<Long, Map<String, String>> accIdAndOldAndNewValMap,
			final ReciprocalRecord record) {
		Long lAssgrpId = record.getAssgrp();
		Map<String, Object> valueMap = record.getAssgrpVals();
		Long lAcctId = record.getAccountPkId();
		List<String> lstAssgrps = acctAndFieldMap.get(lAcctId);
		// Records whose account has no configured assist fields, or which have no assist values,
		// are skipped.
		if (lstAssgrps == null || valueMap == null) {
			return;
		}
		// When the value count matches the account's field count, the record's existing
		// assist-group id is reused. Only the counts are compared, not the field names.
		if (valueMap.size() == lstAssgrps.size()) {
			Map<String, Long> assValAndIdMap = accIdAndAssValAndIdMap.computeIfAbsent(lAcctId, m -> new HashMap<>());
			// Keyed by the map's toString(), so lookups must build the key from the same map type
			// to match.
			assValAndIdMap.put(valueMap.toString(), lAssgrpId);
			accIdAndAssValAndIdMap.put(lAcctId, assValAndIdMap);
		} else {
			// Otherwise the values are narrowed to the account's fields, and a new assist group is
			// queued for saving. The old string is mapped to the new concatenated value so the id
			// can be matched after the save.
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
	 * Keeps only the listed fields, in the list's order. Fields with null or missing values are
	 * dropped, so the result can have fewer entries than the list.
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
}
