/*
 * Lets a user manually renumber a set of general-ledger vouchers from an entry grid. On creation,
 * updateView fills the grid from the form's custom parameters (orgCol, periodCol, booktype,
 * voucherids), with one row per voucher. Clicking save runs validate, which may ask for
 * confirmation through the "execute" callback before execute runs. execute groups rows by a
 * sort-item key (Basis) and checks the new numbers against the code rule, against each other and
 * against the period's other vouchers. Only after every check passes does it write billno, save
 * history records, delete and recycle numbers, and set the "manualflag" page-cache entry that
 * beforeClosed passes back to the parent.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * 凭证编号手工断点调整
 */
public class VoucherBreakPointManualPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Field keys of the grid: the original number, the user-entered new number, and the grid
     * itself; execute and buildVoucherBreakPointData read each row by these keys.
     */
    private static final String VOUCHERNO = "voucherno";
    private static final String NEWVOUCHERNO = "newvoucherno";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Fills the grid once when the form opens; execute calls updateView again after a successful
     * save.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        updateView();
    }

    /**
     * Clears the grid and rebuilds it from the custom parameters, so it also reloads saved numbers
     * into voucherno and leaves newvoucherno empty.
     */
    private void updateView() {
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        FormShowParameter parame = this.getView().getFormShowParameter();
        Map<String, Object> map = parame.getCustomParams();
        // With no parameters the grid stays empty but is still refreshed.
        if (map == null || map.size() == 0) {
            this.getView().updateView(ENTRYENTITY);
            return;
        }
        String orgCol = String.valueOf(map.get("orgCol"));
        String periodCol = String.valueOf(map.get("periodCol"));
        if (StringUtils.isNotEmpty(orgCol)) {
            String[] orgs = orgCol.split(",");
            // orgCol and periodCol are parallel comma lists paired by index, e.g. "1,2" and
            // "10,20" give org 1 with period 10 and org 2 with period 20; periodCol needs at least
            // as many items as orgCol or periods[i] throws.
            String[] periods = periodCol.split(",");
            for (int i = 0; i < orgs.length; i++) {
                Map<String, Object> m = new HashMap<>();
                m.put("orgId", orgs[i]);
                m.put("booktype", map.get("booktype"));
                m.put("period", periods[i]);
                // Each org's own code rule decides the submit-only condition and the rule segments
                // used both to query and to group its vouchers.
                CodeRuleInfo coderule = BreakPointCommonUtil.getCodeRuleInfo(orgs[i]);
                m.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
                DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
                List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
                DynamicObject[] voucherList = new DynamicObject[0];
                // Voucher ids arrive as a fastjson JSONArray; vouchers are queried only when that
                // array is present and non-empty, restricted by this org, book type and period.
                JSONArray jarrayVoucherIds = (JSONArray) map.get("voucherids");
                if (null != jarrayVoucherIds) {
                    Object[] voucherIds = jarrayVoucherIds.toArray();
                    if (voucherIds.length != 0) {
                        QFilter qf = new QFilter("id", "in", voucherIds);
                        voucherList = GLBreakPointUtil.queryVoucher(m, codeRuleEntryAttributes, qf);
                    }
                }
                if (voucherList.length != 0) {
                    // Rows are added group by group in the order getIssortitemvouchers returns, so
                    // the grid order follows the sort-item groups.
                    List<List<DynamicObject>> issortitemvouchers = GLBreakPointUtil.getIssortitemvouchers(codeRuleEntryAttributes, voucherList);
                    // 初始化单据体
                    model.beginInit();
                    for (List<DynamicObject> vos : issortitemvouchers) {
                        for (DynamicObject vo : vos) {
                            int rowKey = model.createNewEntryRow(ENTRYENTITY);
                            model.setValue("org", vo.get("org"), rowKey);
                            model.setValue("vouchertype", vo.get("vouchertype"), rowKey);
                            model.setValue(VOUCHERNO, vo.get("billno"), rowKey);
                            // The new number starts empty; an empty new number later means "keep
                            // the original".
                            model.setValue(NEWVOUCHERNO, "", rowKey);
                            model.setValue("voucherid", vo.get("id"), rowKey);
                            model.setValue("bizdate", vo.get("bizdate"), rowKey);
                            model.setValue("bookeddate", vo.get("bookeddate"), rowKey);
                        }
                    }
                    model.endInit();
                }
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * The "close" callback closes the view, and the "execute" callback from validate resumes the
     * save; each acts only when the result is Yes.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("close".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        } else if ("execute".equals(callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            execute();
        }
    }

    /**
     * Save runs execute at once only when validate finds no unchanged numbers; otherwise execute
     * waits for the confirm callback.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        if ("save_btn".equals(key)) {
            if (validate()) {
                execute();
            }
        } else if ("close_btn".equals(key)) {
            getView().showConfirm(ResManager.loadKDString("确认要关闭吗？","VoucherBreakPointManualPlugin_8","fi-gl-formplugin"),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("close", this));
        }
    }

    private DynamicObjectCollection getEntries() {
        return this.getModel().getEntryEntity(ENTRYENTITY);
    }

    /**
     * Collects at most 10 original numbers whose new number equals the old one, for the confirm
     * message; exceeded records that an eleventh was offered.
     */
    protected static class UnchangedNumbers {

        private final List<String> numbers = new ArrayList<>(10);
        private boolean exceeded = false;

        /**
         * Both numbers must be non-empty, so a blank new number never counts as unchanged.
         */
        public boolean isUnchanged(String oldNumber, String newNumber) {
            return StringUtils.isNotEmpty(oldNumber)
                    && StringUtils.isNotEmpty(newNumber)
                    && oldNumber.equals(newNumber);
        }

        public boolean add(String unchangedNumber) {
            // exceeded is recomputed on each call; with 12 unchanged rows the first 10 are kept,
            // and the 11th add sets exceeded and returns false.
            exceeded = numbers.size() >= 10;
            if (exceeded) {
                return false;
            }
            numbers.add(unchangedNumber);
            return true;
        }

        public List<String> getNumbers() {
            return numbers;
        }

        public boolean isExceeded() {
            return exceeded;
        }
    }

    /**
     * Returns true when no row keeps its number; otherwise it shows a confirm that lists the
     * numbers joined with "、", uses the "等" wording once more than 10 exist, and returns false.
     */
    private boolean validate() {
        UnchangedNumbers unchangedNumbers = new UnchangedNumbers();
        DynamicObjectCollection entries = getEntries();
        for (DynamicObject entry : entries) {
            String voucherNo = entry.getString(VOUCHERNO);
            String newVoucherNo = entry.getString(NEWVOUCHERNO);
            if (unchangedNumbers.isUnchanged(voucherNo, newVoucherNo)) {
                if (!unchangedNumbers.add(voucherNo)) {
                    // Stops scanning once the 10-number limit is hit, since the message shows no
                    // more.
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(unchangedNumbers.getNumbers())) {
            getView().showConfirm(
                    unchangedNumbers.isExceeded()
                            ? ResManager.loadKDString("要调整的编码“%1$s”等存在和原编码相同的情况，是否继续调整？","VoucherBreakPointManualPlugin_0", GLApp.instance.formpluginModule(), String.join("、", unchangedNumbers.getNumbers()))
                            : ResManager.loadKDString("要调整的编码“%1$s”存在和原编码相同的情况，是否继续调整？","VoucherBreakPointManualPlugin_9", GLApp.instance.formpluginModule(), String.join("、", unchangedNumbers.getNumbers())),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("execute", this));
            return false;
        }
        return true;
    }

    /**
     * Runs its checks in a fixed order: empty input, rule mismatch, repeats within the grid,
     * repeats in the period, then voided numbers. Each failed check shows a message and returns
     * before anything is written.
     */
    private void execute() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        boolean skipcheck = (boolean)model.getValue("skipcheck");
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
        if (entryentity.isEmpty()) {
            return;
        }
        // 单据
        Map<Long, DynamicObject> voMap = getVoMap(entryentity);
        // 明细
        List<Map<String, Object>> l = new ArrayList<>(entryentity.size());

        // 保存校验数据
        List<String> notMacthList = new ArrayList<>();
        // Per group, each row's effective number (the new one, or the old one when no new one was
        // entered) is compared here to find repeats within the grid.
        Map<String, List<String>> newnumListMap = new HashMap<>();//所有要修改的凭证编号，来源于页面
        Map<String, List<String>> onlynewnumListMap = new HashMap<>();//新凭证编号
        Map<String, List<String>> repiteListMap = new HashMap<>();
        // The first row's org selects the code rule and the collector's org for every row.
        long orgId = Long.parseLong(entryentity.get(0).getDynamicObject("org").getString("id"));
        CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId,"B");
        DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
        //编码规则片段
        List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
        // The first list builds the group key string; the second supplies the voucher values that
        // getVoucherInfo and getVoucherPropValue read.
        List<Map<String, String>> issortitemFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes, false);
        List<Map<String, String>> issortitemTrueFields = GLBreakPointUtil.getIssortitemFields(codeRuleEntryAttributes, true);
        AdjustmentCollector collector = new AdjustmentCollector(orgId);
        // 需回收的编号
        Map<String, DynamicObject> sortitemVoucherMap = new HashMap<>();
        Map<String, List<String>> sortitemOldNoMap = new HashMap<>();
        Map<String, List<String>> sortitemNewNoMap = new HashMap<>();
        // A fresh instance is used here only for its isUnchanged test, so the confirm limit of 10
        // does not apply in this loop.
        UnchangedNumbers unchangedNumbers = new UnchangedNumbers();
        for (DynamicObject entry : entryentity) {
            String voucherno = entry.getString(VOUCHERNO);
            if (StringUtils.isEmpty(voucherno)) {
                continue;
            }
            String newvoucherno = entry.getString(NEWVOUCHERNO);
            // Unchanged rows are skipped here and again in buildVoucherBreakPointData, so they are
            // neither checked nor recorded.
            if (unchangedNumbers.isUnchanged(voucherno, newvoucherno)) {
                // 前后编码相同不作处理
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            DynamicObject org = entry.getDynamicObject("org");
            DynamicObject vouchertype = entry.getDynamicObject("vouchertype");
            m.put("org", org);
            m.put("vouchertype", vouchertype);
            m.put(VOUCHERNO, voucherno);
            m.put(NEWVOUCHERNO, newvoucherno);
            // One over-long new number aborts the whole save; nothing has been written yet.
            if (StringUtils.isNotEmpty(newvoucherno) && newvoucherno.length() > 30) {
                view.showMessage(String.format(ResManager.loadKDString("要调整的编码“%s”长度不能大于30字符。","VoucherBreakPointManualPlugin_5","fi-gl-formplugin"), newvoucherno));
                return;
            }
            DynamicObject voucher = voMap.get(entry.getLong("voucherid"));
            m.put("voucher", voucher);
            Map<String, Object> voucherInfo = GLBreakPointUtil.getVoucherInfo(voucher, issortitemTrueFields);
            // Builds, from this voucher's segment values, a template number plus the start index
            // and length of its serial part; both the old and the new number are tested against
            // it.
            Map<String, String> numbermap = GLBreakPointUtil.resetBreakNumber(coderule.getId(), "1", voucherInfo);
            String templateNumber = numbermap.get("resetNumber");
            int[] SerialNumber = {Integer.parseInt(numbermap.get("indexOfSerial")), Integer.parseInt(numbermap.get("lengthOfSerial"))};
            boolean isOldNumMatch = GLBreakPointUtil.isMatchCodeRule(voucherno, templateNumber, SerialNumber[0], SerialNumber[1]);

            // Joins one string per sort field with "_split_"; if the two parts give "A" and "B"
            // the key is "A_split_B", and the database loop rebuilds keys the same way.
            StringBuilder issortitemkey = new StringBuilder();
            for (Map<String, String> fieldmap : issortitemFields) {
                if (issortitemkey.length() != 0) {
                    issortitemkey.append("_split_");
                }
                issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
            }
            // Basis equality and hash use only the key string, so rows in one group share a map
            // entry even when their property maps differ.
            Basis basis = new Basis(issortitemkey.toString(), GLBreakPointUtil.getVoucherPropValue(voucher, issortitemTrueFields));

            List<String> newnumList = newnumListMap.computeIfAbsent(basis.getBasis(), f -> new ArrayList<>());
            List<String> repiteList = repiteListMap.computeIfAbsent(basis.getBasis(), f -> new ArrayList<>());

            // A user-entered new number is checked for repeats, recorded for the database check,
            // and tested against the rule.
            if (StringUtils.isNotEmpty(newvoucherno)){
                if (newnumList.contains(newvoucherno)) {
                    repiteList.add(newvoucherno);
                } else {
                    newnumList.add(newvoucherno);
                }
                List<String> onlynewnumList = onlynewnumListMap.computeIfAbsent(basis.getBasis(), f -> new ArrayList<>());
                onlynewnumList.add(newvoucherno);
                boolean isNewNumMatch = GLBreakPointUtil.isMatchCodeRule(newvoucherno, templateNumber, SerialNumber[0], SerialNumber[1]);
                m.put("templateNumber", templateNumber);
                m.put("isMatch", new boolean[]{isNewNumMatch, isOldNumMatch});
                if (isNewNumMatch) {
                    // The collector records matching new numbers as taken and matching old numbers
                    // as freed; deleteNos later removes taken minus freed.
                    collector.collect(basis, null, newvoucherno);
                }
                if (isOldNumMatch) {
                    collector.collect(basis, voucherno, null);
                }
                // A non-matching new number blocks the save and is never recycled or collected for
                // freeing.
                if (!isNewNumMatch){
                    notMacthList.add(newvoucherno);
                }else{
                    // Keeps the first voucher of each group as the one passed to recycleNumber.
                    sortitemVoucherMap.computeIfAbsent(basis.getBasis(), f2->voucher);
                    if (isOldNumMatch) {
                        // 当新、老的编号都满足规则时才能回收
                        List<String> oldNoList = getNoList(sortitemOldNoMap, basis.getBasis(), voucherno);
                        sortitemOldNoMap.put(basis.getBasis(), oldNoList);
                        // 保存后会得到这些编号
                        List<String> newNoList = getNoList(sortitemNewNoMap, basis.getBasis(), newvoucherno);
                        sortitemNewNoMap.put(basis.getBasis(), newNoList);
                    }
                }
            }else {
                if (newnumList.contains(voucherno)) {
                    repiteList.add(voucherno);
                } else {
                    newnumList.add(voucherno);
                }
            }
            // Only rows that passed the skips above reach the check and write steps.
            l.add(m);
        }

        // Stops when no row in any group has a new number, which also keeps getCancelNumbers from
        // querying with an empty list.
        if(onlynewnumListMap.isEmpty()){
            view.showMessage(ResManager.loadKDString("要调整的凭证号为空。","VoucherBreakPointManualPlugin_1","fi-gl-formplugin"));
            return;
        }

        // 校验数据
        if (!notMacthList.isEmpty()) {
            view.showMessage(ResManager.loadKDString("下列想要修改的凭证号不符合编码规则。","VoucherBreakPointManualPlugin_2","fi-gl-formplugin"), notMacthList.toString(), MessageTypes.Default);
            return;
        }

        // 勾选skipcheck时不校验重号
        for (Map.Entry<String, List<String>> entry : repiteListMap.entrySet()) {
            List<String> l2 = entry.getValue();
            if (!l2.isEmpty() && !skipcheck) {
                view.showMessage(ResManager.loadKDString("下列想要修改的凭证号与列表里的凭证号有重号。","VoucherBreakPointManualPlugin_3","fi-gl-formplugin"), l2.toString(), MessageTypes.Default);
                return;
            }
        }
        Map<String, Object> voumap = new HashMap<>();
        // The first row's voucher supplies the org, book type and period used to scan the other
        // vouchers of that period.
        DynamicObject voucher = (DynamicObject) l.get(0).get("voucher");
        voumap.put("orgId", voucher.get(Voucher.id_("org")));
        voumap.put("booktype", voucher.get(Voucher.id_("booktype")));
        voumap.put("period", voucher.get(Voucher.id_("period")));
        voumap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
        // Vouchers in the grid are excluded because their current numbers are the ones being
        // replaced.
        QFilter qids = new QFilter("id", "not in", voMap.keySet());
        try (DataSet dt = GLBreakPointUtil.queryVoucherDataset(voumap, codeRuleEntryAttributes, qids, 1, 1, 0)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                // Rebuilds the group key from the row's fields so it can be looked up in
                // onlynewnumListMap, which uses keys built the same way.
                Map<String, Object> voucherInfo = new HashMap<>(issortitemTrueFields.size());
                for (Map<String, String> fieldmap : issortitemTrueFields) {
                    String field = fieldmap.get("valueatribute");
                    voucherInfo.put(field, row.get(field));
                }
                StringBuilder issortitemkey = new StringBuilder();
                for (Map<String, String> fieldmap : issortitemFields) {
                    if (issortitemkey.length() != 0) {
                        issortitemkey.append("_split_");
                    }
                    issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
                }
                String issortitemkeyStr = issortitemkey.toString();
                List<String> onlynewnumList = onlynewnumListMap.get(issortitemkeyStr);
                String dbnumber = row.getString("billno");
                // A stored number that equals a new number in the same group blocks the save; with
                // skipcheck set the loop just continues.
                if (onlynewnumList != null && onlynewnumList.contains(dbnumber)) {
                    if (!skipcheck) {
                        view.showMessage(ResManager.loadKDString("下列凭证号在当期存在重号。","VoucherBreakPointManualPlugin_4","fi-gl-formplugin"), dbnumber, MessageTypes.Default);
                        return;
                    }
                }
            }
        }
        // 保存校验完成
        List<String> cancelNumbers = getCancelNumbers(l, orgId);
        if (!cancelNumbers.isEmpty()) {
            view.showMessage(ResManager.loadKDString("凭证号已作废，无法调整。","VoucherBreakPointManualPlugin_7","fi-gl-formplugin"), cancelNumbers.toString(), MessageTypes.Default);
            return;
        }
        // 断点调整
        for (Map<String, Object> m : l) {
            // Sets the new billno only on the in-memory voucher objects; the same objects are
            // later passed to recycleNumber through sortitemVoucherMap.
            if (m.get("newvoucherno") != null && !"".equals(m.get("newvoucherno"))) {
                ((DynamicObject) m.get("voucher")).set("billno", m.get("newvoucherno"));
            }
        }
        // 保存断点调整历史
        List<DynamicObject> vobkList = buildVoucherBreakPointData(entryentity, unchangedNumbers);
        int size = vobkList.size();
        List<Object[]> paramList = new ArrayList<>(size);
        // Each parameter pair is (new number, voucher id) for saveVouchers, in the same order as
        // the history records.
        for (DynamicObject vobk : vobkList) {
            Object[] params = new Object[2];
            params[0] = vobk.getString(NEWVOUCHERNO);
            params[1] = vobk.getLong("voucherid");
            paramList.add(params);
        }
        GLBreakPointUtil.saveVouchers(paramList, vobkList.toArray(new DynamicObject[0]), "gl_manualbreakpoint");
        // 删除无效编号
        deleteNos(collector);
        // 编号回收
        recycleNos(sortitemVoucherMap, sortitemOldNoMap, sortitemNewNoMap);
        // The flag tells beforeClosed to notify the parent; updateView then reloads the grid with
        // the saved numbers.
        this.getPageCache().put("manualflag", "true");
        updateView();
        view.showSuccessNotification(ResManager.loadKDString("保存成功。","VoucherBreakPointManualPlugin_6","fi-gl-formplugin"));
    }

    /**
     * Collects the non-empty new numbers and returns those stored with billstatus "D" for the org,
     * the book type parameter and the first period.
     */
    private List<String> getCancelNumbers(List<Map<String, Object>> l, long orgId) {
        List<String> numbers = new ArrayList<>();
        List<String> cancelNumbers = new ArrayList<>();
        for (Map<String, Object> m : l) {
            String newVoucherNo = StringUtils.getStringValue(m.get(NEWVOUCHERNO));
            if (StringUtils.isNotEmpty(newVoucherNo)) {
                numbers.add(newVoucherNo);
            }
        }
        List<QFilter> qFilters = new ArrayList<>(4);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // The booktype custom parameter must parse as a long, or this throws.
        Long bookTypeId = Long.parseLong(String.valueOf(map.get("booktype")));
        qFilters.add(new QFilter("org.id", "=", orgId));
        qFilters.add(new QFilter("booktype.id", "=", bookTypeId));
        qFilters.add(new QFilter("period.id", "=", getPeriodId()));
        qFilters.add(new QFilter("billno", "in", numbers));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        // toArray returns all five filters because the list is larger than the array passed in;
        // try-with-resources closes the DataSet.
        try (DataSet ds = VoucherQueryUtils.queryDataSet("billno", qFilters.toArray(new QFilter[3]), null, -1)) {
            for (Row row : ds) {
                cancelNumbers.add(row.getString("billno"));
            }
        }
        return cancelNumbers;
    }

    /**
     * Returns the first id in periodCol, e.g. "10,20" gives 10, and returns 0 when the parameter
     * is missing or its first item is empty.
     */
    private long getPeriodId() {
        Object periodParam = this.getView().getFormShowParameter().getCustomParam("periodCol");
        if (periodParam == null) {
            return 0L;
        }
        String periodStr = periodParam.toString().split(",")[0];
        if (StringUtils.isEmpty(periodStr)) {
            return 0L;
        }
        return Long.parseLong(periodStr);
    }

    /**
     * Applies the same skip rules as execute and builds a breakpoint record for each row that has
     * a new number. curvoucherno and newvoucherno are both set to that number, and one timestamp
     * is shared by all records.
     */
    private List<DynamicObject> buildVoucherBreakPointData(DynamicObjectCollection entryentity,
                                                           UnchangedNumbers unchangedNumbers) {
        List<DynamicObject> voucherBreakPointList = new ArrayList<>(entryentity.size());
        MainEntityType voucherBreakPointType = EntityMetadataCache.getDataEntityType("gl_voucherbreakpoint");
        Date curtime = new Date();
        Map<Long, DynamicObject> voMap = getVoMap(entryentity);
        for (DynamicObject entry : entryentity) {
            String voucherno = entry.getString(VOUCHERNO);
            if (StringUtils.isEmpty(voucherno)) {
                continue;
            }
            String newvoucherno = entry.getString(NEWVOUCHERNO);
            if (unchangedNumbers.isUnchanged(voucherno, newvoucherno)) {
                continue;
            }
            long voucherid = entry.getLong("voucherid");
            if (StringUtils.isNotEmpty(newvoucherno)) {
                DynamicObject voucher = voMap.get(voucherid);
                DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPoint(voucher, voucherBreakPointType);
                voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());
                voucherBreakPoint.set("adjustdate", curtime);
                voucherBreakPoint.set("curvoucherno", newvoucherno);
                voucherBreakPoint.set("newvoucherno", newvoucherno);
                voucherBreakPointList.add(voucherBreakPoint);
            }
        }
        return voucherBreakPointList;
    }

    /**
     * Passes the flag back to the parent only when a save succeeded during this session.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        if (StringUtils.isNotEmpty(this.getPageCache().get("manualflag"))) {
            this.getView().returnDataToParent("manualflag");
        }
    }

    /**
     * Maps each grid row's voucher id to its voucher object through BreakPointCommonUtil.
     */
    private Map<Long, DynamicObject> getVoMap(DynamicObjectCollection entryentity) {
        List<Long> voids = new ArrayList<>();
        for (DynamicObject en : entryentity) {
            voids.add(en.getLong("voucherid"));
        }
        return BreakPointCommonUtil.getVoucherMap(voids);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save_btn");
        this.addClickListeners("close_btn");
    }

    /**
     * Returns the stored list, or a new one when none exists yet, with the number appended once;
     * callers must put the result back into the map.
     */
    private List<String> getNoList(Map<String, List<String>> map, String issortitemkeyStr, String no) {
        List<String> oldNoList = map.get(issortitemkeyStr);
        if (oldNoList == null) {
            oldNoList = new ArrayList<>();
        }
        if (! oldNoList.contains(no)) {
            oldNoList.add(no);
        }
        return oldNoList;
    }

    /**
     * For each group, deletes the break numbers that were newly taken but not freed. For example,
     * taken {0003,0004} and freed {0004,0007} delete {0003}; billstatus "B" is added to the
     * group's property map before the call.
     */
    private void deleteNos(AdjustmentCollector collector) {
        Map<Basis, Set<String>> afterAdjustment = collector.getAfterAdjustment();
        afterAdjustment.forEach((basis, afterNumbers) -> {
            Set<String> beforeNumbers = collector.getBeforeAdjustment().getOrDefault(basis, Collections.emptySet());
            HashSet<String> deleteNumbers = new HashSet<>(afterNumbers);
            deleteNumbers.removeAll(beforeNumbers);
            if (CollectionUtils.isNotEmpty(deleteNumbers)) {
                Map<String, Object> segmentValueMap = basis.getVoucherPropValue();
                segmentValueMap.put("billstatus", "B");
                CodeRuleServiceHelper.deleteBreakNumbers("gl_voucher", segmentValueMap, collector.getOrgId(), new ArrayList<>(deleteNumbers));
            }
        });
    }

    /**
     * For each group, recycles the old numbers that were not reused as new numbers. For example,
     * old [0002,0005] and new [0005,0009] recycle only 0002; removeAll changes the list stored in
     * the map.
     */
    private void recycleNos(Map<String, DynamicObject> sortitemVoucherMap, Map<String, List<String>> sortitemOldNoMap,
                            Map<String, List<String>> sortitemNewNoMap) {
        for (Map.Entry<String, DynamicObject> entry : sortitemVoucherMap.entrySet()) {
            String issortitemkeyStr = entry.getKey();
            DynamicObject voucher = entry.getValue();
            List<String> oldNoList = sortitemOldNoMap.get(issortitemkeyStr);
            List<String> newNoList = sortitemNewNoMap.get(issortitemkeyStr);
            if (oldNoList != null && newNoList != null) {
                oldNoList.removeAll(newNoList);
                for (String no : oldNoList) {
                    // Sets billstatus "B" on the group's voucher before each recycle call; its
                    // billno already holds the new number from execute.
                    voucher.set("billstatus", "B");
                    CodeRuleServiceHelper.recycleNumber("gl_voucher", voucher, voucher.get("org_id") + "", no);
                }
            }
        }
    }

    /**
     * Keeps, per group, the rule-matching numbers freed (before) and taken (after) by this save,
     * for the org chosen from the first row.
     */
    private static class AdjustmentCollector {

        private final long orgId;
        private final Map<Basis, Set<String>> beforeAdjustment;
        private final Map<Basis, Set<String>> afterAdjustment;

        private AdjustmentCollector(long orgId) {
            this.orgId = orgId;
            this.beforeAdjustment = new HashMap<>(4);
            this.afterAdjustment = new HashMap<>(4);
        }

        public long getOrgId() {
            return orgId;
        }

        public Map<Basis, Set<String>> getBeforeAdjustment() {
            return beforeAdjustment;
        }

        public Map<Basis, Set<String>> getAfterAdjustment() {
            return afterAdjustment;
        }

        /**
         * Either side may be null and is then skipped; the sets drop repeated numbers.
         */
        private void collect(Basis basis, String before, String after) {
            if (before != null) {
                beforeAdjustment.computeIfAbsent(basis, k -> new HashSet<>(8)).add(before);
            }
            if (after != null) {
                afterAdjustment.computeIfAbsent(basis, k -> new HashSet<>(8)).add(after);
            }
        }
    }

    /**
     * Pairs a group key with the voucher property values of the group's first row; since equality
     * uses only the key, a HashMap keeps whichever Basis was inserted first.
     */
    private static class Basis {

        private final String basis;
        private final Map<String, Object> voucherPropValue;

        private Basis(String basis, Map<String, Object> voucherPropValue) {
            this.basis = basis;
            this.voucherPropValue = voucherPropValue;
        }

        public String getBasis() {
            return basis;
        }

        public Map<String, Object> getVoucherPropValue() {
            return voucherPropValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Basis that = (Basis)o;
            return Objects.equals(basis, that.basis);
        }

        @Override
        public int hashCode() {
            return Objects.hash(basis);
        }
    }
}
