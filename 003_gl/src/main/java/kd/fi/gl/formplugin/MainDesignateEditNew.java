/*
 * Drives a two-sided cash flow designation grid: doQuery fills the debit and credit entries with
 * level-1 cash and non-cash summary rows, and row operations expand a row into children grouped by
 * account, by main cash flow item or by assistant group. Each child carries its own filter keys
 * (account number, item number, unhandled flag), so later queries can be rebuilt from that row
 * alone. Designating or cancelling an item locks and updates vouchers, then reload re-splices the
 * affected rows and recounts children. State passes through the page cache between confirm boxes,
 * child forms and their callbacks, so those handlers depend on running in that order.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledStrategyFactory;
import kd.fi.gl.cashflow.fill.CfItemFilledUtil;
import kd.fi.gl.cashflow.fill.CfItemUpdateResult;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.enums.CashFlowSumDCEnum;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.enums.CfItemFillingType;
import kd.fi.gl.formplugin.accoutdesignation.AccDesignateExportHelper;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.DesignateContext;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MutexRequireHelper;
import kd.fi.gl.util.cashflow.CashFlowDesignate;
import kd.fi.gl.util.cashflow.CashFlowPresetFactory;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 现金流量指定-对表头科目进行预设、编辑
 */
public class MainDesignateEditNew extends DesignateCommonPluginNew implements HyperLinkClickListener {

    private final static Log logger = LogFactory.getLog(MainDesignateEditNew.class);

    /**
     * preset resets these counters and, under debug tracing, logs them next to the helper's own
     * counters.
     */
    private LogFacts logFacts = new LogFacts();

    /**
     * Column suffixes: every grid field is the side prefix "debit" or "credit" plus one of these,
     * so "debit" + LEVEL names the debitlevel column. level is the tree depth (1 for summary
     * rows), count the number of direct children currently shown, cftype "1" cash or "2" non-cash,
     * type "1" for account rows, "2" for cash flow item rows and "31_<id>" or "32_<id>" for
     * assistant group rows, and info a generated id that keys cached voucher ids.
     */
    private final static String ENTRY_D = "debitentry";
    private final static String ENTRY_C = "creditentry";
    private final static String ACCT = "account";
    private final static String ACCTID = "accountid";
    private final static String AMT = "amount";
    private final static String INFO = "info";
    private final static String CFTYPE = "cftype";
    private final static String TYPE = "type";
    private final static String COUNT = "count";
    private final static String LEVEL = "level";
    private final static String LEVELRE = "levelre";
    private final static String ACCTNO = "accountno";
    private final static String CFNO = "cfno";
    private final static String ISNDEAL = "isnotdeal";
    private final static String ISDETAILACT = "isdetailact";
    private final static String CFITEMID = "cfitemid";

    /** 数据类型（现金科目、现金流量项目、现金流量项目辅助项） */
    public final static String TYPE_ACC = "1";
    public final static String TYPE_CF = "2";
    public final static String DESIGNATE_V1_PARAMS_CACHE = "designateV1Params";

    /**
     * Page cache key for the Base64-serialized map from cash flow item version id to its period
     * ids; closedCallBack writes it before showing the assistant group form and reads it back when
     * that form closes.
     */
    private static final String CFITEM_PERIOD_MAP = "cashFlowItemByPeriodMap";

    /**
     * Field name handed to getLeafAccount when dealSumFilter and dealVoucherFilter collect leaf
     * account numbers.
     */
    private static final String NUMBER = "fnumber";

