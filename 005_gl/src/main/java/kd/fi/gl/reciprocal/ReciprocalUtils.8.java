package kd.fi.gl.reciprocal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

	/**
	 * Maps each distinct voucher id referenced by the records to its bill number. Ids with no
	 * matching voucher are absent from the result.
	 */
	private static Map<Long, String> queryVchBillNoMap(Map<Long, ReciprocalRecord> recordMap) {
        Map<Long, String> billnoMap = new HashMap<>(16);
        Set<Long> vchIdSet = new HashSet<>(8);
        recordMap.values().forEach(p -> vchIdSet.add(p.getVoucherId()));
        List<Long> vchIds = new ArrayList<>(vchIdSet);
        // The ids are queried in chunks of 999 to keep each IN list within the database's limit.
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

    /**
     * Same lookup as above, covering the source record's voucher as well as the targets'.
     */
    private static Map<Long, String> queryVchBillNoMap(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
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

	/**
	 * Builds the operation log entry for an anti-write-off. A voucher with no bill number in the
	 * map is logged with the "initialization record" text instead.
	 */
	private static AppLogInfo getAppLogInfo(Map<Long, String> billnoMap, ReciprocalLog log, ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord) {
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

	/**
	 * Loads the account-current rows for the selected list rows, keyed by id. Duplicate ids keep
	 * the last row.
	 */
	public static Map<Long, DynamicObject> getAcccurrentMap(ListSelectedRowCollection rows) {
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
	
	/**
	 * Loads the voucher entries referenced by the account-current records, keyed by entry id.
	 * Filtering on both voucher and entry ids narrows the query.
	 */
	public static Map<Long, DynamicObject> getVchEntryMap(Map<Long, DynamicObject> acccurrentMap) {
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
	
	/**
	 * Rebuilds a reversing entry in row curIndex from an account-current record. The new row takes
	 * the opposite side of the record's entry and carries the remaining balances, not the original
	 * amounts.
	 */
	public static void updateAcccurrentAmount(IDataModel m, int curIndex, DynamicObject acccurrent, RateType rateType, ExchangeRate exchangeRate) {
		int accountDC = ((DynamicObject) m.getValue("account", curIndex)).getInt("dc");
    	// An entrydc of blanks counts as empty after trim. Then a negative amount puts the entry
    	// on the side opposite the account's dc, and zero or positive puts it on the account's own
    	// side.
    	String entryDCStr = acccurrent.getString("entrydc").trim();
    	if (StringUtils.isEmpty(entryDCStr)) {
    		BigDecimal amount = acccurrent.getBigDecimal("amount");
        	if (BigDecimal.ZERO.compareTo(amount) > 0) {
                entryDCStr = String.valueOf(accountDC * -1);
            } else {
                entryDCStr = String.valueOf(accountDC);
            }
    	}
    	// Only "1" and "-1" are expected here. Any other non-numeric text throws
    	// NumberFormatException.
    	int entryDC = Integer.parseInt(entryDCStr);
    	
 		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
 		BigDecimal amountbalfor = acccurrent.getBigDecimal("amountbalfor");

 		BigDecimal debitBal = BigDecimal.ZERO;
        BigDecimal creditBal = BigDecimal.ZERO;
        BigDecimal debitori = BigDecimal.ZERO;
        BigDecimal creditori = BigDecimal.ZERO;
        BigDecimal accountDcBigDecimal = new BigDecimal(accountDC);
        BigDecimal entryDcBigDecimal = new BigDecimal(entryDC);
        // Multiplying by both dc signs turns the signed balance into a positive amount on the
        // entry's side. For example, with account dc 1, entry dc -1 and balance -50, the result is
        // 50.
        BigDecimal creditOrDebitAmountBal = amountBal.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal);
        BigDecimal creditOrDebitAmountFor = amountbalfor.multiply(accountDcBigDecimal).multiply(entryDcBigDecimal);
        // A debit record (1) becomes a credit row and a credit record becomes a debit row. Both
        // the row's dc and the amount fields are set so the row stays consistent.
        if (entryDC == 1) {
        	m.setValue("entrydc", "-1", curIndex);
            creditBal = creditOrDebitAmountBal;
            creditori = creditOrDebitAmountFor;
        } else {
        	m.setValue("entrydc", "1", curIndex);
            debitBal = creditOrDebitAmountBal;
            debitori = creditOrDebitAmountFor;
        }
        m.setValue("debitlocal", debitBal, curIndex);
        m.setValue("creditlocal", creditBal, curIndex);
        m.setValue("debitori", debitori, curIndex);
        m.setValue("creditori", creditori, curIndex);
        // The original amount always stays non-negative. The debit or credit columns carry the
        // side.
        m.setValue("oriamount", amountbalfor.abs(), curIndex);
        // A rate can't be derived if either balance is zero, so the rate field is cleared instead.
        if (amountBal.compareTo(BigDecimal.ZERO) == 0 || amountbalfor.compareTo(BigDecimal.ZERO) == 0) {
        	m.setValue("localrate", "", curIndex);
        } else {
        	acccurrent.getLong("currency");
            // A precision of 8 is the fallback when no exchange rate was found.
            int precision = (exchangeRate == null) ? 8 : exchangeRate.getPrecision();
            IRateCalculator rateCalculator = rateType.getRateCalculator();
            BigDecimal localRate = rateCalculator.calRate(amountbalfor, amountBal, precision);
         	// Trailing zeros are stripped so that, for example, 6.50000000 shows as 6.5.
         	m.setValue("localrate", localRate.stripTrailingZeros(), curIndex);
        }
	}
	
	/**
	 * Recomputes each additional local-currency amount from its original amount. Configs with a
	 * zero original amount, or with no usable rate for the row's rate date, are skipped, and their
	 * fields stay untouched.
	 */
	public static void updateMulLocalAmount(IMCVoucherModel voucherModel, int curIndex, MulLocalConfig[] configs) { 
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
			// Any entry dc other than "1" is treated as credit.
			if ("1".equalsIgnoreCase(entryDC)) {
				 voucherModel.setMCDebitAmount(config, localAmount, curIndex);
			} else {
				 // 贷方金额
				 voucherModel.setMCCreditAmount(config, localAmount, curIndex);
			}
		}	
	}

	/**
	 * Builds one flex (auxiliary) data set per selected row, merging the account-current record
	 * with the current entry's assgrp and account, and saves them in one batch. Each selected row
	 * must be present in acccurrentMap.
	 */
	public static List<Long> getAssgrpIds(ListSelectedRowCollection rows, IDataModel m, Map<Long, DynamicObject> acccurrentMap, Map<Long, DynamicObject> voucherEntryMap){
		int curIndex = m.getEntryCurrentRowIndex("entries");
		Long vchEntryAccount = ((DynamicObject) m.getValue("account", curIndex)).getLong("id");
	    List<FlexEntireData> flexEntireDatas = new ArrayList<>(8);
		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow seldata = rows.get(i);
            Object id = seldata.getPrimaryKeyValue();
            DynamicObject acccurrent = acccurrentMap.get(id);
            Long vchentryId = acccurrent.getLong("voucherentry");
            DynamicObject vchEntryRefAcccu = null;
            // A voucherentry of 0 means the record has no voucher entry, so no lookup is made. A
            // non-zero id that can't be found aborts the whole selection and reports a 1-based row
            // number.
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
	
	/**
	 * Fills ageing buckets from ascending day limits. Each bucket i spans (previous limit + 1,
	 * limit), and one more open bucket follows the last limit with 0 as its upper bound. For
	 * "overdue", range [30, 60] gives 0:(1,30), 1:(31,60), 2:(61,0). For any other name the signs
	 * flip, giving 0:(0,-30), 1:(-31,-60), 2:(-61,0). An empty range adds no entries.
	 */
	public static void fillRangeMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> map, String colFieldName) {
		int curDay = "overdue".equals(colFieldName) ? 0 : -1;
		Integer tag = "overdue".equals(colFieldName) ? 1 : -1;
		for (int i = 0; i < range.size(); i++) {
			int day = range.get(i);
			String colKey = colFieldName + i;
			map.put(colKey, new Tuple<>(tag * (curDay + 1), tag * day));
			curDay = day;
			if (i == range.size() - 1) {
				// Incrementing i here also ends the loop, since it is already the last index.
				String colKey1 = colFieldName + (++i);
				map.put(colKey1, new Tuple<>(tag * (curDay + 1), 0));
			}
		}
	}

	/**
	 * Returns null unless the scheme has no explicit reciprocal ids and the page supplied a
	 * voucher filter. The caller must close the returned DataSet.
	 */
	public static DataSet getFilterVoucherDt(ReciprocalScheme scheme) {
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
				// Accounts are matched by master id, so every version of a selected account
				// qualifies.
				vchFilters.add(new QFilter("entries.account.masterid", "in", accountListFromPage));
			}
			vchFilters.add(vchFromPageQFilter);
			filterVoucherDt = VoucherQueryUtils.queryDataSet("id fvoucherid, entries.id vchentryid", vchFilters.toArray(new QFilter[] {}), null, -1);
		}
		return filterVoucherDt;
	}

	/**
	 * Returns the per-thread account-to-assgrp map. When none is cached it returns a fresh empty
	 * map that isn't stored, so setAssgrpMap must be called to keep any changes.
	 */
	public static Map<Pair<Long, Long>, Long> getAssgrpMap() {
		Map<Pair<Long, Long>, Long> assgrpMap = (Map<Pair<Long, Long>, Long>) ThreadCache.get(ThreadCacheKey.buildAcctAssgrpToAccAssgrpKey());
		if (Objects.isNull(assgrpMap)) {
			assgrpMap = new HashMap<>(1);
		}
		return assgrpMap;
	}

	public static void setAssgrpMap(Map<Pair<Long, Long>, Long> assgrpMap) {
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
		Set<Long> idset = new HashSet<>();
		if ((vchId == null) || (ids.isEmpty())) {
			return idset;
		}
		// 凭证id
		QFilter fvchId = new QFilter("voucherid", "=", vchId);
		// 凭证分录id
		QFilter fentryId = new QFilter("voucherentry", "in", ids);
		// Status "0" rows are excluded, so only entries already written off are returned.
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
