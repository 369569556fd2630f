/*
 * Runs a selection dialog that lists reciprocal ledger records (gl_acccurrent) for write-off or
 * un-write-off and hands the chosen record ids back to the caller. Creating data reads the
 * caller's custom parameters, makes one entry row per record id, and fills them in two passes. The
 * first pass covers records joined to their voucher entries. The second covers opening records
 * that have no voucher entry and continues at the row index the first pass returned. The account
 * table parameter reshapes both the entity type and the assist fields, and row selection drives
 * the total and difference labels. The OK button runs special-permission and account-version
 * checks before returning the ids.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 往来台账反核销选单插件
 *
 */
public class ReciprocalRecordUnWOF7Plugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * 分录
     */
    private static final String RecordEntry = "entryentity";
    /**
     * 业务号
     */
    private static final String BizNum = "biznum";
    /**
     * 业务日期
     */
    private static final String BizDate = "bizdate";
    /**
     * 到期日期
     */
    private static final String ExpireDate = "expiredate";
    /**
     * 摘要
     */
    private static final String Description = "description";
    /**
     * 记账日期
     */
    private static final String BookedDate = "bookeddate";
    /**
     * 会计期间
     */
    private static final String Period = "period";
    /**
     * 凭证类型
     */
    private static final String VoucherType = "vouchertype";
    /**
     * 凭证号
     */
    private static final String BillNo = "billno";
    /**
     * 借方本币
     */
    private static final String DebitLocal = "debitlocal";
    /**
     * 贷方本币
     */
    private static final String CreditLocal = "creditlocal";
    /**
     * 借方原币
     */
    private static final String Debitori = "debitori";
    /**
     * 贷方原币
     */
    private static final String Creditori = "creditori";
    /**
     * 原币金额（借方或贷方）
     */
    private static final String DebitOrCreditori = "debitOrCreditori";
    /**
     * 本位币
     */
    private static final String Currency = "currency";
    /**
     * 原币
     */
    private static final String Oricurrency = "oricurrency";
    /**
     * 往来台账ID
     */
    private static final String Id = "id";

    /**
     * 数据初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built here, once, when the form's data is created; afterBindData then only
        // adjusts field display.
        initData();
    }

    /**
     * Runs after binding so that the assist-field changes apply to controls that already exist.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        rebuildCommonAssistFields();
    }

    /**
     * 根据辅助核算体系重构辅助核算相关字段
     */
    protected void rebuildCommonAssistFields() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 辅助核算体系
        Optional<ComAssistTable> comAssistTable = Optional.ofNullable(ComAssistTable.get((Long) parameter.getCustomParam("accounttable")));
        // When the "accounttable" parameter resolves to an account table, its assist fields are
        // adjusted on the view. One function passed in always yields false and the other returns
        // its input unchanged. With no table, the fields stay as they are.
        comAssistTable.ifPresent(commonAssistTable -> ComAssistTableService.modifyCommonAssistFields(commonAssistTable, this.getView(), aBoolean -> Boolean.FALSE, isVisible -> isVisible));
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired here; click dispatches on this key.
        addClickListeners("btnok");
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid sendList = this.getControl(RecordEntry);
        // Registering this plugin on the entry grid is what makes selectRowsChange recompute the
        // totals whenever the selection changes.
        sendList.addSelectRowsListener(this);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // 导入数据时
        if (this.getEntityTypeForImport(e)) {
            // A different import entity type was already set, so it is kept and the account-table
            // changes are skipped.
            return;
        }
        // If the parameter is missing or names no table, the Optional is empty and the original
        // entity type is set back unchanged.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 辅助核算体系
        Optional<ComAssistTable> comAssistTable = Optional.ofNullable(ComAssistTable.get((Long) parameter.getCustomParam("accounttable")));
        // 修改元数据
        e.setNewEntityType((MainEntityType) comAssistTable.map(table -> ComAssistTableService.modifyEntityType(table, e.getOriginalEntityType())).orElseGet(e::getOriginalEntityType));
        this.getModel().updateCache();
    }

    /**
     * 导入数据时
     */
    protected boolean getEntityTypeForImport(GetEntityTypeEventArgs e) {
        // 获取导入用元数据
        e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
        // This is an identity comparison. It is true only when the import handler returned a
        // different object, which makes getEntityType stop early.
        return e.getOriginalEntityType() != e.getNewEntityType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String Key = control.getKey();
        switch (Key){
            case "btnok":
                EntryGrid entryGrid = getView().getControl(RecordEntry);
                // With nothing selected, a tip is shown and nothing is returned to the parent.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length<=0){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择数据行。", "ReciprocalRecordUnWOF7Plugin_0", "fi-gl-formplugin"));
                    return;
                }
                List<Long> recordIds;
                FormShowParameter parameter = this.getView().getFormShowParameter();
                String type = (String) parameter.getCustomParam("type");
                recordIds = new ArrayList<>(selectRows.length);
                Map<Long,Long> map = new HashMap<>(selectRows.length);
                IDataModel model = getModel();

                ITimeService timeService = this.getView().getService(ITimeService.class);
                IUserService userService = this.getView().getService(IUserService.class);

                boolean resultCheck = true;

                // Ids are collected in grid-selection order, and that is the order handed back to
                // the parent.
                for (int rowIndex : selectRows) {
                    Long recordId = (Long) model.getValue(Id, rowIndex);
                    recordIds.add(recordId);
                }
                // The flag is true for every type except "1". A non-empty rule id turns on the
                // whole permission block below; an empty one skips it.
                String ruleId = ReciprocalUtils.checkSpecialPerm(!"1".equals(type));
                if (StringUtils.isNotEmpty(ruleId)) {
                    // 更新核销人log
                    if ("1".equals(type)) {
                        // For type "1" the recordIds parameter maps each record id string to a
                        // writer id string. Every pair is parsed and gathered into params, and the
                        // write-off person is updated in one call. This happens before the
                        // per-record permission check runs.
                        Map<String, String> ids = (Map<String, String>) parameter.getCustomParam("recordIds");
                        List<Object[]> params = new ArrayList<>(map.size());
                        for (Map.Entry<String, String> entry : ids.entrySet()) {
                            Long id = Long.parseLong(entry.getKey());
                            Long writer = Long.parseLong(entry.getValue());
                            ReciprocalUtils.getUpdateWriterByLog(id, writer, params);
                        }
                        ReciprocalUtils.updateWriteoffPersonByLog(params);
                    }
                    // Each selected record is loaded with both the rule filter and an id filter.
                    // Zero rows means the record fails the rule.
                    QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);

                    for (Long recordId : recordIds) {
                        QFilter qFilter1 = new QFilter("id", "=", recordId);
                        DynamicObject[] result = BusinessDataServiceHelper.load("gl_acccurrent", "id", new QFilter[]{qFilter,qFilter1});
                        // resultCheck is not reset between records, but every false case returns
                        // at once. Type "1" shows the un-write-off-person message and any other
                        // type shows the creator message.
                        if (result.length == 0)
                            resultCheck = false;
                        if ("1".equals(type)){
                            if(!resultCheck) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                        "不满足特殊数据权限项：反核销人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_3", "fi-gl-formplugin")));
                                return;
                            }
                            continue;
                        }
                        if(!resultCheck) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "不满足特殊数据权限项：制单人和核销人不为同一人。", "ReciprocalRecordUnWOF7Plugin_2", "fi-gl-formplugin")));
                            return;
                        }
                    }
                }

                // Only for type "1": each record's org and book type resolve the current account
                // book. If that book's account table differs from the record's, the action is
                // refused. The account number is named in the message, or left blank when the
                // account is not in the cache.
                if ("1".equals(type)) {
                    //反核销时校验
                    Map<Long, ReciprocalRecord> records = ReciprocalUtils.queryRecords(Collections.singleton(new QFilter("id", "in", recordIds)), null);
                    for (ReciprocalRecord record : records.values()) {
                        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(record.getOrg(), record.getBookType());
                        if (bookInfo != null && !record.getAccountTable().equals(bookInfo.getAccountTableId())) {
                            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(record.getAccount(), "bd_accountview");
                            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "科目%s存在版本化，不允许反核销。", "ReciprocalRecordUnWOF7Plugin_1", "fi-gl-formplugin"), acct != null ? acct.getString("number") : ""));
                            return;
                        }
                    }
                }
                // This is reached only after every check passes; the id list goes to the parent
                // and the dialog closes.
                this.getView().returnDataToParent(recordIds);
                this.getView().close();
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // reciprocalType picks the mode. "writeOff" expects a list of ids plus a JSON object of
        // amounts. Any other value expects a map from id string to writer id string.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Long> ids = null;
        // 修改隐藏
        String type = (String) parameter.getCustomParam("reciprocalType");
        //核销
        if("writeOff".equals(type)) {
            // The header amounts come from the JSON keys amountbalfor (original currency) and
            // amountbal (local currency). setDiffAmt later adds the selection totals to them.
            JSONObject writeOffAmt = (JSONObject) parameter.getCustomParam("writeOffAmt");
            this.getModel().setValue("checkedwriteoffamount", writeOffAmt.get("amountbalfor"));
            this.getModel().setValue("localwriteofffamount", writeOffAmt.get("amountbal"));
            this.getView().setVisible(false, "writer");
            ids = (List<Long>) parameter.getCustomParam("recordIds");
        }
        else { //反核销
            // In un-write-off mode the keys of the map are the record ids. Its values, the
            // writers, are read again later in loadVoucherData.
            this.getView().setVisible(false, "flexpanelap3");
            Map<String,String> map = (Map<String,String>) parameter.getCustomParam("recordIds");
            ids = new ArrayList<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ids.add(Long.parseLong(entry.getKey()));
            }
        }
        // With no ids, no rows are made and the difference labels are not initialised.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String orderFields = (String) parameter.getCustomParam("orderFields");
        // All rows are created before any query runs. The two loading passes then fill them by
        // index.
        int[] idxs = this.getModel().batchCreateNewEntryRow(RecordEntry, ids.size());
        Long accountTableId = (Long) parameter.getCustomParam("accounttable");
        // This check comes after the empty rows have been created. A missing account table aborts
        // with a business exception.
        if (accountTableId == null){
            throw new KDBizException(ResManager.loadKDString(
                    "获取不到“科目表”。", "ReciprocalRecordUnWOF7Plugin_4", "fi-gl-formplugin"));
        }
        //查询台账数据
        String selFields = CommonAssistUtil.appendComAssistField(false, accountTableId,
                "id," + BizNum + "," + BizDate + "," + ExpireDate + "," + Description
                        + ",voucherentry,voucherid,localcurrency currency,currency oricurrency,amount,amountbal,amountfor,amountbalfor,account.dc dc,org,booktype,creator");
        // The query is limited to the requested ids and ordered by the caller's orderFields. The
        // ledger's localcurrency is aliased to currency and its currency to oricurrency, which the
        // constants then read.
        DataSet dsRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", selFields,
                new QFilter[]{new QFilter("id", "in", ids)}, orderFields);
        // 凭证数据
        int rowIndex = loadVoucherData(accountTableId, dsRecord, idxs,"writeOff".equals(type) ? null : (Map<String, String>) parameter.getCustomParam("recordIds"));
        // 期初数据
        loadInitRcpData(accountTableId, dsRecord, rowIndex);
        // With nothing selected yet, the difference labels show the header amounts rounded to
        // currency precision.
        this.setDiffAmt(BigDecimal.ZERO,BigDecimal.ZERO);
    }

    /**
     * 加载台账数据
     * @param accountTableId 科目表ID
     * @param ds             台账数据集
     * @param idxs           需要填充的行索引
     * @param map            往来台账ID与核销人的映射，核销时为null
     * @return 下一行索引
     */
    private int loadVoucherData(Long accountTableId, DataSet ds, int[] idxs, Map<String, String> map) {
        //复制一份往来记录数据
        DataSet dsRecord = ds.copy();
        // The select list for the join is every ledger column plus the voucher columns. That is
        // why the constants can be read from the joined rows by the same names.
        List<String> recordFields = GLUtil.getDataSetCols(dsRecord);
        recordFields.add(BookedDate);
        recordFields.add(Period);
        recordFields.add(VoucherType);
        recordFields.add(BillNo);
        recordFields.add(DebitLocal);
        recordFields.add(CreditLocal);
        recordFields.add(Debitori);
        recordFields.add(Creditori);

        //凭证分录id和凭证id集合
        List<Long> vchEntryIds = new ArrayList<>(100);
        List<Long> vchIds = new ArrayList<>(100);
        long orgId = 0;
        long booktypeId = 0;
        // A second copy is scanned here, leaving dsRecord for the join below and the original ds
        // for loadInitRcpData.
        DataSet dsEntry = dsRecord.copy();
        try {
            while (dsEntry.hasNext()) {
                Row row = dsEntry.next();
                Long entryId = row.getLong("voucherentry");
                // A voucherentry of 0 marks an opening record with no voucher. Those are skipped
                // here and filled by loadInitRcpData.
                if (!entryId.equals(0L)) {
                    vchEntryIds.add(entryId);
                    vchIds.add(row.getLong("voucherid"));
                }
                if (orgId == 0)
                    orgId = row.getLong("org");
                if (booktypeId == 0)
                    booktypeId = row.getLong("booktype");
            }
        } finally {
            if (dsEntry != null) {
                dsEntry.close();
            }
        }

        //查询凭证
        DataSet dsVch = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
                "id, entries.id entryid,bookeddate,period.name period,vouchertype.name vouchertype,billno,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.debitori debitori,entries.creditori creditori",
                new QFilter[]{new QFilter("entries.id", "in", vchEntryIds), new QFilter("id", "in", vchIds)}, null);
        //往来记录数据与凭证数据关联
        int rowCount = 0;
        // The inner join needs both voucher id and entry id to match. Ledger rows without a
        // matching voucher entry produce no row in this pass.
        DataSet dsRst = dsRecord.join(dsVch, JoinType.INNER).on("voucherid", "id").on("voucherentry", "entryid")
                .select(recordFields.toArray(new String[0])).finish();
        try {
            IDataModel model = getModel();
            model.beginInit();
            while (dsRst.hasNext()) {
                Row row = dsRst.next();
                // This stops filling if the join yields more rows than were created, and returns
                // the count so far.
                if (rowCount >= idxs.length) {
                    return rowCount;
                }
                int rowIndex = idxs[rowCount];
                model.setValue(BizNum, row.get(BizNum), rowIndex);
                model.setValue(BizDate, row.get(BizDate), rowIndex);
                model.setValue(ExpireDate, row.get(ExpireDate), rowIndex);
                model.setValue(Description, row.get(Description), rowIndex);
                model.setValue(BookedDate, row.get(BookedDate), rowIndex);
                model.setValue(Period, row.get(Period), rowIndex);
                model.setValue(VoucherType, row.get(VoucherType), rowIndex);
                model.setValue(BillNo, row.get(BillNo), rowIndex);
                model.setValue(DebitLocal, row.get(DebitLocal), rowIndex);
                model.setValue(CreditLocal, row.get(CreditLocal), rowIndex);
                model.setValue(Oricurrency, row.get(Oricurrency), rowIndex);
                model.setValue(Currency, row.get(Currency), rowIndex);
                BigDecimal debitori=row.getBigDecimal(Debitori);
                BigDecimal creditori=row.getBigDecimal(Creditori);
                // When the original debit is zero the credit is used, otherwise the debit. For
                // example, debitori 0 and creditori 50 gives 50; debitori 30 gives 30 whatever the
                // credit is.
                model.setValue(DebitOrCreditori,BigDecimal.ZERO.compareTo(debitori)==0?creditori:debitori,rowIndex);
                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                model.setValue("unwriteofflocalamount", row.get("amountbal"), rowIndex);
                model.setValue(Id, row.get(Id), rowIndex);

                //填充辅助核算列
                ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
                // Each assist column of the account table is copied by its key. These are the
                // columns appendComAssistField added to the ledger query.
                for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
                    model.setValue(rcpCommonAssist.getKey(), row.get(rcpCommonAssist.getKey()), rowIndex);
                }
                model.setValue("creator", row.get("creator"), rowIndex);
                // 反核销带出核销人
                if (map != null) {
                    // The writer is looked up by the record id as a string, which matches the key
                    // type of the caller's map. In write-off mode map is null and the writer stays
                    // empty.
                    model.setValue("writer", map.get(row.getLong("id").toString()), rowIndex);
                }

                // These header fields are overwritten on every row, so the last row's currencies
                // decide the precision used in selectRowsChange and setDiffAmt.
                model.setValue("currencyfield",row.get(Oricurrency));
                model.setValue("localcurrencyfield",row.get(Currency));
                rowCount++;
            }
            model.endInit();
            // The count of filled rows is returned. initData passes it to loadInitRcpData as the
            // first row index for the opening records.
            return rowCount;
        } finally {
            if (dsRst != null) {
                dsRst.close();
            }
        }
    }

    private void loadInitRcpData(Long accountTableId, DataSet dsRecord, int rowIndex) {
        // Only opening records (voucherentry=0) are kept. They carry their own amount and
        // amountfor instead of voucher debit and credit columns.
        DataSet dsRst = dsRecord.filter("voucherentry=0");
        try{
            IDataModel model = getModel();
            model.beginInit();
            while (dsRst.hasNext()){
                Row row = dsRst.next();
                model.setValue(BizNum, row.get(BizNum), rowIndex);
                model.setValue(BizDate, row.get(BizDate), rowIndex);//业务日期
                model.setValue(ExpireDate, row.get(ExpireDate), rowIndex);
                model.setValue(Description, row.get(Description), rowIndex);
                BigDecimal amount=row.getBigDecimal("amount");
                BigDecimal amountfor = row.getBigDecimal("amountfor");
                model.setValue(DebitOrCreditori,amountfor,rowIndex);
                int accountDC = row.getInteger("dc");
                // The sign of amount times the account's dc picks the column. For example, amount
                // 200 with dc 1 gives 200 > 0, so debit local is 200. Amount 200 with dc -1 gives
                // -200, so credit local is 200. A zero amount goes to credit.
                BigDecimal oriAmt = amount.multiply(new BigDecimal(accountDC));
                if (oriAmt.compareTo(BigDecimal.ZERO) > 0) {
                    model.setValue(DebitLocal, amount.abs(), rowIndex);
                }
                else {
                    model.setValue(CreditLocal, amount.abs(), rowIndex);
                }
                model.setValue("unwriteoffamount", row.get("amountbalfor"), rowIndex);
                model.setValue("unwriteofflocalamount", row.get("amountbal"), rowIndex);
                model.setValue(Currency, row.get(Currency), rowIndex);
                model.setValue(Oricurrency, row.get(Oricurrency), rowIndex);
                model.setValue(Id, row.get(Id), rowIndex);
                model.setValue("currencyfield",row.get(Oricurrency));
                model.setValue("localcurrencyfield",row.get(Currency));
                //填充辅助核算列
                ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
                for(CommonAssist rcpCommonAssist:comAssistTable.getRcpCommonAssists()){
                    model.setValue(rcpCommonAssist.getKey(),row.get(rcpCommonAssist.getKey()),rowIndex);
                }
                // Rows are written sequentially from the index passed in, straight after the rows
                // filled by the voucher pass.
                rowIndex++;
            }
            model.endInit();
        } finally{
            if (dsRst != null) {
                dsRst.close();
            }
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
       SelectRowsEventListener.super.selectRowsChange(evt);
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            BigDecimal oritotal = BigDecimal.ZERO;
            BigDecimal localtotal = BigDecimal.ZERO;
            // getNewRows holds the whole selection after the change, so both totals are rebuilt
            // from zero each time, not adjusted.
            List<Integer> selectedRows = evt.getNewRows();
            if (!selectedRows.isEmpty()) {
                for (int i : selectedRows) {
                    BigDecimal oriAmount = (BigDecimal)this.getView().getModel().getValue("unwriteoffamount",i);
                    BigDecimal localAmount = (BigDecimal)this.getView().getModel().getValue("unwriteofflocalamount",i);
                    oritotal=oritotal.add(oriAmount);//原币合计金额
                    localtotal=localtotal.add(localAmount);//本位币合计金额
                }
            }

            Label oriLabel = this.getControl("checkedunwriteoffamount");
            Label localLabel = this.getControl("localunwriteofffamount");
            // Precision comes from the header currency fields set while loading rows. A zero total
            // is shown as "0" without scaling.
            int amtForPrecision = ((DynamicObject) this.getModel().getValue("currencyfield")).getInt("amtprecision");
            oriLabel.setText(oritotal.compareTo(BigDecimal.ZERO)==0 ? "0" : oritotal.setScale(amtForPrecision,RoundingMode.HALF_UP).toString());
            int amtLocalPrecision = ((DynamicObject) this.getModel().getValue("localcurrencyfield")).getInt("amtprecision");
            localLabel.setText(localtotal.compareTo(BigDecimal.ZERO)==0 ? "0" : localtotal.setScale(amtLocalPrecision,RoundingMode.HALF_UP).toString());

            // The same totals feed the difference labels, so the selection labels and the
            // difference labels stay in step.
            this.setDiffAmt(oritotal,localtotal);
        }
    }

    private void setDiffAmt(BigDecimal oritotal, BigDecimal localAmount) {

        Label diffamtfor = this.getControl("diffamtfor");
        Label diffamtlocal = this.getControl("diffamtlocal");

        int amtForPrecision = ((DynamicObject)this.getModel().getValue("currencyfield")).getInt("amtprecision");
        // The header write-off amount plus the selected original total is rounded half-up to the
        // currency precision. For example, 120.5 plus -20 at precision 2 gives "100.50", and a sum
        // of zero shows "0".
        BigDecimal checkedwriteoffamount=((BigDecimal)this.getModel().getValue("checkedwriteoffamount")).add(oritotal).setScale(amtForPrecision,RoundingMode.HALF_UP);
        diffamtfor.setText(checkedwriteoffamount.compareTo(BigDecimal.ZERO)==0?"0":checkedwriteoffamount.toString());

        int amtLocalPrecision = ((DynamicObject)this.getModel().getValue("localcurrencyfield")).getInt("amtprecision");
        // The local side works the same way with localwriteofffamount and the local currency's
        // precision.
        BigDecimal localwriteofffamount=((BigDecimal)this.getModel().getValue("localwriteofffamount")).add(localAmount).setScale(amtLocalPrecision,RoundingMode.HALF_UP);
        diffamtlocal.setText(localwriteofffamount.compareTo(BigDecimal.ZERO)==0?"0":localwriteofffamount.toString());
    }

}
