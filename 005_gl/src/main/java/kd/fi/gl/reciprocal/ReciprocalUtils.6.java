package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.balcal.AbstractCalculatorVersionBal;
import kd.fi.gl.balcal.AcccurrentVersionBalCal;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.SpecialPermItemHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ReciprocalUtils {

    private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

    /**
     * 获取特殊权限控制项的操作规则id
     */
    @SdkDeprecated
    public static String checkSpecialPerm(boolean isWrite) {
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
        DynamicObject rule = SpecialPermItemHelper.getInstance().getActivePermRuleController(ruleId);
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(rule.getString("rule"), FilterCondition.class);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_acccurrent");
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
        filterBuilder.setTimeService(timeService);
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        QFilter qFilter = filterBuilder.getQFilter();
        // Rows with voucher id 0 always match, whatever the permission rule says.
        qFilter.or( "voucherid", "=", 0);
        return qFilter;
    }


    /**
     * 校验反核销权限
     */
    @Deprecated
    public static boolean checkPermForUnWriteOff(Long recordId, final ITimeService timeService, final IUserService userService) {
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
                // Unwrite-off is refused only when a rule is set and no log row both passes the
                // rule and refers to this record. With no controller or an empty rule, the result
                // is true.
                if(dyn.length == 0){
                    result = false;
                }
            }
        }
        return result;
    }

    public static void processReciprocalRecord(Set<Long> voucherIds, Set<Long> orgIds, boolean isRepair) {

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
        // The query gets one entries.comassistN column per possible common assist key. For
        // example, 3 keys give ",entries.comassist1,entries.comassist2,entries.comassist3", which
        // is put into the %1$s slot.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; ++i) {
            sb.append(",").append("entries.comassist").append(i);
        }
        VCHFIELD = String.format(VCHFIELD, sb.toString());

        // Only entries on accounts with reciprocal checking turned on are read. Vouchers with
        // source type "e" are left out.
        DataSet vchdataSet = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(voucherIds,
                new QFilter[]{new QFilter("entries.account.accheck","=","1"),new QFilter("sourcetype","!=", "e")}, VCHFIELD, "id");

        // getReciInitMap iterates its dataset, so it is handed a copy. The original stays unread
        // for the main loop.
        Map<String, DynamicObject> reciInitMap = getReciInitMap(vchdataSet.copy());

        // Written-off rows must be read before deleteNotWriteoffRecord runs. The delete only
        // removes rows with status '0', and this query reads rows whose status is not '0', so the
        // two sets never overlap. Each written-off row is updated in place instead of being
        // rebuilt.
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
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            // 已核销的流水，更新其期间、日期等字段
            if (writeoffedReciMap.containsKey(row.getLong("entries.id"))) {
                buildWriteoffedReci(writeoffedReciMap,lstSaveDatas,row,modifyDate);
            }else{//未结束往来初始化则不生成流水。
                Long acctMasterId = row.getLong("masterid");
                String key = orgId +"-"+ bookTypeId + "-" + acctMasterId;
                if(reciInitMap.containsKey(key)){
                    DynamicObject reciInit = reciInitMap.get(key);
                    long initPeriod = reciInit.getLong("endinitperiod");
                    boolean isEndInit = reciInit.getBoolean("isendinit");
                    // A record is built only when the account has finished reciprocal init and the
                    // voucher's period is not before the init period. If no init entry exists, or
                    // init is not finished, no record is built. The account still goes into the
                    // balance map below.
                    if (isEndInit && periodId >= initPeriod) {
                        // 科目已结束往来初始化，生成流水
                        rc = buildReciprocalRecord(row, orgId,bookTypeId,acctTableId);
                        newReciRecordList.add(rc);
                        // Pending records are flushed once the set holds more than 10000, which
                        // caps memory on large voucher batches. The set is a HashSet, so
                        // duplicates are removed only as far as ReciprocalRecord's equals allows.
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
            // Every row is added, whether it was updated, built or skipped. This lets balances be
            // recalculated for each account touched by these vouchers.
            putAcctMap(bookAndAcctMap,periodId,orgId,bookTypeId,acctTableId,row.getLong("masterid"));
        }
        vchdataSet.close();
        // Any written-off rows left under the 999 threshold used in buildWriteoffedReci are saved
        // here.
        if (!lstSaveDatas.isEmpty()) {
            storeAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }
        if (!newReciRecordList.isEmpty()) {
            saveReciprocalRecord(newReciRecordList);
        }
        // Balances are recalculated only after all records are saved, so the calculation sees the
        // final data.
        if (!bookAndAcctMap.isEmpty()){
            AbstractCalculatorVersionBal bal = new AcccurrentVersionBalCal();
            bal.updateBal(bookAndAcctMap,false);
        }
    }

    /**
     * Maps a voucher to a record source type. A reversal gives "1" and takes priority over the
     * source type. Source type "4" gives "3". Anything else gives "0".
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
        Long vchEntryId = voucher.getLong("entries.id");
        // Callers ensure the map holds this entry id, so the list is never null here.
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

        // Rows are saved in batches once 999 or more have collected. The caller saves whatever is
        // left after the loop.
        if (lstSaveDatas.size() >= 999) {
            saveAcccurrent(lstSaveDatas);
            lstSaveDatas.clear();
        }
    }

    private static ReciprocalRecord buildReciprocalRecord(Row row, long orgId, long bookTypeId,long acctTableId) {
        ReciprocalRecord record = new ReciprocalRecord();
        record.setOrg(orgId);
        record.setBookType(bookTypeId);
        record.setPeriod(row.getLong("period.id"));
        record.setAccountTable(acctTableId);
        //流水创建人
        record.setCreatorId(row.getLong("creator.id"));
        // Common assist values are read with the assist keys of the period's account table. Each
        // key names an entries.<key> column in the voucher query.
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

        // Both directions are read as integers. The code treats 1 as debit for entrydc.
        int accountDC = Integer.parseInt(row.getString("entries.account.dc"));//取科目借贷方向
        BigDecimal debit = row.getBigDecimal("debitori");
        BigDecimal credit = row.getBigDecimal("creditori");

        BigDecimal debitlocal = row.getBigDecimal("debitlocal");
        BigDecimal creditlocal = row.getBigDecimal("creditlocal");

        int entryDC = Integer.parseInt(row.getString("entrydc"));

        //原币
        BigDecimal amount = entryDC == 1 ? debit : credit;
        //本位币
        BigDecimal amountlocal = entryDC == 1 ? debitlocal : creditlocal;

        //方向账=分录方向账 * 科目方向账
        amountlocal = amountlocal.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        amount = amount.multiply(BigDecimal.valueOf(accountDC)).multiply(BigDecimal.valueOf(entryDC));
        // A new record starts with its balance equal to its full amount, meaning nothing is
        // written off yet.
        record.setAmountFor(amount);
        record.setAmountBalFor(amount);

        record.setAmount(amountlocal);
        record.setAmountBal(amountlocal);
        Date entryBizDate = null;
        // The entry business date is used only when the entry-date feature is on. If it is off, or
        // the entry date is empty, the voucher header business date is used instead.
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
        record.setEntryDc(row.getString("entrydc"));
        // 过账时间
        record.setBookeddate(row.getDate("bookeddate"));
        return record;
    }

    private static Map<String, DynamicObject> getReciInitMap(DataSet vchDataSet){

        Set<Long> orgIds = new HashSet<>(32);
        Set<Long> bookTypeIds = new HashSet<>(32);

        Map<String, DynamicObject> reciInitMap = new HashMap<>(8);
        Set<Long>  acctMasterIds = new HashSet<>(8);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
        // This query matches no rows (id = 0). It runs only to get the row type of
        // gl_reci_init_state, so that cache hits can be built as objects of that type.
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
                    // The cache holds, per account book, a JSON map from account master id to
                    // end-init period. A hit is stored with isendinit set to true.
                    String cacheValue = cache.get(getAccountBookKey(orgId, bookTypeId));
                    if (Objects.nonNull(cacheValue)) {
                        Map<String, Long> acctMstIdMapPeriod = (Map<String, Long>) SerializationUtils.fromJsonString(cacheValue, Map.class);
                        String acctMstIdStr = String.valueOf(acctMastreId);
                        if (Objects.nonNull(acctMstIdMapPeriod) && Objects.nonNull(acctMstIdMapPeriod.get(acctMstIdStr))) {
                            String key = orgId +"-"+ bookTypeId + "-" + acctMastreId;
                            DynamicObject obj = (DynamicObject) reciInitObj.getDynamicObjectType().createInstance();
                            obj.set("org",orgId);
                            obj.set("booktype",bookTypeId);
                            obj.set("account.masterid",acctMastreId);
                            obj.set("isendinit", Boolean.TRUE);//下面直接判断这个属性
                            obj.set("endinitperiod",acctMstIdMapPeriod.get(acctMstIdStr));
                            reciInitMap.put(key,obj);
                        }
                    }
                }catch (RuntimeException e){
                    // Any cache or parsing failure stops the whole run, rather than falling back
                    // to the database alone.
                    logger.error(e);
                    throw new KDBizException(e, GLErrorCode.SYS_ERR);
                }


            }
        }

        // The database is queried for all collected accounts. A row found there replaces the
        // cached entry under the same key, so the stored state wins over the cache. The filter is
        // a cross product of orgs, book types and accounts, so extra rows can come back. They are
        // only used when their key matches a voucher row.
        if(!acctMasterIds.isEmpty()) {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter bookTypeFilter = new QFilter("booktype", "in", bookTypeIds);
            QFilter reciInitFilter = new QFilter("account.masterid", "in", acctMasterIds);
            DynamicObjectCollection reciInitobjs = QueryServiceHelper.query("gl_reci_init_state","org,booktype,account.masterid,endinitperiod,isendinit",new QFilter[]{orgFilter,bookTypeFilter,reciInitFilter});
            for (DynamicObject obj : reciInitobjs) {
                // The key format org-booktype-accountMasterId must match the one built in
                // processReciprocalRecord, or lookups will miss.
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
        // Voucher ids go into the delete statement 999 at a time, so each IN list holds at most
        // 999 ids. The org-id sharding hint is opened per batch so that each delete reaches only
        // the shards of those orgs.
        List<Long> voucherIdList = new ArrayList<>(voucherIds);
        List<List<Long>> vchIdList = Lists.partition(voucherIdList, 999);
        for (List<Long> vchIds : vchIdList) {
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                new HintCondition[] {new HintCondition("forgid", "in", orgIds) }).prepareShardingIndex()) {
                String idsStr = kd.bos.dataentity.utils.StringUtils.join(vchIds.toArray(), ",");
                //fstatus 0 为未核销
                DB.execute(DBRoute.of("gl"), String.format("delete from t_gl_acccurrent where fstatus = '0' and  fvoucherid in(%s)",idsStr));
            }
        }
    }


    /**
     * 查询凭证已核销的往来流水
     * @return <分录id,往来流水列表>
     */
    private static Map<Long, List<DynamicObject>> queryWriteoffedReciMap(Set<Long> voucherIds,
        Set<Long> orgIds) {


        Map<Long,List<DynamicObject>> writeoffedReciMap = new HashMap<>();

        List<QFilter> reciFilters = new ArrayList<>(2);
        QFilter vchFilter = new QFilter("voucherid", "in",
            voucherIds);
        //状态不为0，即已核销的流水
        QFilter statusFilter = new QFilter("status", "!=", "0");
        reciFilters.add(vchFilter);
        reciFilters.add(statusFilter);

        List<Long> acctIds = new ArrayList<>(16);
        // Reads are limited to the shards of the given orgs. Only ids are read here, and the full
        // objects are loaded afterward so they can be changed and saved.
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
                // One voucher entry can have several written-off records, so each entry id maps to
                // a list.
                List<DynamicObject> records = writeoffedReciMap.computeIfAbsent(vchEnryId,k-> new ArrayList<>(8));
                records.add(obj);
            }
        }
        return writeoffedReciMap;
    }

    private static void putAcctMap(Map<String,Map<Long,List<Long>>> bookAndAcctMap,
                                   long periodId, long orgId,long bookTypeId,long acctTableId, long acctMasterId){

        // Accounts are grouped by book key (org, book type, account table) and then by period. The
        // same master id can appear more than once in a list, once for each entry.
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
}