    /**
     * Handed to CashFlowItemHelperNew.getCfItem on every item lookup in this plugin, so the same
     * map serves doQuery, the grouping builders and setCfNo for as long as this plugin instance
     * lives.
     */
    private Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8);

    /**
     * These labels double as row keys: rows are found by comparing their trimmed account text to
     * them (getUncashIndex, getUnhandleIndex, relodaUncash, reload, makeOperationColItems), and
     * buildCFItem and buildAssgrpItem use them as map keys, so a row written with one label is
     * only found again through the same helper.
     */
    private static String getCash() {
        return ResManager.loadKDString("现金类", "MainDesignateEdit_0", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUncash() {
        return ResManager.loadKDString("非现金类", "MainDesignateEdit_1", "fi-gl-formplugin", new Object[0]);
    }

    private static String getNonassgrp() {
        return ResManager.loadKDString("非核算项目", "MainDesignateEdit_2", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUnhandle() {
        return ResManager.loadKDString("未处理现金流量", "MainDesignateEdit_3", "fi-gl-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Each grid gets a package-data listener that sets operation-column button visibility row
        // by row; the column keys must match the operationcolumnd and operationcolumnc controls on
        // the form.
        optionColumn(ENTRY_D, "debit", "operationcolumnd");
        optionColumn(ENTRY_C, "credit", "operationcolumnc");
    }

    /**
     * 注册各种事件监听器
     * 
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Both grids send hyperlink clicks on account cells to hyperLinkClick, which tells debit
        // from credit by the field name prefix.
        EntryGrid entryc = this.getControl(ENTRY_C);
        entryc.addHyperClickListener(this);
        EntryGrid entryd = this.getControl(ENTRY_D);
        entryd.addHyperClickListener(this);
    }

    private void optionColumn(String entryKey, String prefix, String opCols) {
        EntryGrid entryGridd = (EntryGrid) this.getControl(entryKey);
        // Only this grid's operation column is touched; other columns pass through unchanged. The
        // formatted value is cast to a list that must hold at least six items, in the same order
        // as the flags from makeOperationColItems.
        entryGridd.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn
                    && opCols.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                DynamicObject obj = pkEvent.getRowData();
                boolean[] ocim = makeOperationColItems(obj, prefix);
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                operationColItems.get(0).setVisible(ocim[0]);
                operationColItems.get(1).setVisible(ocim[1]);
                operationColItems.get(2).setVisible(ocim[2]);
                operationColItems.get(3).setVisible(ocim[3]);
                operationColItems.get(4).setVisible(ocim[4]);
                operationColItems.get(5).setVisible(ocim[5]);
            }
        });
    }

    // 操作列按钮的可见性规则
    private boolean[] makeOperationColItems(DynamicObject obj, String prefix) {
        // Starts with all six buttons visible and hides them by rule. Example: a non-cash row
        // (cftype "2") of type "31_<id>" carrying the non-assistant label loses items 0, 1, 2 and
        // 5 through the type rule and 3 and 4 through the label check, so no button is left.
        boolean[] oci = { true, true, true, true, true, true };
        String cftype = obj.getString(prefix + CFTYPE);
        String type = obj.getString(prefix + TYPE);
        String level = obj.getString(prefix + LEVEL);
        String levelre = obj.getString(prefix + LEVELRE);
        int count = obj.getInt(prefix + COUNT);//展开样式
        String acctInfo = obj.getString(prefix + ACCT);
        Boolean isdetailact = obj.getBoolean(prefix + ISDETAILACT);
        Map<String, Object> rowData = new HashMap<>();
        // addNewEntryRow leaves the last inserted row's data here; the first packaging pass
        // afterwards removes it, so it applies to one row at most. When that row's account text
        // matches, its levelre, count, type and detail flag replace the values read from the row,
        // and button 1 is hidden.
        String newrowdatamap = this.getPageCache().get("newrowdatamap");
        if (StringUtils.isNotEmpty(newrowdatamap)) {
            this.getPageCache().remove("newrowdatamap");
            rowData = SerializationUtils.fromJsonString(newrowdatamap, Map.class);
            String acctNew = (String) rowData.get(ACCT);
            if (acctInfo.equals(acctNew)) {
                levelre = rowData.get(LEVELRE) + "";
                count = (int) rowData.get(COUNT);
                type = (String) rowData.get(TYPE);
                isdetailact = (Boolean) rowData.get(ISDETAILACT);
                oci[1] = false;//重建当前科目样式
            }
        }
        // level is held as text and parsed here; a detail account row of type "1" below the top
        // level loses button 0.
        if (Integer.parseInt(level) != NumberUtils.INTEGER_ONE && "1".equals(type) && isdetailact) {
            oci[0] = false;//末级明细科目隐藏重新指定
        }
        // Cash rows keep at most buttons 0 and 5, and 5 only while the row has expanded children.
        if ("1".equals(cftype)) {
            oci[1] = false;
            oci[2] = false;
            oci[3] = false;
            oci[4] = false;
            if (count == NumberUtils.INTEGER_ZERO) {
                oci[5] = false;
            }
        } else if ("2".equals(cftype)) {
            // Non-cash rows also need expanded children for button 5. For an account row with
            // levelre "2" the branch below sets button 1 visible again, undoing a hide set from
            // the cached new row.
            if (count == NumberUtils.INTEGER_ZERO) {
                oci[5] = false;
            }
            if (StringUtils.isNotEmpty(type)) {
                if ("1".equals(type)) {
                    if ("2".equals(levelre)) {
                        oci[1] = true;//生成现金流项目科目样式
                    }
                } else if ("2".equals(type)) {
                    oci[1] = false;//新增重新指定样式
                } else if (type.startsWith("3")) {
                    oci[0] = false;//隐藏重新指定
                    oci[1] = false;
                    oci[2] = false;
                    oci[5] = false;
                    if (acctInfo.equals(getNonassgrp())) {
                        oci[3] = false;
                        oci[4] = false;
                    }
                }
            }
            // A row with levelre "3" loses button 1, and button 0 too when it is an item row;
            // levelre is compared as text since it was read with getString.
            if ("3".equals(levelre)) {
                oci[1] = false;//重新生成现金流项目科目样式
                if ("2".equals(type)) {
                    oci[0] = false;//按辅助项样式
                }
            }
            // Label checks run last and override earlier settings: the unhandled row loses button
            // 2, the non-cash summary row buttons 2 to 4.
            if (acctInfo.equals(getUnhandle())) {
                oci[2] = false;
            } else if (acctInfo.equals(getUncash())) {
                oci[2] = false;
                oci[3] = false;
                oci[4] = false;
            }
        }
        return oci;
    }

    /**
    * 监听工具栏按钮点击事件。
    * 
    */
    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            // refresh rebuilds both grids from scratch with the filter kept in the page cache;
            // newCFItemRow also takes this path, with a synthetic event, when it cannot find an
            // item.
            case "refresh":
                FilterContext filterContext = getFilterContextFromPageCache();
                doQuery(filterContext);
                break;
            case "preset":
                showPreSetConfirmTip();
                break;
            default:
                break;
        }
    }

    /**
     * 现金流量应用预设权限检查并进行提示
     */
    private void showPreSetConfirmTip() {
        // Checks the current user's function permission for applying presets on
        // gl_accdesignate_new in the gl app; the confirm box appears only when all orgs or at
        // least one org are permitted.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId,
                "gl_accdesignate_new", "0YH1QK63ECUV");
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {// 无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。
            getView().showErrorNotification(ResManager.loadKDString(
                    "无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。", "MainDesignateEdit_4", "fi-gl-formplugin",
                    new Object[0]));
            return;
        }
        // The answer comes back to confirmCallBack under the "preset" id: Yes applies with
        // overwrite, No without.
        showConfirmTipForPreset("preset",
                ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "MainDesignateEdit_5", "fi-gl-formplugin", new Object[0]),
                ResManager.loadKDString(
                        "已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。",
                        "MainDesignateEdit_26", "fi-gl-formplugin", new Object[0]));
        return;
    }

    /**
     * 执行预设（应用预设）。
     * 
     * 
     * @param coverDesigned 是否覆盖已指定的现金流量项目
     */
    private void preset(boolean coverDesigned) {
        long presetStart = System.currentTimeMillis();
        // Both counter sets are reset so the debug log at the end describes this run only.
        CashFlowItemHelperNew.logFacts.init();
        this.logFacts.init();
        FilterContext filterContext = this.getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        String checkMsg = null;
        // 期间校验
        checkMsg = checkPeriod(book);
        if (checkMsg != null) {
            getView().showTipNotification(checkMsg, 2000);
            return;
        }
        if (checkModifyHisCf()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8",
                    "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        // Reset before the task starts so a reader of these keys does not see an earlier run's
        // outcome; the task sets isDesignFinish and isDesignSuccess when the preset returns. The
        // page cache is also passed into the preset itself.
        this.getPageCache().put("isDesignFinish", "false");
        this.getPageCache().put("isDesignSuccess", "false");
        this.getPageCache().put("presetCount", "0");

        // 启动进度条
        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.start();
        // 预设操作异步处理
        ThreadService.execute(() -> {
            boolean isDesignateSuccess = CashFlowPresetFactory.createMainPreset().preset(filterContext, coverDesigned,
                    this.getPageCache());
            this.getPageCache().put("isDesignFinish", "true");
            this.getPageCache().put("isDesignSuccess", String.valueOf(isDesignateSuccess));
        }, TaskType.GL_COMMON_ASYNC_TASK);

        long presetEnd = System.currentTimeMillis();
        if (DebugTrace.enable()) {
            logger.info("[T_preset]c_logFacts: {} ,logFacts:{} ", CashFlowItemHelperNew.logFacts, logFacts);
        }
        logger.info("[T_preset]preset_cost: {} ms", presetEnd - presetStart);
    }

    /**
     * 重新指定流程中打印各分录的明细（录下分录行的信息），供分析日志
     * @param entry 借/贷
     * @param key 重新指定标记的日志KEY
     */
    private void printEntryInfos(String entry, String key) {
        if (DebugTrace.enable()) {
            // Logs every row of the grid, not just the current one; any error is logged and
            // swallowed so the trace never stops the operation that called it.
            try {
                String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
                IDataModel model = this.getModel();
                int curri = model.getEntryCurrentRowIndex(entry);
                int entryRowCount = model.getEntryRowCount(entry);

                logger.info("[T_preset]printEntryInfos, key: {},entry: {},curri: {},entryRowCount: {}", key, entry, curri,
                        entryRowCount);

                for (int i = 0; i < entryRowCount; i++) {
                    String info = (String) model.getValue(prefix + INFO, i);
                    String cftype = (String) model.getValue(prefix + CFTYPE, i);
                    String type = (String) model.getValue(prefix + TYPE, i);
                    // count, levelre and level are cast straight to int, so these columns must
                    // hold integers.
                    int count = (int) model.getValue(prefix + COUNT, i);
                    int levelre = (int) model.getValue(prefix + LEVELRE, i);
                    int level = (int) model.getValue(prefix + LEVEL, i);
                    String accountid = (String) model.getValue(prefix + ACCTID, i);
                    String account = (String) model.getValue(prefix + ACCT, i);
                    BigDecimal amt = (BigDecimal) model.getValue(prefix + AMT, i);
                    logger.info(
                            "[T_preset]printEntryInfos, i: {},info: {}, cftype: {}, type: {}, count: {}, levelre: {}, level: {}, accountid: {}, account: {}, amt: {}",
                            i, info, cftype, type, count, levelre, level, accountid, account, amt);
                }
            }
            catch (Exception e) {
                logger.error("[T_preset]printEntryInfos error, entry: {}", entry, e);
            }
        }
    }

    /**
     * 按辅助项指定
     * 
     * 
     * @param entry 单据体的key
     */
    private void showAssgrp(String entry) {
        // Expands the current row into one child per assistant group: the row's voucher ids plus
        // the page-cache filter select voucher lines, amounts are summed per group, and
        // updateModel splices in the children as non-cash rows.
        IDataModel model = this.getModel();
        int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, curIndex);
        String acctNo = (String) model.getValue(prefix + ACCTNO, curIndex);
        String cfNo = (String) model.getValue(prefix + CFNO, curIndex);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, curIndex);

        // 获取凭证id
        Set<Long> vocherIds = getVocherIds(entry, curIndex);
        FilterContext filterContext = this.getFilterContextFromPageCache();
        QFilter qfilter = filterContext.getqFilter();
        // 用凭证id构建凭证的过滤条件
        QFilter idQFilter = new QFilter("id", "in", vocherIds);
        idQFilter.and(qfilter);
        dealVoucherFilter(qfilter, entry, curIndex, true);

        DataSet ds = null;
        String assgrpField = null;
        String assgrptype = null;
        String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount,entries.assgrp assgrp,entries.maincfassgrp mcfassgrp";
        try {
            // false asks for non-cash account ids, so only lines on non-cash accounts are read.
            ds = getInitDataSetForV(idQFilter, selectedFields, false);
            // Drops lines whose mainstatus is '3' and that carry no main cash flow item.
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            String type = (String) model.getValue(prefix + TYPE, curIndex);
            // Account rows (type "1") group by the line's own assgrp, item rows (type "2") by the
            // main cash flow assistant group; the type also picks the 31 or 32 marker later stored
            // in each child's type.
            if ("1".equals(type)) {
                assgrpField = "assgrp";
                if (prefix.equals("debit")) {
                    // On the debit side the amount is credit minus debit: a line with debitlocal
                    // 100 and creditlocal 0 gives -100. The credit side uses the opposite sign.
                    ds = ds.addField("creditlocal-debitlocal", "amt");
                } else {
                    ds = ds.addField("debitlocal-creditlocal", "amt");
                }
                assgrptype = "31";
            } else if ("2".equals(type)) {
                assgrpField = "mcfassgrp";
                if (prefix.equals("debit")) {
                    // Lines that already have a main item contribute maincfamount; others fall
                    // back to the net local amount with the same sign rule as account rows.
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end",
                            "amt");
                } else {
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end",
                            "amt");
                }
                assgrptype = "32";
            }
            Map<String, PresetCashFlowDesignateNew> map = buildAssgrpItem(ds, assgrpField, assgrptype, acctNo, cfNo,
                    isnotdeal, isdetailact);

            // 根据类型，更新数据
            updateModel(entry, prefix, model, curIndex, map, "2");
        }
        finally {
            // The dataset is closed even when grouping or the model update throws.
            if (null != ds) {
                ds.close();
            }
        }
    }

    /**
     * 新增/取消数据后重新计算现金科目下的表头科目分录数
     * 
     */
    private void reloadCount(String entry) {
        IDataModel model = this.getModel();
        // Counts the level-2 rows from just below the non-cash summary row to the end of the grid
        // and stores the result as that row's count. getUncashIndex returns 0 when no non-cash row
        // exists, and row 0 then receives the count.
        model.updateCache();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // 未处理分组的index
        int uncashIndex = getUncashIndex(entry, prefix);
        // 分录总数
        int entryRowCount = model.getEntryRowCount(entry);
        // 新count数
        int count = 0;
        for (int i = uncashIndex + 1; i < entryRowCount; i++) {
            int lever = (int) model.getValue(prefix + LEVEL, i);
            if (2 == lever) {
                count++;
            }
        }
        model.setValue(prefix + COUNT, count, uncashIndex);
        logger.info("reloadCount count : " + count);
        model.updateCache();
    }

    /**
     * 新增/取消数据后的页面重新刷新，重新定位 ;副表刷新另一条流程，不在该方法处理
     * 
     */
    private void reload(String entry) {
        IDataModel model = this.getModel();
        // 选中的index
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Picks how to rebuild after a designate or cancel from the current row's label, type and
        // levelre; each branch folds a chosen row and re-expands it, and the non-cash count is
        // recomputed afterwards.
        String type = (String) model.getValue(prefix + TYPE, curIndex);
        String acctInfo = (String) model.getValue(prefix + ACCT, curIndex);
        // For the non-cash summary row itself, collapse it and re-expand it by cash flow item.
        if (acctInfo.trim().equals(getUncash())) {
            //未处理类型收起刷新的处理
            fold(entry, curIndex);
            showCashFlowItem(entry, curIndex);
        } else {
            // Type of the first row under the non-cash summary row: "1" when it was expanded by
            // account, "2" when by cash flow item.
            String typeAcctOrCfByUncashIndex = checkEntryTypeAcctOrCfByUncashIndex(entry);
            int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
            //层级大于3或者类型为辅助项生成的层级要（往上找层级2）重新指定，为了避免刷新到顶层
            if (levelre >= 3 && (type.equals("2") || type.startsWith("3")) && "2".equals(typeAcctOrCfByUncashIndex)) {
                reloadByTypeExpandCf(entry);
            } else if (levelre >= 3 && (type.equals("2") || type.startsWith("3"))) {
                //层级大于3或者类型为辅助项生成的层级要（往上找层级2）重新指定，为了避免刷新到顶层
                for (int i = curIndex; i > 0; i--) {
                    // Walks up to the nearest level-2 row, or to the row above when that row is a
                    // detail account row of type "1"; the loop stops above row 0, so curIndex
                    // stays put when nothing matches.
                    levelre = (int) model.getValue(prefix + LEVEL, i);
                    //非辅助项层级2说明有展开 ，或者是顶级。
                    if (levelre == 2) {
                        curIndex = i;
                        break;
                    }
                    //非辅助项层级1，并且按科目的说明有展开，要处理一下
                    String prefixtype = (String) model.getValue(prefix + TYPE, i - 1);
                    Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, i - 1);
                    if ("1".equals(prefixtype) && isdetailact) {
                        curIndex = i - 1;
                        break;
                    }
                }
                fold(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if (levelre == 2 && type.equals("1")) {
                //按科目指定的刷新
                fold(entry, curIndex);
                // A level-2 account row is folded, its amount and its shallower ancestors' amounts
                // up to the top account row are recomputed, and then it is re-expanded by item.
                updateAccountAmt(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if ("1".equals(typeAcctOrCfByUncashIndex)) {
                // 按科目指定的科目的刷新
                if (type.startsWith("3")) {
                    //按辅助项话，为了保持一致处理体验，向上找科目的刷新
                    fold(entry, curIndex - 1);
                    // Under a non-cash row expanded by account, an assistant row is refreshed
                    // through the row just above it; other types reaching this branch change
                    // nothing here.
                    updateAccountAmt(entry, curIndex - 1);
                    showCashFlowItem(entry, curIndex - 1);
                }
            } else if (levelre == 3 && type.equals("1")) {
                //按科目指定生成的现金流量项目的刷新
                relodaCaseAcctFunc(entry);
            } else if (levelre > 3) {
                //大于3的层级的都是分层级处理后的现金流量项目层级
                relodaCaseAcctFunc(entry);
            } else {
                // 非现金科目刷新到未处理的流程
                relodaUncash(entry);
            }
            //需要说重新刷新，因为有时候如果科目重新指定到其他分组可能缓存里取不到COUNT更新后的数据
            reloadCount(entry);
        }
    }

    private void reloadByTypeExpandCf(String entry) {
        // Uses relodaCaseAcctFunc when getAcctNumIndex finds an account row of type "1" with a
        // numeric id above the current row; it returns -1 when none, and that case rebuilds from
        // the non-cash row instead.
        IDataModel model = this.getModel();
        // 选中的index
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        //向上找科目层级1，列上科目的重新指定
        int acctNumIndex = getAcctNumIndex(prefix, curIndex);
        if (acctNumIndex > 0) {
            //按科目指定的科目的刷新
            relodaCaseAcctFunc(entry);
        } else {
            // 非现金科目刷新到未处理的流程
            relodaUncash(entry);
        }
    }

    private String checkEntryTypeAcctOrCfByUncashIndex(String entry) {
        // getUncashIndex returns 0 when the non-cash row is absent, so this then reads row 1.
        IDataModel model = this.getModel();
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int uncashIndex = getUncashIndex(entry, prefix) + 1;
        String type = (String) model.getValue(prefix + TYPE, uncashIndex);
        return type;
    }

    private void relodaCaseAcctFunc(String entry) {
        // Moves the current row's account branch under the cash flow item it now belongs to: find
        // or insert the target item row, refresh item amounts from fresh sums, then delete the
        // branch from its old item and collapse the target when it was expanded.
        IDataModel model = this.getModel();
        // 缓存dataEntity
        model.getDataEntity(true);
        // 选中的index
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
        //新增目标所在行
        int targetIndex = 0;
        // 新增科目 前加号
        String cfitemName = "";

        // cancelCFItem stores the cancelled row's label here; when it matches, the branch moves
        // under the unhandled item row instead of a chosen item. The key is removed so a later
        // designate does not take this path.
        String cancel = getPageCache().get("cancelcfitem");
        if (StringUtils.isNotEmpty(cancel) && acctN.equals(cancel)) {
            this.getPageCache().remove("cancelcfitem");
            cfitemName = getUnhandle();
            targetIndex = getUnhandleIndex(entry, prefix);
        } else {
            //获取指定的现金流量
            cfitemName = getCfitemName();
            // 获取现金流量行index
            targetIndex = getTargetCFIndex(entry, cfitemName);
        }

        int acctNumS = getAcctIndexS(entry, curIndex);
        boolean isTargetExpand = true;
        String targetExpandType = "";
        // 0 means the target item row does not exist yet: one is inserted, and the current index
        // moves down one when the insert lands at or above it. If the item cannot be found,
        // newCFItemRow has already refreshed the grid and nothing more is done.
        if (0 == targetIndex) {
            // 新增现金流量空行，targetIndex为新增现金流量所在的行index
            Map<String, Object> newCFItemRowResult = newCFItemRow(entry, curIndex, cfitemName);
            Object success = newCFItemRowResult.get("success");
            if (false == (Boolean) success) {
                return;
            }
            targetIndex = (int) newCFItemRowResult.get("targetIndex");
            isTargetExpand = false;
            curIndex = curIndex >= targetIndex ? curIndex + 1 : curIndex;
            model.updateCache();
        } else {
            // 目标现金流量所在的展开数量
            int targetCount = (int) model.getValue(prefix + COUNT, targetIndex);
            // When the target is expanded by account, its count grows by one unless the branch's
            // top account already appears between the row below the target and the end of that
            // row's deepest chain.
            isTargetExpand = targetCount > 0;
            if (isTargetExpand) {
                // 目标现金流量展开样式
                targetExpandType = model.getValue(prefix + TYPE, targetIndex + 1).toString();

                if (targetExpandType.equals("1")) {
                    boolean containsAcct = false;
                    //有则令原所在现金流量项目所在的科目数+1，无则不+1
                    //原所在现金流量项目所在的科目名称
                    String curAcct = ((String) model.getValue(prefix + ACCT, acctNumS)).trim();
                    //原所在现金流量项目所在的科目名称在目标现金流量项目下是否存在
                    //查找上一分组
                    int assIndexTarget = getAssIndex(entry, targetIndex + 1);
                    //获取科目所在行
                    int targetAcctIndex = getAcctIndexByNum(entry, prefix, curAcct, targetIndex + 1, assIndexTarget);
                    if (0 != targetAcctIndex) {
                        containsAcct = true;
                    }
                    if (!containsAcct) {
                        model.setValue(prefix + COUNT, targetCount + 1, targetIndex);
                    }
                }
            }
        }
        // 重新获取当前行（如果targetIndex小于或等于curIndex，则curIndex需要获取新的指)
        acctNumS = getAcctIndexS(entry, curIndex);

        // Item amounts come from a fresh grouping of the non-cash summary row, keyed by
        // "number_name" labels that match the item rows' account text.
        int uncashIndex = getUncashIndex(entry, prefix);
        Map<String, PresetCashFlowDesignateNew> cfitmMap = buildCFItemData(entry, uncashIndex);

        // 赋值目标现金流量
        String targetCfitem = (String) model.getValue(prefix + ACCT, targetIndex);
        CashFlowDesignate targetCfitemInfo = cfitmMap.get(targetCfitem);
        if (null != targetCfitemInfo) {
            long key = Long.parseLong(model.getValue(prefix + INFO, targetIndex).toString());
            // A row without an info key gets a new global id before its amount is written.
            if (key == 0L) {
                key = batchGenGlobalIds(1)[0];
            }
            model.setValue(prefix + INFO, Long.toString(key), targetIndex);
            model.setValue(prefix + AMT, targetCfitemInfo.getAmt(), targetIndex);
        }

        // 现金流量刷新
        int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
        String cfItemeCur = (String) model.getValue(prefix + ACCT, cfItemeIndex);

        //计算刷新的的现金流量的金额刷新
        CashFlowDesignate cfitemCurInfo = cfitmMap.get(cfItemeCur);
        if (null != cfitemCurInfo) {
            long key = Long.parseLong(model.getValue(prefix + INFO, cfItemeIndex).toString());
            if (key == 0L) {
                key = batchGenGlobalIds(1)[0];
            }
            model.setValue(prefix + INFO, Long.toString(key), cfItemeIndex);
            model.setValue(prefix + AMT, cfitemCurInfo.getAmt(), cfItemeIndex);
        }

        // 重新获取当前行（如果targetIndex小于或等于curIndex，则curIndex需要获取新的指)
        int acctNumNew = getAcctIndexS(entry, curIndex);

        // 计算当前行新的科目所在行，获取从科目所在行到当前行的科目和所在行的关系map
        if (!isTargetExpand) {
            // 目标现金流量不展开，只需要刷新上面的科目和原现金流量松开金额
            LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
            // 不展开则需要删除原现金流量、中间的科目，按照顺序（科目所在行<=i<=现金流量所在行）
            reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
        } else {
            // Target above the current row: when it is expanded by account, reloadTopAcct may
            // insert the top account under it, which moves the current row down. The current row
            // is added to the map so it is deleted with its ancestors, and the target is collapsed
            // afterwards.
            if (curIndex > targetIndex) {
                if (targetExpandType.equals("1")) {
                    // 目标现金流量在当前行的上面，并且已展开，刷新最上面的科目，从最上面的科目删除到新的当前行（向下移动1行）
                    curIndex = reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
                }
                acctNumNew = getAcctIndexS(entry, curIndex);
                LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
                Map<String, Object> rowData = new HashMap<String, Object>();
                rowData.put("index", curIndex);
                rowData.put(COUNT, model.getValue(prefix + COUNT, curIndex));
                String acct = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
                acctCurMap.put(acct, rowData);
                // 删除从科目到当前行的现金流量和科目
                reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
                // 将原来关联的现金流量指定收回
                fold(entry, targetIndex);
            } else {
                // Target below the current row: an insert there does not shift the current row,
                // and the target is collapsed before the old branch is removed.
                if (targetExpandType.equals("1")) {
                    // 当前行在目标现金流量的上面，并且已展开，刷新最上面的科目，从最上面的科目删除到目标现金流量
                    reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
                }
                fold(entry, targetIndex);
                LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumS, curIndex);
                reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
            }
        }

        EntryGrid eg = this.getControl(entry);
        eg.selectRows(targetIndex);
        model.updateCache();
    }

    private void relodaUncash(String entry) {
        IDataModel model = this.getModel();
        // 缓存dataEntity
        model.getDataEntity(true);
        // 选中的index
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Finds the non-cash summary row by label and re-expands it by cash flow item; when no
        // such row exists, the current row is re-expanded instead.
        DynamicObjectCollection col = model.getEntryEntity(entry);
        int i = 0;
        for (DynamicObject obj : col) {
            if (obj.getString(prefix + ACCT).trim().equals(getUncash())) {
                curIndex = i;
                break;
            }
            i++;
        }
        showCashFlowItem(entry, curIndex);
    }

    /**
     * 获取从树顶开始到指定位置（一般指定该个的科目和现金流量所在的位置）的科目所在行和展开数量
     *
     * 
     * @param entry 当前选中的
     * @param acctNumS 科目所在位置的index
     * @param curAcctIndex 末级所在科目位置的index
     * @return 返回值Map，科目所在行和展开数量，key为科目，Map{key: count,value: count}
     */
    private LinkedHashMap<String, Map<String, Object>> getAcctCurIndexMap(String entry, int acctNumS, int curAcctIndex) {
        IDataModel model = this.getModel();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Builds an ordered map from trimmed row label to its index and count: first the rows
        // between acctNumS and curAcctIndex that are shallower than the reference level and whose
        // number part contains the branch's top account number, then every row on the strictly
        // deepening chain from curAcctIndex. A repeated label keeps its first position but takes
        // the later index.
        int assIndex = getAssIndex(entry, curAcctIndex);
        // 返回值Map
        LinkedHashMap<String, Map<String, Object>> acctCurMap = new LinkedHashMap<String, Map<String, Object>>(
                assIndex - acctNumS + 1);
        // The reference level is read from the row after acctNumS when the chain reaches past
        // acctNumS, otherwise from acctNumS itself.
        int level = (int) model.getValue(prefix + LEVEL, assIndex > acctNumS ? acctNumS + 1 : acctNumS);
        int curAcctNumS = getAcctIndexS(entry, curAcctIndex);
        // Only the text before the first underscore is compared, so "1001_Cash" counts as "1001",
        // and contains lets a longer child number such as 100101 match.
        String curAcct = ((String) model.getValue(prefix + ACCT, curAcctNumS)).trim().split("_")[0];

        for (int i = acctNumS; i < curAcctIndex; i++) {
            String acct = ((String) model.getValue(prefix + ACCT, i)).trim();
            int levelLoop = (int) model.getValue(prefix + LEVEL, i);
            if (levelLoop < level && acct.split("_")[0].contains(curAcct)) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("index", i);
                row.put(COUNT, model.getValue(prefix + COUNT, i));
                acctCurMap.put(acct, row);
            }
        }

        for (int i = curAcctIndex; i <= assIndex; i++) {
            String acct = ((String) model.getValue(prefix + ACCT, i)).trim();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("index", i);
            row.put(COUNT, model.getValue(prefix + COUNT, i));
            acctCurMap.put(acct, row);
        }

        return acctCurMap;
    }

    /**
     * 目标现金流量在当前行的上面，并且已展开，新增/刷新最上面的科目，从最上面的科目删除到新的当前行
     *
     * 
     * @param entry
     * @param curIndex
     * @param targetIndex
     * @param acctNumS
     * @return 更新后的当前行
     */
    private int reloadTopAcct(String entry, int curIndex, int targetIndex, int acctNumS) {
        int tc = targetIndex + 1;
        IDataModel model = this.getModel();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        //查询树顶科目名
        String acctNew = (String) model.getValue(prefix + ACCT, acctNumS);
        // Looks for the branch's top account label from the target item row to the end of its
        // deepest chain. When absent, a copy of the top account row is inserted just below the
        // target with the current row's amount, a fresh info key and count 0, and the returned
        // index is one higher.
        int assIndexTarget = getAssIndex(entry, targetIndex);
        int targetAcctTopIndex = getAcctIndexByNum(entry, prefix, acctNew, targetIndex, assIndexTarget);

        // 查看有无科目
        if (0 == targetAcctTopIndex) {
            long[] infoKeys = batchGenGlobalIds(1);
            Map<String, Object> rowData = new HashMap<>();
            rowData.put(AMT, model.getValue(prefix + AMT, curIndex));
            rowData.put(LEVEL, model.getValue(prefix + LEVEL, acctNumS));
            rowData.put(LEVELRE, model.getValue(prefix + LEVELRE, acctNumS));
            rowData.put(ACCT, model.getValue(prefix + ACCT, acctNumS));
            rowData.put(ACCTID, model.getValue(prefix + ACCTID, acctNumS));
            rowData.put(INFO, infoKeys[0]);
            rowData.put(CFTYPE, model.getValue(prefix + CFTYPE, acctNumS));
            rowData.put(TYPE, model.getValue(prefix + TYPE, acctNumS));
            rowData.put(COUNT, 0);
            rowData.put(ACCTNO, model.getValue(prefix + ACCTNO, acctNumS));
            rowData.put(CFNO, model.getValue(prefix + CFNO, acctNumS));
            rowData.put(ISNDEAL, model.getValue(prefix + ISNDEAL, acctNumS));

            addNewEntryRow(entry, prefix, tc, rowData);
            curIndex++;
        }
        model.updateCache();
        return curIndex;
    }

    /**
     * 经过现金流量科目逐层分析展开后的刷新定位
     *
     * 
     * @param entry 当前选中的
     * @param curIndex 当前选中行
     * @param acctNumS 科目所在位置的index
     * @param acctCurMap 从科目行到当前行的科目和ount和现金流量所在行关系Map
     */
    private void reloadEntryLastData(String entry, int curIndex, int acctNumS,
            LinkedHashMap<String, Map<String, Object>> acctCurMap) {
        IDataModel model = this.getModel();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        //查询树顶科目名
        String acctN = (String) model.getValue(prefix + ACCT, acctNumS);

        //原来科目关联的现金流量所在的展开数量
        int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
        int oldCount = (int) model.getValue(prefix + COUNT, cfItemeIndex);

        // 获得原现金流量的Index
        int oldCFItemIndex = getCFItemeIndex(entry, curIndex);

        //计算这一路要刷新现金科目金额
        //清空 Index为最末级的关联上一级
        int curloopIndex = getCFItemeIndex(entry, acctNumS);
        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            Integer acctIndexOld = (Integer) acctCurMapEntry.getValue().get("index");
            Map<String, PresetCashFlowDesignateNew> acctMap = buildAcctCFitemData(entry, curloopIndex);
            for (Map.Entry<String, PresetCashFlowDesignateNew> e : acctMap.entrySet()) {
                CashFlowDesignate cfitemInfo = e.getValue();
                if (null != cfitemInfo && acct.equals(cfitemInfo.getName())) {
                    model.setValue(prefix + AMT, cfitemInfo.getAmt(), acctIndexOld);
                    break;
                }
            }
            curloopIndex = acctIndexOld;
        }

        // 计算是否已全部展开，若为true则代表现金流量科目也应一起删除
        boolean isChangeCfIteme = false;
        // 根据List的反向顺序进行遍历删除
        ListIterator<Map.Entry<String, Map<String, Object>>> i = new ArrayList<>(acctCurMap.entrySet())
                .listIterator(acctCurMap.size());
        // Second pass, deepest row first, so a deletion never shifts indices still to be visited:
        // each row's count drops by one, a row that had more than one child stays and ends the
        // pass, otherwise it is deleted. Example: counts 3, 1, 0 from the top down delete the two
        // lower rows and leave the top with 2.
        while (i.hasPrevious()) {
            Map.Entry<String, Map<String, Object>> acctCurMapEntry = i.previous();
            int loopIndex = (int) acctCurMapEntry.getValue().get("index");
            int oldAcctCount = (int) model.getValue(prefix + COUNT, loopIndex);
            //删除现金科目后有其他现金流量所以只去掉减去这一条现金科目的数量
            model.setValue(prefix + COUNT, oldAcctCount - 1, loopIndex);
            //这里不删除，只减去这一条数量
            if (oldAcctCount > NumberUtils.INTEGER_ONE) {
                break;
            }
            //这里计算了上一分组的现金科目（没找到就拿当前）
            int acctNumTopIndex = getAcctIndexS(entry, loopIndex);
            //如果是1说明是上一分组的现金科目是不用删除的否则是当前的现金科目已删除，不需要再删除
            isChangeCfIteme = loopIndex == acctNumTopIndex;
            model.deleteEntryRow(entry, loopIndex);
            model.updateCache();
        }
        // 如果已全部展开，需要考虑现金流量项的删除和重新指定现金流量数量的减-1
        if (isChangeCfIteme) {
            // If the old item had other children, its count drops only when no remaining child's
            // number is contained in the moved branch's top number; if the branch was its only
            // child, the item row itself is deleted.
            if (NumberUtils.INTEGER_ONE != oldCount) {
                //有则令原所在现金流量项目所在的科目数-1，无则不-1
                //原所在科目名称在现金流量项目下是否存在
                boolean containsAcct = false;
                //查找现金流量分组
                int assIndex = getAssIndex(entry, cfItemeIndex);
                //获取科目所在行
                LinkedHashMap<String, Map<String, Object>> acctCurMap2 = getAcctCurIndexMap(entry, cfItemeIndex,
                        assIndex);
                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap2.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
                    //原所在科目名称在现金流量项目下已存在
                    if (acctN.split("_")[0].contains(acct)) {
                        containsAcct = true;
                        break;
                    }
                }

                if (!containsAcct) {
                    model.setValue(prefix + COUNT, oldCount - 1, oldCFItemIndex);
                }
            } else {
                // 重新指定现金流量数量的减一到0，直接删除现金流量的分录
                model.deleteEntryRow(entry, cfItemeIndex);
                model.updateCache();
            }
        }
        model.updateCache();
    }

    /**
     * 获取指定的现金流量名称
     * @return 指定的现金流量名称
     */
    private String getCfitemName() {
        String cfitemName = "";// 新增现金流量项 前加号
        // Consumes the addCFItem key set by setCfItemAssgrp, so a second call returns an empty
        // name; the chosen item is loaded by id and named "number_name", matching item row labels.
        String addCFItem = this.getPageCache().get("addCFItem");
        this.getPageCache().remove("addCFItem");
        logger.info("getCfitemName():addCFItem(指定的现金流量id) -> " + addCFItem);
        if (null != addCFItem) {
            // 按指定的现金流量id查询指定的现金流量，构造是现金流量名称
            DynamicObject cashflowitem = BusinessDataServiceHelper.loadSingle(Long.valueOf(addCFItem),
                    "gl_cashflowitem");
            String number = cashflowitem.getString("number");
            String name = cashflowitem.getString("name");
            cfitemName = number + "_" + name;
        }
        logger.info("getCfitemName():cfitemName(指定的现金流量名称) -> " + cfitemName);
        return cfitemName;
    }

    /**
     * 获取指定科目以下的分组所在的行index
     * @param entry 当前选中的
     * @param curIndex 当前行（或指定行）
     * @return 当前科目下的分组
     */
    private int getAssIndex(String entry, int curIndex) {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount(entry);
        //已是最未层级了
        if (curIndex == entryRowCount - 1) {
            return curIndex;
        }
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        int index = curIndex;
        int level = (int) model.getValue(prefix + LEVEL, index);
        for (int i = curIndex + 1; i < entryRowCount; i++) {
            int levelN = (int) model.getValue(prefix + LEVEL, i);
            if (levelN <= level) {
                break;
            } else {
                index = i;
                level = levelN;
            }
        }
        return index;
    }

    /**
     * 获取指定行以上（包含自己）的第一层级（分层级）的科目所在的行index
     * @param entry 当前选中的
     * @param curIndex 当前行（或指定行）
     * @return 当前行以上（包含自己）的第一层级（分层级）的科目所在的行index
     */
    private int getAcctIndexS(String entry, int curIndex) {
        return getAcctIndexS(entry, curIndex, 0);
    }

    /**
     * 获取指定行以上（包含自己）的第一层级（分层级）的科目所在的行index
     * @param entry 当前选中的
     * @param curIndex 当前行（或指定行）
     * @param fromIndex 指定位置
     * @return 当前行以上（包含自己）的第一层级（分层级）的科目所在的行index
     */
    private int getAcctIndexS(String entry, int curIndex, int fromIndex) {
        int index = 0;
        IDataModel model = this.getModel();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        //树的子科目id
        String acctId = (String) model.getValue(prefix + ACCTID, getRightAcctNumIndex(prefix, curIndex));
        if (StringUtils.isEmpty(acctId)) {
            return curIndex;
        }
        //查询树顶科目
        String topAcct = getTopAcct(Long.parseLong(acctId));

        // Scans upward, stopping above fromIndex, for the first row whose number part equals the
        // root account number of that id in the account tree; 0 means no such row.
        for (int i = curIndex; i > fromIndex; i--) {
            String acctN = ((String) model.getValue(prefix + ACCT, i)).split("_")[0].trim();
            if (topAcct.equals(acctN)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 获取指定行以上（包含自己）有Id的科目所在的行index
     * @param prefix 借贷标志
     * @param index 指定行
     * @return 有Id的科目所在的行index
     */
    private int getRightAcctNumIndex(String prefix, int index) {
        if (index < 0) {
            logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
            throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试。",
                    "MainDesignateEdit_24", "fi-gl-formplugin", new Object[0]));
        }
        IDataModel model = this.getModel();
        // Recurses upward one row at a time past assistant rows, rows with levelre above 3 and
        // rows whose account id is not plain digits; reaching a negative index raises the
        // refresh-the-page error.
        String type = (String) model.getValue(prefix + TYPE, index);
        //按辅助项需要取上级所在行
        if (type.startsWith("3")) {
            index = getRightAcctNumIndex(prefix, --index);
        }
        int levelre = (int) this.getModel().getValue(prefix + LEVELRE, index);
        //重新指定数量大于1，需要取上级所在行
        if (levelre > 3) {
            index = getRightAcctNumIndex(prefix, --index);
        }
        String acctId = (String) this.getModel().getValue(prefix + ACCTID, index);
        //字段没有映射则是树合计用科目ID是数字的来算，避免为0等于没有id查询
        if (!isNumberMatches(acctId)) {
            index = getRightAcctNumIndex(prefix, --index);
        }
        //这里可能是递归直接返回
        return index;
    }

    /**
     * 获取指定行以上（包含自己）第一层级（分层级）的科目所在的行index
     * @param prefix 借贷标志
     * @param index 指定行
     * @return 第一层级（分层级）的科目所在的行index
     */
    private int getAcctNumIndex(String prefix, int index) {
        if (index < 0) {
            logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
            throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试。",
                    "MainDesignateEdit_24", "fi-gl-formplugin", new Object[0]));
        }

        IDataModel model = this.getModel();
        // -1 when no qualifying row is found. The scan starts at index and stops at the first
        // earlier row at the same depth or shallower, so it only looks at the start row and the
        // deeper rows directly above it; row 0 is never examined.
        int acctIndex = -1;
        //指定行的层级
        int level = (int) model.getValue(prefix + LEVEL, index);
        for (int i = index; i > 0; i--) {
            //前一行的层级
            int levelLoop = (int) model.getValue(prefix + LEVEL, i);
            //当前行或者比当前行层级大超出循环
            if (i != index && levelLoop >= level) {
                break;
            }

            String type = (String) model.getValue(prefix + TYPE, i);

            // The check reads the id of the loop row, so each row is tested on its own id.
            String acctId = (String) this.getModel().getValue(prefix + ACCTID, i);
            //按科目需要取到层级否则取不到科目
            //字段没有映射则是树合计用科目ID是数字的来算，避免为0等于没有id查询
            if (type.equals("1") && isNumberMatches(acctId)) {
                acctIndex = i;
                break;
            }
        }

        return acctIndex;
    }

    /**
     * 是否数
     * @param str 要去算是否为数的字符串
     * @return 是为true，否则为false
     */
    private boolean isNumberMatches(String str) {
        // Accepts an optional leading plus or minus followed only by digits: "1001" and "-5" pass,
        // "1001_Cash" fails.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * 计算指定现金流量新增生成指定位置
     * @param entry 借/贷
     * @param cfitemName 指定现金流量名称
     * @return 指定现金流量新增生成指定位置
     */
    private int calculateCFItemIndex(String entry, String cfitemName) {
        IDataModel model = this.getModel();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        DynamicObjectCollection col = model.getEntryEntity(entry);
        // 默认放到现金科目之后
        int moveToIndex = getUncashIndex(entry, prefix);
        if (getUnhandle().equals(cfitemName)) {
            return moveToIndex + 1;
        }
        // Collects existing item rows (non-cash, type "2") by the number before the underscore;
        // the unhandled label has no underscore, so its whole text is its key.
        Map<String, Integer> cfitemNumMap = new HashMap<>();// 记录现金流量项目及其index，用来给现金流量项目按顺序排序
        for (int j = 0; j < col.size(); j++) {
            DynamicObject obj = col.get(j);
            // 顶层科目
            String typeF = obj.getString(prefix + TYPE);
            String cftypeF = obj.getString(prefix + CFTYPE);
            if ("2".equals(cftypeF) && "2".equals(typeF)) {
                String acctF = obj.getString(prefix + ACCT);
                acctF = acctF.split("_")[0];
                cfitemNumMap.put(acctF, j);
            }
        }

        // 没有现金流量则将新增的现金流量放到现金科目之后
        if (cfitemNumMap.size() == 0) {
            return moveToIndex + 1;
        }
        // 前面只有一个未处理现金流量，将新增现金流量放到最后
        if (cfitemNumMap.size() == 1) {
            String cfitemNameEntryOne = cfitemNumMap.keySet().iterator().next().split("_")[0];
            if (getUnhandle().equals(cfitemNameEntryOne)) {
                moveToIndex = col.size();
                return moveToIndex;
            }
        }
        cfitemNumMap.remove(getUnhandle());
        cfitemNumMap.put(cfitemName.split("_")[0], 0); // 将新增的现金流量计入列表，方便排序
        // 根据number顺序查询出现金流量项目列表，判断存在的现金流量之前新增的现金流量位于哪个位置
        QFilter itemNumberFilter = new QFilter("number", "in", cfitemNumMap.keySet().toArray());
        DynamicObject[] cashflowitems = BusinessDataServiceHelper.load("gl_cashflowitem", "number",
                new QFilter[] { itemNumberFilter }, "number");
        for (int j = 0; j < cashflowitems.length; j++) {
            DynamicObject cashflowitem = cashflowitems[j];
            if (cashflowitem.getString("number").equals(cfitemName.split("_")[0])) {
                if (j == 0 || cashflowitems.length == 1) { // 本次是第一条或者唯一一条数据，放到未处理分录之后
                    // 按科目进行所在位置查询
                    int unhandleIndex = getUnhandleIndex(entry, prefix);
                    if (0 == unhandleIndex) {
                        moveToIndex = getUncashIndex(entry, prefix) + 1;
                    } else {
                        moveToIndex = getNextCFItemeIndex(entry, unhandleIndex);
                    }
                } else if (j == cashflowitems.length - 1) { // 本次是最后一条数据，放到最后一个现金流量之后
                    moveToIndex = col.size();
                } else { // 放到之前一个现金流量项目之后
                    DynamicObject lastCashflowitem = cashflowitems[j - 1];
                    int lastCFIndex = cfitemNumMap.get(lastCashflowitem.getString("number"));
                    // 按现金流量进行所在位置查询
                    moveToIndex = getNextCFItemeIndex(entry, lastCFIndex);
                }
                break;
            }
        }
        return moveToIndex;
    }

    /**
     * 重新指定中新增只生成现金流量项但未处理现金流量的行
     * @param entry 借/贷 entry类型
     * @param curIndex 现金科目的所在行
     * @param cfitemName 指定现金流量名称
     * @return 是否成功及新增现金流量项所在的行
     */
    private Map<String, Object> newCFItemRow(String entry, int curIndex, String cfitemName) {
        Map<String, Object> result = new HashMap<>(2);
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        //同一现金科目对应的数据当做是一个表
        Map<String, PresetCashFlowDesignateNew> map = getCollCashFlowDesignate(entry, curIndex);
        PresetCashFlowDesignateNew cashFlowDesignate = map.get(cfitemName);
        if (null == cashFlowDesignate) {
            itemClick(new ItemClickEvent(this, "refresh", null));
            logger.error("newCFItemRow（）,新增现金流量时找不到现金流量项目，现金流量：" + cfitemName);
            result.put("success", Boolean.FALSE);
            return result;
        }
        int level = NumberUtils.INTEGER_TWO;
        // 根据manincfitem的number重新计算位置
        int targetIndex = calculateCFItemIndex(entry, cfitemName);

        long[] infoKey = batchGenGlobalIds(1);
        Map<String, Object> rowData = new HashMap<>();
        rowData.put(AMT, cashFlowDesignate.getAmt());
        rowData.put(LEVEL, level);
        rowData.put(ACCT, cashFlowDesignate.getName());
        rowData.put(ACCTID, cashFlowDesignate.getName());
        rowData.put(INFO, infoKey[0]);
        rowData.put(CFTYPE, "2");
        rowData.put(TYPE, cashFlowDesignate.getType());
        rowData.put(LEVELRE, level);
        rowData.put(COUNT, 0);
        rowData.put(ACCTNO, cashFlowDesignate.getAcctNo());
        rowData.put(CFNO, cashFlowDesignate.getCfNo());
        rowData.put(ISNDEAL, cashFlowDesignate.getIsNotDeal());
        rowData.put(ISDETAILACT, cashFlowDesignate.getIsDetailAct());

        addNewEntryRow(entry, prefix, targetIndex, rowData);
        result.put("success", Boolean.TRUE);
        result.put("targetIndex", targetIndex);
        return result;
    }

    /**
     * 获取指定的现金流项目在指定分录中的位置，若不存在，则返回0
     * @param entry 借/贷 entry类型
     * @param cfitemName 指定现金流量名称
     * @return 指定的现金流项目的位置
     */
    private int getTargetCFIndex(String entry, String cfitemName) {
        // 借/贷 prefix
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Returns the first row whose label equals the name; callers read 0 as not found.
        int index = getAcctIndexByNum(entry, prefix, cfitemName);
        return index;
    }

    /**
     * 返回指定行的所在的传递现金流量的分组的现金流量项所在的index
     * @param entry 分录标记
     * @param curIndex 指定行
     * @return 指定行的所在的传递现金流量的分组的现金流量项所在的index
     */
    private int getCFItemeIndex(String entry, int curIndex) {
        // 借/贷 prefix
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Searches upward, down to row 1, for a non-cash item row (cftype "2", type "2"); 0 when
        // there is none.
        int index = 0;
        IDataModel model = this.getModel();
        for (int i = curIndex; i > 0; i--) {
            if ("2".equals(model.getValue(prefix + CFTYPE, i)) && "2".equals(model.getValue(prefix + TYPE, i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int getNextCFItemeIndex(String entry, int curIndex) {
        // 借/贷 prefix
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity(entry);
        // Defaults to the row count, which appends when used as an insert index.
        int index = col.size();// 默认放置最后一条
        for (int i = curIndex + 1; i < col.size(); i++) {
            if ("2".equals((String) model.getValue(prefix + CFTYPE, i))
                    && "2".equals((String) model.getValue(prefix + TYPE, i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 在entry分录表的指定位置新增一行，并且将传入Map中的值赋值给新增的该行
     * @param entry 分录表entry标记
     * @param prefix 借/贷标记
     * @param index 指定位置
     * @param rowData 新增一行要记录的字段名与值的map
     */
    private void addNewEntryRow(String entry, String prefix, int index, Map<String, Object> rowData) {
        // The row data is also serialized to the page cache as newrowdatamap, which
        // makeOperationColItems reads on the next packaging pass. Values are set on the new row
        // object and then again through setValue at the index.
        DynamicObject rowObj = new DynamicObject(
                (DynamicObjectType) getModel().getDataEntityType().getAllEntities().get(entry));
        rowObj.set(prefix + ACCT, rowData.get(ACCT));
        rowObj.set(prefix + ACCTID, rowData.get(ACCTID));
        rowObj.set(prefix + AMT, rowData.get(AMT));
        rowObj.set(prefix + INFO, rowData.get(INFO));
        rowObj.set(prefix + LEVEL, rowData.get(LEVEL));
        rowObj.set(prefix + LEVELRE, rowData.get(LEVELRE));
        rowObj.set(prefix + CFTYPE, rowData.get(CFTYPE));
        rowObj.set(prefix + TYPE, rowData.get(TYPE));
        rowObj.set(prefix + COUNT, rowData.get(COUNT));
        rowObj.set(prefix + ACCTNO, rowData.get(ACCTNO));
        rowObj.set(prefix + CFNO, rowData.get(CFNO));
        rowObj.set(prefix + ISNDEAL, rowData.get(ISNDEAL));
        rowObj.set(prefix + ISDETAILACT, rowData.get(ISDETAILACT));
        this.getPageCache().put("newrowdatamap", SerializationUtils.toJsonString(rowData));
        // 新增一行
        this.getModel().createNewEntryRow(entry, index, rowObj);
        // 重新给新增行赋值，方便分录缓存获取数据
        this.getModel().setValue(prefix + AMT, rowData.get(AMT), index);
        this.getModel().setValue(prefix + LEVEL, rowData.get(LEVEL), index);
        this.getModel().setValue(prefix + ACCT, rowData.get(ACCT), index);
        this.getModel().setValue(prefix + ACCTID, rowData.get(ACCTID), index);
        this.getModel().setValue(prefix + INFO, rowData.get(INFO), index);
        this.getModel().setValue(prefix + CFTYPE, rowData.get(CFTYPE), index);
        this.getModel().setValue(prefix + TYPE, rowData.get(TYPE), index);
        this.getModel().setValue(prefix + LEVELRE, rowData.get(LEVELRE), index);
        this.getModel().setValue(prefix + COUNT, rowData.get(COUNT), index);
        this.getModel().setValue(prefix + ACCTNO, rowData.get(ACCTNO), index);
        this.getModel().setValue(prefix + CFNO, rowData.get(CFNO), index);
        this.getModel().setValue(prefix + ISNDEAL, rowData.get(ISNDEAL), index);
        this.getModel().setValue(prefix + ISDETAILACT, rowData.get(ISDETAILACT), index);
        this.getModel().updateCache();
    }

    /**
     * Both lookups return 0 when the label is absent, which callers read as not found.
     */
    private int getUnhandleIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUnhandle());
    }

    private int getUncashIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUncash());
    }

    private int getAcctIndexByNum(String entry, String prefix, String acctNo) {
        // Returns the first row whose trimmed account text equals acctNo, or 0.
        DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
        int index = 0;
        for (int i = 0; i <= col.size() - 1; i++) {
            DynamicObject obj = col.get(i);
            // 顶层科目
            if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 获取指定第一个所在位置
     * @param entry entry标记
     * @param prefix 借贷标记
     * @param acctNo 指定科目名称
     * @param from 起始查找位置
     * @param to 终止查找位置
     * @return 指定第一个所在位置
     */
    private int getAcctIndexByNum(String entry, String prefix, String acctNo, int from, int to) {
        DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
        // A to of 0 means up to the last row; from and to are both inclusive, and 0 is returned
        // when nothing matches.
        if (to == 0) {
            to = col.size() - 1;
        }
        int index = 0;
        for (int i = from; i <= to; i++) {
            DynamicObject obj = col.get(i);
            // 顶层科目
            if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 计算并查找同一现金科目对应的新现金科目map
     *
     * 
     * @param entry
     * @param curIndex
     * @return 现金流量科目
     */
    private Map<String, PresetCashFlowDesignateNew> getCollCashFlowDesignate(String entry, int curIndex) {
        Map<String, PresetCashFlowDesignateNew> map = null;
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        //基于案例聚合成对应的各个现金流量
        String cftype = (String) model.getValue(prefix + CFTYPE, curIndex);
        String acctNo = (String) model.getValue(prefix + ACCTNO, curIndex);
        String cfNo = (String) model.getValue(prefix + CFNO, curIndex);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, curIndex);
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, curIndex);
        FilterContext filterContext = this.getFilterContextFromPageCache();
        // Narrows the page filter to the row's side, cash or non-cash type, account, item and
        // unhandled flag; credit lines without an item then have their amount negated.
        dealSumFilter(filterContext, prefix, cftype, acctNo, cfNo, isnotdeal, isdetailact);
        DataSet ds = null;
        try {
            ds = CashFlowSumHelper.getDesignDataSet(filterContext);
            if (entry.equals("debitentry")) {
                ds = ds.addField("amount", "amt");
            } else {
                ds = ds.addField("case when cfitem!=0 then amount else -amount end", "amt");
            }
            map = buildCFItem(ds, prefix, acctNo, cfNo, isnotdeal, isdetailact);
        }
        finally {
            if (null != ds) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 取消该某一行指定
     * @param entry
     * @return 取消该某一行指定
     */
    private boolean cancelCFItem(String entry) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // Remembers the cancelled row's label so relodaCaseAcctFunc moves its branch under the
        // unhandled item.
        this.getPageCache().put("cancelcfitem", ((String) model.getValue(prefix + ACCT, curIndex)).trim());
        String infoKey = (String) model.getValue(prefix + INFO, curIndex);

        String type = (String) model.getValue(prefix + TYPE, curIndex);
        Set<Long> voucherIds = new HashSet<>(16);
        // 凭证id
        if (!type.startsWith("3")) {
            voucherIds.addAll(getVocherIds(entry, curIndex));
        } else {
            voucherIds.addAll(getCacheSumIds(infoKey));
        }

        QFilter qfilter = getCfItemQFilter(entry, curIndex, type);
        boolean result = false;
        //每批最多999条凭证
        Set<Long> subVids = new HashSet<>(999);
        for (Long vid : voucherIds) {
            subVids.add(vid);
            if (subVids.size() >= 999) {
                QFilter fidQF = new QFilter("id", "in", subVids);
                fidQF.and(qfilter);
                boolean isSucc = cancelCFItem(fidQF, subVids);
                if (!result) {
                    result = isSucc;
                }
                subVids.clear();
            }
        }
        if (subVids.size() > 0) {
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(qfilter);
            boolean isSucc = cancelCFItem(fidQF, subVids);
            if (!result) {
                result = isSucc;
            }
        }
        return result;
    }

    /**
     * 取消指定凭证的现金流量行
     * @param qfilter 过滤条件
     * @return 是否有相关操作
     */
    private boolean cancelCFItem(QFilter qfilter, Set<Long> voucherIds) {

        boolean isSucc = false;
        Set<String> bookIds = new HashSet<>(10);//账簿id
        Set<Long> vouIds = new HashSet<>(10);//凭证的id
        List<Object[]> paramList = new ArrayList<>(16);
        List<Object[]> vchParams = new ArrayList<>(16);//凭证cf状态
        List<Object[]> entryParams = new ArrayList<>(16);//分录信息
        Map<Long, List<Long>> dataMap = new HashMap<>(16);//<凭证，<分录id>>
        checkParam(qfilter);
        boolean hasAuditVchs = false;
        long orgId = (long) this.getFilterValue("org.id");
        long bookTypeId = (long) this.getFilterValue("booktype.id");

        String opertion = "cancelCFItem";

        // Every voucher of the batch must be locked; if any lock fails, the locks taken are
        // released and nothing is changed.
        Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
        if (voucherIds.size() != lockIds.size()) {
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            this.getView().showTipNotification(
                    ResManager.loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        // Rows come sorted by voucher id, one per entry, so a voucher's entries arrive together
        // and are gathered into one list. Vouchers whose period and status do not allow cash flow
        // changes are skipped and reported once at the end.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fi.gl.MainDesignate.cancelCF",
                "gl_voucher", "id, billstatus, entries.id, period", qfilter.toArray(), "id");) {
            List<Long> entryIds = new ArrayList<Long>(10);
            long voucherId = 0;
            for (Row r : ds) {
                if (!GLUtil.isCurrentVoucherAllowModifyCF(orgId, bookTypeId, r.getLong("period"),
                        r.getString("billstatus"))) {
                    hasAuditVchs = true;
                    continue;
                }
                // When the voucher id changes a new list starts; with more than 200 vouchers
                // pending they go to batchCalVoucherStatus with "1" before the new voucher is
                // added, keeping each batch bounded.
                if (voucherId != 0 && r.getLong("id") != voucherId) {
                    entryIds = new ArrayList<>(10);
                    if (dataMap.size() > 200) {
                        CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "1",
                                bookIds, paramList, vchParams, entryParams, vouIds);
                        dataMap.clear();
                        isSucc = true;
                    }
                }
                voucherId = r.getLong("id");
                dataMap.put(voucherId, entryIds);
                if (r.getLong("entries.id") != 0) {
                    entryIds.add(r.getLong("entries.id"));
                }
            }
            if (dataMap.size() > 0) {
                CashFlowItemHelperNew.batchCalVoucherStatus(dataMap, "1",
                        bookIds, paramList, vchParams, entryParams, vouIds);
                isSucc = true;
            }

            // 保存数据
            CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vouIds);

        }
        finally {
            // Locks are released and balances recalculated for the touched books even when the
            // query or save throws.
            MutexRequireHelper.batchRelease("gl_voucher", lockIds, opertion);
            if (!bookIds.isEmpty()) {
                CashFlowItemHelperNew.calBal(bookIds);
            }
        }
        if (hasAuditVchs) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            "已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的现金流量项目。", "MainDesignateEdit_27",
                            "fi-gl-formplugin", new Object[0]));
        }
        return isSucc;
    }

    private QFilter getCfItemQFilter(String entry, int curIndex, String type) {
        FilterContext filterContext = this.getFilterContextFromPageCache();
        QFilter qfilter = filterContext.getqFilter();
        // Narrows the page-cache filter by the row's account, item and unhandled flag.
        dealVoucherFilter(qfilter, entry, curIndex, true);
        // 辅助项标识_辅助项id
        if (type.startsWith("3")) {
            String exp = null;
            // Assistant types carry their group id after the underscore: "31_<id>" filters on the
            // entry assistant group, "32_<id>" on the main cash flow assistant group.
            String[] types = type.split("_");
            if (type.startsWith("31")) {
                exp = "entries.assgrp";
            } else {
                exp = "entries.maincfassgrp";
            }
            // 根据辅助项id过滤
            qfilter.and(new QFilter(exp, "=", GLUtil.transferStr2Long(types[1])));
        }
        return qfilter;
    }

    /**
     * 收回指定的分录
     * @param entry
     * @param curIndex
     */
    private void fold(String entry, int curIndex) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        int level = (int) model.getValue(prefix + LEVEL, curIndex);
        int count = (int) model.getValue(prefix + COUNT, curIndex);
        // Rows to delete are this row's count plus the counts of the deeper rows that follow.
        // Example: a row at 5 with count 2, a child at 6 with count 1 and rows 7 and 8 with count
        // 0 gives 3, so rows 8, 7 and 6 go bottom-up and indices stay valid.
        count += this.getDisplayCount(model, curIndex, entry, prefix, level);
        // 删掉原结构
        for (int i = count + curIndex; i > curIndex; i--) {
            model.deleteEntryRow(entry, i);
        }
        model.setValue(prefix + COUNT, 0, curIndex);
        model.updateCache();
    }

    /**
     * 获取展开数据的总和, 用于删除展开的数据
     * @param model
     * @param curIndex 当前行(非辅助项，为非现金科目所在行)
     * @param entry
     * @param prefix
     * @param curLevel
     * @return
     */
    private int getDisplayCount(IDataModel model, int curIndex, String entry, String prefix, int curLevel) {
        int size = model.getEntryRowCount(entry);
        int num = 0;
        // Stops at the first row that is not deeper than curLevel, so only this row's subtree is
        // summed.
        for (int i = curIndex + 1; i < size; i++) {
            // 根据父亲level所属孩子的展开数量删除在i后面的所有同层级以下的孩子
            if (curLevel < (int) model.getValue(prefix + LEVEL, i)) {
                num += (int) model.getValue(prefix + COUNT, i);
            } else {
                break;
            }
        }
        return num;
    }

    /**
     * 逐层分析指定分录刷新层级金额
     * @param entry
     * @param curIndex 当前行
     */
    private void updateAccountAmt(String entry, int curIndex) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        int curLevel = (int) model.getValue(prefix + LEVEL, curIndex);
        //科目分录的层级
        int acctIndexS = getAcctIndexS(entry, curIndex, 0);
        for (int i = curIndex; i >= acctIndexS; i--) {
            int level = (int) model.getValue(prefix + LEVEL, i);
            //当前行或者金额遇到比当前层级小的金额会变化
            if (i == curIndex || level < curLevel) {
                BigDecimal amt = BigDecimal.ZERO;
                Map<String, PresetCashFlowDesignateNew> stringCashFlowDesignateMap = buildCFItemData(entry, i);
                for (Map.Entry<String, PresetCashFlowDesignateNew> stringCashFlowDesignateEntry : stringCashFlowDesignateMap
                        .entrySet()) {
                    CashFlowDesignate value = stringCashFlowDesignateEntry.getValue();
                    amt = amt.add(value.getDcAmt());
                }
                model.setValue(prefix + AMT, amt, i);
            }
        }
    }

    /**
     * 展开指定当前行的现金流项目
     * @param entry
     * @param curIndex 当前行
     */
    private void showCashFlowItem(String entry, int curIndex) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Re-expands the row by main cash flow item; children are written as non-cash rows (cftype
        // "2") whatever the row's own cftype.
        IDataModel model = this.getModel();
        //构建分组数据
        Map<String, PresetCashFlowDesignateNew> map = buildCFItemData(entry, curIndex);
        //更新或者插入行
        updateModel(entry, prefix, model, curIndex, map, "2");
    }

    /**
     * 展开指定当前行的现金流项目
     * @param entry
     * @param curIndex 当前行
     * @return 指定当前行的现金流项目
     */
    private Map<String, PresetCashFlowDesignateNew> buildCFItemData(String entry, int curIndex) {
        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        String cftype = (String) model.getValue(prefix + CFTYPE, curIndex);
        String acctNo = (String) model.getValue(prefix + ACCTNO, curIndex);
        String cfNo = (String) model.getValue(prefix + CFNO, curIndex);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, curIndex);
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, curIndex);
        FilterContext filterContext = this.getFilterContextFromPageCache();
        // Narrows the page filter to the row's side, type, account, item and unhandled flag and
        // groups the summed lines with buildCFItem; the dataset is closed even if grouping throws.
        dealSumFilter(filterContext, prefix, cftype, acctNo, cfNo, isnotdeal, isdetailact);
        DataSet ds = null;
        try {
            ds = CashFlowSumHelper.getDesignDataSet(filterContext);
            if (entry.equals("debitentry")) {
                ds = ds.addField("amount", "amt");
            } else {
                // Credit lines with an item keep their amount; credit lines without one are
                // negated.
                ds = ds.addField("case when cfitem!=0 then amount else -amount end", "amt");
            }
            map = buildCFItem(ds, prefix, acctNo, cfNo, isnotdeal, isdetailact);
        }
        finally {
            if (null != ds) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 按辅助项分组
     * @param ds 按辅助项分组的DataSet
     * @param assgrpField 辅助项字段名称
     * @param assgrptype 辅助项标记
     * @param acctNo 科目标记
     * @param cfNo 现金分类标记
     * @param isnotdeal 未处理的标记
     * @param isdetailact 明细标记
     * @return 以CashFlowDesignate值构建的分录Map
     */
    private Map<String, PresetCashFlowDesignateNew> buildAssgrpItem(DataSet ds, String assgrpField, String assgrptype,
            String acctNo, String cfNo, Boolean isnotdeal, Boolean isdetailact) {
        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        List<Long> assgrpId = new ArrayList<>(16);
        for (Row row : ds) {
            // Lines with no group id fall under the non-assistant label; each group sums amt and
            // collects voucher ids, which become the cached ids of its row.
            String key = row.getLong(assgrpField) != 0 ? row.getString(assgrpField) : getNonassgrp();
            PresetCashFlowDesignateNew cf = null;
            if (map.get(key) == null) {
                if (!getNonassgrp().equals(key)) {
                    assgrpId.add(Long.valueOf(key));
                }
                Set<Long> set = new HashSet<>(16);
                set.add(row.getLong("id"));
                cf = new PresetCashFlowDesignateNew();
                map.put(key, cf);
                cf.setAmt(row.getBigDecimal("amt"));
                cf.setName(key);
                cf.setSumLogIds(set);
                cf.setAcctNo(acctNo);
                cf.setCfNo(cfNo);
                cf.setIsNotDeal(isnotdeal);
                cf.setIsDetailAct(isdetailact);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
                cf.getSumLogIds().add(row.getLong("id"));
            }
        }
        //查询辅助项
        DynamicObjectCollection col = QueryServiceHelper.query("gl_assist", "id,assvals",
                new QFilter[] { new QFilter("id", "in", assgrpId) });

        Map<String, Set<Object>> flexfieldMap = new HashMap<>(16);
        for (DynamicObject obj : col) {
            JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
            for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
                Set<Object> values = flexfieldMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(10));
                values.add(entry.getValue());
            }
        }

        QFilter q = new QFilter("flexfield", "in", flexfieldMap.keySet());
        DynamicObjectCollection asstacttypes = QueryServiceHelper.query("bd_asstacttype",
                "flexfield,number,name,valuetype,valuesource,assistanttype", new QFilter[] { q });

        Map<String, Set<Object>> asstactVMap = new HashMap<>(16);
        Map<String, String> asstactNMap = new HashMap<>(16);
        Map<String, String> relationMap = new HashMap<>(16);

        for (DynamicObject asstacttype : asstacttypes) {
            String valuetype = asstacttype.getString("valuetype");
            String flexfield = asstacttype.getString("flexfield");
            String flexName = asstacttype.getString("name");
            String formid = "";
            //辅助项来至其他表时	
            if ("1".equals(valuetype) || "3".equals(valuetype)) {
                formid = asstacttype.getString("valuesource");
            } else if ("2".equals(valuetype)) {
                formid = "bos_assistantdata_detail";
            }
            if (!StringUtils.isBlank(formid)) {
                Set<Object> list = asstactVMap.computeIfAbsent(formid, k -> new HashSet<>(10));
                Set<Object> values = flexfieldMap.get(flexfield);
                list.addAll(values);
                for (Object value : values) {
                    relationMap.put(flexfield + "-" + value, formid + "-" + value);
                }
            }
            asstactNMap.put(flexfield, flexName);
        }
        // 辅助项对应的辅助资料
        Map<String, String> asstactDataNMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Object>> entry : asstactVMap.entrySet()) {
            String formId = entry.getKey();
            // Each form's name property comes from its metadata, so names are queried with one
            // call per form.
            String nameProperty = ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(formId))
                    .getNameProperty();
            DynamicObjectCollection asstactDatas = QueryServiceHelper.query(formId,
                    String.join(",", "id", nameProperty), new QFilter[] { new QFilter("id", "in", entry.getValue()) });
            for (DynamicObject data : asstactDatas) {
                asstactDataNMap.put(formId + "-" + data.getString("id"), data.getString(nameProperty));
            }
        }

        Map<String, String> newName = new HashMap<>(col.size());
        // 通过辅助资料的名称构建现金科目
        for (DynamicObject obj : col) {
            // The display name has one "flexfield name:value" line per key; groups without an
            // assist record keep their label and get type marker plus "_0".
            StringBuilder itemsStr = new StringBuilder();
            JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));
            for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
                String flexName = asstactNMap.get(entry.getKey());
                String relation = relationMap.get(entry.getKey() + "-" + entry.getValue());
                if (relation == null) {
                    itemsStr.append(flexName).append(':').append(entry.getValue()).append(" \n");
                } else {
                    String asstactDataName = asstactDataNMap.get(relation);
                    itemsStr.append(flexName).append(':').append(asstactDataName).append(" \n");
                }
                newName.put(obj.getString("id"), itemsStr.toString());
            }
        }
        for (Map.Entry<String, PresetCashFlowDesignateNew> c : map.entrySet()) {
            String key = c.getKey();
            CashFlowDesignate value = c.getValue();
            //没找到就是非核算项目了，现金和未处理要按分层级的最后一级的现金流量项目的逻辑来处理，需要重要编号特意给个0
            if (newName.get(key) != null) {
                value.setName(newName.get(key));
                value.setType(assgrptype + "_" + key);
            } else {
                value.setType(assgrptype + "_" + 0);
            }
        }
        return map;
    }

    private Map<String, PresetCashFlowDesignateNew> buildCFItem(DataSet ds, String prefix, String acctNo, String cfNo,
            Boolean isnotdeal, Boolean isdetailact) {
        // 包括现金和非现金
        // 非现金科目判断正负号
        BigDecimal dc = BigDecimal.ONE;
        // On the credit side dcAmt takes an extra sign flip.
        if (prefix.equals("credit")) {
            dc = dc.negate();
        }

        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        for (Row row : ds) {
            Long maincfitemId = row.getLong("cfitem");
            BigDecimal cfDc = BigDecimal.ONE;
            String key;
            // Lines with an item group under "number_name"; lines without one group under the
            // unhandled label with an empty item number and the unhandled flag. cfNo and isnotdeal
            // are overwritten per line, but only the first line of a group stores them.
            if (maincfitemId != 0) {
                DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, maincfitemId);
                if (cfItem != null && "o".equals(cfItem.getString("direction"))) {
                    cfDc = cfDc.negate();
                }

                String maincfnumber = cfItem == null ? "" : cfItem.getString("number");
                String maincfname = cfItem == null ? "" : cfItem.getString("name");
                key = maincfnumber + "_" + maincfname;
                cfNo = maincfnumber;
                isnotdeal = Boolean.FALSE;
            } else {
                key = getUnhandle();
                cfNo = "";
                isnotdeal = Boolean.TRUE;
            }

            //真实金额
            BigDecimal amt = row.getBigDecimal("amt");
            BigDecimal dcAmt = amt;
            // dcAmt is amt times -1 when the item's direction is "o", and times -1 again on the
            // credit side. Example: a credit line of 50 on an "o" item gives 50 × -1 × -1 = 50,
            // and amt keeps the raw 50.
            if (maincfitemId != 0) {
                // 多方向项目，反向取负的
                dcAmt = amt.multiply(cfDc).multiply(dc);
            }

            PresetCashFlowDesignateNew cf = null;
            if (null == map.get(key)) {
                cf = new PresetCashFlowDesignateNew();
                map.put(key, cf);
                cf.setAmt(amt);
                cf.setDcAmt(dcAmt);
                cf.setName(key);
                cf.setType("2");
                cf.setAcctNo(acctNo);
                cf.setCfNo(cfNo);
                cf.setIsNotDeal(isnotdeal);
                cf.setIsDetailAct(isdetailact);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(amt));
                cf.setDcAmt(cf.getDcAmt().add(dcAmt));
            }
        }

        return map;
    }

    /**
     * 展示科目
     * 
     * @param entry 当前选中的
     */
    private void showAcct(String entry) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(entry);
        showAcct(entry, index);
    }

    /**
    * 展示科目.
    * 
     * @param entry 当前选中的
     * @param index 当前行（或指定行）
     */
    private void showAcct(String entry, int index) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        // Regroups by account and writes the children with the row's own cftype, so cash rows
        // expand into cash rows.
        IDataModel model = this.getModel();
        // 是否非现金科目
        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        // 非现金类科目分组
        Map<String, PresetCashFlowDesignateNew> map = buildAcctCFitemData(entry, index);
        if (DebugTrace.enable()) {
            logger.info("[T_preset]buildAcctCFitemData_map.size:{}, map:{}", map.size(), map);
        }
        // 根据类型，更新数据
        updateModel(entry, prefix, model, index, map, cftype);
    }

    /**
     * 展示科目.
     * 
     * @param entry 当前选中的
     * @param index 当前行（或指定行）
     * @return 根据科目与现金流量项的FilterContext计算的分组结果
     */
    private Map<String, PresetCashFlowDesignateNew> buildAcctCFitemData(String entry, int index) {
        // 借/贷
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        String acct = (String) model.getValue(prefix + ACCT, index);
        Map<String, PresetCashFlowDesignateNew> map = null;
        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        String type = (String) model.getValue(prefix + TYPE, index);
        String acctNo = (String) model.getValue(prefix + ACCTNO, index);
        String cfNo = (String) model.getValue(prefix + CFNO, index);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, index);
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, index);
        FilterContext filterContext = this.getFilterContextFromPageCache();
        dealSumFilter(filterContext, prefix, cftype, acctNo, cfNo, isnotdeal, isdetailact);
        DataSet ds = CashFlowSumHelper.getDesignDataSet(filterContext);
        if (prefix.equals("debit")) {
            ds = ds.addField("amount", "amt");
        } else {
            ds = ds.addField("case when cfitem != 0 then amount else -amount end", "amt");
        }
        // Cash rows sum the raw amount per account id; non-cash rows use the signed amt with item
        // direction applied.
        if ("1".equals(cftype.trim())) { // 现金类
            map = buildCashAcctMap(ds, acctNo, cfNo, isnotdeal);
        } else {// 非现金类
            map = buildUnCashAcctMap(ds, prefix, acctNo, cfNo, isnotdeal);
        }
        // Item rows pass the literal "cftype", which has no underscore, so grouping starts at tree
        // level 1; account rows pass their "number_name" label, so grouping goes one level below
        // that account.
        if ("2".equals(type)) {
            map = computeCashFlowAccount("cftype", map);
        } else {
            map = computeCashFlowAccount(acct, map);
        }
        return map;
    }

    /**
     * 将科目根据指定层级进行合并.
     * 
     * @param acct 科目树路径 ,树路径分割符 1_1_1
     * @param map 根据科目与现金流量项的FilterContext计算的分组结果
     * @return 根据指定层级合并的结果map
     */
    private Map<String, PresetCashFlowDesignateNew> computeCashFlowAccount(String acct,
            Map<String, PresetCashFlowDesignateNew> map) {
        long computeCashFlowAccountStart = System.currentTimeMillis();
        Map<Object, TreeNode> accIdMap = getAccountMap();
        Map<String, PresetCashFlowDesignateNew> newMap = new LinkedHashMap<>();
        String[] s = acct.split("_");
        int level = 0;
        // The target level is one below the account whose number equals s[0], found among the
        // ancestors of the first map entry that has it. Example: acct "1001_Cash" with 1001 at
        // level 1 gives level 2.
        if (s.length != 1) {
            for (Map.Entry<String, PresetCashFlowDesignateNew> entry : map.entrySet()) {
                Long id = Long.valueOf(entry.getKey());
                TreeNode node = accIdMap.get(id);
                TreeNode nodeL = getNodeByLevel(node, s[0]);
                if (null == nodeL) {
                    continue;
                }
                level = (int) nodeL.getPropValue("level") + 1;
                break;
            }
        } else {
            level = 1;
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]print cashFlowDesignate map keySet: " + map.keySet());
        }
        // Each account id climbs to its ancestor at the target level; accounts shallower than that
        // level are dropped. Entries with the same ancestor merge under its master id: the first
        // value is renamed to that ancestor and kept, and only amt is summed into it. isDetailAct
        // is true when the account itself sits at that level.
        for (Map.Entry<String, PresetCashFlowDesignateNew> entry : map.entrySet()) {
            Long id = Long.valueOf(entry.getKey());
            TreeNode node = accIdMap.get(id);
            node = getNodeByLevel(node, level);
            if (node == null) {
                logger.info(String.format("getNodeByLevel() return null! node=%s,level=%s", node, level));
                continue;
            }
            PresetCashFlowDesignateNew value = entry.getValue();
            String name = node.getPropValue("number") + "_" + node.getPropValue("name");
            value.setName(name);
            value.setLevel((int) node.getPropValue("level") + "");
            value.setAcctNo((String) node.getPropValue("number"));
            value.setIsDetailAct(id == node.getId());
            String idKey = String.valueOf(node.getMasterId());
            newMap.compute(idKey, (k, v) -> {
                if (v == null) {
                    return value;
                } else {
                    v.setAmt(v.getAmt().add(value.getAmt()));
                    return v;
                }
            });
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]print cashFlowDesignate newmap keySet: " + newMap.keySet());
        }
        long computeCashFlowAccountEnd = System.currentTimeMillis();
        logger.info("[T_preset]computeCashFlowAccount_cost: {} ms", computeCashFlowAccountEnd
                - computeCashFlowAccountStart);
        return newMap;
    }

    /**
     * 根据科目获取指定层级
     * 
     * @param node 科目的基元
     * @param acct 科目树路径 ,树路径分割符 1_1_1
     * @return 该科目指定层级父科目（含自己）
     */
    private TreeNode getNodeByLevel(TreeNode node, String acct) {
        // Climbs parents until a node's number equals acct; null once the root is passed without a
        // match.
        String number = (String) node.getPropValue("number");
        if (number.equals(acct)) {
            return node;
        } else {
            if (null != node.getParent()) {
                return getNodeByLevel(node.getParent(), acct);
            } else {
                return null;
            }
        }
    }

    /**
     * 根据科目获取指定层级
     * 
     * @param node 科目的基元
     * @param level 层级
     * @return 该科目指定层级父科目（含自己）
     */
    private TreeNode getNodeByLevel(TreeNode node, int level) {
        // Climbs while the node is deeper than level; null for a null node or one already
        // shallower.
        if (null == node) {
            return null;
        }
        int nodeLevel = (int) node.getPropValue("level");
        if (nodeLevel == level) {
            return node;
        } else {
            if (nodeLevel > level) {
                return getNodeByLevel(node.getParent(), level);
            } else {
                return null;
            }
        }
    }

    /**
     * 根据科目获取顶层
     * 
     * @param node 科目的基元
     * @return
     */
    private TreeNode getParentNode(TreeNode node) {
        // Returns the top of the node's parent chain.
        if (null != node.getParent()) {
            return getParentNode(node.getParent());
        } else {
            return node;
        }
    }

    /**
     * 根据科目Id获取顶层非根科目的number值
     * 
     * @param acctId 科目id
     * @return 科目顶层非根科目的number值
     */
    private String getTopAcct(Long acctId) {
        // Number of the top node of the account's tree, which getAcctIndexS compares with row
        // number parts.
        Map<Object, kd.fi.gl.dataset.TreeNode> accIdMap = this.getAccountMap();
        TreeNode nodeCur = accIdMap.get(acctId);
        TreeNode node = getParentNode(nodeCur);
        return (String) node.getPropValue("number");
    }

    /**
     * 计算层级，仅现金科目更新用
     * 
     * @param entry 当前选中的
     * @param prefix 借贷标志
     * @param index 当前行（或指定行）
     * @param cftype 现金科目
     * @param type 现金科目
     * @return 层级
     */
    private int calculateLevelre(String entry, String prefix, int index, String cftype, String type) {
        IDataModel model = this.getModel();
        // A child of a levelre 1 row gets 2. Otherwise children keep the parent's levelre when
        // their cftype and type match the parent row's, and one more when they differ. Example: an
        // account row with levelre 2 and type "1" expanded by item (type "2") gives children
        // levelre 3.
        int preLevelre = (int) model.getValue(prefix + LEVELRE, index);
        if (preLevelre == NumberUtils.INTEGER_ONE) {
            return NumberUtils.INTEGER_TWO;
        }
        // 该科目层级
        String cftypeold = (String) model.getValue(prefix + CFTYPE, index);
        String typeold = (String) model.getValue(prefix + TYPE, index);
        // 总科目为非现金科目并且更新后的分录与之前分录相同，层级相同
        if (cftypeold.equals(cftype) && typeold.equals(type)) {
            return preLevelre;
        } else {
            return preLevelre + 1;
        }
    }

    /**
     * 非现金类科目指定
     * 
     * @param entry 当前选中的
     * @param prefix 借贷标志
     * @param model 科目基本数据
     * @param index 该数据的index
     * @param map 计算的到借/贷的金额
     * @param cftype 现金/非现金 表头
     */
    private void updateModel(String entry, String prefix, IDataModel model, int index,
            Map<String, PresetCashFlowDesignateNew> map, String cftype) {
        // 记录当前行与选中行，便于排查下标越界
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        EntryGrid entryGrid = this.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        logger.info(
                "[T_preset]detected_indexOutOfBound: entry: {}, index: {}, entryCurrentRowIndex: {}, selectRows: {}",
                entry, index, entryCurrentRowIndex,
                selectRows == null ? "null" : Arrays.stream(selectRows).boxed().collect(Collectors.toList()));

        // An empty grouping leaves the rows as they are and only reselects the row.
        if (map != null && map.size() > 0) {
            // 当前level
            int level = (int) model.getValue(prefix + LEVEL, index);
            // 缓存dataEntity
            model.getDataEntity(true);
            // 展开的数量
            int count = (int) model.getValue(prefix + COUNT, index);
            // 删除展开行的数量
            count += this.getDisplayCount(model, index, entry, prefix, level);
            // 内存凭证id缓存数据
            Map<Long, Set<Long>> keyToVoucherIds = this.getCache();
            // 标记为替换上级现金流量时，删除当前行并上移一级
            String updatesuperiorcf = this.getPageCache().get("issuperiorcf");
            // When the issuperiorcf flag is set, it is reset and the row itself is deleted, so the
            // new children go in at its level after the row above; its existing children are not
            // removed in this branch.
            if (StringUtils.isNotEmpty(updatesuperiorcf) && Boolean.parseBoolean(updatesuperiorcf)) {
                this.getPageCache().put("issuperiorcf", Boolean.FALSE.toString());
                keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + INFO, index).toString()));
                model.deleteEntryRow(entry, index);
                level -= 1;
                index -= 1;
            } else {
                // 删除原结构
                for (int i = count + index; i > index; i--) {
                    // Deletes bottom-up and drops each deleted row's cached voucher ids by its
                    // info key.
                    keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + INFO, i).toString()));
                    model.deleteEntryRow(entry, i);
                }
            }
            model.setValue(prefix + COUNT, 0, index);
            // Count becomes the number of groups, that is, the direct children about to be
            // inserted.
            model.setValue(prefix + COUNT, map.size(), index);

            level += 1; // 科目实例级别比现金实例级别大1

            int lastIndex = index;//记录最后一个分录位置，方便更新操作列使用
            List<Map.Entry<String, PresetCashFlowDesignateNew>> list = new ArrayList<>(map.entrySet());
            // Children go in name order; ids are drawn in one batch and matched to children by
            // position, each mapped in the cache to its group's voucher ids, which getCacheSumIds
            // reads later for assistant rows.
            list.sort(Comparator.comparing(e -> e.getValue().getName()));

            long[] infoKey = batchGenGlobalIds(list.size());
            int keyIndex = 0;
            // cf的Map扁平化到entries
            for (Map.Entry<String, PresetCashFlowDesignateNew> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                keyToVoucherIds.put(infoKey[keyIndex], c.getSumLogIds());
                keyIndex++;
            }
            this.putCache(keyToVoucherIds);
            keyIndex = 0;

            // levelre is worked out once, from the first sorted child's type, and shared by every
            // child.
            int levelre = calculateLevelre(entry, prefix, lastIndex, cftype, list.get(0).getValue().getType());

            for (Map.Entry<String, PresetCashFlowDesignateNew> entryMap : list) {
                PresetCashFlowDesignateNew c = entryMap.getValue();
                Map<String, Object> rowData = new HashMap<>();
                rowData.put(AMT, c.getAmt());
                rowData.put(LEVEL, level);
                rowData.put(LEVELRE, levelre);
                rowData.put(ACCT, c.getName());
                rowData.put(ACCTID, entryMap.getKey());
                rowData.put(INFO, Long.toString(infoKey[keyIndex]));
                rowData.put(CFTYPE, cftype);
                rowData.put(TYPE, c.getType());
                rowData.put(ACCTNO, c.getAcctNo());
                rowData.put(CFNO, c.getCfNo());
                rowData.put(ISNDEAL, c.getIsNotDeal());
                rowData.put(ISDETAILACT, c.getIsDetailAct());
                rowData.put(COUNT, 0);

                // Inserting at index + 1 each time keeps the children contiguous and sorted right
                // after the parent.
                index++;
                addNewEntryRow(entry, prefix, index, rowData);
                keyIndex++;
            }
            // Refreshes the parent row's operation buttons on the client, since its count has
            // changed.
            flushLashtoptionColumn(entry, lastIndex);
        }
        model.updateCache();
        EntryGrid eg = this.getControl(entry);
        // Selects the last inserted child, or the original row when nothing was inserted.
        eg.selectRows(index);

    }

    /**
     * 刷新指定分组的操作列
     * @param entryKey 借贷标记
     * @param lastIndex 最后一个分录的位置
     */
    private void flushLashtoptionColumn(String entryKey, int lastIndex) {
        IDataModel model = this.getModel();
        // 借/贷操作列名称
        String opCols = entryKey.equals(ENTRY_D) ? "operationcolumnd" : "operationcolumnc";
        // 借/贷标记
        String prefix = entryKey.equals(ENTRY_D) ? "debit" : "credit";
        OperationColumn operationColum = this.getControl(opCols);
        List<OperationColItem> operationColItems = operationColum.getOperationColItems();
        //更新操作之前，缓存数量，删除后数量才是正确的
        DynamicObject obj = model.getEntryRowEntity(entryKey, lastIndex);
        boolean[] ocim = makeOperationColItems(obj, prefix);
        Set<Map<String, Object>> itemspropSet = new HashSet<>(operationColItems.size());
        itemspropSet.add(itemsprops(operationColItems.get(0).getOperationKey(), ocim[0]));
        itemspropSet.add(itemsprops(operationColItems.get(1).getOperationKey(), ocim[1]));
        itemspropSet.add(itemsprops(operationColItems.get(2).getOperationKey(), ocim[2]));
        itemspropSet.add(itemsprops(operationColItems.get(3).getOperationKey(), ocim[3]));
        itemspropSet.add(itemsprops(operationColItems.get(4).getOperationKey(), ocim[4]));
        itemspropSet.add(itemsprops(operationColItems.get(5).getOperationKey(), ocim[5]));
        Map<String, Object> columnp = new HashMap<>();
        columnp.put("k", opCols);
        columnp.put("r", lastIndex);
        columnp.put("v", itemspropSet);
        List<Map<String, Object>> kList = new ArrayList<>(1);
        kList.add(columnp);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", entryKey);
        dataMap.put("fieldstates", kList);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    private Map<String, Object> itemsprops(String opk, boolean visible) {
        Map<String, Object> map = new HashMap<>();
        map.put("opk", opk);
        map.put("visible", visible);
        return map;
    }

    /**
     * 建立默认的科目实体
     * leve的1的合计
     * @param ds 镜像
     * @param acctNo 科目编码
     * @param cfNo 现金流量编码
     * @param isnotdeal 是否未处理状态
     * @return 分录信息
     */
    private Map<String, PresetCashFlowDesignateNew> buildCashAcctMap(DataSet ds, String acctNo, String cfNo,
            Boolean isnotdeal) {
        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        // Groups by account id and sums the raw amount; the name is the id string until
        // computeCashFlowAccount renames it, and the detail flag is left unset here.
        for (Row row : ds) {
            String key = String.valueOf(row.getLong("account"));
            BigDecimal amt = row.getBigDecimal("amount");
            PresetCashFlowDesignateNew cf = map.get(key);
            if (cf == null) {
                cf = new PresetCashFlowDesignateNew();
                map.put(key, cf);
                cf.setAmt(amt);
                cf.setName(key);
                cf.setType("1");
                cf.setAcctNo(acctNo);
                cf.setCfNo(cfNo);
                cf.setIsNotDeal(isnotdeal);
            } else {
                cf.setAmt(cf.getAmt().add(amt));
            }
        }
        return map;
    }

    /**
     * 建立默认的非现金实体
     * 
     * @param ds 镜像
     * @param prefix 借贷标志
     * @param acctNo 科目编码
     * @param cfNo 现金流量编码
     * @param isnotdeal 是否未处理状态
     * @return Map实体信息
     */
    private Map<String, PresetCashFlowDesignateNew> buildUnCashAcctMap(DataSet ds, String prefix, String acctNo,
            String cfNo, Boolean isnotdeal) {

        Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
        for (Row row : ds) {
            String name = row.getString("number") + '_' + row.getString("name");
            String key = String.valueOf(row.getLong("account"));
            PresetCashFlowDesignateNew cf = null;

            //需要按多方向的负数分开处理了
            BigDecimal amt = row.getBigDecimal("amt");
            Long maincfitemId = row.getLong("cfitem");
            BigDecimal realAmt;
            if (maincfitemId == 0) {
                realAmt = amt;
            } else {
                // 非现金科目判断正负号
                BigDecimal dc = BigDecimal.ONE;
                if (prefix.equals("credit")) {
                    dc = dc.negate();
                }
                DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, maincfitemId);
                BigDecimal cfDc = BigDecimal.ONE;
                if (cfItem != null && "o".equals(cfItem.getString("direction"))) {
                    cfDc = cfDc.negate();
                }
                realAmt = amt.multiply(cfDc).multiply(dc);
            }

            if (map.get(key) == null) {
                cf = new PresetCashFlowDesignateNew();
                map.put(key, cf);
                cf.setAmt(realAmt);
                cf.setName(name);
                cf.setType("1");
                cf.setAcctNo(acctNo);
                cf.setCfNo(cfNo);
                cf.setIsNotDeal(isnotdeal);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(realAmt));
            }
        }
        if (DebugTrace.enable()) {
            logger.info("[T_preset]buildAcctMap map keyset: " + map.keySet());
        }
        return map;
    }

    /**
     * 现金/非现金科目查询
     * 
     * @param filterContext 过滤条件封装
     * 
     */
    @Override
    protected void doQuery(FilterContext filterContext) {
        long doqueryStart = System.currentTimeMillis();
        QFilter qFilter = filterContext.getqFilter();

        // Without a base filter nothing is queried and the grids keep their rows.
        if (qFilter == null) {
            logger.error("filterContext.getqFilter() return null!");
            return;
        } else {
            logger.info("[T_preset]doQuery qFilter: {}", filterToString(qFilter));
        }

        // Cash and main-item sums are read together and split into four totals: debit cash, credit
        // cash, debit non-cash, credit non-cash.
        filterContext.setTypes(new String[] { CashStatusType.CASHITEM.getValue(), CashStatusType.MAINITEM.getValue() });
        DataSet ds = CashFlowSumHelper.getDesignDataSet(filterContext);

        BigDecimal[] cash = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };

        long time = System.currentTimeMillis();
        int i = 0;
        long groupEnd = 0;
        boolean exisC2 = false;
        boolean exisC3 = false;
        for (Row row : ds) {
            if (i == 0) {
                groupEnd = System.currentTimeMillis();
                logger.info("[T_preset]dataset group sum cost : {} ms", groupEnd - time);
            }
            BigDecimal amount = row.getBigDecimal("amount");
            String type = row.getString("type");
            String dc = row.getString("dc");
            //顺序为借方现金、贷方现金、借方非现金、贷方非现金
            if (CashStatusType.CASHITEM.getValue().equals(type)) {
                // dc "1" marks debit lines; any other value counts as credit.
                if ("1".equals(dc)) {
                    cash[0] = cash[0].add(amount);
                } else {
                    cash[1] = cash[1].add(amount);
                }
            } else {
                Long cfitem = row.getLong("cfitem");
                BigDecimal realAmt = BigDecimal.ZERO;
                // Non-cash lines without an item are negated on the credit side; designated lines
                // are multiplied by -1 for direction "o" and by dc parsed as a number, so dc must
                // be numeric text.
                if (cfitem == 0L) {
                    realAmt = "1".equals(dc) ? amount : amount.negate();
                } else {
                    DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, cfitem);
                    BigDecimal cfDc = BigDecimal.ONE;
                    if (cfItem != null && "o".equals(cfItem.getString("direction"))) {
                        cfDc = cfDc.negate();
                    }
                    realAmt = amount.multiply(cfDc).multiply(new BigDecimal(dc));
                }
                if ("1".equals(dc)) {
                    cash[2] = cash[2].add(realAmt);
                    exisC2 = true;
                } else {
                    cash[3] = cash[3].add(realAmt);
                    exisC3 = true;
                }

            }
            i++;
        }
        long foreachEnd = System.currentTimeMillis();
        logger.info("[T_preset]for each cost : {} ms, count: {}", foreachEnd - groupEnd, i);

        // One id per possible summary row, used as that row's info key.
        long[] genClobalids = batchGenGlobalIds(4);

        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_D);
        model.deleteEntryData(ENTRY_C);
        // Cash rows appear only for a nonzero total, non-cash rows whenever any non-cash line was
        // read, even when it sums to zero. On each side the cash row is added before the non-cash
        // row.
        if (cash[0].signum() != 0) {
            setModelValue("1", cash[0], Long.toString(genClobalids[0]), ENTRY_D);
        }
        if (exisC2) {
            setModelValue("2", cash[2], Long.toString(genClobalids[1]), ENTRY_D);
        }
        if (cash[1].signum() != 0) {
            setModelValue("1", cash[1], Long.toString(genClobalids[2]), ENTRY_C);
        }
        if (exisC3) {
            setModelValue("2", cash[3], Long.toString(genClobalids[3]), ENTRY_C);
        }

        this.getView().updateView("creditentry");
        this.getView().updateView("debitentry");

        long doqueryEnd = System.currentTimeMillis();
        logger.info("[T_preset]doquery_cost: {} ms", doqueryEnd - doqueryStart);
    }

    @Override
    protected void doUpdateView() {

    }

    /**
     * 初始化当前分录
     * 
     * @param cftype 现金/非现金
     * @param amt 金额
     * @param infoKey 统计信息
     * @param entry 当前选中的
     */
    private void setModelValue(String cftype, BigDecimal amt, String infoKey, String entry) {
        IDataModel model = this.getModel();
        // Appends a level-1, levelre-1 summary row with the localized cash or non-cash label; type
        // and count are not set.
        model.beginInit();
        // 借贷方标识
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int index = model.createNewEntryRow(entry);
        if ("1".equals(cftype)) {
            model.setValue(prefix + ACCT, getCash(), index);
        } else if ("2".equals(cftype)) {
            model.setValue(prefix + ACCT, getUncash(), index);
        }
        model.setValue(prefix + CFTYPE, cftype, index);
        model.setValue(prefix + AMT, amt, index);
        model.setValue(prefix + INFO, infoKey, index);
        model.setValue(prefix + LEVEL, NumberUtils.INTEGER_ONE, index);
        model.setValue(prefix + LEVELRE, NumberUtils.INTEGER_ONE, index);
        model.endInit();
    }

    /**
     * 现金科目或非现金科目查询
     * 
     * @param qFilter 现金/非现金 表头对应的过滤条件
     * @param isCashAccount 是否现金科目
     * @return
     */
    private DataSet getInitDataSetForV(QFilter qFilter, String selectedFields, boolean isCashAccount) {
        return getInitDataSetForV(qFilter, selectedFields, isCashAccount, null);
    }

    /**
     * 现金科目或非现金科目查询
     * 
     * @param qFilter 现金/非现金 F
     * @param isCashAccount 现金科目
     * @param orderBys 排序
     * @return
     */
    private DataSet getInitDataSetForV(QFilter qFilter, String selectedFields, boolean isCashAccount,
            String orderBys) {
        // Adds the condition that the entry account is among the cash or non-cash account ids for
        // the cached filter.
        Set<Long> filterAccIds = CashFlowDesignateHelper.getCashAccIds(isCashAccount,
                this.getFilterContextFromPageCache());
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(qFilter);
        filters.add(new QFilter("entries.account", "in", filterAccIds));

        return VoucherQueryUtils.queryDataSet(selectedFields, filters.toArray(new QFilter[0]), orderBys, -1);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String id = evt.getCallBackId();
        switch (id) {
            case "designate":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    this.openCashFlowItem();
                }
                break;
            case "preset":
                // Yes applies the preset over existing designations, No only to undesignated
                // lines; closing the box any other way does nothing.
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    // 覆盖已指定的现金流量
                    preset(true);
                } else if (evt.getResult().equals(MessageBoxResult.No)) {
                    // 只处理未指定的现金流量
                    preset(false);
                }
                break;
            case "cancelcf":
                // entrykey was stored by afterDoOperation before the confirm; after a successful
                // cancel the row's item number is reset and the grid is rebuilt around the row.
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    String entry = this.getPageCache().get("entrykey");
                    boolean isSucc = this.cancelCFItem(entry);
                    if (isSucc) {
                        this.setCfNo(entry, 0L);
                        this.reload(entry);
                        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                                "MainDesignateEdit_29", GLApp.instance.formpluginModule(), new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 打开现金流量项目
        if ("openCashFlowItem".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection row = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used.
                long itemId = (long) (row.get(0).getPrimaryKeyValue());
                FilterContext filterContext = this.getFilterContextFromPageCache();
                Set<Long> periodIdSet = GLUtil.getPeriodIdSet(filterContext.buildLookupPeriodDateFilter(),
                        filterContext.getBook().getPeriodTypeId(), true);
                Map<Long, List<Long>> cashFlowItemByPeriodMap = new HashMap<>(periodIdSet.size());
                Boolean isSetAssgrp = Boolean.FALSE;
                // 辅助项维度最高的项目
                int maxAssistSize = 0;
                Long maxAssgrpItemId = itemId;
                // For each period in the lookup range the item version valid there is loaded;
                // periods are grouped by version id, and the version with the most assistant
                // entries is kept, the first one winning ties. Example: versions with 2, 3 and 3
                // entries pick the first with 3.
                for (Long period : periodIdSet) {
                    Optional<CashFlowItemVO> cashFlowItemVO = CashFlowItemHelper.loadSingleForVersion(itemId,
                            filterContext.getOrgId(), period, CashFlowItemVO::getLeaf);
                    if (cashFlowItemVO.isPresent()) {
                        CashFlowItemVO cashFlowItem = cashFlowItemVO.get();
                        cashFlowItemByPeriodMap.compute(cashFlowItem.getId(), (k, v) -> {
                            if (v == null) {
                                v = new ArrayList<>();
                            }
                            v.add(period);
                            return v;
                        });
                        if (!cashFlowItem.getAssistEntryVOS().isEmpty()) {
                            isSetAssgrp = Boolean.TRUE;
                            // 优先使用辅助项维度最高的项目
                            if (maxAssistSize == 0 || maxAssistSize < cashFlowItem.getAssistEntryVOS().size()) {
                                maxAssgrpItemId = cashFlowItem.getId();
                                maxAssistSize = cashFlowItem.getAssistEntryVOS().size();
                            }
                        }
                    }
                }
                // 如果辅助项存在，需要打开辅助项指定界面
                if (isSetAssgrp) {
                    // The modal assistant form gets the item, org, book type and the row's voucher
                    // ids; the period map and item id wait in the page cache for the
                    // openassgrpview callback.
                    FormShowParameter show = new FormShowParameter();
                    show.setFormId("gl_accdesignate_assgrp");
                    show.setCloseCallBack(new CloseCallBack(this, "openassgrpview"));
                    show.setCustomParam("cfid", maxAssgrpItemId);
                    show.setCustomParam("org", filterContext.getOrgId().toString());
                    show.setCustomParam("booktype", filterContext.getBookTypeId().toString());

                    String entry = this.getPageCache().get("entrykey");
                    String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
                    String type = (String) this.getModel().getValue(prefix + TYPE, entryCurrentRowIndex);
                    Set<Long> voucherIds = new HashSet<>(16);
                    // 凭证id
                    if (!type.startsWith("3")) {
                        voucherIds.addAll(getVocherIds(entry, entryCurrentRowIndex));
                    } else {
                        voucherIds.addAll(getCacheSumIds((String) this.getModel().getValue(prefix + INFO,
                                entryCurrentRowIndex)));
                    }
                    show.setCustomParam("voucherid", voucherIds);
                    //向上找非辅助项所在行
                    if (!"1".equals(type)) {
                        // For non-account rows the nearest row above with a numeric account id
                        // supplies acctid, which is sent only for rows past index 1.
                        entryCurrentRowIndex = getRightAcctNumIndex(prefix, entryCurrentRowIndex);
                    }
                    if (entryCurrentRowIndex > 1) {
                        show.setCustomParam("acctid", this.getModel().getValue(prefix + ACCTID, entryCurrentRowIndex));
                    }

                    show.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(show);
                    this.getPageCache().put(CFITEM_PERIOD_MAP, SerializationUtils.serializeToBase64(cashFlowItemByPeriodMap));
                    this.getPageCache().put(CFITEMID, String.valueOf(itemId));
                } else {
                    // 没有辅助项，不用打开辅助项弹框，直接指定
                    this.getPageCache().put(CFITEMID, String.valueOf(itemId));
                    // Without assistant entries the designation runs at once with group id 0 and
                    // no auto filling.
                    Map<String, Object> valueMap = new HashMap<>(2);
                    valueMap.put("assgrpId", 0L);
                    valueMap.put("fillingstrategy", CfItemFillingType.NO_AUTO_FILLED.getCode());
                    setCfItemAssgrp(cashFlowItemByPeriodMap, valueMap, closedCallBackEvent.getActionId());
                }
            }
        } else if ("openassgrpview".equals(closedCallBackEvent.getActionId())) {
            // 更新现金流项目辅助项
            Map<String, Object> valueMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Restores the period map saved before the assistant form opened.
            Map<Long, List<Long>> cashFlowItemByPeriodMap = (Map<Long, List<Long>>) SerializationUtils.deSerializeFromBase64(
                    this.getPageCache().get(CFITEM_PERIOD_MAP));
            setCfItemAssgrp(cashFlowItemByPeriodMap, valueMap, closedCallBackEvent.getActionId());
        }
    }

    protected void setCfItemAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap, Map<String, Object> valueMap,
            String opKey) {
        DebugTrace.action(() -> logger.info("MainDesignateEdit.setCfItemAssgrp:{}", valueMap));
        // A null or empty result, such as the assistant form closing without data, ends here.
        if (Objects.isNull(valueMap) || valueMap.size() == 0) {
            return;
        }
        long assgrpId = (long) valueMap.get("assgrpId");
        String fillingStrategy = (String) valueMap.get("fillingstrategy");
        CfItemFillingType filledType = CfItemFillingType.getFilledType(fillingStrategy);

        String entry = this.getPageCache().get("entrykey");
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = this.getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 现金科目编码
        String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
        valueMap.put("curDescribe", CfItemFilledUtil.getOpDesc(model, prefix, curIndex));
        String type = (String) model.getValue(prefix + TYPE, curIndex);
        FilterContext filterCtx = this.getFilterContextFromPageCache();

        CfItemUpdateResult result = new CfItemUpdateResult();
        // The context carries the current row, its side, the chosen item and group, the period map
        // and a filter narrowed to the row's vouchers; the strategy picked by filling type does
        // the work and records success in result.
        CfItemFilledContext filledCtx = CfItemFilledContext.build()
                .setPageId(this.getView().getPageId())
                .setPageCache(this.getPageCache())
                .setModel(model)
                .setPrefix(prefix)
                .setCurIndex(curIndex)
                .setAcctN(acctN)
                .setFilterContext(filterCtx)
                .setCfItemIdToAssgrpId(Pair.of(Long.parseLong(getPageCache().get(CFITEMID)), assgrpId))
                .setCashFlowItemByPeriodMap(cashFlowItemByPeriodMap)
                .setNewDesignate(true)
                .setFilterNew(getCfItemQFilter(entry, curIndex, type))
                .setResult(result);
        // The shared DesignateContext is marked manual with this filling type before the strategy
        // runs.
        DesignateContext designateCtx = DesignateContext.getOrCreate();
        designateCtx.setManual(true);
        designateCtx.setFillingType(filledType);
        designateCtx.setFilledContext(filledCtx);
        CfItemFilledStrategyFactory.getFilledStrategy(filledType, filledCtx).processCfItemAssgrp();
        if (result.isSuccess()) {
            if (result.isHasAuditVchs()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的现金流量项目。",
                        "MainDesignateEdit_27", "fi-gl-formplugin", new Object[0]));
            }
            result.setResult(true, ResManager.loadKDString("设置成功。", "MainDesignateEdit_28",
                    GLApp.instance.formpluginModule(), new Object[0]));
            // On success the row's item number is set, addCFItem is stored for getCfitemName, and
            // reload moves the branch under the item; addCFItem must be in the cache before reload
            // runs.
            long cfId = Long.parseLong(getPageCache().get(CFITEMID));

            setCfNo(getPageCache().get("entrykey"), cfId);
            getPageCache().put("addCFItem", String.valueOf(cfId));
            reload(getPageCache().get("entrykey"));

            this.getView().showSuccessNotification(result.getMsg());
        } else {
            this.getView().showTipNotification(result.getMsg());
        }

        // The batch log is written on success and failure alike.
        CfItemFilledUtil.addBatchLog(filledCtx, opKey, valueMap);
    }

    /**
     * 从界面根据标记（借/贷）和所在行指定现金流量
     * @param entry 借贷
     * @param cfId 指定的现金流量
     */
    private void setCfNo(String entry, long cfId) {
        IDataModel model = this.getModel();
        // 当前选中的index
        int curIndex = model.getEntryCurrentRowIndex(entry);
        // 借/贷
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        // 类型
        String type = (String) model.getValue(prefix + TYPE, curIndex);
        // Level-2 account rows keep their columns; other rows get the item number with the
        // unhandled flag cleared, or an empty number with the flag set when getCfItem returns
        // null.
        int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
        // 处于层级二的科目行，不需要赋值
        if (levelre == NumberUtils.INTEGER_TWO && type.equals("1")) {
            return;
        }
        DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, cfId);
        String cfNo = "";
        boolean isNotDeal = Boolean.TRUE;
        if (cfItem != null) {
            cfNo = cfItem.getString("number");
            isNotDeal = Boolean.FALSE;
        }
        //处于层级三或者科目大于三都可以准备的给现金流量项目和是否未处理赋值，由里至外都可以准确的取到（层级二一级的现金科目除外）
        model.setValue(prefix + CFNO, cfNo, curIndex);
        model.setValue(prefix + ISNDEAL, isNotDeal, curIndex);
    }

    private void openCashFlowItem() {
        FilterContext filterContext = getFilterContextFromPageCache();
        ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
        CloseCallBack callBack = new CloseCallBack(this, "openCashFlowItem");
        bsp.setCloseCallBack(callBack);

        // 设置可供选择的现金流量明细项目
        QFilter filter1 = new QFilter("type", "=", "1");
        // The list offers only enabled leaf items of type "1" that are not prefit and whose
        // direction is not "b", visible to the org and valid at the period end date: starting
        // before it and ending on or after it.
        QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE))
                .and(new QFilter("direction", "!=", "b"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(enableFilter);
        qFilters.add(orgFilter);
        qFilters.add(new QFilter("startdate", "<", filterContext.getEndDate()));
        qFilters.add(new QFilter("enddate", ">=", filterContext.getEndDate()));

        bsp.setUseOrgId(filterContext.getOrgId());
        getView().showForm(bsp);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // 借/贷
        String prefix = fieldName.startsWith("credit") ? "credit" : "debit";
        // 借/贷标识
        String entry = fieldName.startsWith("credit") ? ENTRY_C : ENTRY_D;

        // Only account cells link: account rows open their vouchers, and item rows pass their
        // vouchers to hyperCashFlowList with the item number, or an empty number for the unhandled
        // row. Other types are only logged.
        if (fieldName.endsWith("account")) {
            int index = evt.getRowIndex();
            String type = (String) this.getModel().getValue(prefix + TYPE, index);
            if ("1".equals(type)) {
                // 凭证id
                Set<Long> vocherIds = getVocherIds(entry, index);
                QFilter fid = new QFilter("id", "in", vocherIds);
                hyperVoucher(fid);
            } else if ("2".equals(type)) {
                String itemName = (String) this.getModel().getValue(prefix + ACCT, index);
                itemName = itemName.trim();
                String num = itemName.split("_")[0];
                // 凭证id
                Set<Long> vocherIds = getVocherIds(entry, index);
                if (getUnhandle().equals(itemName)) {
                    hyperCashFlowList("", vocherIds, "main");
                } else {
                    hyperCashFlowList(num, vocherIds, "main");
                }
            } else {
                logger.info(String.format("未知的跳转类型,type=%s", type));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate eo = (FormOperate) args.getSource();
        String key = eo.getOperateKey();
        // Keys ending in _d act on the debit grid; every other key, exportexcel included, maps to
        // the credit grid.
        String entry = key.endsWith("_d") ? ENTRY_D : ENTRY_C;
        // 重新指定流程中打印各分录的明细（录下分录行的信息），供分析日志
        printEntryInfos(entry, key);
        switch (key) {
            // byacct, bycf and byassgrp expand the current row by account, item or assistant
            // group.
            case "byacct_d":
            case "byacct_c":
                showAcct(entry);
                break;
            case "bycf_d":
            case "bycf_c":
                int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
                showCashFlowItem(entry, curIndex);
                break;
            case "byassgrp_d":
            case "byassgrp_c":
                showAssgrp(entry);
                break;
            case "designatecf_d":
            case "designatecf_c":
                FilterContext filterContext = this.getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                // Designate checks that the book is enabled, the period passes checkPeriod and
                // closed periods may be changed, then stores the grid in entrykey and asks for
                // confirmation; the answer arrives in confirmCallBack.
                if ("0".equals(book.getEnable())) {
                    getView().showTipNotification(ResManager.loadKDString("账簿已禁用，无法进行此操作。",
                            "MainDesignateEdit_12", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // 期间校验
                String checkMsg = checkPeriod(book);
                if (checkMsg != null) {
                    getView().showTipNotification(checkMsg, 2000);
                    return;
                }
                if (checkModifyHisCf()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
                            "MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
                    return;
                }
                this.getPageCache().put("entrykey", entry);
                showConfirmTip("designate",
                        ResManager.loadKDString("此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目，是否继续？",
                                "MainDesignateEdit_13", "fi-gl-formplugin", new Object[0]),
                        ResManager.loadKDString(
                                "已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。",
                                "MainDesignateEdit_26", "fi-gl-formplugin", new Object[0]));
                break;
            case "cancelcf_d":
            case "cancelcf_c":
                // Cancel runs the same checks except the period check.
                filterContext = this.getFilterContextFromPageCache();
                book = filterContext.getBook();
                if ("0".equals(book.getEnable())) {
                    getView().showTipNotification(ResManager.loadKDString("账簿已禁用，无法进行此操作。",
                            "MainDesignateEdit_12", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                if (checkModifyHisCf()) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
                            "MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
                    return;
                }

                this.getPageCache().put("entrykey", entry);
                showConfirmTip("cancelcf",
                        ResManager.loadKDString("此操作将会取消已选行的现金流量主表项目，是否继续？", "MainDesignateEdit_30",
                                "fi-gl-formplugin", new Object[0]),
                        ResManager.loadKDString(
                                "已关闭“修改已审核凭证现金流量”参数。已审核凭证和已过账凭证现金流量主表项目不会被替换。",
                                "MainDesignateEdit_26", "fi-gl-formplugin", new Object[0]));
                break;
            case "fold_d":
            case "fold_c":
                // Collapses the current row and redraws the grid.
                this.fold(entry, this.getModel().getEntryCurrentRowIndex(entry));
                this.getView().updateView(entry);
                break;
            case "exportexcel":
                AccDesignateExportHelper accDesignateExportHelper = new AccDesignateExportHelper(getView());
                accDesignateExportHelper.exportEntry(((FormOperate) args.getSource()).getPermissionItemId());
                break;
            default:
                break;
        }
    }

    private String filterToString(QFilter qfilter) {
        // Splits the filter into its parts and cuts each to 100 characters for the log, separated
        // by semicolons.
        QFilter[] qFilters = qfilter.recombine();
        StringBuilder sb = new StringBuilder(16);
        for (QFilter qf : qFilters) {
            String qfs = qf.toString();
            if (qfs.length() > 100) {
                String substring = qfs.substring(0, 100);
                sb.append(substring);
            } else {
                sb.append(qfs);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Timing and row counters printed in preset's debug log; init zeroes every field and toString
     * lists them all.
     */
    private static class LogFacts {
        private Long designateEntriesRows;
        private Long designateTotalCost;

        private Long cfItem1loadSingleFromCacheTotalCost;
        private Long cfItem1loadSingleFromCacheTotalTimes;

        private Long batchLoadTotal;
        private Long batchLoadTotalCost;
        private Long batchLoadCFTotal;
        private Long batchLoadCFTotalCost;

        public LogFacts() {
            init();
        }

        public final void init() {
            this.designateEntriesRows = 0L;
            this.designateTotalCost = 0L;

            this.cfItem1loadSingleFromCacheTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalTimes = 0L;

            this.batchLoadTotal = 0L;
            this.batchLoadTotalCost = 0L;

            this.batchLoadCFTotal = 0L;
            this.batchLoadCFTotalCost = 0L;

        }

        @Override
        public String toString() {
            return "LogFacts{" +
                    "designateEntriesRows=" + designateEntriesRows +
                    ", designateTotalCost=" + designateTotalCost +
                    ", cfItem1loadSingleFromCacheTotalCost=" + cfItem1loadSingleFromCacheTotalCost +
                    ", cfItem1loadSingleFromCacheTotalTimes=" + cfItem1loadSingleFromCacheTotalTimes +
                    ", batchLoadTotal=" + batchLoadTotal +
                    ", batchLoadTotalCost=" + batchLoadTotalCost +
                    ", batchLoadCFTotal=" + batchLoadCFTotal +
                    ", batchLoadCFTotalCost=" + batchLoadCFTotalCost +
                    '}';
        }
    }

    /**
     * 从行信息返回凭证id.
     * 
     * @param entry 当前选中的
     * @param index 当前行（或指定行）
     */
    private Set<Long> getVocherIds(String entry, int index) {
        // 借/贷标识
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        // 是否非现金科目
        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        String acctNo = (String) model.getValue(prefix + ACCTNO, index);
        String cfNo = (String) model.getValue(prefix + CFNO, index);
        // 未处理
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, index);
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, index);
        FilterContext filterContext = this.getFilterContextFromPageCache();
        // Voucher ids come from the cash flow sums narrowed to the row's side, type, account, item
        // and unhandled flag.
        dealSumFilter(filterContext, prefix, cftype, acctNo, cfNo, isnotdeal, isdetailact);

        Set<Long> vocherIds = CashFlowSumHelper.getVocherIds(filterContext);
        return vocherIds;
    }

    /**
     * 处理过滤条件.
     * @param filterContext 过滤条件封装待填充
     * @param prefix 借贷标识
     * @param cftype 现金/非现金 表头
     * @param acctNo 分录现金流量科目
     * @param cfNo 分录现金流量项目
     * @param isnotdeal 分录未处理标志
     * @param isDetailAct 是否科目的明细
     */
    private void dealSumFilter(FilterContext filterContext, String prefix, String cftype, String acctNo, String cfNo,
            Boolean isnotdeal, Boolean isDetailAct) {
        // Changes the given filter context in place: cash rows read cash sums, all others
        // main-item sums.
        if ("1".equals(cftype.trim())) { // 现金流录
            filterContext.setTypes(new String[] { CashStatusType.CASHITEM.getValue() });
        } else { // 非现流量
            filterContext.setTypes(new String[] { CashStatusType.MAINITEM.getValue() });
        }
        if (StringUtils.isNotEmpty(acctNo)) {
            Set<String> actNumbers = new HashSet<>();
            //非叶子节点，科目的展开，收起
            if (isDetailAct) {
                actNumbers.add(acctNo);
            } else {
                getLeafAccount(getDataSetByNumber(acctNo), actNumbers, NUMBER);
                actNumbers.remove(acctNo);
            }
            filterContext.setActNumbers(actNumbers);
        }
        if (StringUtils.isNotEmpty(cfNo)) {
            // An item number can map to several ids; none at all raises an error naming the
            // number.
            Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(cfNo); // 现金流量项目简单编号对应的id为多个
            if (cfItemIdSet.size() == 0) {
                throw new KDBizException("cfItemIds is empty, maincfnumber: " + cfNo);
            }
            filterContext.setCfItemIds(cfItemIdSet);

        }
        // The unhandled flag and the side are set on every call, replacing what the context held.
        filterContext.setIsnotdeal(isnotdeal);
        // 借/贷
        if (prefix.equals("debit")) {
            filterContext.setDc(CashFlowSumDCEnum.DEBIT.getValue());
        } else {
            filterContext.setDc(CashFlowSumDCEnum.CREDIT.getValue());
        }
    }

    /**
     * 处理凭证过滤条件
     * @param entry 当前选中的
     * @param curIndex 当前行（或指定行）
     * @param isAcctLeaf 是否科目的明细
     */
    private void dealVoucherFilter(QFilter qFilter, String entry, int curIndex, Boolean isAcctLeaf) {
        // 借/贷标识
        String prefix = entry.equals("debitentry") ? "debit" : "credit";
        IDataModel model = this.getModel();
        String acctNo = (String) model.getValue(prefix + ACCTNO, curIndex);
        String cfNo = (String) model.getValue(prefix + CFNO, curIndex);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, curIndex);
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, curIndex);
        if (StringUtils.isNotEmpty(acctNo)) {
            //非叶子节点，科目的展开，收起
            if (isAcctLeaf && !isdetailact) {
                Set<String> result = new HashSet<>();
                getLeafAccount(getDataSetByNumber(acctNo), result, NUMBER);
                if (result.size() > 0) {
                    qFilter.and(new QFilter("entries.account.number", "in", result));
                }
            } else {
                qFilter.and(new QFilter("entries.account.number", "=", acctNo));
            }
        }
        if (StringUtils.isNotEmpty(cfNo)) {
            Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(cfNo); // 现金流量项目简单编号对应的id为多个
            if (cfItemIdSet.size() == 0) {
                throw new KDBizException("cfItemIds is empty, maincfnumber: " + cfNo);
            }
            qFilter.and(new QFilter("entries.maincfitem", "in", cfItemIdSet));
        }
        // Unhandled rows match only lines with no main item.
        if (isnotdeal) {
            qFilter.and(new QFilter("entries.maincfitem", "=", Long.valueOf(0L)));
        }
    }
}
