/*
 * Drives the shared filter panel of general-ledger report forms: changing the organization, org
 * view, book type, account table, period type or periods cascades new defaults into the dependent
 * fields and narrows their F7 lists, and verifyQuery checks the whole filter before a query runs.
 * The cascade runs from an org through setMainView, setEntityBookType or setMulBookType, then
 * setBT and setBook, which resets periods, account table, currency, org type, accounts and the
 * multi-currency combo. Steps share state through serialized page-cache entries: permitted orgs,
 * the child org set, the period-type to start-period map and the chosen parent org. Static helpers
 * blank repeated row values and compute unit prices.
 */
package kd.fi.gl.report;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.business.vo.AccountBookMCVO;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.POIUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.vo.RateBean;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报表查询模板插件
 */
@SdkDeprecated
public class GLRptTemplatePlugin extends AbstractReportFormPlugin {

    /**
     * Written to only when verifyQuery finds no cached child org set.
     */
    private static final Log LOG = LogFactory.getLog(GLRptTemplatePlugin.class);

    /**
     * Serves as the model field of the single accounting org, with "_id" appended in getOrgValue,
     * as the custom form parameter read by getOrgParam, and as the filter key read by
     * getFilterOrg.
     */
    private static final String ORG_PARAM = "org";

    /**
     * Reacts to a field change by cascading defaults to the fields that depend on it. A null new
     * value returns at once, so clearing a field leaves everything downstream as it was.
     */
    @SdkDeprecated
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        // Only the first entry of the change set is read; its new value is cast per field in each
        // case below.
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) return;
        IDataModel model = this.getModel();

        switch (propertyName) {
            case "org":
                Long orgId = ((DynamicObject) value).getLong("id");
                // The issupvir flag picks the path: for true the org goes through its org views
                // (setMainView), for false its books are read directly (setEntityBookType). The
                // flag is unboxed, so the model must hold a non-null value.
                if ((Boolean) model.getValue("issupvir")) { // 集团
                    setMainView(orgId);
                } else { // 非集团
                    setEntityBookType(orgId);
                }
                // useorg is set after the book cascade, from the one selected org.
                setUseOrg(Collections.singletonList(orgId));
                break;

            case "orgs":
                DynamicObjectCollection orgs = (DynamicObjectCollection) value;
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (oldValue != null) {
                    DynamicObjectCollection oldOrgs = (DynamicObjectCollection) oldValue;
                    // A reselection with the same size and no old id missing from the new set
                    // changes nothing. For example old {1,2} and new {2,1} leave removeAll empty
                    // and the method returns; old {1,2} and new {1,3} leave {2} and the cascade
                    // runs.
                    if (oldOrgs.size() == orgs.size()) {
                        Set<Long> oldOrgIds = oldOrgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        Set<Long> newOrgIds = orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        oldOrgIds.removeAll(newOrgIds);
                        if (oldOrgIds.size() == 0) return; // 选择的组织没有变化，跳过初始化业务
                    }
                }

                // Ids are read from the multi-select rows' fbasedataid_id column in selection
                // order.
                List<Long> orgList = orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (orgList.size() == 1) { // 单选组织
                    long id = orgList.get(0);
                    // The single selected org is copied into the header org field inside
                    // beginInit/endInit, so this write is made in init mode instead of running the
                    // "org" case again; the view or book cascade is then run here explicitly.
                    model.beginInit();
                    model.setValue("org", id); // 公共过滤条件区组织只能单选
                    model.endInit();

                    if ((Boolean) model.getValue("issupvir")) { // 集团
                        setMainView(id);
                    } else { // 非集团
                        setEntityBookType(id);
                    }
                } else { // 多选组织
                    // With several orgs the header org is cleared and book types are taken from
                    // the books of all selected orgs, and the org view is dropped.
                    model.setValue("org", null);
                    setMulBookType(orgList);
                }
                // useorg receives the single id or, for several orgs, the parent org derived from
                // all of them in setUseOrg.
                setUseOrg(orgList);
                break;

            case "orgview":
                Long viewId = ((DynamicObject) value).getLong("id");
                setBookType(viewId);
                break;

            case "booktype":
                Long bookTypeId = ((DynamicObject) value).getLong("id");
                setBook(bookTypeId);
                break;

            case "accounttable":
                Long accountTableId = ((DynamicObject) value).getLong("id");
                setAccount(accountTableId);
                break;

            case "periodtype":
                // The map from period type to book start periods was cached by setBook; it gives
                // the lowest period each type may start from.
                String str = this.getPageCache().get("ptSpMap");
                Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>) GLUtil.fromSerializedString(str);
                long periodType = ((DynamicObject) value).getLong("id");
                setPeriodFilter(periodType, ptSpMap);
                break;

            case "startperiod":
                long sp = ((DynamicObject) value).getLong("id");
                long ep = (long) model.getValue("endperiod_id");
                // Period ids are compared as an ordering to keep the end at or after the start.
                // For example start id 105 with end id 100, or with no end (0), sets the end to
                // 105.
                if (ep == 0 || ep < sp) {
                    model.setValue("endperiod", sp);
                }
                break;

            case "endperiod":
                long endPeriod = ((DynamicObject) value).getLong("id");
                long startPeriod = (long) model.getValue("startperiod_id");
                // Mirror of the start-period rule: a missing start, or a start after the new end,
                // is moved to the end period.
                if (startPeriod == 0 || startPeriod > endPeriod) {
                    model.setValue("startperiod", endPeriod);
                }

                // The selected org plus the cached child orgs, deduplicated through a HashSet, are
                // the orgs whose versioned account tables are looked up for this end period.
                List<Long> orgIds = getOrgValue();
                long btId = (long) model.getValue("booktype_id");
                String childOrgSetStr = this.getPageCache().get("_childOrgSet");
                if (childOrgSetStr != null) {
                    Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
                    if (childOrgSet != null && childOrgSet.size() > 0) {
                        orgIds.addAll(childOrgSet);
                        orgIds = new ArrayList<Long>(new HashSet<Long>(orgIds));
                    }
                }
                // When versioned tables exist for these orgs, book type and end period, the table
                // F7 is restricted to them and the first one becomes current; with none, the
                // current table and its F7 filter are kept.
                List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, endPeriod);
                if (!tableIds.isEmpty()) {
                    BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
                    GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
                    model.setValue("accounttable", tableIds.get(0));
                }
                BasedataEdit accountEdit = (BasedataEdit) this.getControl("account");
                // The account F7 is then limited to accounts whose validity range covers the end
                // period's end date; getEndDateFilter yields null for the two aging and check
                // reports.
                QFilter endDateFilter = getEndDateFilter();
                GlFormUtil.setF7ClickFilter(accountEdit, endDateFilter);
                break;

            case "account":
                DynamicObjectCollection accCols = (DynamicObjectCollection) value;
                // setAccount raises propertyChangedMakeAccount when it rebuilds the account list
                // itself; that event is skipped once and the flag cleared, so the level chosen
                // there is not replaced. An emptied selection also keeps the level.
                if (accCols.size() == 0 || "1".equals(this.getPageCache().get("propertyChangedMakeAccount"))) {
                    this.getPageCache().remove("propertyChangedMakeAccount");
                    return;
                }

                // The account level becomes the deepest level among the selected accounts; for
                // levels 1, 3 and 2 it is set to 3.
                List<Integer> levels = accCols.stream().map(x -> x.getDynamicObject("fbasedataid")).mapToInt(x -> x.getInt("level")).boxed().collect(Collectors.toList());
                model.setValue("accountlevel", Collections.max(levels));
                break;
        }
    }

    /**
     * 设置使用组织
     * @param permOrgs
     */
    private void setUseOrg(List<Long> permOrgs) {
        // Applies only to forms whose entity has a useorg field. One org is written as is; for
        // several, CommonAssistUtil.getPermParentOrg picks the org written. An empty list also
        // takes the helper branch.
        if (getModel().getDataEntityType().getAllFields().containsKey("useorg"))
            getModel().setValue("useorg", permOrgs.size() == 1 ? permOrgs.get(0) : CommonAssistUtil.getPermParentOrg(permOrgs));
    }

    /**
     * 截止日期过滤
     */
    protected QFilter getEndDateFilter() {
        // Returns a filter that keeps accounts valid on the end date of the selected end period,
        // or null for the aging schedule and account-check reports or when no end period is
        // chosen.
        String entityId = this.getView().getEntityId();
        if ("gl_rpt_agingschedule".equals(entityId) || "gl_rpt_acaccountcheck".equals(entityId)) {
            return null;
        }

        DynamicObject period = ((DynamicObject) this.getModel().getValue("endperiod"));
        if (period == null) {
            return null;
        }

        // An account qualifies when its own startdate is on or before that end date and its
        // enddate on or after it, so accounts closed before or opened after the period end are
        // excluded.
        QFilter startDate = new QFilter("startdate", "<=", period.getDate("enddate"));
        QFilter endDate = new QFilter("enddate", ">=", period.getDate("enddate"));
        return startDate.and(endDate);
    }

    /**
     * Loads a saved scheme into the filter. Except for aging detail, it first refuses schemes
     * holding orgs the user may not view, then copies the org or orgs, reruns the view, book type
     * and period cascade for them, and finally copies the remaining saved fields so they replace
     * the defaults the cascade picked.
     */
    @SdkDeprecated
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        IDataModel model = this.getModel();
        if (!"gl_rpt_agingdetail".equals(getView().getEntityId())) { // 账龄明细不校验方案组织权限
            List<Long> newOrgs = new ArrayList<>();
            Set<Long> allPermOrgs = getPermOrgs();
            // Forms with an orgs multi-select field take this branch; the header org is used only
            // when no orgs rows exist.
            if (model.getProperty("orgs") != null) {// 多组织切换方案
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");// 现在的单据数据的核算组织
                // 如果分录为空，则要检查单据头的orgid是否存在无权限的情况
                if (CollectionUtils.isEmpty(orgs)) {
                    // With no rows and no header org there is nothing to check, and the rest of
                    // the scheme load is skipped as well.
                    Long orgId = (Long) model.getValue("org_id");
                    if (orgId == null || orgId == 0L) {
                        return;
                    }
                    newOrgs.add(orgId);
                } else {
                    orgs.stream().map(org -> org.getLong("fbasedataid.id")).forEach(newOrgs::add); //新的核算组织
                }
                // Every scheme org must be in the permitted set from getPermOrgs; one missing org
                // clears the orgs field and stops the load with a tip.
                boolean allLegalOrg = allPermOrgs.containsAll(newOrgs); // 判断核算组织是否存在无权限的情况
                if (!allLegalOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。",
                            "GLRptTemplatePlugin_100", GLApp.instance.formpluginModule()));
                    model.setValue("orgs", null);
                    return;
                }
            } else { // 普通切换方案
                Long orgId = (Long) model.getValue("org_id");
                // A zero header org ends the load without copying anything from the scheme.
                if (orgId == 0L) {
                    return;
                }
                newOrgs.add(orgId); //新的核算组织
                boolean allLegalOrg = allPermOrgs.containsAll(newOrgs); // 判断核算组织是否存在无权限的情况
                if (!allLegalOrg) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。",
                            "GLRptTemplatePlugin_100", GLApp.instance.formpluginModule()));
                    model.setValue("org", null);
                    return;
                }
            }
        }

        // Fields copied last, in this order, after the cascade below, so saved values take
        // precedence over the defaults chosen for the org and book type.
        List<String> list = Arrays.asList("orgview", "booktype", "periodtype", "startperiod", "endperiod",
                "accounttable", "account", "accountlevel", "currency", "currencyrpt", "showassist", "showorg", "showrpt",
                "mulcur");
        long orgId = 0;
        model.setValue("org", scheme.get("org"));
        orgId = scheme.getLong("org_id");

        List<Long> permOrgs = new ArrayList<>();
        // permOrgs collects the orgs that feed setUseOrg: the scheme's header org when set,
        // otherwise its orgs rows.
        if (orgId != 0) permOrgs.add(orgId);

        if (model.getProperty("orgs") != null) {
            DynamicObjectCollection orgColl = scheme.getDynamicObjectCollection("orgs"); // 方案orgs
            // When the scheme header has no org, all scheme rows become permOrgs and the first
            // row's org drives the view and book lookups below.
            if (orgId == 0 && orgColl != null && orgColl.size() > 0) {
                // 方案单据头组织为空时，取方案orgs的组织
                orgColl.stream().map(x -> x.getLong("fbasedataid_id")).forEach(permOrgs::add);
                orgId = orgColl.get(0).getLong("fbasedataid_id");
            }

            // When the scheme has a header org but no orgs rows, a row built from the header org
            // (pkid 0) is added to the scheme's collection so the copy into the model's orgs field
            // below carries it.
            if (orgId != 0 && CollectionUtils.isEmpty(orgColl)) {
                // 方案orgs为空时，用方案单据头组织补充orgs
                DynamicObject orgDyo = scheme.getDynamicObject("org");
                if (CollectionUtils.isEmpty(orgColl) && orgDyo != null) { // 基础资料组织
                    DynamicObject dynamicObject = orgColl.addNew();
                    dynamicObject.set("fbasedataid_id", orgDyo.getPkValue());
                    dynamicObject.set("fbasedataid", orgDyo);
                    dynamicObject.set("pkid", 0L);
                }
            }

            // The orgs rows go into the model and the header org is cleared, matching how a
            // multi-select works in propertyChanged.
            model.setValue("orgs", scheme.get("orgs"));
            model.setValue("org", null);
        }
        setUseOrg(permOrgs);

        Boolean isSupVir = (Boolean) this.getModel().getValue("issupvir");
        long bookTypeId = scheme.getLong("booktype_id");
        long viewId = scheme.getLong("orgview_id");

        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        // The org view stays visible unless the org has exactly one view.
        this.getView().setVisible(mainViewIds.size() != 1, "orgview");

        if (isSupVir) {
            // A scheme without an org view gets the main view for its org and book type, 0 when
            // none, and the value is written back into the scheme so the copy loop below reapplies
            // it instead of an empty view.
            if (viewId == 0) {
                Long mainViewByOrgAndBT = AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId);
                viewId = (mainViewByOrgAndBT == null) ? 0 : mainViewByOrgAndBT;
                model.setValue("orgview", mainViewByOrgAndBT);
                scheme.set("orgview", viewId);
            }

            BasedataEdit orgViewEdit = (BasedataEdit) this.getControl("orgview");
            // The view F7 offers only the views found for the org.
            GlFormUtil.setF7ClickFilter(orgViewEdit, new QFilter("id", "in", mainViewIds));

        } else {
            setEntityBookType(orgId);
        }

        // setBookType runs only for a known view; setBook then always runs with the scheme's own
        // book type, rebuilding periods, account table, currency and accounts for it.
        if (viewId != 0) {
            setBookType(viewId);
        }

        setBook(bookTypeId);

        // ptSpMap was just rebuilt by setBook; the period F7 filters follow the scheme's period
        // type.
        String str = this.getPageCache().get("ptSpMap");
        Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>) GLUtil.fromSerializedString(str);
        long periodType = scheme.getLong("periodtype_id");
        setPeriodFilter(periodType, ptSpMap);

        for (String s : list) {
            if (this.hasProperty(s)) {
                model.setValue(s, scheme.get(s));
            }
        }
        // Forms with the mulcur field fall back to LocalCurrency when the scheme left it empty.
        if (model.getProperty("mulcur") != null && Objects.isNull(model.getValue("mulcur"))) {
            model.setValue("mulcur", "LocalCurrency");
        }
    }

    /**
     * Handles the Yes/No box raised by buildMulCurCheckDetail: on Yes the client downloads the
     * workbook whose URL was cached under verifyResultDownloadUrl.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        switch (e.getCallBackId()) {
            case "download_verifyresult_confirm":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().getService(IClientViewProxy.class)
                            .addAction("download", this.getPageCache().get("verifyResultDownloadUrl"));
                }
            default:
                break;
        }
    }

    /**
     * Checks the filter in a fixed order and returns false at the first failure, mostly with a
     * tip. After the field checks it derives the local currency, rejects date or period ranges
     * crossing an account-table version, limits assist-dimension value counts and ends with
     * verifyExchangeRate. It also adds localcur, parentOrg and, for report currency, rateMap to
     * the common filter used by the query.
     */
    @SdkDeprecated
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();

        // The cash-flow report skips only the start and end period presence checks; the
        // start-after-end check still applies to it.
        boolean skipPeriodValidate = this.getView().getEntityId().equals("gl_rpt_cashflow");
        if (getFilterOrg(filterInfo).size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "GLRptTemplatePlugin_2", "fi-gl-formplugin"));
            return false;
        }

        // 查看组织数量限制 「核算组织选择严禁超出“X”个，请缩小选择范围后重试。」
        int rptOrgLimitSize = BillParamService.getRptOrgLimitSize();
        // checkSizeLimit returns text from one of the two lambdas; a non-blank result means the
        // selected org count exceeds the configured limit.
        String messgae = BusinessLimitService.checkSizeLimit(rptOrgLimitSize, getFilterOrg(filterInfo).size(),
                (limitSize) -> "",
                (limitSize) -> ResManager.loadKDString("“核算组织”选择严禁超出“%s”个，请缩小选择范围后重试。", "GLRptTemplatePlugin_34", "fi-gl-formplugin", limitSize));
        if (StringUtils.isNotBlank(messgae)) {
            this.getView().showTipNotification(messgae);
            return false;
        }

        // An org view is required only for issupvir filters with exactly one org.
        if (filterInfo.getBoolean("issupvir") && filterInfo.getLong("orgview") == 0 && getFilterOrg(filterInfo).size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "GLRptTemplatePlugin_3", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("booktype") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "GLRptTemplatePlugin_4", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("accounttable") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "GLRptTemplatePlugin_5", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getLong("periodtype") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "GLRptTemplatePlugin_6", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.containProp("searchtype")) {
            String searchtype = filterInfo.getString("searchtype");
            if (searchtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择查询方式。", "GLRptTemplatePlugin_7", "fi-gl-formplugin"));
                return false;
            }
            if ("2".equals(searchtype) && (filterInfo.getDate("datebegin") == null || filterInfo.getDate("dateend") == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择开始日期、结束日期。", "GLRptTemplatePlugin_8", "fi-gl-formplugin"));
                return false;
            }
        }

        if ((filterInfo.getLong("startperiod") == 0) && !skipPeriodValidate) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间。", "GLRptTemplatePlugin_9", "fi-gl-formplugin"));
            return false;
        }

        if ((filterInfo.getLong("endperiod") == 0) && !skipPeriodValidate) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择结束期间。", "GLRptTemplatePlugin_10", "fi-gl-formplugin"));
            return false;
        }

        // Period order is checked by comparing ids, as in propertyChanged.
        if (filterInfo.getLong("startperiod") > (filterInfo.getLong("endperiod"))) {
            this.getView().showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间。", "GLRptTemplatePlugin_11", "fi-gl-formplugin"));
            return false;
        }

        if (filterInfo.getString("accountlevel") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目级别。", "GLRptTemplatePlugin_12", "fi-gl-formplugin"));
            return false;
        }

        // Everything below needs a currency other than null or "0"; otherwise the final else asks
        // for one.
        if (filterInfo.getString("currency") != null && !filterInfo.getString("currency").equals("0")) {
            String childOrgSetStr = this.getPageCache().get("_childOrgSet");
            // The child org set is cached by the book cascade; without it the query is refused
            // without a tip, only a log line.
            if (childOrgSetStr == null) {
                LOG.error("childOrgSet from PageCache is null.");
                return false;
            }

            Set<Long> orgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            String mulCur = filterInfo.getString("mulcur");
            Long localCur = 0L;
            Long bookTypeId = filterInfo.getLong("booktype");
            // For a multi-currency configuration other than LocalCurrency, every child org must
            // map to the same currency under it. For example two orgs mapping to currencies 1 and
            // 2 give a set of size 2, so a downloadable detail is offered and the query is
            // refused.
            if (Objects.nonNull(mulCur) && !Objects.equals(mulCur, "LocalCurrency")) {
                if (orgSet.size() > 1) {
                    Set<Long> mulCurSet = new HashSet<>(orgSet.size());
                    LocalCurrencyConfigVO currencyConfig = LocalCurrencyConfigService.getCurrencyConfig(mulCur);
                    orgSet.stream().forEach(org -> mulCurSet.add(currencyConfig.getCurrencyId(org, bookTypeId)));
                    if (mulCurSet.size() != 1) {
                        buildMulCurCheckDetail(filterInfo, orgSet, bookTypeId);
                        return false;
                    }
                    localCur = mulCurSet.iterator().next();
                } else if (CollectionUtils.isNotEmpty(orgSet)) {
                    LocalCurrencyConfigVO currencyConfig = LocalCurrencyConfigService.getCurrencyConfig(mulCur);
                    localCur = currencyConfig.getCurrencyId(orgSet.iterator().next(), bookTypeId);
                }
            } else {
                // On the LocalCurrency path, basecurrency cannot be queried for orgtype VIRTUAL_M;
                // otherwise the local currency is the base currency of the first book found for
                // the child orgs, or 0.
                boolean isBaseCur = "basecurrency".equals(filterInfo.getString("currency"));
                boolean isMulCur = OrgType.VIRTUAL_M.getValue().equals(filterInfo.getString("orgtype"));
                if (isBaseCur && isMulCur) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算组织的本位币不一致，不能查询综合本位币。",
                            "GLRptTemplatePlugin_14", "fi-gl-formplugin"));
                    return false;
                }
                if (CollectionUtils.isNotEmpty(orgSet)) {
                    List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(orgSet, bookTypeId);
                    if (CollectionUtils.isNotEmpty(bookInfoList)) {
                        localCur = bookInfoList.get(0).getBaseCurrencyId();
                    }
                }
            }

            Map<String, QFilter> commFilter = filterInfo.getCommFilter();
            // The derived local currency reaches the query as an id filter under localcur.
            commFilter.put("localcur", new QFilter("id", "=", localCur));

            // Date-based queries (searchtype "2", or isquerybyperiod false) check for version
            // crossings by date, first through ReportUtils for the header org, then for the child
            // orgs over the periods containing the two dates.
            if ((filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype")))
                    || (filterInfo.containProp("isquerybyperiod") && !filterInfo.getBoolean("isquerybyperiod"))) {
                long periodType = filterInfo.getLong("periodtype");
                long bookType = filterInfo.getLong("booktype");
                Date dateBegin = filterInfo.getDate("datebegin");
                Date dateEnd = filterInfo.getDate("dateend");
                String period = ReportUtils.isOverAcctVer(dateBegin, dateEnd, periodType, getOrgValue(), bookTypeId);
                if (Objects.nonNull(period)) {
                    String msg = String.format(
                            ResManager.loadKDString("当前核算组织所查日期对应%s进行了科目表版本化操作，不支持跨版本化查询，请调整。",
                                    "GLRptTemplatePlugin_15", "fi-gl-formplugin"), period);
                    this.getView().showTipNotification(msg);
                    return false;
                }

                String str = this.getPageCache().get("_childOrgSet");
                if (str != null) {
                    // Both dates are mapped to periods of the selected period type before the
                    // child-org check.
                    long beginPeriod = PeriodUtil.getPeriodByDate(dateBegin, periodType).getLong("id");
                    long endPeriod = PeriodUtil.getPeriodByDate(dateEnd, periodType).getLong("id");
                    Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
                    Tuple<String, String> tup = overAcctVerPeriod(beginPeriod, endPeriod, new ArrayList<>(childOrgSet), bookType);
                    if (Objects.nonNull(tup)) {
                        String msg = ResManager.loadKDString(
                                "组织“%1$s”在期间“%2$s”进行了科目表版本化操作，不支持跨版本化查询，请调整日期。",
                                "GLRptTemplatePlugin_33", "fi-gl-formplugin", tup.item2, tup.item1);
                        this.getView().showTipNotification(msg);
                        return false;
                    }
                }
            } else {
                String entityId = this.getView().getEntityId();
                // Period-based queries check the header org and then the child orgs; the aging
                // schedule, account-check and reciprocal-log reports skip both checks.
                if (!"gl_rpt_agingschedule".equals(entityId) && !"gl_rpt_acaccountcheck".equals(entityId) && !"gl_rpt_reciprocal_log".equals(entityId)) {
                    Tuple<String, String> tup = overAcctVerPeriod(filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod"),
                            getOrgValue(), filterInfo.getLong("booktype"));
                    if (Objects.nonNull(tup)) {
                        String period = tup.item1;
                        String msg = String.format(
                                ResManager.loadKDString("当前核算组织%s已进行科目表版本化操作，不支持跨版本化查询。请调整期间。",
                                        "GLRptTemplatePlugin_16", "fi-gl-formplugin"), period);
                        this.getView().showTipNotification(msg);
                        return false;
                    }

                    String str = this.getPageCache().get("_childOrgSet");
                    if (str != null) {
                        Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
                        tup = overAcctVerPeriod(filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod"),
                                new ArrayList<>(childOrgSet), filterInfo.getLong("booktype"));
                        if (Objects.nonNull(tup)) {
                            String msg = ResManager.loadKDString(
                                    "组织“%1$s”在期间“%2$s”进行了科目表版本化操作，不支持跨版本化查询，请调整期间。",
                                    "GLRptTemplatePlugin_23", "fi-gl-formplugin", tup.item2, tup.item1);
                            this.getView().showTipNotification(msg);
                            return false;
                        }
                    }
                }
            }

            // Each flex filter holding a collection of assist-dimension values is checked against
            // the configured count limit.
            for (FilterItemInfo flexFilterItem : filterInfo.getFlexFilterItems()) {
                Object value = flexFilterItem.getValue();
                if (value instanceof Collection) {
                    int valueSize = ((Collection) value).size();
                    int rptAssistValLimitSize = BillParamService.getRptAssistValLimitSize();
                    String message = BusinessLimitService.checkSizeLimit(rptAssistValLimitSize,
                            valueSize,
                            (limitSize) -> "",
                            (limitSize) -> ResManager.loadKDString("核算维度值最多只允许选择%s个，请缩小范围后重试。",
                                    "GLRptTemplatePlugin_35", "fi-gl-formplugin", limitSize));
                    if (StringUtils.isNotBlank(message)) {
                        this.getView().showTipNotification(message);
                        return false;
                    }
                }
            }

            // The result now depends only on the report-currency and rate checks.
            return verifyExchangeRate(filterInfo);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择币种", "GLRptTemplatePlugin_13", "fi-gl-formplugin"));
            return false;
        }
    }

    /**
     * Builds the detail offered when child orgs disagree on a multi-currency: one row per org with
     * a book of the selected type, holding org and book-type names, the base currency and each
     * configured currency's name. The rows become an xlsx workbook whose URL is cached, and a
     * Yes/No box with custom button captions is shown; confirmCallBack handles the answer.
     */
    private void buildMulCurCheckDetail(FilterInfo filterInfo, Set<Long> orgSet, Long bookTypeId) {
        List<Map<String, String>> excelDetailDatas = new ArrayList<>(orgSet.size());
        String bookTypeName = filterInfo.getDynamicObject("booktype").getString("name");
        Table<Long, Long, Map<String, AccountBookMCVO.Info>> mulCurrencyTable = LocalCurrencyQueryService.batchQueryMulCurrency(orgSet, bookTypeId);
        Set<Long> allCurrencyIds = new HashSet<>(8);
        // All currency ids across the table are collected so their names come from one bd_currency
        // query.
        mulCurrencyTable.values().stream().forEach(x -> x.values().stream().forEach(info -> allCurrencyIds.add(info.getCurrencyId())));

        // 批查币别名称
        QFilter currencyIdQFilter = new QFilter("id", "in", allCurrencyIds);
        DynamicObjectCollection currencyColl = QueryServiceHelper.query("bd_currency", "id,name", currencyIdQFilter.toArray());
        Map<Long, String> currencyNameMap = new HashMap<>(currencyColl.size());
        currencyColl.forEach(x -> currencyNameMap.put(x.getLong("id"), x.getString("name")));
        QFilter bookTypeF = new QFilter("bookstype", "=", bookTypeId);
        // Books are read in org batches for the "in" filter, each query ordered by org name.
        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(orgSet, batchOrgs -> QueryServiceHelper.queryDataSet("getAccountbooks",
                "gl_accountbook", "org.id,org.name,basecurrency.name",
                new QFilter[]{new QFilter("org", "in", batchOrgs), bookTypeF}, "org.name"))) {
            for (Row row : dataSet) {
                Map<String, String> excelDetailData = new HashMap<>(8);
                excelDetailData.put("org", row.getString("org.name"));
                excelDetailData.put("booktype", bookTypeName);
                excelDetailData.put("LocalCurrency", row.getString("basecurrency.name"));
                // An org missing from the multi-currency table keeps only its org, book-type and
                // LocalCurrency columns.
                Map<String, AccountBookMCVO.Info> currencyInfo = mulCurrencyTable.get(row.getLong("org.id"), bookTypeId);
                if (Objects.nonNull(currencyInfo)) {
                    for (Map.Entry<String, AccountBookMCVO.Info> info : currencyInfo.entrySet()) {
                        String curencyName = currencyNameMap.get(info.getValue().getCurrencyId());
                        excelDetailData.put(info.getKey(), curencyName);
                    }
                }
                excelDetailDatas.add(excelDetailData);
            }
        }

        String url = POIUtils.getDownloadUrl(POIUtils.fillMulCurVerifyResultWorkbook(excelDetailDatas), GlFormUtil.getMulCurVerifyFileNameTxt() + ".xlsx");
        this.getPageCache().put("verifyResultDownloadUrl", url);

        String mulCur = filterInfo.getString("mulcur");
        String resultSummary = String.format(GlFormUtil.getVerifyResultSummaryTxt(), GlFormUtil.getMulCurText(mulCur));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmTypes confirmTypes = ConfirmTypes.Save;
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("download_verifyresult_confirm", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(6, GlFormUtil.getDownloadDetailTxt());
        btnNameMaps.put(7, GlFormUtil.getCancelTxt());
        this.getView().showConfirm(resultSummary, "", options, confirmTypes, callBackListener, btnNameMaps);
    }

    /**
     * Looks for an account-table version of the given book type enabled inside the period range
     * for any of the orgs and returns (period name, org name) of the latest match, or null. For a
     * range both bounds are inclusive; for a single period, e.g. start = end = 5, the strict
     * bounds need 5 < x < 5, so no version is found.
     */
    private Tuple<String, String> overAcctVerPeriod(long startPeriodId, long endPeriodId, List<Long> list, long btId) {

        QFilter fs = null;
        QFilter fe = null;
        QFilter fbt = new QFilter("booktype", "=", btId);

        if (startPeriodId == endPeriodId) {
            fs = new QFilter("enableperiod", ">", startPeriodId);
            fe = new QFilter("enableperiod", "<", endPeriodId);
        } else {
            fs = new QFilter("enableperiod", ">=", startPeriodId);
            fe = new QFilter("enableperiod", "<=", endPeriodId);
        }

        QFilter finalFs = fs;
        QFilter finalFe = fe;
        DynamicObjectCollection col = BatchProcessUtil.batchQueryDynColl(list, batchOrgs -> QueryServiceHelper.query("gl_book_version",
                "enableperiod.name, org.name",
                new QFilter[]{finalFs, finalFe, new QFilter("org", "in", batchOrgs), fbt}, "enableperiod desc", 1));
        if (col == null || col.isEmpty()) {
            return null;
        }
        String periodName = col.get(0).getString("enableperiod.name");
        String orgName = col.get(0).getString("org.name");

        return new Tuple<>(periodName, orgName);
    }

    /**
     * A new filter first gets its default org and its cascade, then the currency combo items.
     */
    @SdkDeprecated
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrg();
        initCurrency();
    }

    /**
     * Registers F7 hooks: the account list is limited to the current account table, the org-view
     * list opens as bos_listf7, both period lists preselect the current period, and an orgs
     * selection above the size limit is rejected.
     */
    @SdkDeprecated
    @Override
    public void registerListener(EventObject eventObject) {
        BasedataEdit account = (BasedataEdit) this.getControl("account");
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            Object value = getModel().getValue("accounttable_id");
            QFilter atF = new QFilter("accounttable", "=", value);
            param.setCustomParam("acct_filter", "true");
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            qFilters.add(atF);

            String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
            // On multi-org forms other than aging detail, accounts are further limited to those
            // the parent org of the selected orgs may use; accounttable_id must be set, since its
            // text is parsed as a long.
            if (hasProperty("orgs") && !"gl_rpt_agingdetail".equals(entityName)) {// 多组织时按所选组织的上级组织过滤科目
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs"); //现在的核算组织
                List<Long> orgList = orgs.stream().mapToLong(x -> x.getLong("fbasedataid_id")).boxed().collect(Collectors.toList());
                long parentOrg = getParentOrgByChildre(orgList);
                QFilter baseDataFilter = AccountUtils.getAccountDataFilter(parentOrg, Long.parseLong(value.toString()));
                qFilters.add(baseDataFilter);
            }
        });

        BasedataEdit orgView = (BasedataEdit) this.getControl("orgview");
        orgView.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setFormId("bos_listf7");
        });

        BasedataEdit startPeriod = (BasedataEdit) this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(e -> {
            IDataModel model = getModel();
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            DynamicObject start = (DynamicObject) model.getValue("startperiod");
            if (start != null) {
                showParam.setSelectedRow(start.getPkValue());
            }
        });

        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(e -> {
            IDataModel model = getModel();
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            DynamicObject end = (DynamicObject) model.getValue("endperiod");
            if (end != null) {
                showParam.setSelectedRow(end.getPkValue());
            }
        });

        // 核算组织F7选择变更事件
        BasedataEdit orgs = (BasedataEdit) this.getControl("orgs");
        if (Objects.nonNull(orgs)) {
            // Throwing KDBizException here rejects an F7 selection with more orgs than the
            // configured limit, using the same message as verifyQuery.
            orgs.addAfterF7SelectListener(e -> {
                int rptOrgLimitSize = BillParamService.getRptOrgLimitSize();
                int selectSize = e.getListSelectedRowCollection().size();
                String message = BusinessLimitService.checkSizeLimit(rptOrgLimitSize,
                        selectSize, (limitSize) -> "",
                        (limitSize) -> ResManager.loadKDString("“核算组织”选择严禁超出“%s”个，请缩小选择范围后重试。",
                                "GLRptTemplatePlugin_34", "fi-gl-formplugin", limitSize));
                if (StringUtils.isNotBlank(message)) {
                    throw new KDBizException(message);
                }
            });
        }
    }

    /**
     * True when the data model defines the named field.
     */
    private boolean hasProperty(String name) {
        return this.getModel().getProperty(name) != null;
    }

    /**
     * Reads the parent org stored by verifyExchangeRate; 0 until a query has been verified.
     */
    public Long getParentOrg() {
        String parentOrg = this.getPageCache().get("_parentOrg");
        if (StringUtils.isBlank(parentOrg)) {
            return 0L;
        }
        return Long.valueOf(parentOrg);
    }

    /**
     * Resolves and records the parent org of the filter orgs and, when a report currency is
     * requested, builds rateMap from currency id to a RateBean converting into the report
     * currency. It fails when no exchange-rate table is found or when any child org's base
     * currency has no rate.
     */
    private boolean verifyExchangeRate(FilterInfo filterInfo) {
        IReportView view = this.getView();
        List<Long> filterOrg = getFilterOrg(filterInfo);
        boolean isMulSelectedOrg = filterOrg.size() > 1;
        Set<Long> mulSelectedEntityOrg = new HashSet<>();
        // A multi-org selection must include at least one org holding a book flagged isbizunit;
        // those orgs become the child orgs below.
        if (isMulSelectedOrg) {
            mulSelectedEntityOrg = getEntityOrg(filterOrg);
            if (mulSelectedEntityOrg.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织。",
                        "GLRptTemplatePlugin_17", "fi-gl-formplugin"));
                return false;
            }
        }

        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        long parentOrg = getParentOrgByChildre(filterOrg);
        // The parent org is cached for getParentOrg and getOrgId and passed to the query as the
        // parentOrg filter.
        this.getPageCache().put("_parentOrg", String.valueOf(parentOrg));
        commFilter.put("parentOrg", new QFilter("id", "=", parentOrg));

        // Without showrpt the parent org is recorded and no rate checks run.
        if (!filterInfo.getBoolean("showrpt")) {
            return true;
        }

        long rptCur = filterInfo.getLong("currencyrpt");
        if (rptCur == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择报告币“币种”。", "GLRptTemplatePlugin_18", "fi-gl-formplugin"));
            return false;
        }

        long org = parentOrg;
        // 找出组织本位币的汇率表ID
        AccountBookInfo book;
        // For ENTITY org type the parent org's book supplies the rate table and base currency;
        // otherwise the first filter org's book does.
        if (OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
            book = AccSysUtil.getBookFromAccSys(org, filterInfo.getLong("booktype"));
        } else {
            org = filterOrg.get(0);
            book = AccSysUtil.getBookFromAccSys(org, filterInfo.getLong("booktype"));
        }

        Long exRateTableId = 0L;
        long baseCurrencyId = 0L;

        if (Objects.nonNull(book)) {
            exRateTableId = book.getExrateTableId();
            baseCurrencyId = book.getBaseCurrencyId();
        }

        String mulcur = filterInfo.getString("mulcur");
        // A configured multi-currency replaces them with that configuration's rate table and
        // currency for the same org and book type, when present.
        if (Objects.nonNull(mulcur) && !Objects.equals(mulcur, "LocalCurrency")) {
            Table<Long, Long, Map<String, AccountBookMCVO.Info>> mulCurrencyTable = LocalCurrencyQueryService
                    .batchQueryMulCurrency(Collections.singleton(org), filterInfo.getLong("booktype"));
            Map<String, AccountBookMCVO.Info> currencyInfo = mulCurrencyTable.get(org, filterInfo.getLong("booktype"));
            if (Objects.nonNull(currencyInfo) && Objects.nonNull(currencyInfo.get(mulcur))) {
                AccountBookMCVO.Info info = currencyInfo.get(mulcur);
                exRateTableId = info.getExRateTableId();
                baseCurrencyId = info.getCurrencyId();
            }
        }

        // With no rate table from the book, the parent org's base accounting settings supply both
        // values; missing settings stop the query, naming the org when it can be loaded.
        if (exRateTableId == 0L) {
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(parentOrg);
            if (baseAccountingInfo == null || baseAccountingInfo.isEmpty()) {
                // 取组织名称用于提示
                DynamicObject pOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org", "name");
                view.showTipNotification(String.format(ResManager.loadKDString("%s组织未设置核算本位币，请前往系统服务云-基础资料-财务数据-核算组织本位币进行设置。",
                        "GLRptTemplatePlugin_22", "fi-gl-formplugin"), (pOrg != null ? pOrg.getString("name") : "")));
                return false;
            }
            exRateTableId = baseAccountingInfo.get("exchangeRateTableID");
            baseCurrencyId = baseAccountingInfo.get("baseCurrencyID");
        }
        if (exRateTableId == null || exRateTableId == 0L) {
            view.showTipNotification(ResManager.loadKDString("虚体组织未设置汇率表，不能查询报告币。", "GLRptTemplatePlugin_19", "fi-gl-formplugin"));
            return false;
        }

        Date endDate = getEnddate();
        // isDirectRate decides which rate column, excval or indirectexrate, is read in each pass
        // below.
        boolean isDirectRate = GLUtil.isDirectRate(baseCurrencyId, rptCur, endDate);

        QFilter tableFilter = new QFilter("exctable", "=", exRateTableId);
        QFilter curFilter = new QFilter("cur", "=", rptCur).or(new QFilter("orgcur", "=", rptCur));
        QFilter fdate = new QFilter("effectdate", "<=", endDate);

        // Rows are sorted newest first, so the putIfAbsent calls below keep, per currency, the
        // latest rate effective on or before the end date.
        DynamicObjectCollection exrateTree = QueryServiceHelper.query("bd_exrate_tree",
                "orgcur,cur,effectdate,excval,indirectexrate",
                new QFilter[]{tableFilter, curFilter, fdate},
                "effectdate desc");

        Map<Long, RateBean> rateMap = new HashMap<>(10);
        int rptPrecision = filterInfo.getDynamicObject("currencyrpt").getInt("amtprecision");
        // 先取目标币为报告币的汇率
        for (DynamicObject exRate : exrateTree) {
            long oriCur = exRate.getLong("orgcur");
            long desCur = exRate.getLong("cur");
            if (desCur == rptCur) {
                BigDecimal rateVal = isDirectRate ? exRate.getBigDecimal("excval")
                        : exRate.getBigDecimal("indirectexrate");
                rateMap.putIfAbsent(oriCur, new RateBean(rateVal, isDirectRate, rptPrecision));
            }
        }

        // Second pass: rows whose source is the report currency, keyed by target currency and read
        // from the opposite column; they fill only currencies the first pass left out.
        for (DynamicObject exRate : exrateTree) {
            long oriCur = exRate.getLong("orgcur");
            long desCur = exRate.getLong("cur");
            if (oriCur == rptCur) {
                BigDecimal rateVal = !isDirectRate ? exRate.getBigDecimal("excval")
                        : exRate.getBigDecimal("indirectexrate");

                rateMap.putIfAbsent(desCur, new RateBean(rateVal, isDirectRate, rptPrecision));
            }
        }
        // The report currency converts to itself at rate 1.
        rateMap.putIfAbsent(rptCur, new RateBean(BigDecimal.ONE, true, rptPrecision));

        // The orgs whose base currencies need a rate are the entity orgs of a multi-select, the
        // single ENTITY org, or the org's children under the selected view.
        Set<Long> childOrgs;
        if (isMulSelectedOrg) {
            childOrgs = mulSelectedEntityOrg;
        } else if (OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
            childOrgs = new HashSet<>();
            childOrgs.add(parentOrg);
        } else {
            childOrgs = AccSysUtil.getChildOrgsByView(parentOrg, filterInfo.getLong("orgview"), view.getFormShowParameter().getFormId());
        }

        List<Long> baseCurList = new ArrayList<>(childOrgs.size());
        if (Objects.isNull(mulcur) || Objects.equals(mulcur, "LocalCurrency")) {
            List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgs, filterInfo.getLong("booktype"));
            baseCurList = bookInfoList.stream().map(AccountBookInfo::getBaseCurrencyId).collect(Collectors.toList());
        } else {
            Table<Long, Long, Map<String, AccountBookMCVO.Info>> mulCurrencyTable = LocalCurrencyQueryService
                    .batchQueryMulCurrency(childOrgs, filterInfo.getLong("booktype"));
            // Under a multi-currency configuration each org's currency is the one configured for
            // mulcur and the book type; each org row must hold that entry.
            baseCurList = mulCurrencyTable.rowKeySet().stream()
                    .map(x -> mulCurrencyTable.get(x, filterInfo.getLong("booktype")).get(mulcur).getCurrencyId())
                    .collect(Collectors.toList());
        }


        Set<Long> rateCurSet = rateMap.keySet();
        // Base currencies left after removing those with a rate have no conversion; e.g. base
        // [1,2,2] with rates {1,5} leaves [2,2], and the name query by id lists currency 2 once.
        baseCurList.removeAll(rateCurSet);
        if (!baseCurList.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", baseCurList)};
            List<String> curName = new ArrayList<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_currency", "name", filters, null)) {
                for (Row row : dataSet) {
                    curName.add(row.getString("name"));
                }
            }
            String s = curName.toString();
            // The list's brackets are removed so names read "A, B" in the message.
            s = s.replace("[", "").replace("]", "");
            view.showTipNotification(String.format(ResManager.loadKDString("汇率表中不存在实体组织本位币对应的汇率“ %s”。",
                    "GLRptTemplatePlugin_20", "fi-gl-formplugin"), s));
            return false;
        }

        // rateMap travels to the query as the value of a QFilter in the common filter.
        commFilter.put("rateMap", new QFilter("id", "=", rateMap));

        return true;
    }

    /**
     * Takes the end date of the end period in the current query parameters; the filter must
     * contain an end period.
     */
    protected Date getEnddate() {
        FilterInfo filterInfo = getQueryParam().getFilter();
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        return endPeriod.getDate("enddate");
    }

    /**
     * Returns those given orgs that hold at least one book flagged isbizunit, queried in batches.
     */
    private Set<Long> getEntityOrg(List<Long> filterOrg) {
        Set<Long> result = new HashSet<>();
        QFilter entityFilter = new QFilter("isbizunit", "=", true);
        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(filterOrg, batchOrgs -> QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_accountbook", "org", new QFilter[]{new QFilter("org", "in", batchOrgs), entityFilter}, null))) {
            for (Row row : dataSet) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }

    @SdkDeprecated
    public static long getParentOrgByChildre(List<Long> filterOrgs) {
        return AccSysUtil.getParentOrgByChildre(filterOrgs);
    }

    /**
     * 获取核算组织条件
     *
     * @param filterInfo
     * @return
     */
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        // Collects the filter's single org; the list is empty when its id is 0.
        List<Long> result = new ArrayList<>();
        long orgId = filterInfo.getLong(ORG_PARAM);
        if (orgId != 0) result.add(orgId);
        return result;
    }

    /**
     * 初始化核算组织
     */
    private void initOrg() {
        // Computes the orgs the user may view, caches them under _permOrgList for setBookType and
        // getPermOrgs, and limits the org F7 to them. The default is the org custom parameter or
        // GlFormUtil's pick, replaced by the system default org when that org is permitted; with
        // no default nothing else happens.
        Boolean isSupVir = (Boolean) this.getModel().getValue("issupvir");

        BasedataEdit orgEdit = getOrgEdit();
        Set<Long> orgSet = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);//核算组织
        this.getPageCache().put("_permOrgList", GLUtil.toSerializedString(orgSet));

        GlFormUtil.setF7ClickFilter(orgEdit, new QFilter("id", "in", orgSet));

        Long orgId = getDefaultOrg(orgSet);
        long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);
        // 判断默认核算组织是否有查询权限
        if (orgSet.contains(defaultOrgId)) {
            orgId = defaultOrgId;
        }

        if (orgId == null) {
            return;
        }

        this.setDefaultOrg(orgId);
        this.getModel().setValue("org", orgId);// 公共过滤条件区组织只能单选
        setUseOrg(Collections.singletonList(orgId));
        // The same view or book cascade as a user change of org in propertyChanged.
        if (isSupVir) {
            setMainView(orgId);
        } else {
            setEntityBookType(orgId);
        }
    }

    /**
     * 获取核算组织（单个）
     * @return
     */
    protected List<Long> getOrgValue() {
        // Returns a new mutable list with at most the header org, so callers may append child orgs
        // to it.
        List<Long> result = new ArrayList<>();
        Long value = (Long) this.getModel().getValue(ORG_PARAM + "_id");
        if (value != null && value != 0) {
            result.add(value);
        }
        return result;
    }

    /**
     * 设置默认核算组织
     *
     * @param orgId
     */
    protected void setDefaultOrg(Long orgId) {
        // Writes the default org into the field named by ORG_PARAM.
        this.getModel().setValue(ORG_PARAM, orgId);
    }

    /**
     * 获取核算组织（单个） FormEdit
     * @return
     */
    protected BasedataEdit getOrgEdit() {
        return (BasedataEdit) this.getControl(ORG_PARAM);
    }

    /**
     * The org custom parameter wins over GlFormUtil's default among the permitted orgs.
     */
    private Long getDefaultOrg(Set<Long> orgSet) {
        Long orgParam = getOrgParam();
        return orgParam != null ? orgParam : GlFormUtil.getDefaultAcctOrg(new ArrayList<>(orgSet));
    }

    private Long getOrgParam() {
        // The custom parameter must hold a decimal number string; Long.valueOf throws otherwise.
        String org = (String) this.getView().getFormShowParameter().getCustomParam(ORG_PARAM);
        return org == null ? null : Long.valueOf(org);
    }

    /**
     * Takes the first view in the set's iteration order as default (0 when none), restricts the
     * view F7 to the org's views and shows it unless there is exactly one, then derives book types
     * for that view.
     */
    private void setMainView(Long orgId) {
        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        Long defaultViewId = 0L;
        if (mainViewIds.size() > 0)
            defaultViewId = mainViewIds.iterator().next();

        BasedataEdit orgViewEdit = (BasedataEdit) this.getControl("orgview");
        GlFormUtil.setF7ClickFilter(orgViewEdit, new QFilter("id", "in", mainViewIds));
        this.getView().setVisible(mainViewIds.size() != 1, "orgview");

        this.getModel().setValue("orgview", defaultViewId);

        setBookType(defaultViewId);
    }

    /**
     * Finds the header org's child orgs under the view, keeps only permitted orgs that have book
     * types in the view map, caches them as _childOrgSet, and offers the union of their book types
     * narrowed by data permission.
     */
    private void setBookType(Long orgViewId) {
        List<Long> orgList = getOrgValue();
        Set<Long> orgParent = new HashSet<>();
        if (orgList.size() != 0) {
            orgParent.addAll(orgList);
        }
        Set<Long> childOrgSet = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);

        Set<Long> permOrg = new HashSet<>();
        String str = this.getPageCache().get("_permOrgList");
        if (str != null) {
            permOrg = (Set<Long>) GLUtil.fromSerializedString(str);
        }
        // Without a cached permitted set, permOrg is empty and every child org is removed.
        childOrgSet.retainAll(permOrg);

        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
        Set<Long> bookTypes = new HashSet<>();
        Map<Long, List<Long>> orgBTMap = viewOrgBTMap.get(orgViewId);
        // For a view missing from the map, _childOrgSet keeps its earlier value and no book types
        // are offered.
        if (orgBTMap != null) {
            childOrgSet.retainAll(orgBTMap.keySet());
            this.getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrgSet));

            for (Map.Entry<Long, List<Long>> listEntry : orgBTMap.entrySet()) {
                Long org = listEntry.getKey();
                if (childOrgSet.contains(org)) {
                    bookTypes.addAll(listEntry.getValue());
                }
            }
        }
        long defaultBookType = 0L;
        List<Long> orgIds = new ArrayList<>();
        orgIds.addAll(childOrgSet);
        List<Long> btIds = AccSysUtil.getBookTypeDataPermission(orgIds);
        // A null permission result leaves the book types unrestricted.
        if (btIds != null) {
            bookTypes.retainAll(btIds);
        }
        QFilter fbt = new QFilter("id", "in", bookTypes);
        DynamicObjectCollection btDyn = QueryServiceHelper.query("bd_accountbookstype",
                "id,accounttype", new QFilter[]{fbt});
        // The default is the first book type with accounttype "1"; without one, the last row read;
        // 0 when there are no rows.
        for (DynamicObject bt : btDyn) {
            defaultBookType = bt.getLong("id");
            if ("1".equals(bt.getString("accounttype"))) {
                defaultBookType = bt.getLong("id");
                break;
            }
        }
        setBT(bookTypes, defaultBookType);
    }

    /**
     * For several selected orgs: clears and hides the org view, reads the books of those orgs
     * flagged isbizunit (within permitted book types), caches their orgs as _childOrgSet and
     * offers their book types in query order.
     */
    private void setMulBookType(List<Long> orgList) {
        this.getModel().setValue("orgview", null);
        this.getView().setVisible(false, "orgview");
        Long defaultBookType = null;

        Set<Long> bookTypes = new LinkedHashSet<>();//btCol维护有序

        QFilter entityFilter = new QFilter("isbizunit", "=", true);
        List<Long> ids = AccSysUtil.getBookTypeDataPermission(orgList);
        if (ids != null) {
            entityFilter = entityFilter.and(new QFilter("bookstype", "in", ids));
        }

        QFilter finalEntityFilter = entityFilter;
        DynamicObjectCollection btCol = BatchProcessUtil.batchQueryDynColl(orgList, batchOrgs -> QueryServiceHelper.query("gl_accountbook",
                "org,bookstype id, bookstype.accounttype type",
                new QFilter[]{new QFilter("org", "in", batchOrgs), finalEntityFilter}));
        Set<Long> childOrg = new HashSet<>();
        for (DynamicObject bt : btCol) {
            bookTypes.add(bt.getLong("id"));
            // Without a break, the last row with type "1" becomes the default; failing that, the
            // first book type collected.
            if ("1".equals(bt.getString("type"))) {
                defaultBookType = bt.getLong("id");
            }
            childOrg.add(bt.getLong("org"));
        }
        this.getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrg));

        if (defaultBookType == null && bookTypes.size() > 0) {
            defaultBookType = bookTypes.iterator().next();
        }

        // With no books at all the book type field and everything after it are left unchanged.
        if (defaultBookType == null) {
            return;
        }
        setBT(bookTypes, defaultBookType);
    }

    /**
     * A non-virtual org is its own child org set; its first book type from AccSysUtil becomes the
     * default, and with none the book type is left as it was.
     */
    private void setEntityBookType(Long orgId) {
        if (orgId == null) return;

        this.getView().setVisible(false, "orgview");

        HashSet<Long> childOrg = new HashSet<>();
        childOrg.add(orgId);
        this.getPageCache().put("_childOrgSet", GLUtil.toSerializedString(childOrg));

        List<Long> bookTypes = AccSysUtil.getBookTypeByOrg(orgId);
        if (bookTypes.size() > 0) {
            Long defaultBookType = bookTypes.get(0);
            setBT(bookTypes, defaultBookType);
        }
    }

    /**
     * Restricts the book type F7, shows the field only when there is more than one choice, sets
     * the default and runs setBook for it directly.
     */
    private void setBT(Collection<Long> bookTypes, long defaultBookType) {
        BasedataEdit bookTypeEdit = (BasedataEdit) this.getControl("booktype");
        GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
        this.getView().setVisible(bookTypes.size() > 1, "booktype");

        this.getModel().setValue("booktype", defaultBookType);

        setBook(defaultBookType);
    }

    /**
     * Reads the books of the cached child orgs for the book type and derives from them the period
     * types, account tables and base currencies offered; the first book gives each default. It
     * then resets periods, account table, currency, org type, accounts and the multi-currency
     * combo in that order.
     */
    public void setBook(Long bookTypeId) {
        IDataModel model = this.getModel();
        Set<Long> childOrgSet = new HashSet<>();
        String str = this.getPageCache().get("_childOrgSet");
        if (str != null) {
            childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
        }
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);

        Set<Long> accountTables = new HashSet<>(bookInfoList.size());
        Set<Long> periodTypes = new HashSet<>(bookInfoList.size());
        Set<Long> baseCurs = new HashSet<>(bookInfoList.size());
        Long defaultAccountTable = 0L;
        long defaultPeriodType = 0;
        Long defaultCurPeriod = 0L;
        long defaultBaseCur = 0L;
        Map<Long, Set<Long>> ptSpMap = new HashMap<>();
        for (int i = 0; i < bookInfoList.size(); i++) {
            AccountBookInfo book = bookInfoList.get(i);
            long periodtype = book.getPeriodTypeId();
            // The cash-flow report starts from each book's effective cash init period instead of
            // its start period.
            long startperiod = this.getView().getEntityId().equals("gl_rpt_cashflow") ? (book.getEffectiveCashInitPeriodId()) : (book.getStartPeriodId());
            long accountTableId = book.getAccountTableId();
            long baseCurrencyId = book.getBaseCurrencyId();
            GlFormUtil.putMap(ptSpMap, periodtype, startperiod);
            periodTypes.add(periodtype);
            accountTables.add(accountTableId);
            baseCurs.add(baseCurrencyId);
            if (i == 0) {
                defaultAccountTable = accountTableId;
                defaultPeriodType = periodtype;
                defaultCurPeriod = book.getCurPeriodId();
                defaultBaseCur = baseCurrencyId;
            }
        }

        // ptSpMap is cached for the period-type and scheme handlers, then both period F7s are
        // limited by it.
        this.getPageCache().put("ptSpMap", GLUtil.toSerializedString(ptSpMap));
        setPeriodFilter(defaultPeriodType, ptSpMap);

        long btId = (long) getModel().getValue("booktype_id");
        BasedataEdit periodTypeEdit = (BasedataEdit) this.getControl("periodtype");
        GlFormUtil.setF7ClickFilter(periodTypeEdit, new QFilter("id", "in", periodTypes));

        // The old period type is read before the default replaces it, so getDefaultPeriod can tell
        // whether it changed.
        Long oldPeriodTypeId = (Long) getModel().getValue("periodtype_id");
        model.setValue("periodtype", defaultPeriodType);

        // Except for cash flow, the start period is written in init mode and updateView then
        // refreshes it on screen; cash flow writes it outside init mode.
        if (!this.getView().getEntityId().equals("gl_rpt_cashflow")) model.beginInit();

        Long newStartPeriodId = getDefaultPeriod(ptSpMap, childOrgSet, oldPeriodTypeId, defaultPeriodType, defaultCurPeriod,
                (DynamicObject) model.getValue("startperiod"));
        // When no earlier period can be kept, the first book's current period is used.
        if (Objects.isNull(newStartPeriodId)) {
            newStartPeriodId = defaultCurPeriod;
        }
        model.setValue("startperiod", newStartPeriodId);

        if (!this.getView().getEntityId().equals("gl_rpt_cashflow")) model.endInit();

        this.getView().updateView("startperiod");

        Long defaultEndPeriod = getDefaultPeriod(ptSpMap, childOrgSet, oldPeriodTypeId, defaultPeriodType, defaultCurPeriod,
                (DynamicObject) model.getValue("endperiod"));

        // An end period that cannot be kept falls back to the new start period.
        if (Objects.isNull(defaultEndPeriod)) defaultEndPeriod = newStartPeriodId;

        model.setValue("endperiod", defaultEndPeriod);

        List<Long> orgIds = getOrgValue();
        if (childOrgSet.size() > 0) {
            orgIds.addAll(childOrgSet);
            orgIds = new ArrayList<Long>(new HashSet<Long>(orgIds));
        }
        // When versioned account tables exist, the first book's table is kept if among them, else
        // the first versioned table is used.
        List<Long> tableIds = ReportFormUtil.getVerAcctTable(orgIds, btId, defaultEndPeriod);
        if (!tableIds.isEmpty()) {
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
            if (tableIds.contains(defaultAccountTable)) {
                model.setValue("accounttable", defaultAccountTable);
            } else {
                model.setValue("accounttable", tableIds.get(0));
            }
        } else {
            // Without versioned tables the F7 lists the books' tables, and with a header org only
            // those owned by the org or its superiors; the default is the first book's table, or
            // none when it is 0.
            if (model.getValue("org") != null) {
                long orgId = (long) model.getValue("org_id");
                List<Long> accttableIds = getUseAccttables(orgId);
                accountTables.retainAll(accttableIds);
            }
            model.setValue("accounttable", defaultAccountTable == 0 ? null : defaultAccountTable);
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", accountTables));
        }

        model.setValue("currency", getDefaultCurrency(childOrgSet, baseCurs.size() > 1, defaultBaseCur));

        // The org type depends on whether base currencies differ among the books, e.g. two child
        // orgs with different base currencies count as multi-currency.
        setOrgTypeAndRpt(childOrgSet, baseCurs.size() > 1);

        setAccount(defaultAccountTable);

        BasedataEdit accountEdit = (BasedataEdit) this.getControl("account");
        QFilter endDateFilter = getEndDateFilter();
        GlFormUtil.setF7ClickFilter(accountEdit, endDateFilter);

        setMulCur(childOrgSet, bookTypeId);
    }

    /**
     * 设置综合本位币显隐与下拉值
     *
     * @param childOrgSet
     * @param bookTypeId
     */
    private void setMulCur(Set<Long> childOrgSet, Long bookTypeId) {
        // Forms without a mulcur combo skip this. When no configuration is enabled for these orgs
        // and book type the field is hidden, cleared and enableMulCur set to "false"; otherwise
        // the combo lists LocalCurrency then the configurations sorted by number, and a value no
        // longer offered becomes LocalCurrency.
        ComboEdit mulcurComboEdit = (ComboEdit) this.getControl("mulcur");
        if (mulcurComboEdit == null) {
            return;
        }
        Collection<LocalCurrencyConfigVO> localCurrencyConfigVOS = LocalCurrencyConfigService.queryEnableCurrencies(childOrgSet, bookTypeId);
        this.getView().setVisible(!localCurrencyConfigVOS.isEmpty(), "mulcur");
        String mulCur = (String) this.getModel().getValue("mulcur");
        if (localCurrencyConfigVOS.isEmpty()) {
            this.getModel().setValue("mulcur", null);
        } else {
            List<String> mulCurList = localCurrencyConfigVOS.stream().map(LocalCurrencyConfigVO::getNumber).collect(Collectors.toList());
            if (StringUtils.isEmpty(mulCur) || !mulCurList.contains(mulCur)) {
                this.getModel().setValue("mulcur", "LocalCurrency");
            }
        }
        if (!localCurrencyConfigVOS.isEmpty()) {
            this.getPageCache().put("enableMulCur", "true");
            List<ComboItem> comboItems = new ArrayList<>(localCurrencyConfigVOS.size());
            comboItems.add(new ComboItem(new LocaleString(BDCommonResource.getLocalCurText()), "LocalCurrency"));
            localCurrencyConfigVOS.stream().sorted(Comparator.comparing(LocalCurrencyConfigVO::getNumber))
                    .forEach(x -> comboItems.add(new ComboItem(new LocaleString(x.getName().getLocaleValue()), x.getNumber())));
            mulcurComboEdit.setComboItems(comboItems);
        } else {
            this.getPageCache().put("enableMulCur", "false");
        }
    }

    /**
     * Cash flow always takes the first book's base currency id. Other forms keep a chosen
     * currency; from null or "0" they default to basecurrency for listed reports, otherwise to the
     * base currency id, switching to allcurrency when a single header org is not among the child
     * orgs and base currencies differ.
     */
    private String getDefaultCurrency(Set<Long> childOrgSet, boolean isMulCur, long defaultBaseCur) { // 设置币种默认值
        String newCurrency = (String) getModel().getValue("currency");
        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        if ("gl_rpt_cashflow".equals(entityName)) { // 现金流量表币种默认账簿本位币
            newCurrency = String.valueOf(defaultBaseCur);
        } else if (newCurrency == null || newCurrency.equals("0")) {
            if (defaultBaseCurrencyReport.contains(entityName)) {
                newCurrency = "basecurrency";
            } else {
                newCurrency = String.valueOf(defaultBaseCur);
            }
            List<Long> orgList = getOrgValue();
            if (orgList.size() == 1 && !childOrgSet.contains(orgList.get(0))) {
                if (isMulCur) {
                    newCurrency = "allcurrency";
                }
            }
        }

        return newCurrency;
    }

    /**
     * 设置开始、结束期间
     *
     * @param ptSpMap
     * @param childOrgSet
     * @param oldPeriodTypeId
     * @param defaultPeriodTypeid
     * @param defaultCurPeriod
     * @param oldPeriod
     * @return
     */
    public Long getDefaultPeriod(Map<Long, Set<Long>> ptSpMap, Set<Long> childOrgSet, Long oldPeriodTypeId, Long defaultPeriodTypeid,
                                 Long defaultCurPeriod, DynamicObject oldPeriod) {
        // Returns the period to keep after a book-type or period-type change, or null so the
        // caller falls back. With no earlier period, only a single header org not among the child
        // orgs gets the period containing today in the current period type.
        Long newPeriodId = null;
        if (oldPeriod == null) {
            List<Long> orgList = getOrgValue();
            if (orgList.size() == 1) {
                boolean isEntityOrg = childOrgSet.contains(orgList.get(0));
                if (!isEntityOrg) {
                    DynamicObject curPeriod = GLUtil.getPeriodByDate(new Date(), (long) this.getModel().getValue("periodtype_id"));
                    if (curPeriod != null) {
                        newPeriodId = curPeriod.getLong("id");
                    }
                }
            }
        } else {
            Long oldPeriodId = (Long) oldPeriod.getPkValue();
            // An earlier period equal to the book's current period returns null, so the caller
            // sets the current period anyway.
            if (oldPeriodId.compareTo(defaultCurPeriod) != 0) {
                Long minPeriodid = null;
                Set<Long> spSet = ptSpMap.get(defaultPeriodTypeid);
                if (spSet != null && spSet.size() > 0) {
                    minPeriodid = Collections.min(spSet);
                }
                if (oldPeriodTypeId.compareTo(defaultPeriodTypeid) == 0) {
                    // With an unchanged period type the earlier period is kept when it is not
                    // before the earliest book start; e.g. earliest 200 keeps 210 but replaces 190
                    // with the current period.
                    if (minPeriodid != null && oldPeriodId.compareTo(minPeriodid) >= 0) {
                        newPeriodId = oldPeriodId;
                    } else {
                        newPeriodId = defaultCurPeriod;
                    }
                } else {
                    // With a changed period type, the period of the new type with the same number,
                    // at or after the earliest start, replaces the old one; null when none
                    // matches.
                    List<QFilter> qFilters = new ArrayList<>(10);
                    qFilters.add(new QFilter("periodtype", "=", defaultPeriodTypeid));
                    if (minPeriodid != null) {
                        qFilters.add(new QFilter("id", ">=", minPeriodid));
                    }
                    DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number", qFilters.toArray(new QFilter[0]), "id asc");
                    if (periods != null && periods.length > 0) {
                        String periodNumber = oldPeriod.getString("number");
                        for (DynamicObject period : periods) {
                            if (period.getString("number").equals(periodNumber)) {
                                newPeriodId = period.getLong("id");
                                break;
                            }
                        }
                    }
                }
            }
        }
        return newPeriodId;
    }

    /**
     * Returns the ids of account tables owned by the org or any org above it returned for the "10"
     * view type, queried in batches.
     */
    private List<Long> getUseAccttables(long orgId) {
        List<Long> tables = new ArrayList<>(10);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
        orgIds.add(orgId);
        if (!orgIds.isEmpty()) {
            try (DataSet tableSet = BatchProcessUtil.batchQueryDataSet(orgIds,
                    batchOrgs -> QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                            "id", new QFilter("org", "in", batchOrgs).toArray(), null))) {
                while (tableSet.hasNext()) {
                    Row row = tableSet.next();
                    tables.add(row.getLong("id"));
                }
            }
        }
        return tables;
    }


    /**
     * Limits both period F7s to ids at or above the earliest book start for the period type; e.g.
     * starts {300, 280} give 280, also cached under _minPeirodId. With no starts the filter value
     * is null and nothing is cached.
     */
    private void setPeriodFilter(long periodType, Map<Long, Set<Long>> ptSpMap) {
        BasedataEdit startPeriod = (BasedataEdit) this.getControl("startperiod");
        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");

        Long minPeriod;

        Set<Long> spSet = ptSpMap.get(periodType);
        if (spSet == null || spSet.size() == 0) {
            minPeriod = null;
        } else {
            minPeriod = Collections.min(spSet);
            this.getPageCache().put("_minPeirodId", minPeriod.toString());
        }

        GlFormUtil.setF7ClickFilter(startPeriod, new QFilter("id", ">=", minPeriod));
        GlFormUtil.setF7ClickFilter(endPeriod, new QFilter("id", ">=", minPeriod));
    }

    /**
     * 初始化组织、非组织
     *
     * @param childOrgSet
     */
    private void setOrgTypeAndRpt(Collection<Long> childOrgSet, boolean isMulCur) {
        // Sets orgtype and the org display switches from the header org. An org among the child
        // orgs, i.e. one with its own book, gets orgtype "1" with showorg and showtreeorg cleared
        // and hidden; otherwise org display is shown and orgtype is "3" when base currencies
        // differ, else "2".
        List<Long> orgList = getOrgValue();
        // A cleared header org, as after a multi-select, leaves orgtype and the switches
        // untouched.
        if (orgList.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        if (orgList.size() == 1) {
            boolean isEntityOrg = childOrgSet.contains(orgList.get(0));
            if (isEntityOrg) {
                // showorg is reset in init mode and updateView then refreshes it on screen.
                model.beginInit();
                model.setValue("showorg", 0);
                model.endInit();
                this.getView().updateView("showorg");

                //实体组织隐藏展示核算组织
                this.getView().setVisible(false, "showorg");
                //明细查询的逐级展示方式也需要隐藏
                if (Objects.nonNull(this.getView().getControl("showtreeorg"))) {
                    model.setValue("showtreeorg", 0);
                    this.getView().setVisible(false, "showtreeorg");
                }

                //非组织类型
                model.setValue("orgtype", "1");
            } else {
                Boolean isShowAssist = (Boolean) model.getValue("showassist");
                // Orgs are shown by default whenever assist dimensions are shown; showassist must
                // be non-null since it is unboxed.
                if (isShowAssist) {
                    model.setValue("showorg", 1);
                }

                this.getView().setVisible(true, "showrpt");
                this.getView().setVisible(true, "showorg");
                if (Objects.nonNull(this.getView().getControl("showtreeorg"))) {
                    this.getView().setVisible(true, "showtreeorg");
                }

                model.setValue("orgtype", isMulCur ? "3" : "2");
            }
        } else {
            // Reached when getOrgValue yields several orgs; org display is shown with the same
            // defaults.
            this.getView().setVisible(true, "showrpt");
            this.getView().setVisible(true, "showorg");

            //明细查询的逐级展示方式也需要显示
            if (Objects.nonNull(this.getView().getControl("showtreeorg"))) {
                this.getView().setVisible(true, "showtreeorg");
            }

            Boolean isShowAssist = (Boolean) model.getValue("showassist");
            if (isShowAssist) {
                model.setValue("showorg", 1);
            }

            model.setValue("orgtype", isMulCur ? "3" : "2");
        }
    }

    /**
     * Rebuilds the account level combo for the table and remaps the selected accounts into it.
     * With no table or header org the accounts are cleared. Accounts are matched by number in this
     * table, restricted to those the parent org may use and valid for the end period or aging
     * filters; matches replace the selection and raise propertyChangedMakeAccount.
     */
    private void setAccount(Long accountTable) {
        IDataModel model = this.getModel();
        List<Long> orgList = getOrgValue();
        if (accountTable == null || accountTable == 0 || orgList.isEmpty()) {
            model.setValue("account", null);
            return;
        }
        List<ComboItem> com = ReportFormUtil.createAcctLevel(accountTable);
        if (com == null || com.isEmpty()) {
            model.setValue("accountlevel", null);
        } else {
            ComboEdit levelEdit = (ComboEdit) this.getControl("accountlevel");
            levelEdit.setComboItems(com);

            String accountLevel = (String) model.getValue("accountlevel");
            if (accountLevel == null) {
                model.setValue("accountlevel", com.get(0).getValue());
            } else {
                // A current level still offered is kept; otherwise the deepest one, the last item.
                // E.g. items 1 to 5 keep "3" but turn "7" into "5"; with no current level the
                // first item is used.
                String defValue = com.stream().filter(x -> x.getValue().equals(accountLevel)).map(c -> c.getValue()).findFirst()
                        .orElseGet(() -> com.get(com.size() - 1).getValue());
                model.setValue("accountlevel", defValue);
            }
        }


        DynamicObjectCollection accounts = (DynamicObjectCollection) this.getModel().getValue("account");
        if (accounts.isEmpty()) {
            return;
        }

        String entityName = getModel().getDataEntity().getDynamicObjectType().getName();
        // Matching by number lets a selection survive a switch to another account table or
        // version.
        List<Object> numbers = accounts.stream().map(account -> account.getString("fbasedataid.number")).collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("number", "in", numbers));
        filters.add(new QFilter("accounttable.id", "=", accountTable));
        filters.add(AccountUtils.getAccountDataFilter(getParentOrgByChildre(orgList), accountTable));

        // Aging reports keep leaf accounts flagged accheck, apply the end-init filter for the
        // child orgs and book type, and add the account-reference filter for the period of the
        // booked date when one exists.
        if ("gl_rpt_agingschedule".equals(entityName) || "gl_rpt_agingdetail".equals(entityName)) {
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
            filters.add(new QFilter("accheck", "=", true));
            String str = this.getPageCache().get("_childOrgSet");
            Set<Long> childOrgSet = new HashSet<>();
            if (str != null) {
                childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
            }
            Long bookTypeId = (Long) this.getModel().getValue("booktype_id");
            filters.add(ReciprocalUtils.queryEndInitActFilter(childOrgSet, bookTypeId));

            Date bookedDate = (Date) this.getModel().getValue("bookeddate");
            Long periodType = (Long) this.getModel().getValue("periodtype_id");
            DynamicObject period = GLUtil.getPeriodByDate(bookedDate, periodType);
            if (period != null) {
                QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(period.getDate("enddate"));
                if (acctRefFilter != null) {
                    filters.add(acctRefFilter);
                }
            }
        } else {
            DynamicObject period = (DynamicObject) this.getModel().getValue("endperiod");
            // Other reports need an end period; without one the accounts are cleared.
            if (period == null) {
                model.setValue("account", null);
                return;
            }
            // 互查报表、互查清理 科目过滤 与互查明细 保持一致
            if ("gl_reciprocal_acct_report".equals(entityName) || "gl_reciprocal_qing".equals(entityName)) {
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                filters.add(new QFilter("accheck", "=", true));
                // 科目关联结转期初 科目
                Long orgId = (Long) model.getValue("org_id");
                Long bookTypeId = (Long) model.getValue("booktype_id");
                filters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
            }
            filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
        }

        DynamicObject[] accountObjs = BusinessDataServiceHelper.load("bd_accountview", "id", filters.toArray(new QFilter[0]));
        if (accountObjs.length > 0) {
            // A new collection of the field's own row type receives one row per matched account.
            DynamicObjectCollection accountColls = new DynamicObjectCollection(((DynamicObjectCollection) model.getValue("account")).getDynamicObjectType(), null);
            for (DynamicObject accountObj : accountObjs) {
                DynamicObject dynamicObject = accountColls.addNew();
                dynamicObject.set("fbasedataid_id", accountObj.getPkValue());
                dynamicObject.set("fbasedataid", accountObj);
            }
            model.setValue("account", accountColls);
            // The flag makes propertyChanged skip the account event for this write, keeping the
            // level chosen above.
            this.getPageCache().put("propertyChangedMakeAccount", "1");
        } else {
            model.setValue("account", null);
        }
    }

    /**
     * Fills the currency combo from getCurrencyItems.
     */
    private void initCurrency() {
        ComboEdit currency = (ComboEdit) this.getControl("currency");
        currency.setComboItems(getCurrencyItems());
    }

    /**
     * Offers basecurrency (except on the balance-compare form), then allcurrency, then every
     * bd_currency row with its id as a string, the form compared elsewhere with "0" and
     * String.valueOf of base currency ids.
     */
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> currColl = new ArrayList<>();

        if (!"gl_balance_compare".equals(this.getView().getEntityId())) { // 余额比较表币种不需要「综合本位币」
            ComboItem baseCur = new ComboItem();
            baseCur.setValue("basecurrency");
            baseCur.setCaption(getBaseCurrency());
            currColl.add(baseCur);
        }

        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));

            currColl.add(item);
        }
        return currColl;
    }

    private static LocaleString getBaseCurrency() {
        return new LocaleString(ResManager.loadKDString("综合本位币", "GLRptTemplatePlugin_0", "fi-gl-formplugin"));
    }

    protected static LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币种", "GLRptTemplatePlugin_1", "fi-gl-formplugin"));
    }

    /**
     * Entity names whose currency defaults to basecurrency in getDefaultCurrency instead of the
     * book's base currency id.
     */
    private static final List<String> defaultBaseCurrencyReport = new ArrayList<>(10);

    static {
        defaultBaseCurrencyReport.add("gl_rpt_accountbalance"); // 科目余额表
        defaultBaseCurrencyReport.add("gl_rpt_generalledger"); // 总账
        defaultBaseCurrencyReport.add("gl_rpt_subledger"); // 明细账
        defaultBaseCurrencyReport.add("gl_rpt_daily"); // 序时账
        defaultBaseCurrencyReport.add("gl_rpt_assistbalance"); // 核算项目余额表
        defaultBaseCurrencyReport.add("gl_rpt_assistactbalance"); // 辅助账余额表
        defaultBaseCurrencyReport.add("gl_assisttotal"); // 核算项目多维余额表
        defaultBaseCurrencyReport.add("gl_rpt_subsidiaryledger"); // 树形明细账查询
        defaultBaseCurrencyReport.add("t_rpt_aux_subledger");// 树形辅助明细账报表
        defaultBaseCurrencyReport.add("gl_rpt_accbalance_qing");
    }

    /**
     * 报表行数据公用处理：维护需去重的字段，并清除与上一行重复的名称或编码
     *
     * @param accMap
     * @param rowData
     * @param queryParam
     * @param consumer   回调加工函数。这个方法可以在遍历rowData的过程中做一些事情
     * @return
     */
    @SdkDeprecated
    public static Map<String, String> processData(Map<String, String> accMap,
                                                  DynamicObjectCollection rowData, ReportQueryParam queryParam,
                                                  Consumer<DynamicObject> consumer) {
        // Prepares the keys whose repeats are blanked, then for each row runs the consumer and
        // blanks values equal to the previous row's. accMap holds the previous row's values as
        // strings, so passing the returned map into the next call continues the comparison.
        FilterInfo filter = queryParam.getFilter();

        //有逐级展示条件时，accMap的分录id为accountnumber_id，否则为number_id
        if (hasShowTreeOrg(queryParam.getFilter())) {
            if (!accMap.containsKey("accountnumber_id"))
                accMap.put("accountnumber_id", "");
        } else if (!accMap.containsKey("number_id")) {
            accMap.put("number_id", "");
        }
        // excluedOrg defaults to true; false removes the org and currency keys so those columns
        // are never blanked.
        boolean excluedOrg = true;
        FilterItemInfo excluedOrgFilter = queryParam.getFilter().getFilterItem("excluedOrg");
        if (Objects.nonNull(excluedOrgFilter)) {
            excluedOrg = (boolean) excluedOrgFilter.getValue();
        }
        if (existOrg(filter) && excluedOrg) {
            if (!accMap.containsKey("orgid_id"))
                accMap.put("orgid_id", "");
        } else {
            accMap.remove("orgid_id");
        }

        if (existCur(filter) && excluedOrg) {
            if (!accMap.containsKey("currencyid_id"))
                accMap.put("currencyid_id", "");
        } else {
            accMap.remove("currencyid_id");
        }

        for (DynamicObject dyn : rowData) {
            if (consumer != null) consumer.accept(dyn);//先执行子类的方法

            // Repeats are kept when showtreeorg is "1".
            if (!isShowTreeOrg(filter)) {//过滤根节点
                rmvExtraName(accMap, dyn);
            }
        }

        return accMap;
    }

    /**
     * 去除重复的name或者num，过滤分录明细
     *
     * @param accMap
     * @param dyn
     */
    public static void rmvExtraName(Map<String, String> accMap, DynamicObject dyn) {
        // For each key, a row value equal to the stored string is blanked: number keys clear
        // number and name, other "_id" keys null the field named without "_id", other keys become
        // "". The unblanked value is stored afterwards, so a run of equal rows keeps blanking;
        // e.g. number_id 5, 5, 6 blanks only the second row. A null value is compared as "null".
        for (Map.Entry<String, String> entry : accMap.entrySet()) {
            String key = entry.getKey();
            String newValue = String.valueOf(dyn.get(key));
            if (entry.getValue().equals(newValue)) {
                if (key.endsWith("_id")) {
                    if (key.equals("accountnumber_id")
                            || key.equals("number_id")) {
                        dyn.set("number", null);
                        dyn.set("name", "");
                    } else
                        dyn.set(key.replace("_id", ""), null);
                } else
                    dyn.set(key, "");

            }

            accMap.put(key, newValue);
        }
    }

    /**
     * 是否展示组织项
     *
     * @param filter
     * @return
     */
    public static boolean existOrg(FilterInfo filter) {
        // Needs the orgtype and showorg filter items; the org column is kept unless orgtype is
        // ENTITY or showorg is off.
        if (OrgType.ENTITY.getValue().equals(filter.getFilterItem("orgtype").getString())
                || !filter.getFilterItem("showorg").getBoolean()) { //非组织不展示组织项。
            return false;
        }
        return true;
    }

    /**
     * 是否展示币种项
     *
     * @param filter
     * @return
     */
    public static boolean existCur(FilterInfo filter) {
        // True only for allcurrency, compared ignoring case.
        return "allcurrency".equalsIgnoreCase(filter.getFilterItem("currency").getString()); //原币不展示币种项。
    }

    /**
     * 是否逐级展示组织
     *
     * @param filter
     * @return
     */
    public static boolean isShowTreeOrg(FilterInfo filter) {
        // False when the form has no showtreeorg item.
        return (null == filter.getFilterItem("showtreeorg")) ? false : "1".equalsIgnoreCase(filter.getFilterItem("showtreeorg").getString()); //逐级展示
    }

    public static boolean hasShowTreeOrg(FilterInfo filter) {
        return null != filter.getFilterItem("showtreeorg");
    }

    /**
     * 获取所有的的金额字段类型
     * @param props
     * @return
     */
    @SdkDeprecated
    public static List<String> getAmountTypes(DataEntityPropertyCollection props) {
        // "local" is always included; the other types follow from which begindebit properties the
        // row type defines.
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("local");
        if (props.containsKey("begindebitfor")) {
            amountTypes.add("for");
        }
        if (props.containsKey("begindebitqty")) {
            amountTypes.add("qty");
        }
        if (props.containsKey("begindebitrpt")) {
            amountTypes.add("rpt");
        }
        return amountTypes;
    }

    /**
     * 设置单价
     * @param obj
     * @param field
     */
    protected void setPrice(DynamicObject obj, String field) {
        // Each comma-separated pattern uses "#" as placeholder, e.g. "end#" gives endqty, endfor
        // and endprice. Price is the foreign amount over the quantity, rounded half up to 4
        // places, e.g. 10 / 3 = 3.3333; a zero quantity leaves the price unchanged. Quantity and
        // amount fields must be non-null.
        for (String s : field.split(",")) {
            String qty = s.replace("#", "qty");
            BigDecimal qtyB = obj.getBigDecimal(qty);
            if (qtyB.compareTo(BigDecimal.ZERO) != 0) {
                String amtfor = s.replace("#", "for");
                String price = s.replace("#", "price");
                BigDecimal priceB = obj.getBigDecimal(amtfor).divide(qtyB, 4, BigDecimal.ROUND_HALF_UP);
                obj.set(price, priceB);
            }
        }
    }

    /**
     * 是否展示单价
     * @return
     */
    @SdkDeprecated
    protected boolean isShowPrice() {
        // Prices show only with showqty and when system parameter p_showprice is true for the
        // parent org cached by verifyExchangeRate (0 before any verified query).
        boolean showQty = getQueryParam().getFilter().getBoolean("showqty");
        if (!showQty) {
            return false;
        }
        Long org = getParentOrg();
        Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", org);
        return showPrice == null ? false : showPrice;
    }

    /**
     * 是否是本位币
     * @param filter
     * @return
     */
    protected boolean isBaseCurrency(FilterInfo filter) {
        // Compares the filter currency with the base currency of the org from getOrgId, taken from
        // its book or else its base accounting info. An unknown base currency counts as a match.
        long orgId = (long) getOrgId();
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, filter.getLong("booktype"));
        String baseCurrencyId;
        if (Objects.isNull(book)) {
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            baseCurrencyId = String.valueOf(baseAccountingInfo.get("baseCurrencyID"));
        } else {
            baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
        }
        // "null" comes from String.valueOf on a missing map entry.
        if ("null".equals(baseCurrencyId) || StringUtils.isEmpty(baseCurrencyId)) {
            return true;
        }

        String currencyId = filter.getString("currency");
        return currencyId != null && (currencyId.equals(baseCurrencyId)
                || currencyId.equals("basecurrency"));
    }

    /**
     * Returns a new set each call, so callers can change it without touching the cached one.
     */
    protected Set<Long> getPermOrgs() {
        Set<Long> permOrgs;
        String str = this.getPageCache().get("_permOrgList");
        if (str != null) {
            permOrgs = (Set<Long>) GLUtil.fromSerializedString(str);
        } else {
            Boolean isSupVir = (Boolean) this.getModel().getValue("issupvir");
            permOrgs = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), isSupVir, PermissonType.VIEW);
        }
        return new HashSet<>(permOrgs);
    }

    /**
     * The parent org cached by verifyExchangeRate takes precedence over the header org field.
     */
    private Object getOrgId() {
        Object orgId;
        String orgStr = this.getPageCache().get("_parentOrg");
        if (kd.bos.util.StringUtils.isEmpty(orgStr)) {
            orgId = getModel().getValue("org_id");// 公共过滤条件区组织只能单选
        } else {
            //多个核算组织
            orgId = Long.parseLong(orgStr);
        }
        return orgId;
    }

    /**
     * 处理单价
     * @param baseCurrency
     * @param row
     * @param field
     */
    protected void setPrice(boolean baseCurrency, DynamicObject row, String field) {
        // Same placeholder scheme as the other setPrice, dividing the local or foreign amount to
        // 10 places, and only where the row defines the price property.
        String suffix = "local";
        if (!baseCurrency) {
            suffix = "for";
        }
        for (String str : field.split(",")) {
            String qty = str.replace("#", "qty");
            BigDecimal qtyBig = row.getBigDecimal(qty);
            if (qtyBig.compareTo(BigDecimal.ZERO) != 0) {
                String original = str.replace("#", suffix);
                String price = str.replace("#", "price");
                if (row.containsProperty(price)) {
                    BigDecimal priceB = row.getBigDecimal(original).divide(qtyBig, 10, BigDecimal.ROUND_HALF_UP);
                    row.set(price, priceB);
                }
            }
        }
    }

    /**
     * 列表不分页导出
     *
     * @param exportAssist 导出辅助核算项目维度
     */
    protected void unlimitedSyncexportall(Boolean exportAssist) {
        // Opens the export-all form after checking that rows exist, that the user has export
        // permission on every queried org, that assist dimensions are shown when exportAssist is
        // set, and that the tree display is off.
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        if (reportList.getReportModel().getRowCount() == 0) {
            this.getView().showMessage(ResManager.loadKDString("没有可以导出的数据，请先查询后再导出。",
                    "AssistbalFormRpt_5", "fi-gl-formplugin"));
            return;
        }

        String entityId = this.getView().getEntityId();
        ReportQueryParam queryParam = getQueryParam();
        //权限控制
        FilterInfo filterInfo = queryParam.getFilter();
        List<Long> orgs;
        if (filterInfo.containProp("orgs")) {
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
            orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        } else {
            orgs = Collections.singletonList(filterInfo.getLong("org"));
        }
        String appId = AppMetadataCache.getAppInfo("gl").getId();//所属应用 id
        // The orgs the user holds the literal permission item on for this entity in the gl app;
        // full-org permission passes directly.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "10", appId, entityId, "0YH1MN9OTQ4J");
        if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getHasPermOrgs().containsAll(orgs)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“导出”权限，请联系管理员。",
                    "SubsiDiaryTreeFormRpt_20", "fi-gl-formplugin"), getView().getFormShowParameter().getFormConfig().getCaption().toString()));
            return;
        }

        if (exportAssist && !filterInfo.getBoolean("showassist")) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选“显示核算维度”。",
                    "AssistBalFormRpt_7", "fi-gl-formplugin"));
            return;
        }

        if (Objects.equals(filterInfo.getString("showtreeorg"), "1")) {
            this.getView().showTipNotification(ResManager.loadKDString("导出所有不支持逐级展示方式。",
                    "AssistBalFormRpt_8", "fi-gl-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall_subsi");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
        showParameter.getCustomParams().put("entityid", entityId);
        showParameter.getCustomParams().put( "entityname", getView().getFormShowParameter().getFormConfig().getCaption().toString());
        // The query parameters are passed base64-serialized, with selectobj serialized from "0".
        showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64("0"));
        showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
        showParameter.getCustomParams().put("exportAssist", exportAssist);
        this.getView().showForm(showParameter);
    }
}
