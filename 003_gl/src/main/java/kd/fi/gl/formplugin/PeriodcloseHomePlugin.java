/*
 * Runs a period-closing home form used by several apps, with special handling for the gl, fa, ar
 * and ap apps; the app comes from a custom parameter or from the form's own app id. On creation it
 * reads the app's entry in bd_accountbookregister and loads the user's eligible books into an
 * org-to-books map. It then picks default orgs from saved history or from the user's default org,
 * fills the book-type combo, and proposes the period after the latest current period. The close
 * and reverse-close buttons check the selection and per-org close permission, then open
 * gl_closedperiod or the gl_reperiodclosepopup modal, whose callbacks update the period or run
 * reverse closing. Values that must outlive one event are kept as JSON in the page cache, such as
 * closeInfo, the book-type names and the break-point list. The bookCache field must be filled by
 * getAndCacheBookInfo before orgManage or bookTypeEditInit read it.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckDispatcher;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLClosePeriodUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherNumCheckUtil;

/**
 * Listens to clicks on the close, reverse-close and two voucher break-number buttons, and to the
 * org field's F7 so that its list can be cut down to the orgs this user may query or close.
 */
public class PeriodcloseHomePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * 调该form的appid
     */
    private static final String PARAM_APPID = "appid";
    /**
     * The form must be opened with this custom parameter: mulOrgEditBeforeF7Select calls toString
     * on it without a null check and forwards it to the org F7 as "orgFuncId".
     */
    private static final String PARAM_ORG_FUNC = "orgFunId";

    /**
     * 核算组织 ID
     */
    private static final String ORG_ID = "org.id";
    /**
     * 结账BTN
     */
    private static final String BTN_CLOSE = "periodclosebtn";
    /**
     * 反结账BTN
     */
    private static final String BTN_ANTI_CLOSE = "reperiodclosebtn";
    /**
     * 凭证断号盘查
     */
    private static final String BTN_CHECK_BREAK_NUMBER = "isconsistent";
    /**
     * 凭证断号登记簿
     */
    private static final String BTN_BROKEN_NUM_LOG = "brokennumberlogbtn";
    /**
     * 总账模块
     */
    private static final String APP_GL = "gl";
    /**
     * 固定资产模块
     */
    private static final String APP_FA = "fa";
    /**
     * 应收模块
     */
    private static final String APP_AR = "ar";
    /**
     * 应付模块
     */
    private static final String APP_AP = "ap";


    /**
     * Permission item id passed to getAllPermOrgs when listing the orgs the user may query, and to
     * checkPermission in checkQueryPermission.
     */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * LAB_MSG and LAB_ORG receive captions built from the registered org field's display name in
     * visiableManage; LAB_NUM shows how many orgs are selected.
     */
    private static final String LAB_MSG = "msglabe1";
    private static final String LAB_NUM = "numlabe";
    private static final String LAB_ORG = "orglabe";
    private static final String LAB_FORMNAME = "formnamelabe";

    /**
     * History rows in bd_closedperiodorgs are keyed by user and by the app id, which is stored in
     * the field named orgtype, so each user keeps one remembered org set per app.
     */
    private static final String HISTORY_USER = "user";
    private static final String HISTORY_APP = "orgtype";
    private static final String BD_CLOSEDPERIODORGS = "bd_closedperiodorgs";

    /**
     * Page cache key for the display name of the book-type field, used in the tip that asks the
     * user to pick a book type.
     */
    private static final String CACHE_BOOK_TYPE_NAME = "bookTypeName";
    public static final String FBASEDATAID_ID = "fbasedataid_id";
    public static final String GL_CLOSEDPERIOD = "gl_closedperiod";

    /**
     * Created lazily by getCacheManager; it holds no data itself and reads and writes the page
     * cache.
     */
    private PageCacheManager cacheManager;

    /**
     * Maps org id to books and is rebuilt from scratch by every getAndCacheBookInfo call. It stays
     * null until the first such call, so orgManage and bookTypeEditInit depend on that call having
     * run.
     */
    private OrgBookInfo bookCache;


    /**
     * 获取当前的结账信息
     *
     * @return 结账信息 ClosePeriodInfo 对象
     */
    private ClosePeriodInfo getCloseInfo() {
        // Later calls deserialize the cached JSON, so each caller gets a fresh copy; changes made
        // to it, as in executeClose, are not saved unless the copy is put back.
        String cacheVal = getPageCache().get("closeInfo");
        if (StringUtils.isNotBlank(cacheVal)) {
            return SerializationUtils.fromJsonString(cacheVal, ClosePeriodInfo.class);
        }
        ClosePeriodInfo closeInfo = new ClosePeriodInfo();
        closeInfo.setBizapp(getAppId());
        // One registration row per app is expected: formid is the book entity to load, and
        // booktypefieldid is the field on it that holds the book type, which may be blank.
        DynamicObject registerInfo = QueryServiceHelper.queryOne("bd_accountbookregister",
                String.join(",", "formid", "booktypefieldid"),
                new QFilter("bizapp", QCP.equals, closeInfo.getBizapp()).toArray());

        // Without a registration, the org, period and book-type fields are disabled and the
        // exception aborts the current event, so afterCreateNewData stops inside visiableManage.
        if (registerInfo == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("该领域未注册结账信息，请联系技术支持协助注册后再使用。", "PeriodcloseHomePlugin_1", "fi-gl-formplugin", new Object[0]));
        }
        closeInfo.setTypeFieldName(registerInfo.getString("booktypefieldid"));
        closeInfo.setFormId(registerInfo.getString("formid"));

        // The org field's display name is used in labels and messages, so each app's wording
        // follows its own book entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(closeInfo.getFormId());
        LocaleString orgDisplayName = dataEntityType.getProperty("org").getDisplayName();
        closeInfo.setOrgFieldName(orgDisplayName.getLocaleValue());
        getPageCache().put("closeInfo", SerializationUtils.toJsonString(closeInfo));
        return closeInfo;
    }

    /**
     * Reads closeInfo straight from the page cache, so getCloseInfo must already have run on this
     * page. A null orgIds list adds no org filter and loads every qualifying book.
     */
    private void getAndCacheBookInfo(List<Long> orgIds) {
        ClosePeriodInfo closeInfo = SerializationUtils
                .fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        QFBuilder qfBuilder = new QFBuilder();
        if (!Objects.isNull(orgIds)) {
            qfBuilder.add("org", QCP.in, orgIds);
        }

        switch (closeInfo.getBizapp()) {
            case APP_GL: {
                // General ledger books must belong to business units and have finished
                // initialization. A null list from the data-permission helper leaves book types
                // unrestricted, while a list limits them.
                qfBuilder.add("isbizunit", QCP.equals, Boolean.TRUE);
                qfBuilder.add("isendinit", QCP.equals, Boolean.TRUE);
                // 获取当前用户有权限的账簿类型
                List<Long> bootTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
                if (bootTypeIds != null) {
                    qfBuilder.add("bookstype", QCP.in, bootTypeIds);
                }
                break;
            }
            // Fixed-asset books are kept only when their status is "C".
            case APP_FA: {
                String faBookStatusKey = "status";
                String faBookStatusValue = "C";
                qfBuilder.add(faBookStatusKey, QCP.in, faBookStatusValue);
                break;
            }
            // Receivable and payable books are kept only when isfinishinit is "1".
            case APP_AR:
            case APP_AP: {
                String arBookInitKey = "isfinishinit";
                String arBookInitValue = "1";
                qfBuilder.add(arBookInitKey, QCP.equals, arBookInitValue);
                break;
            }
            default:
                break;
        }

        // The loaded fields feed bookTypeEditInit (the type field), periodManage and
        // initMapForPointList (curperiod, startperiod).
        DynamicObject[] bookDOs = BusinessDataServiceHelper.load(closeInfo.getFormId(),
                String.join(",", "curperiod", "startperiod", "org", closeInfo.getTypeFieldName(), "periodtype"),
                qfBuilder.toArray());
        // The old cache is dropped first. An org with two books ends up as one key with a
        // two-element list.
        this.bookCache = new OrgBookInfo();
        if (bookDOs != null && bookDOs.length > 0) {
            for (DynamicObject bookDO : bookDOs) {
                this.bookCache.putOrgBook(bookDO.getLong(ORG_ID), bookDO);
            }
        }

        // 如果当前用户有权限的账簿中没有组织，则禁用相关字段并提示
        if (bookCache.getAllOrgIds().isEmpty()) {
            getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
            getView().showTipNotification(ResManager.loadKDString("账簿无权限或未结束初始化，请检查账簿设置。", "PeriodcloseHomePlugin_2",
                    "fi-gl-formplugin", new Object[0]));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CLOSE, BTN_ANTI_CLOSE, BTN_CHECK_BREAK_NUMBER, BTN_BROKEN_NUM_LOG);
        MulBasedataEdit mulOrgEdit = this.getControl("periodcloseorg");
        if (mulOrgEdit != null) {
            mulOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit periodEdit = this.getControl("periodedit");
        // For apps other than the general ledger, adjustment periods are left out of the period
        // F7. The currently chosen period is preselected in the list.
        periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (!APP_GL.equals(getAppId())) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("isadjustperiod", QCP.equals, Boolean.FALSE));
            }
            DynamicObject period = (DynamicObject) getModel().getValue("periodedit");
            if (period != null) {
                showParameter.setSelectedRow(period.getPkValue());
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the org field registers this listener, so every event here comes from
        // periodcloseorg.
        mulOrgEditBeforeF7Select(e);

    }

    private void mulOrgEditBeforeF7Select(BeforeF7SelectEvent e) {
        // Throws NullPointerException if the form was opened without orgFunId.
        String orgFuncId = getView().getFormShowParameter().getCustomParam(PARAM_ORG_FUNC).toString();
        FormShowParameter param = e.getFormShowParameter();
        String orgF7ParamKeyFunc = "orgFuncId";
        param.setCustomParam(orgF7ParamKeyFunc, orgFuncId);
        ListFilterParameter listFilterParameter = ((ListShowParameter) param).getListFilterParameter();
        // Calling getAllHasPermOrgId also reloads bookCache as a side effect, replacing whatever
        // an earlier org change had loaded.
        listFilterParameter.getQFilters().add(new QFilter("id", "in", this.getAllHasPermOrgId()));
    }


    /**
     * Order matters here. visiableManage calls getCloseInfo first, which either caches closeInfo
     * or throws if the app is unregistered. getAllHasPermOrgId then fills bookCache, and
     * orgManage(true) chooses default orgs only when some org has a qualifying book. When none
     * does, getAndCacheBookInfo has already disabled the fields and shown a tip.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        visiableManage();
        Set<Long> AllCLoseableOrgs = this.getAllHasPermOrgId();
        if (AllCLoseableOrgs.size() > 0) {
            orgManage(Boolean.TRUE);
        }
    }

    /**
     * The break-number buttons and a free period choice are offered only for the general ledger;
     * other apps keep the period that periodManage computes.
     */
    private void visiableManage() {
        String appId = getAppId();
        switch (appId) {
            case APP_GL:
                getView().setVisible(true, BTN_CHECK_BREAK_NUMBER, BTN_BROKEN_NUM_LOG);
                getView().setEnable(true, "periodedit");
                break;
            default:
                getView().setVisible(false, BTN_CHECK_BREAK_NUMBER, BTN_BROKEN_NUM_LOG);
                getView().setEnable(false, "periodedit");
                break;
        }
        Label labOrg = this.getControl(LAB_ORG);
        Label labMsg = this.getControl(LAB_MSG);
        labOrg.setText(String.format(ResManager.loadKDString("待结账的%s", "PeriodcloseHomePlugin_18",
                "fi-gl-formplugin", new Object[0]), getCloseInfo().getOrgFieldName()));
        labMsg.setText(String.format(ResManager.loadKDString("目前需要结账的%s为", "PeriodcloseHomePlugin_19",
                "fi-gl-formplugin", new Object[0]), getCloseInfo().getOrgFieldName()));
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control btn = (Control) e.getSource();
        // Org ids come from getOrgIds as strings and are parsed here for the permission checks of
        // the break-number buttons.
        List<Long> orgIds = getOrgIds().stream().map(Long::parseLong).collect(Collectors.toList());
        VoucherNumCheckUtil checkUtil = new VoucherNumCheckUtil(this);
        switch (btn.getKey()) {
            // Checks run in the order period, orgs, then book type, and each one stops with a tip
            // before any permission lookup.
            case BTN_CLOSE: {
                DynamicObjectCollection orgDOs = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
                String bookTypeId = (String) getModel().getValue("bookscombo");
                ClosePeriodInfo closeInfo = getCloseInfo();
                DynamicObject periodDO = (DynamicObject) getModel().getValue("periodedit");
                if (periodDO == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要结账的期间。", "PeriodcloseHomePlugin_3",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                }

                if (orgDOs.size() <= 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要结账的%s", "PeriodcloseHomePlugin_20",
                            "fi-gl-formplugin", new Object[0]), closeInfo.getOrgFieldName()));
                    return;
                }

                // Only a non-null blank value is rejected; a null value passes this check.
                if (bookTypeId != null && "".equals(bookTypeId.trim())) {
                    String bookTypeName = getBookTypeName();
                    getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s", "PeriodcloseHomePlugin_21",
                            "fi-gl-formplugin", new Object[0]), bookTypeName));
                    return;
                }

                //获取当前选择的组织是否都有至少一个结账权限
                Optional<List<Long>> hasClosePermOrgIdsOptional = ClosePeriodUtils.getHasClosePermOrgIds(closeInfo);
                //结账权限校验
                List<Long> unableCloseOrgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
                // Both lists start as the selected org ids. Example: selected {1, 2, 3} and
                // permitted {2, 5} give unableCloseOrgIds {1, 3} and ableCloseOrgIds {2}.
                List<Long> ableCloseOrgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
                String noClosePermMsg = "";
                // An empty Optional is taken to mean no org restriction, so every selected org
                // stays closable and noClosePermMsg stays "".
                if (hasClosePermOrgIdsOptional.isPresent()) {
                    List<Long> hasClosePermOrgIds = hasClosePermOrgIdsOptional.get();
                    unableCloseOrgIds.removeAll(hasClosePermOrgIds);
                    if (!unableCloseOrgIds.isEmpty()) {
                        ableCloseOrgIds.removeAll(unableCloseOrgIds);
                        if (ableCloseOrgIds.isEmpty()) {
                            // When no selected org may close, the error names gl_autocloseperiod
                            // for the general ledger and the registered book form otherwise, and
                            // nothing is offered for confirmation.
                            String formId = closeInfo.getBizapp().equals(APP_GL) ? "gl_autocloseperiod" : closeInfo.getFormId();
                            String formName = MetadataServiceHelper.getDataEntityType(formId).getDisplayName().getLocaleValue();
                            getView().showErrorNotification(ResManager.loadKDString("无“%s”的“结账”权限，请联系管理员。", "PeriodcloseHomePlugin_23",
                                    "fi-gl-formplugin",
                                    new Object[]{formName}
                            ));
                            return;
                        }
                        // Builds one line per org without close permission; these lines are
                        // appended below the confirmation list so the user sees which orgs will be
                        // skipped.
                        String msgTemplate = ResManager.loadKDString("组织：“%s”无“结账”权限；", "PeriodcloseHomePlugin_24",
                                "fi-gl-formplugin", new Object[0]);
                        noClosePermMsg = orgDOs.stream()
                                .filter(org -> unableCloseOrgIds.contains(org.getLong(FBASEDATAID_ID)))
                                .map(org -> org.getLocaleString("fbasedataid.name").getLocaleValue())
                                .map(orgName -> String.format(msgTemplate, orgName))
                                .collect(Collectors.joining("\r\n"));
                    }
                }

                String headMsg = ResManager.loadKDString("下列账簿将进行结账，请确认是否继续？", "PeriodcloseHomePlugin_15",
                        "fi-gl-formplugin", new Object[0]);
                String msgTemplate = ResManager.loadKDString("%1$s%2$s将结账到%3$s；", "PeriodcloseHomePlugin_14",
                        "fi-gl-formplugin", new Object[0]);
                // Each closable org gets a line with its name, the book type's name looked up in
                // bookTypeMap, and the period name. getBookTypeNameById returns "" for a null id
                // and throws KDBizException if bookTypeMap was never cached.
                String closePeriodMsg = orgDOs.stream()
                        .filter(org -> ableCloseOrgIds.contains(org.getLong(FBASEDATAID_ID)))
                        .map(org -> org.getLocaleString("fbasedataid.name").getLocaleValue())
                        .map(orgName -> String.format(msgTemplate, orgName,
                                this.getCacheManager().getBookTypeNameById(bookTypeId),
                                periodDO.getString("name")))
                        .collect(Collectors.joining("\r\n"));
                // The answer arrives in confirmCallBack with id BTN_CLOSE, where executeClose
                // recomputes the closable orgs before opening the close form.
                getView().showConfirm(headMsg, closePeriodMsg + "\r\n" + noClosePermMsg,
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE));
                break;
            }
            case BTN_ANTI_CLOSE: {
                // Unlike the close path, the org check here comes before the period check.
                DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
                int size = orgColl.size();
                List<Long> orgList = new ArrayList<>(size);
                if (size <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要反结账的核算组织。", "PeriodcloseHomePlugin_6",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                }

                for (DynamicObject dynamicObject : orgColl) {
                    // Each row of the multi-select collection holds the org object at property
                    // index 1, and its primary key is the org id.
                    DynamicObject obj = (DynamicObject) dynamicObject.get(1);
                    orgList.add((Long) obj.getPkValue());
                }

                // Reads closeInfo from the page cache directly, relying on getCloseInfo having
                // cached it when the form was created.
                ClosePeriodInfo closeInfo =
                        SerializationUtils.fromJsonString(getPageCache().get("closeInfo"), ClosePeriodInfo.class);

                // The modal popup reports back through closedCallBack under BTN_ANTI_CLOSE and
                // returns a map whose periodIds entry lists the periods to reopen.
                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("gl_reperiodclosepopup");
                parame.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, btn.getKey());
                parame.setCloseCallBack(closeCallBack);
                DynamicObject coll = (DynamicObject) getModel().getValue("periodedit");
                if (coll == null) {
                    getView().showTipNotification(ResManager.loadKDString("结账至不能为空。", "PeriodcloseHomePlugin_7",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The popup receives the org ids as JSON, the book entity, the selected period's
                // type, the app id, the chosen book type and the book-type field name.
                parame.setCustomParam("orglist", SerializationUtils.toJsonString(orgList));
                parame.setCustomParam("entityname", closeInfo.getFormId());
                parame.setCustomParam("periodtype", coll.getDynamicObject("periodtype").getPkValue());
                parame.setCustomParam("appid", closeInfo.getBizapp());
                parame.setCustomParam("booktype", getModel().getValue("bookscombo"));
                parame.setCustomParam("booktypefield", closeInfo.getTypeFieldName());
                getView().showForm(parame);
                break;
            }
            case BTN_CHECK_BREAK_NUMBER: {
                // Both break-number buttons first check query permission for the selected orgs.
                // When the check fails they return quietly and leave any message to
                // VoucherNumCheckUtil.
                boolean hasPermission = checkUtil.checkQueryPermission(orgIds, true);
                if (!hasPermission) {
                    return;
                }
                new GLClosePeriodUtil().beforeCheckBreakPoint(this);
                break;
            }
            case BTN_BROKEN_NUM_LOG: {
                boolean hasPermission = checkUtil.checkQueryPermission(orgIds, true);
                if (!hasPermission) {
                    return;
                }
                // The log form opens only when brokenNumberLogBtnCheck returns true.
                boolean flag = new GLClosePeriodUtil().brokenNumberLogBtnCheck(this);
                if (flag) {
                    showVoucherBPLogForm();
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean checkQueryPermission() {

        // Checks gl_voucherbreakpoint for org id 0 under the general ledger app. A result of 0
        // counts as no permission and shows an error.
        final int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                Long.parseLong("0"), APP_GL, "gl_voucherbreakpoint", PERM_VIEW);
        if (permission == 0) {
            getView().showErrorNotification(ResManager.loadKDString("无“凭证断号”的“查询”权限，请联系管理员。",
                    "PeriodcloseHomePlugin_13", "fi-gl-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Three callbacks are handled: "submit" opens the break-point list, BTN_CLOSE runs
        // executeClose, and the uninitialized-current-account warning reruns reverse closing. Each
        // one acts only on a Yes result.
        if ("submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.showVoucherBPForm();
            }
        } else if (BTN_CLOSE.equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                executeClose();
            }
        } else if (ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode().equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                // The period ids are read from the page cache key
                // doReverseClosing.selectedPeriodIds, which must hold a JSON list of longs before
                // this warning is answered. The call passes true where the reverse-closing call in
                // closedCallBack passes false.
                final String selectedPeriodIdsJson = getPageCache().get("doReverseClosing.selectedPeriodIds");
                List<Long> selectedPeriodIds = SerializationUtils.fromJsonStringToList(selectedPeriodIdsJson, Long.class);
                ClosePeriodUtils.doReverseClosing(this, this.getView(), selectedPeriodIds, true, false);
            }
        }
    }


    /**
     * 弹出凭证断号盘查的列表
     */
    private void showVoucherBPForm() {
        // Opens gl_vouchernolist with the layout gl_vouchernoadjust_layout in a new main tab,
        // passing the two cached JSON lists as custom parameters.
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_vouchernoadjust_layout");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "adjustBreakPoint"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long lastPeriod = GLUtil.getPreviousPeriod(this.getModel().getValue("periodedit_id")).getLong("id");
        List<String> orgIds = getOrgIds();
        Map<String, Object> map = new HashMap<>();
        // orgAndBooksForPointList is written by initMapForPointList, and only for the general
        // ledger.
        map.put("orgBookTypePeriodList", getPageCache().get("orgBookTypePeriodList"));
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));

        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }


    /**
     * Opens the break-point log list in a new main tab. It passes the selected org ids as a JSON
     * array of strings, the chosen book type, the id of the period before the selected one as a
     * string, and both cached lists.
     */
    private void showVoucherBPLogForm() {
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_voucherbreakpoint");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "breakPointLog"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long lastPeriod = GLUtil.getPreviousPeriod(this.getModel().getValue("periodedit_id")).getLong("id");
        Map<String, Object> map = new HashMap<>();
        List<String> orgIds = this.getOrgIds();
        map.put("orgIds", JSON.toJSONString(orgIds));
        map.put("booktypeCombo", this.getModel().getValue("bookscombo"));
        map.put("lastPeriod", String.valueOf(lastPeriod));
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));
        map.put("orgBookTypePeriodList", getPageCache().get("orgBookTypePeriodList"));
        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }

    private List<String> getOrgIds() {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection orgColl = (DynamicObjectCollection) model.getValue("periodcloseorg");
        // Takes the property at index 2 of each row as a string; propertyChanged reads the same
        // index as a long to get org ids.
        List<String> orgIds = orgColl.stream().map(e -> e.getString(2)).collect(Collectors.toList());
        return orgIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel m = this.getModel();
        // Emptying the org field clears the period and sets the count label to 0, without touching
        // bookCache or the history. Otherwise bookCache is reloaded for just the selected orgs,
        // and orgManage(false) works from it. Example: selecting orgs 1 and 2 when only org 1 has
        // a qualifying book leaves bookCache with key 1, so the count label shows 1.
        if ("periodcloseorg".equals(propertyName)) {
            DynamicObjectCollection coll = (DynamicObjectCollection) m.getValue("periodcloseorg");
            int size = coll.size();
            if (size == 0) {
                m.setValue("periodedit", null);
                Label companynum = this.getControl(LAB_NUM);
                companynum.setText(String.valueOf(size));
                return;
            } else {
                List<Long> ids = new ArrayList<>(size);
                for (DynamicObject dynamicObject : coll) {
                    ids.add(dynamicObject.getLong(2));
                }
                getAndCacheBookInfo(ids);
            }

            orgManage(Boolean.FALSE);
        } else if ("bookscombo".equals(propertyName)) {
            periodManage();
        }
    }

    /**
     * Gathers the selected orgs' books from bookCache and fills the combo with their distinct book
     * types. It then picks a default and shows the combo only when there is more than one choice.
     */
    private void bookTypeEditInit() {
        ClosePeriodInfo closeInfo = getCloseInfo();
        String typeFieldName = closeInfo.getTypeFieldName();
        if (StringUtils.isNotBlank(typeFieldName)) {
            DynamicObjectCollection orgDOs = (DynamicObjectCollection) this.getModel().getValue("periodcloseorg");
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            List<DynamicObject> allBooks = new ArrayList<>(8);
            orgIds.forEach(orgId -> {
                List<DynamicObject> bookList = bookCache.getBooks(orgId);
                if (Objects.nonNull(bookList)) {
                    allBooks.addAll(bookList);
                }
            });
            // Keyed by book-type primary key; when several books share a type, the merge function
            // keeps the name seen last.
            Map<Object, String> allBookTypes = allBooks.stream().collect(
                    Collectors.toMap(
                            x -> x.getDynamicObject(typeFieldName).getPkValue(),
                            x -> x.getDynamicObject(typeFieldName).getString("name"),
                            (oldVal, newVal) -> newVal));
            // With no book type at all, the combo and its label are hidden and bookTypeMap is not
            // written here.
            if (allBookTypes.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, "bookscombo");
                this.getView().setVisible(Boolean.FALSE, "formnamelabe");
            } else {
                // Caches the id-to-name map for the confirmation text and the field's display name
                // for the missing-book-type tip.
                this.getCacheManager().cacheBookTypeId2Name(allBookTypes);
                putBookTypeName(EntityMetadataCache.getDataEntityType(closeInfo.getFormId())
                        .getProperty(typeFieldName).getDisplayName().getLocaleValue());
                List<ComboItem> comboItems = allBookTypes.entrySet().stream().map(x -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(x.getValue()));
                    comboItem.setValue(x.getKey().toString());
                    return comboItem;
                }).collect(Collectors.toList());
                ComboEdit comboEdit = this.getControl("bookscombo");
                comboEdit.setComboItems(comboItems);
                // The starting default is whichever entry the map iterates first, parsed back from
                // the combo value string.
                Long bookTypeId = Long.valueOf(comboItems.get(0).getValue());

                if (closeInfo.getBizapp().equals(APP_GL)) {
                    // With one org, the latest gl_closestate row for that company and form
                    // (ordered by closedate descending, limited to 1) names the book closed last.
                    // That book's type becomes the default, but only if the book is among the
                    // loaded ones; if several loaded books match, the last match wins.
                    if (orgIds.size() == 1) {
                        QFilter orgQF = new QFilter("company", QCP.in, orgIds);
                        QFilter subsysFormNumQF = new QFilter("subsysformnum", QCP.equals, closeInfo.getFormId());
                        DynamicObjectCollection allState = QueryServiceHelper.query("gl_closestate",
                                "closedate, accountbooks", new QFilter[]{orgQF, subsysFormNumQF},
                                "closedate desc", 1);
                        if (allState.size() > 0) {
                            Long accountBookId = allState.get(0).getLong("accountbooks");
                            for (DynamicObject accountBook : allBooks) {
                                if (accountBookId.equals(accountBook.getPkValue())) {
                                    bookTypeId = (Long) accountBook.getDynamicObject(closeInfo.getTypeFieldName()).getPkValue();
                                }
                            }
                        }
                    } else if (orgIds.size() > 1) {
                        // With several orgs, the book type whose accounttype is "1" becomes the
                        // default, but only when some selected org has a book of that type.
                        DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                                new QFilter[]{
                                        new QFilter("accounttype", QCP.equals, "1")});
                        if (bookType != null) {
                            long mainBookTypeId = bookType.getLong("id");
                            if (allBookTypes.containsKey(mainBookTypeId)) {
                                bookTypeId = mainBookTypeId;
                            }
                        }
                    }
                }

                // The default is written between beginInit and endInit, and the view is refreshed
                // explicitly; orgManage calls periodManage itself right after this method.
                this.getModel().beginInit();
                this.getModel().setValue("bookscombo", bookTypeId);
                this.getModel().endInit();
                getView().updateView("bookscombo");
                // A single option is chosen automatically, so the combo and its label stay hidden.
                if (comboItems.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, "bookscombo");
                    this.getView().setVisible(Boolean.FALSE, "formnamelabe");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "bookscombo");
                    this.getView().setVisible(Boolean.TRUE, "formnamelabe");
                }
            }

        } else {
            // Apps whose registration has no book-type field never show the combo.
            this.getView().setVisible(Boolean.FALSE, "bookscombo");
            this.getView().setVisible(Boolean.FALSE, "formnamelabe");
        }
    }

    private void putBookTypeName(String bookTypeName) {
        this.getPageCache().put(CACHE_BOOK_TYPE_NAME, bookTypeName);
    }

    private String getBookTypeName() {
        return this.getPageCache().get(CACHE_BOOK_TYPE_NAME);
    }

    /**
     * Handles results from the forms this page opens. The reverse-close popup returns selected
     * periods, gl_closedperiod may return a period id to show, and the break-number check returns
     * task data for a message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (BTN_ANTI_CLOSE.equalsIgnoreCase(e.getActionId())) {
            List<Long> mulSelectPeriodIds = null;
            if (returnData instanceof Map) {
                Map map = (Map) returnData;
                mulSelectPeriodIds = (List<Long>) map.get("periodIds");
            }
            // A null result means the popup closed without a map or without periodIds, and nothing
            // happens; an empty list gets a tip instead.
            if (Objects.isNull(mulSelectPeriodIds)) {
                return;
            }
            if (mulSelectPeriodIds.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择反结账的期间。", "PeriodcloseHomePlugin_9", "fi-gl-formplugin", new Object[0]));
                return;
            }
            ClosePeriodUtils.doReverseClosing(this, this.getView(), mulSelectPeriodIds, false, false);
        } else if (BTN_CLOSE.equals(e.getActionId())) {
            // The close form's return value is a period id string; a null return leaves the period
            // as it was.
            String periodId = (String) returnData;
            if (periodId != null) {
                this.getModel().setValue("periodedit", periodId);
            }
        } else if ("break_check_callback".equals(e.getActionId())) {
            if (returnData == null) {
                return;
            }
            // Task information from VchBreakCheckDispatcher is shown through GLClosePeriodUtil; a
            // null return does nothing.
            Object[] resultData = VchBreakCheckDispatcher.getTaskInfo(returnData);
            GLClosePeriodUtil.showVchBreakCheckMsg(this, this.getView(), resultData);
        }
    }

    /**
     * Builds the selected org set, stores it as history, and updates the count label and
     * break-point data. It refreshes book types before periods because periodManage reads the
     * combo value that bookTypeEditInit sets.
     */
    private void orgManage(boolean createNewData) {
        ClosePeriodInfo closeInfo = getCloseInfo();

        // 取当前有权限账簿的核算组织
        Set<Long> allOrgIds = bookCache.getAllOrgIds();
        // getAllOrgIds returns the live key set of bookCache's map, so removing 0 here also drops
        // any books cached under org id 0.
        allOrgIds.remove(0L);

        // 没有可结账的组织时，禁用组织、期间和账簿类型字段
        if (allOrgIds.isEmpty()) {
            getView().setEnable(Boolean.FALSE,
                    "periodcloseorg", "periodedit", "bookscombo");
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("没有启用的%s。", "PeriodcloseHomePlugin_22"
                            , "fi-gl-formplugin", new Object[0]), closeInfo.getOrgFieldName()));
            return;
        }

        Set<Long> closeOrgIds = new HashSet<>();
        // On a new page, the remembered orgs that are still present in bookCache win. Failing
        // that, the user's default org is used if it has a qualifying book; otherwise the first
        // org the hash set yields is used.
        if (createNewData) {
            Set<Long> historyCloseOrgs = this.getHistoryCloseOrgs();
            historyCloseOrgs.retainAll(allOrgIds);
            if (!historyCloseOrgs.isEmpty()) {
                closeOrgIds.addAll(historyCloseOrgs);
            } else {
                // 获取当前用户的默认组织
                long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false, PermissonType.VIEW);

                // 默认组织在可结账组织中则取默认组织，否则任取一个可结账组织
                if (allOrgIds.contains(defaultOrgId)) {
                    closeOrgIds.add(defaultOrgId);
                } else {
                    closeOrgIds.add(allOrgIds.iterator().next());
                }
            }
            this.getModel().setValue("periodcloseorg", closeOrgIds.toArray());
        } else {
            // After an org change, bookCache holds only the selected orgs that have books, so all
            // of them are taken.
            closeOrgIds.addAll(allOrgIds);
        }

        // Saved every time, so the next opening of the page starts from the last selection that
        // had books.
        this.putHistoryCloseOrgs(closeOrgIds);

        Label labNum = this.getControl(LAB_NUM);
        labNum.setText(String.valueOf(closeOrgIds.size()));

        boolean isGL = APP_GL.equals(closeInfo.getBizapp());
        // 凭证断号盘查: 构建界面需要的数据
        if (isGL) {
            // bookCache.getBooks does not return null here, because every id comes from
            // bookCache's own keys.
            initMapForPointList(
                    closeOrgIds.stream().collect(Collectors.toMap(x -> x, x -> bookCache.getBooks(x))));
        }

        bookTypeEditInit();
        periodManage();
    }

    /**
     * Replaces the history: all rows for this user and app are deleted, then one row is saved per
     * org. An empty set leaves no history.
     */
    private void putHistoryCloseOrgs(Set<Long> orgIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, "=", ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, "=", getAppId());
        DeleteServiceHelper.delete(BD_CLOSEDPERIODORGS, qfBuilder.toArray());
        SaveServiceHelper.save(orgIds.stream().map(x -> {
            DynamicObject historyDO = BusinessDataServiceHelper.newDynamicObject(BD_CLOSEDPERIODORGS);
            historyDO.set(HISTORY_USER, ContextUtil.getUserId());
            historyDO.set("org", x);
            historyDO.set("orgtype", getAppId());
            return historyDO;
        }).toArray(DynamicObject[]::new));
    }

    /**
     * orgManage narrows the returned set in place with retainAll.
     */
    private Set<Long> getHistoryCloseOrgs() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, "=", ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, "=", getAppId());
        return QueryServiceHelper.query(BD_CLOSEDPERIODORGS, "org"
                , qfBuilder.toArray()).stream().map(x -> x.getLong("org"))
                .collect(Collectors.toSet());
    }

    /**
     * Builds, for each org, one map per book with bookNm, masterId and the current and start
     * period ids, using "" when a period is missing, and caches the result as JSON. Example: org
     * 10 with two books becomes {10: [book1 map, book2 map]}. An org with no books gets no entry,
     * because the put sits inside the inner loop.
     */
    private void initMapForPointList(Map<Long, List<DynamicObject>> map) {

        // 凭证断号盘查: 构建界面需要的数据
        Map<Long, List<Map<String, String>>> mapForPoint = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            List<Map<String, String>> list = new ArrayList<>(16);
            for (DynamicObject dyo : entry.getValue()) {
                Map<String, String> mapForList = new HashMap<>();
                mapForList.put("bookNm", dyo.getDynamicObject("bookstype").getString("name"));
                mapForList.put("masterId", dyo.getDynamicObject("bookstype").getString("masterid"));
                mapForList.put("curperiodPkId", null == dyo.getDynamicObject("curperiod") ? ""
                        : dyo.getDynamicObject("curperiod").getPkValue().toString());
                mapForList.put("startperiodPkId", null == dyo.getDynamicObject("startperiod") ? ""
                        : dyo.getDynamicObject("startperiod").getPkValue().toString());
                list.add(mapForList);
                // 组织ID到账簿信息列表的映射
                mapForPoint.put(entry.getKey(), list);
            }
        }
        getPageCache().put("orgAndBooksForPointList", SerializationUtils.toJsonString(mapForPoint));
    }

    /**
     * Proposes the period to close: the period after the largest current period among the selected
     * orgs' books of the chosen book type.
     */
    private void periodManage() {
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObjectCollection orgDOs = (DynamicObjectCollection) this.getModel().getValue("periodcloseorg");
        if (!orgDOs.isEmpty()) {
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            qfBuilder.add("org", "in", orgIds);
            String bookTypeStr = (String) this.getModel().getValue("bookscombo");
            ClosePeriodInfo closeInfo = getCloseInfo();
            // The book-type filter applies only when the app registers a type field and the combo
            // has a value.
            if (StringUtils.isNotBlank(closeInfo.getTypeFieldName()) && StringUtils.isNotBlank(bookTypeStr)) {
                qfBuilder.add(closeInfo.getTypeFieldName(), QCP.equals, Long.parseLong(bookTypeStr));
            }
            DynamicObject[] allBooks = BusinessDataServiceHelper.load(closeInfo.getFormId(),
                    String.join(",", "curperiod", "periodtype", "org", "bookstype"),
                    qfBuilder.toArray());

            boolean gl = APP_GL.equals(getAppId());
            Map<String, Long> periodNumbers = new HashMap<>(allBooks.length);
            Table<Long, Long, List<Long>> bookOrgPeriods = HashBasedTable.create(1, orgIds.size());
            // For the general ledger, open periods come from GLUtil as a table keyed by book type
            // id and org id. With several orgs, one batch call uses the book type of the first
            // loaded book, so books of another type find no cell.
            if (gl && allBooks != null && allBooks.length != 0) {
                DynamicObject book = allBooks[0];
                if (orgIds.size() != 1) {
                    bookOrgPeriods = GLUtil.batchGetOpenPeriod(orgIds, book.getLong(AccountBook.id_("bookstype")));
                } else {
                    bookOrgPeriods.put(book.getLong(AccountBook.id_("bookstype")),
                            book.getLong("org.id"), GLUtil.getOpenPeriod(book.getLong("org.id"),
                                    book.getLong(AccountBook.id_("bookstype"))));
                }
            }

            for (DynamicObject bookDO : allBooks) {
                String periodNumber = "";
                DynamicObject curPeriodDO = bookDO.getDynamicObject("curperiod");
                if (!Objects.isNull(curPeriodDO)) {
                    periodNumber = curPeriodDO.getString("number");
                }

                // 非总账账簿即使未初始化也不会额外查开账期间的期间编码
                if (gl) {
                    // A general ledger book's period number is replaced by the number of its first
                    // open period, loaded from cache. When no open period is found, the current
                    // period's number stays.
                    List<Long> openPeriods =
                            bookOrgPeriods.get(bookDO.getLong(AccountBook.id_("bookstype")), bookDO.getLong("org.id"));
                    // 由于无法确定openPeriod是否初始化，所以查询后判断openPeriod!=null
                    if (!CollectionUtils.isEmpty(openPeriods)) {
                        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "number",
                                new QFBuilder("id", "=", openPeriods.get(0)).toArray());
                        if (periodDO != null) {
                            periodNumber = periodDO.getString("number");
                        }
                    }
                }

                // Keyed by period number, so books on the same number collapse into one entry and
                // the last book's period type wins.
                if (StringUtils.isNotBlank(periodNumber)) {
                    periodNumbers.put(periodNumber, bookDO.getLong(AccountBook.id_("periodtype")));
                }
            }

            if (!periodNumbers.isEmpty()) {
                // Numbers are compared as strings: of "202303" and "202311", "202311" is the
                // largest, and its period type is used.
                List<String> nums = new ArrayList<>(periodNumbers.keySet());
                Collections.sort(nums);
                String maxPeriodNumber = nums.get(nums.size() - 1);
                long periodTypeId = periodNumbers.get(maxPeriodNumber);
                qfBuilder.clear();
                qfBuilder.add("periodtype", QCP.equals, periodTypeId);
                qfBuilder.add("number", QCP.equals, maxPeriodNumber);
                // Several bd_period rows may share a type and number; ordering by year, then
                // period number, both descending, picks the latest.
                DynamicObjectCollection periodDOs = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(),
                        String.join(",", "periodyear desc", "periodnumber desc"));
                if (periodDOs.isEmpty()) {
                    return;
                }
                DynamicObject maxPeriodDO = periodDOs.get(0);
                // 取最大期间的下一期间，是否总账由GLUtil区分处理
                DynamicObject nextPeriodDO = GLUtil.getNextPeriod(maxPeriodDO.getLong("id")
                        , APP_GL.equalsIgnoreCase(this.getAppId()));
                // When there is no next period, the field shows the largest period and the close
                // button is disabled. Otherwise the next period is set and both buttons are
                // enabled.
                if (nextPeriodDO == null) {
                    getView().showTipNotification(ResManager.loadKDString("下一期间不存在，请维护下一期间。", "PeriodcloseHomePlugin_8",
                            "fi-gl-formplugin", new Object[0]));
                    this.getModel().setValue("periodedit", maxPeriodDO.getLong("id"));
                    getView().setEnable(Boolean.FALSE, BTN_CLOSE);
                } else {
                    this.getModel().setValue("periodedit", nextPeriodDO.get("id"));
                    getView().setEnable(Boolean.TRUE, BTN_CLOSE, BTN_ANTI_CLOSE);
                }
                BasedataEdit periodEdit = getView().getControl("periodedit");
                // The period F7 is limited to the period type of the book that supplied the
                // largest number.
                periodEdit.setQFilter(new QFilter("periodtype", QCP.equals, periodTypeId));
            }
        }
    }

    /**
     * Groups loaded books by org id. getBooks returns null for an org without books, and
     * getAllOrgIds returns the map's live key set, so removing from that set changes the cache.
     */
    private static class OrgBookInfo {
        // orgId -> bookDO
        private transient Map<Long, List<DynamicObject>> orgBookDOs = new HashMap<>(16);


        /**
         * The list is created as an ArrayList copy so that later books for the same org can be
         * appended; the null check re-creates the map if it is missing.
         */
        public void putOrgBook(long org, DynamicObject book) {
            if (orgBookDOs == null) {
                orgBookDOs = new HashMap<>();
            }
            if (orgBookDOs.get(org) == null) {
                orgBookDOs.put(org, new ArrayList<>(Collections.singletonList(book)));
            } else {
                orgBookDOs.get(org).add(book);
            }
        }

        public List<DynamicObject> getBooks(long org) {
            return orgBookDOs.get(org);
        }

        public List<DynamicObject> getAllBooks() {
            return orgBookDOs.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        public Set<Long> getAllOrgIds() {
            return orgBookDOs.keySet();
        }
    }

    /**
     * 获取该form的调用者Appid
     *
     * @return appId
     */
    private String getAppId() {
        // The closePeriodApp custom parameter takes precedence over the show parameter's app id.
        // The result is never null, and "" matches no app-specific case, so the default branches
        // apply.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String appId = (String) parameter.getCustomParam("closePeriodApp");
        if (StringUtils.isBlank(appId)) {
            appId = parameter.getAppId();
        }
        return appId == null ? "" : appId;
    }

    /**
     * Runs after the user confirms. It recomputes the closable orgs the same way the click did,
     * records the period, book type and orgs on a copy of closeInfo, and opens gl_closedperiod in
     * a new main tab with that copy as JSON. The close form's result comes back to closedCallBack
     * under BTN_CLOSE.
     */
    private void executeClose() {
        DynamicObjectCollection orgDOs = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
        DynamicObject periodDO = (DynamicObject) this.getModel().getValue("periodedit");
        ClosePeriodInfo closeInfo = getCloseInfo();
        // 获取当前选择的组织是否都有至少一个结账权限
        Optional<List<Long>> hasClosePermOrgIdsOptional = ClosePeriodUtils.getHasClosePermOrgIds(closeInfo);
        // 结账权限校验
        List<Long> unableCloseOrgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        List<Long> ableCloseOrgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        if (hasClosePermOrgIdsOptional.isPresent()) {
            unableCloseOrgIds.removeAll(hasClosePermOrgIdsOptional.get());
        } else {
            // An empty Optional means no restriction, so every selected org is closed.
            unableCloseOrgIds.clear();
        }
        if (!unableCloseOrgIds.isEmpty()) {
            ableCloseOrgIds.removeAll(unableCloseOrgIds);
        }
        closeInfo.setAwaitPeriodId(periodDO.getPkValue());
        closeInfo.setBooktype(getModel().getValue("bookscombo"));
        closeInfo.setOrgs(ableCloseOrgIds);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(GL_CLOSEDPERIOD);
        formShowParameter.setCustomParam("closeInfo", SerializationUtils.toJsonString(closeInfo));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_CLOSE);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private PageCacheManager getCacheManager() {
        if (this.cacheManager == null) {
            this.cacheManager = new PageCacheManager();
        }
        return this.cacheManager;
    }

    /**
     * Keeps the book-type id-to-name map as JSON in the page cache under bookTypeMap, so the names
     * survive between events.
     */
    private class PageCacheManager {
        protected void cacheBookTypeId2Name(Map<Object, String> map) {
            PeriodcloseHomePlugin.this.getPageCache().put("bookTypeMap", JSONObject.toJSONString(map));
        }

        protected String getBookTypeNameById(Object id) {
            if (null == id) {
                return "";
            }
            String bookTypeMapStr = PeriodcloseHomePlugin.this.getPageCache().get("bookTypeMap");
            if (null == bookTypeMapStr) {
                throw new KDBizException("book type init failed");
            }
            // JSON object keys are strings, so the id is looked up by its toString form; the id
            // must be one of the cached book types.
            return JSONObject.parseObject(bookTypeMapStr).get(id.toString()).toString();
        }
    }

    /**
     * 整合组织权限和结账权限
     * 取并集后查询账簿信息
     *
     * @return 有权限的核算组织ID
     */
    private Set<Long> getAllHasPermOrgId() {
        // Combines the orgs the user may query with those the user may close, and loads books for
        // the union. Example: query orgs {1, 2} and close orgs {2, 3} give the filter {1, 2, 3},
        // and the result keeps those with a qualifying book. With all-org query permission, or
        // with an empty close Optional, the list stays null and books of every org are loaded. The
        // returned set is bookCache's live key set.
        ClosePeriodInfo closeInfo = getCloseInfo();
        // The permission service is called with the app's metadata id, looked up from the bizapp
        // value.
        String appId = AppMetadataCache.getAppInfo(closeInfo.getBizapp()).getId();
        List<Long> hasPermOrgIdList = null;
        // 获取当前用户查询权限组织
        HasPermOrgResult viewPermOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId,
                this.getView().getEntityId(), PERM_VIEW);

        if (!viewPermOrgResult.hasAllOrgPerm()) {
            //获取有结账权限的组织
            Optional<List<Long>> hasClosePermOrgIdsOptional = ClosePeriodUtils.getHasClosePermOrgIds(closeInfo);
            List<Long> hasClosePermOrgIds = hasClosePermOrgIdsOptional.orElse(null);
            // The fields are disabled and a tip is shown only when the user may neither query nor
            // close any org; loading still goes on below.
            if (!viewPermOrgResult.hasAllOrgPerm() && viewPermOrgResult.getHasPermOrgs().isEmpty()
                    && Objects.nonNull(hasClosePermOrgIds) && hasClosePermOrgIds.isEmpty()) {
                getView().setEnable(Boolean.FALSE,
                        "periodcloseorg", "periodedit", "bookscombo");
                String fromId = closeInfo.getBizapp().equals(APP_GL) ? "gl_autocloseperiod" : closeInfo.getFormId();
                String message = String.format(ResManager.loadKDString("无“%1$s”的“查询”和“结账”权限，请联系管理员。",
                        "PeriodcloseHomePlugin_17", "fi-gl-formplugin", new Object[0]),
                        MetadataServiceHelper.getDataEntityType(fromId).getDisplayName());

                getView().showTipNotification(message);
            }

            if (Objects.nonNull(hasClosePermOrgIds)) {
                Set<Long> hasPermOrgIdSet = new HashSet<>(8);
                hasPermOrgIdSet.addAll(viewPermOrgResult.getHasPermOrgs());
                hasPermOrgIdSet.addAll(hasClosePermOrgIds);
                hasPermOrgIdList = new ArrayList<>(hasPermOrgIdSet);
            }
        }

        this.getAndCacheBookInfo(hasPermOrgIdList);
        return bookCache.getAllOrgIds();
    }

}
