/*
 * Drives a report's filter form and fills in its result rows. On the filter side it narrows the
 * account, assist-item and period pickers using the chosen organization and book type. It also
 * defaults both periods to the earliest period whose initialization has ended. After each query,
 * processRowData loads the gl_acccurrent records behind every row's "id" side and "writeoffentry"
 * side, then their vouchers, voucher creators, accounts and common-assist data. It then fills in
 * running balances. The map from record id to voucher id is shared and mutated along the way:
 * collectAcccurIdToVchEntryId creates it, queryAcccurInfo fills it, and queryVchEntryInfo reads
 * it, so they must run in that order.
 */
package kd.fi.gl.report;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * Declares no fields of its own; state lives in the form model, the page cache and maps rebuilt on
 * each processRowData call.
 */
public class ReciprocalLogRptFilterPlugin extends AbstractReportFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // The grid's entity must be gl_voucher before setVoucherFilterFields runs, because the
        // field keys it sets are voucher properties.
        FilterGrid filterGrid = (FilterGrid) this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");

        this.setVoucherFilterFields(filterGrid);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit account = (BasedataEdit) this.getControl("account");//获取片段的模型编辑器
        // Before the account picker opens, limits it to leaf accounts with accheck set. It also
        // adds the filter ReciprocalUtils builds from the current org_id and booktype_id.
        account.addBeforeF7SelectListener(evt -> {
          ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();//获取弹出列表对象
          IDataModel model = this.getModel();//获取对象模型
          Long orgId = (Long) model.getValue("org_id");
          Long bookTypeId = (Long) model.getValue("booktype_id");
          QFilter qf = new QFilter("isleaf", "=", true).and(new QFilter("accheck", "=", true));//创建过滤条件
          qf.and(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
          param.getListFilterParameter().getQFilters().add(qf);//添加过滤条件
      }
    );
        BasedataEdit assgrp = (BasedataEdit) this.getControl("fieldname");//获取片段的模型编辑器
        // Limits the assist-item picker to items enabled (enaccheck) on any account already
        // selected. If no account is selected or none has an enabled item, no filter is added and
        // the list is unrestricted.
        assgrp.addBeforeF7SelectListener(evt -> {
          ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();//获取弹出列表对象
          DynamicObjectCollection accts = (DynamicObjectCollection) this.getModel().getValue("account");//获取账户选择
          List<Object> assgrpIds = new ArrayList<>();
          for(DynamicObject dyo : accts){
            // Each element of the multi-select account value is a link row; the account itself
            // sits under fbasedataid.
            DynamicObject acct = (DynamicObject) dyo.get("fbasedataid");
            //收集科目下启用核算的核算项目
            DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
            for(DynamicObject item : entry){
              boolean isAccheck = item.getBoolean("enaccheck");
              if(isAccheck){
                DynamicObject asstactitem = (DynamicObject) item.get("asstactitem");
                assgrpIds.add(asstactitem.getPkValue());
              }
            }
          }
          if(!assgrpIds.isEmpty()){
            QFilter qf = new QFilter("id", "in", assgrpIds);
            param.getListFilterParameter().getQFilters().add(qf);//添加过滤条件
            param.getListFilterParameter().getQFilters();
          }
      }
    );
        //查询结果行点击事件
        ReportList control = (ReportList) this.getControl("reportlistap");
        // Hyperlink cells open the voucher behind the clicked row. The buyer-side and
        // write-off-side voucher ids are written by setBuyerVoucherInfo and
        // setWriteOffVoucherInfo.
        control.addHyperClickListener(evt -> {
          int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
          DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
          String name = evt.getFieldName();//字段名称
          DynamicObject org = (DynamicObject) this.getModel().getValue("org");
          if ("reciprocalvoucherno".equals(name)){
            long vid = rowData.getLong("buyervoucherid");
            // A voucher id of 0 means the record had no voucher (the row kept its default), so
            // nothing is opened.
            if (vid != 0){
              VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
            }
          } else if("writeoffvoucherno".equals(name)){
            long vid = rowData.getLong("writeoffvoucherid");
            if (vid != 0){
              VoucherUtil.hyperVoucher(org.getLong("id"), vid, this.getView());
            }
          }
    }
    );
        //控制开始期间号选择范围
        BasedataEdit speriod = (BasedataEdit) this.getControl("startperiod");//获取片段的模型编辑器
        // Offers only period ids at or above the earliest ended-initialization period of the
        // chosen org and book type.
        speriod.addBeforeF7SelectListener(evt -> {
          IDataModel model = this.getModel();
          DynamicObject org = (DynamicObject) model.getValue("org");
          DynamicObject booktype = (DynamicObject) model.getValue("booktype");
          long mpid = getMinInitPeriod(org, booktype);
          ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();//获取弹出列表对象
          if (mpid != 0){
            QFilter qf = new QFilter("id", ">=", mpid);
            param.getListFilterParameter().getQFilters().add(qf);//添加过滤条件
          } else {
            // With no org, no book type or no ended initialization, getMinInitPeriod gives 0. The
            // lower bound is then replaced by id < 0 instead.
            QFilter qf = new QFilter("id", "<", 0);
            param.getListFilterParameter().getQFilters().add(qf);
          }
        }
    );
        //控制结束期间号选择范围
        BasedataEdit eperiod = (BasedataEdit) this.getControl("endperiod");//获取片段的模型编辑器
        // Same rule as the start period picker, so both ends of the range share one lower bound.
        eperiod.addBeforeF7SelectListener(evt -> {
          IDataModel model = this.getModel();
          DynamicObject org = (DynamicObject) model.getValue("org");
          DynamicObject booktype = (DynamicObject) model.getValue("booktype");
          long mpid = getMinInitPeriod(org, booktype);
          ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();//获取弹出列表对象
          if (mpid != 0){
            QFilter qf = new QFilter("id", ">=", mpid);
            param.getListFilterParameter().getQFilters().add(qf);//添加过滤条件
          } else {
            QFilter qf = new QFilter("id", "<", 0);
            param.getListFilterParameter().getQFilters().add(qf);
          }
        }
    );

        // 默认显示辅助资料
        this.getModel().setValue("showcomassist", true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Changing either key can change the earliest ended period, so both period fields are
            // reset.
            case "org": case "booktype":
                // 开始、结束期间默认为已结束初始化的最小期间
                this.initPeriod();
                break;
            default:
                break;
    }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the currency combo, then applies the default periods for whatever org and book
        // type the new data holds.
        this.initCurrency();
        this.initPeriod();
    }

    private void initCurrency() {
        ComboEdit currency = (ComboEdit) this.getControl("currency");
        // Items come from ReportUtils, called with the flags false and true.
        currency.setComboItems(ReportUtils.getCurrencyItems(false, true));
    }

    private static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("\u6240\u6709\u5e01\u79cd",
                "ReciprocalLogRptFilterPlugin_0", "fi-gl-formplugin", new Object[0]));
    }

    /**
     * 开始、结束期间默认为已结束初始化的最小期间
     * **/
    private void initPeriod() {
        // If either org or book type is empty, getMinInitPeriod returns 0 and both periods are
        // cleared.
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject booktype = (DynamicObject) model.getValue("booktype");
        long mpid = getMinInitPeriod(org, booktype);
        if (mpid != 0){
            model.setValue("startperiod", mpid);
            model.setValue("endperiod", mpid);
            // Caches the period under the key "orgPk+booktypePk+init"; for example, org 100 and
            // book type 7 give "100+7+init" holding the period id as text.
            this.getPageCache().put(String.format("%s+%s+init",org.getPkValue(), booktype.getPkValue()), String.valueOf(mpid));
        } else {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
        }
    }

    /**
     * 某一组织、账簿下，已经结束初始化的最小期间
     * **/
    private long getMinInitPeriod(DynamicObject org, DynamicObject booktype){
        // Returns 0 when org or book type is null. The min aggregate returns one row even with no
        // matches, with a null mpid, which is also mapped to 0. So 0 always means "no ended
        // initialization".
        if (org != null && booktype != null){
            String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit='1'", org.getPkValue(), booktype.getPkValue());
            try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql)){
                if (initState.hasNext()){
                    Row row = initState.next();
                    if (row.get("mpid") == null)
                        return 0;
                    long mpid = row.getLong("mpid");
                    return mpid;
                }
            }
        }
        return 0;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // No rows means nothing to enrich and no queries are issued.
        if (rowData.isEmpty()) {
            return;
        }
        // 查询科目信息
        Map<Long, DynamicObject> acctMap = this.queryAcctInfo(rowData);
        // Seeds a map with both record ids of every row, each mapped to 0. queryAcccurInfo then
        // overwrites each found record's value with its voucher id.
        Map<Long, Long> acccurIdToVchEntryId = this.collectAcccurIdToVchEntryId(rowData);
        Map<Long, DynamicObject> acccurIdToAcccurInfo = this.queryAcccurInfo(acccurIdToVchEntryId);

        Long accountTableId = (Long) this.getModel().getValue("accounttable_id");
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        // Needs acccurIdToAcccurInfo, because assist ids are read from the loaded records, not
        // from the rows.
        Map<String, Map<Object, DynamicObject>> comAssistMap = this.queryComAssistInfo(rowData, rcpCommonAssists, acccurIdToAcccurInfo);

        // Filled by queryVchEntryInfo with the creator of every voucher it loads, then used to
        // batch-load those users.
        Set<Long> createIds = new HashSet<>(10);
        Map<Long, DynamicObject> vchEntryIdToVchInfo = this.queryVchEntryInfo(acccurIdToVchEntryId, createIds);
        Map<Object, DynamicObject> userInfo = this.queryUserInfo(createIds);
        // Sets amounts and balances for all rows first, independently of the voucher data set in
        // the loop below.
        this.updateRowValues(rowData, acccurIdToAcccurInfo);

        for (DynamicObject row : rowData) {
            DynamicObject acccurBuyerDyn = acccurIdToAcccurInfo.get(row.getLong("id"));
            // A value still 0 means the record has no voucher. Dates, description and business
            // number are then taken from the record itself instead of a voucher entry.
            if (acccurIdToVchEntryId.get(row.getLong("id")) == 0) {
                row.set("bookeddate", acccurBuyerDyn.getDate("bookeddate"));
                row.set("bizdate", acccurBuyerDyn.getDate("bizdate"));
                row.set("edescription", acccurBuyerDyn.getString("description"));
                row.set("businessnum", acccurBuyerDyn.getString("biznum"));
            } else {
                this.setBuyerVoucherInfo(acccurIdToAcccurInfo, vchEntryIdToVchInfo, userInfo, rcpCommonAssists, row);
            }
            // Runs after setBuyerVoucherInfo, so each assist field ends up holding the object
            // loaded for the buyer record's own assist id. This replaces any value copied from the
            // voucher entry.
            rcpCommonAssists.forEach(commonAssist -> {
                String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
                row.set(comAssistKey, comAssistMap.get(comAssistKey).get(acccurBuyerDyn.get(comAssistKey)));
            });
            // Same voucher-or-record choice for the write-off side; without a voucher only its
            // booked date is copied.
            if (acccurIdToVchEntryId.get(row.getLong("writeoffentry")) == 0) {
                DynamicObject acccurWriteOffDyn = acccurIdToAcccurInfo.get(row.getLong("writeoffentry"));
                row.set("recibookeddate", acccurWriteOffDyn.getDate("bookeddate"));
            } else {
                this.setWriteOffVoucherInfo(acccurIdToAcccurInfo, vchEntryIdToVchInfo, userInfo, row);
            }
            this.setAccountInfo(row, acctMap);
        }
    }

    private Map<String, Map<Object, DynamicObject>> queryComAssistInfo(DynamicObjectCollection rowData, List<CommonAssist> rcpCommonAssists, Map<Long, DynamicObject> acccurIdToAcccurInfo) {
        // One id-to-object map per reciprocal common assist, keyed by the same "...id" field name
        // the row uses.
        Map<String, Map<Object, DynamicObject>> comAssistMap = new HashMap<>(2);
        rcpCommonAssists.forEach(commonAssist -> comAssistMap.put(CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey()), Maps.newHashMapWithExpectedSize(10)));
        // First pass only gathers distinct assist ids as keys with null values. Rows whose record
        // was not loaded add nothing.
        rowData.forEach(row ->
                rcpCommonAssists.forEach(commonAssist -> {
                    DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("id"));
                    if (Objects.nonNull(acccurDyn)) {
                        String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
                        long comAssistId = acccurDyn.getLong(comAssistKey);
                        comAssistMap.get(comAssistKey).put(comAssistId, null);
                    }
                })
        );
        rcpCommonAssists.forEach(commonAssist -> {
            // The map was filled under comassistFieldAppendId(key), while this lookup builds key +
            // "id" directly. The two names must agree or get returns null.
            String propertyName = commonAssist.getKey() + "id";
            Set<Object> ids = comAssistMap.get(propertyName).keySet();
            // Loads the gathered ids in batches from each assist's value source. putAll replaces
            // the null placeholders; ids that are not found keep null.
            BatchProcessUtil.batchQueryDynColl(ids, id -> {
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(id.toArray(), commonAssist.getValueSource());
                comAssistMap.get(propertyName).putAll(loadFromCache);
                return null;
            });
        });
        return comAssistMap;
    }

    /**
     * Returns bos_user objects with all head fields, keyed by primary key, so creator ids from
     * voucher rows can be looked up directly.
     */
    protected Map<Object, DynamicObject> queryUserInfo(Set<Long> createIds) {
        QFilter filter = new QFilter("id", "in", createIds);
        List<String> userHeadFields = GLUtil.getHeadFieldsByMainEntityType("bos_user");
        return BusinessDataServiceHelper.loadFromCache("bos_user", String.join(",", userHeadFields), filter.toArray());
    }

    /**
     * Rows of one buyer record must be adjacent: the running balance only continues while
     * consecutive rows share the same "id".
     */
    protected void updateRowValues(DynamicObjectCollection rowData, Map<Long, DynamicObject> acccurIdToAcccurInfo) {
        // Starts at 0, so the first row always opens a new group unless its id is itself 0.
        long preAcccurrentId = 0;
        BigDecimal reciprocalfor = BigDecimal.ZERO;
        BigDecimal reciprocallocal = BigDecimal.ZERO;
        for (DynamicObject row : rowData) {
            long buyerentryId = row.getLong("id");
            DynamicObject buyerDyn = acccurIdToAcccurInfo.get(buyerentryId);
            BigDecimal reciprocalForTemp = buyerDyn.getBigDecimal("amountfor");
            row.set("reciprocalfor", reciprocalForTemp);
            BigDecimal reciprocalLocalTemp = buyerDyn.getBigDecimal("amount");
            row.set("reciprocallocal", reciprocalLocalTemp);
            int reciprocalLocalSign = ReciprocalUtils.getAmountSignType(reciprocalLocalTemp);
            int reciprocalForSign = ReciprocalUtils.getAmountSignType(reciprocalForTemp);
            BigDecimal writeoffForTemp = row.getBigDecimal("writeofffor");
            BigDecimal writeoffLocalTemp = row.getBigDecimal("writeofflocal");
            //根据往来金额与核销金额的方向计算剩余金额
            BigDecimal balfor = reciprocalForSign == 1 ? reciprocalForTemp.subtract(writeoffForTemp) : reciprocalForTemp.add(writeoffForTemp);
            BigDecimal ballocal = reciprocalLocalSign == 1 ? reciprocalLocalTemp.subtract(writeoffLocalTemp) : reciprocalLocalTemp.add(writeoffLocalTemp);
            // First row of a record shows the full record amount and its balance, which then
            // becomes the carried amount.
            if (preAcccurrentId != buyerentryId) {
                preAcccurrentId = buyerentryId;
                row.set("balfor", balfor);
                row.set("ballocal", ballocal);
                reciprocalfor = balfor;
                reciprocallocal = ballocal;
                continue;
            }
            // Later rows of the same record show the previous row's balance as their amount.
            // Continuing the example, a second write-off of 50 shows 70 and leaves 20. The sign
            // type still comes from the record's original amount.
            row.set("reciprocalfor", reciprocalfor);
            row.set("reciprocallocal", reciprocallocal);
            balfor = reciprocalForSign == 1 ? reciprocalfor.subtract(writeoffForTemp) : reciprocalfor.add(writeoffForTemp);
            ballocal = reciprocalLocalSign == 1 ? reciprocallocal.subtract(writeoffLocalTemp) : reciprocallocal.add(writeoffLocalTemp);
            row.set("balfor", balfor);
            row.set("ballocal", ballocal);
            reciprocalfor = balfor;
            reciprocallocal = ballocal;
        }
    }

    protected void setBuyerVoucherInfo(Map<Long, DynamicObject> acccurIdToAcccurInfo, Map<Long, DynamicObject> vchEntryIdToVchInfo, Map<Object, DynamicObject> userInfo, List<CommonAssist> rcpCommonAssists, DynamicObject row) {
        DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("id"));
        if (null != acccurDyn) {
            // Voucher rows are keyed by entry id, so the record's voucherentry picks the exact
            // entry line. If the record or entry is missing, the row is left unchanged.
            DynamicObject buyerVchEntryInfo = vchEntryIdToVchInfo.get(acccurDyn.getLong("voucherentry"));
            if (null != buyerVchEntryInfo) {
                row.set("reciprocalvoucherno", buyerVchEntryInfo.getString("billno"));
                Object creator = buyerVchEntryInfo.get("creator");
                if (null != creator) {
                    row.set("reciprocalvoucheruser", userInfo.get(creator));
                }
                row.set("bookeddate", buyerVchEntryInfo.getDate("bookeddate"));
                row.set("bizdate", buyerVchEntryInfo.getDate("bizdate"));
                row.set("buyervoucherid", buyerVchEntryInfo.getLong("id"));
                row.set("edescription", buyerVchEntryInfo.getString("entries.edescription"));
                row.set("businessnum", buyerVchEntryInfo.getString("entries.businessnum"));
                // Copies each assist value from the entry into the row. processRowData later
                // overwrites these same fields.
                rcpCommonAssists.forEach(commonAssist -> {
                    String comAssistKey = CommonAssistUtil.comassistFieldAppendId(commonAssist.getKey());
                    row.set(comAssistKey, buyerVchEntryInfo.get("entries." + commonAssist.getKey()));
                });
            }
        }
    }

    protected void setWriteOffVoucherInfo(Map<Long, DynamicObject> acccurIdToAcccurInfo, Map<Long, DynamicObject> vchEntryIdToVchInfo, Map<Object, DynamicObject> userInfo, DynamicObject row) {
        // Mirrors setBuyerVoucherInfo for the write-off record, but sets only the date, voucher
        // id, number and creator.
        DynamicObject acccurDyn = acccurIdToAcccurInfo.get(row.getLong("writeoffentry"));
        if (null != acccurDyn) {
            DynamicObject writeoffVchEntryInfo = vchEntryIdToVchInfo.get(acccurDyn.getLong("voucherentry"));
            if (null != writeoffVchEntryInfo) {
                row.set("recibookeddate", writeoffVchEntryInfo.getDate("bookeddate"));
                row.set("writeoffvoucherid", writeoffVchEntryInfo.getLong("id"));
                row.set("writeoffvoucherno", writeoffVchEntryInfo.getString("billno"));
                Object creator = writeoffVchEntryInfo.get("creator");
                if (null != creator) {
                    row.set("writeoffvoucheruser", userInfo.get(creator));
                }
            }
        }
    }

    protected Map<Long, DynamicObject> queryAcctInfo(DynamicObjectCollection rowData) {
        List<Long> acctIds = new ArrayList<>(rowData.size());
        for (DynamicObject row : rowData) {
            acctIds.add(row.getLong("accountid_id"));
        }
        Map<Long, DynamicObject> acctMap = new HashMap<>(acctIds.size());
        // Duplicate account ids in the list are harmless; the in filter matches each account once.
        Map<Object, DynamicObject> acctDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,number", new QFilter[]{new QFilter("id", "in", acctIds)});
        // Re-keys by the long id, because the loaded map's Object keys would not match the long
        // lookups in setAccountInfo.
        acctDyns.forEach((k, v) -> acctMap.put(v.getLong("id"), v));
        return acctMap;
    }

    protected Map<Long, Long> collectAcccurIdToVchEntryId(DynamicObjectCollection rowData) {
        Map<Long, Long> acccurIdToVchEntryId = new HashMap<>(rowData.size());
        for (DynamicObject row : rowData) {
            // Duplicate ids collapse into one key. The 0 placeholder marks "no voucher" until
            // queryAcccurInfo replaces it.
            acccurIdToVchEntryId.put(row.getLong("id"), 0L);
            acccurIdToVchEntryId.put(row.getLong("writeoffentry"), 0L);
        }
        return acccurIdToVchEntryId;
    }

    protected Map<Long, DynamicObject> queryAcccurInfo(Map<Long, Long> acccurIdToVchEntryId) {
        // Loads the keys in batches. The assist columns are aliased to comassist1id and
        // comassist2id so they match the row and assist-map field names.
        DynamicObjectCollection acccurDynColl = BatchProcessUtil.batchQueryDynColl(acccurIdToVchEntryId.keySet(),
                batchData -> {
            QFilter filter = new QFilter("id", "in", batchData);
            return QueryServiceHelper.query(this.getClass().getName(), "gl_acccurrent", "id,amountfor,amount,amountbalfor,amountbal,bizdate,biznum,description,bookeddate,"
                    + "comassist1 comassist1id,comassist2 comassist2id,voucherid,voucherentry", filter.toArray(), null);
        });
        Map<Long, DynamicObject> acccurIdToAcccurInfo = new HashMap<>(acccurDynColl.size());
        acccurDynColl.forEach(dyn -> {
            long acccurId = dyn.getLong("id");
            long vchId = dyn.getLong("voucherid");
            acccurIdToAcccurInfo.put(acccurId, dyn);
            // Mutates the caller's map. From here on its values are voucher ids, although the
            // map's name says entry ids; queryVchEntryInfo depends on this.
            acccurIdToVchEntryId.put(acccurId, vchId);
        });
        return acccurIdToAcccurInfo;
    }

    protected Map<Long, DynamicObject> queryVchEntryInfo(Map<Long, Long> acccurIdToVchEntryId, Set<Long> createIds) {
        // The query returns one flat row per voucher entry, so entry-level fields sit beside the
        // header fields.
        String selFields = "id,billno,bizdate,bookeddate,entries.id,creator,entries.edescription,entries.businessnum,entries.comassist1,entries.comassist2";
        Map<Long, DynamicObject> vchEntryIdToVchInfo = new HashMap<>(acccurIdToVchEntryId.size());
        // Queries gl_voucher by the voucher ids in the map's values. Duplicates and leftover 0
        // values simply add unmatched ids to the in filter.
        BatchProcessUtil.batchProcess(acccurIdToVchEntryId.values(), batchData -> {
            QFilter filter = new QFilter("id", "in", batchData);
            DynamicObjectCollection vchColl = QueryServiceHelper.query(this.getClass().getName(), "gl_voucher", selFields, filter.toArray(), null);
            for (DynamicObject vchEntry : vchColl) {
                // Keyed by entry id so each record can reach its own line. Every row of a voucher
                // adds the same creator id to the shared set.
                vchEntryIdToVchInfo.put(vchEntry.getLong("entries.id"), vchEntry);
                createIds.add(vchEntry.getLong("creator"));
            }
            return null;
        });
        return vchEntryIdToVchInfo;
    }

    protected void setAccountInfo(DynamicObject row, Map<Long, DynamicObject> acctMap) {
        long acctId = row.getLong("accountid_id");
        // Rows whose account was not loaded keep their account number and name unset.
        if(Objects.nonNull(acctMap.get(acctId))) {
            DynamicObject acctDyn = acctMap.get(acctId);
            row.set("accountnumber", acctDyn.getString("number"));
            // The system parameter for the row's org picks which account property holds the
            // displayed name.
            row.set("accountname", acctDyn.getString(GLUtil.getAcctNameBySysParam(row.getLong("org"))));
        }
    }

    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The capacity of 19 matches the number of voucher fields offered in the filter grid.
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");
        filterFileds.add("bizdate");
        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterFileds.add("businessnum");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

}
