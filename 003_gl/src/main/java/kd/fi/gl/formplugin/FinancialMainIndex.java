/*
 * Shows up to 15 financial KPIs for one report type as labelled progress bars, each with an
 * optional up, down or equal mark against an industry standard. setData runs when the form opens
 * and again when the settings dialog closes. It reads the org list, period, precision and book
 * parameters from the show parameters, caches the single org and book values for the settings
 * button, and returns to the rendering in setBar. KPIs come from the org's saved
 * gl_financial_indicators bill, or from the preset gl_business_analskpi records when none exists.
 * Each KPI formula names seven-digit item codes, and the codes' report units decide which report
 * value sets are fetched in parallel. The codes are then replaced by numbers and the formula is
 * evaluated.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.FinancialKpiGetValueHelp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * 财务主要指标
 */

public class FinancialMainIndex extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FinancialMainIndex.class);
    private static final String GL_FINANCIAL_INDICATORS = "gl_financial_indicators";
    /**
     * The aliases give the saved-bill rows the same keys (name, desp, tradestandard) as the preset
     * query in getKpiDyns. Either result set can therefore be read the same way.
     */
    private static final String SELECT_FIELDS = "entryentity.kpiname.name name,entryentity.kpiname.desp desp,entryentity.kpiname.tradestandard tradestandard";
    private static final String GL_BALANCESHEET = "gl_balancesheet";
    private static final String GL_SHOWINCOME = "gl_showincome";
    private static final String GL_CASHFLOWSTAT = "gl_cashflowstat";
    private static final String GL_TAXSHOW = "gl_taxshow";
    private static final String UP = "up";
    private static final String DOWN = "down";
    private static final String EQUAL = "equal";
    private static final String ORG = "org";
    private static final String TYPE = "type";
    private static final String SETBTN = "setbtn";
    private static final String BARAP = "advcontoolbarap";
    /**
     * Report-item entity. Its number is matched against the codes taken from the formulas, and its
     * rptunit names the report type whose values must be loaded.
     */
    private static final String GL_MANAGE_RPTITEM = "gl_manage_rptitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the settings button SETBTN in this toolbar is handled.
        this.addItemClickListeners(BARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (SETBTN.equals(key)) {
            showFinaceKpi();
        }

    }

    private void showFinaceKpi() {
        // These cache values are written by setData. ORG is cached only when exactly one org was
        // passed in, so a multi-org view ends at the empty-org tip below.
        String orgStr = this.getPageCache().get(ORG);
        String type = this.getPageCache().get(TYPE);
        String orgView = this.getPageCache().get("orgView");
        String bookType = this.getPageCache().get("bookType");
        String accTable = this.getPageCache().get("accTable");
        if (StringUtils.isEmpty(orgStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织为空或多选组织时，不能设置", "FinancialMainIndex_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isEmpty(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("报表类型不能为空。", "FinancialMainIndex_1", "fi-gl-formplugin", new Object[0]));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GL_FINANCIAL_INDICATORS);
        parameter.setCustomParam(ORG, orgStr);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam("orgView", orgView);
        parameter.setCustomParam("bookType", bookType);
        parameter.setCustomParam("accTable", accTable);
        // The callback is keyed with SETBTN. closedCallBack then recomputes the bars once the
        // dialog closes.
        parameter.setCloseCallBack(new CloseCallBack(this, SETBTN));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ORG, "=", Long.valueOf(orgStr)));
        qFilters.add(new QFilter(TYPE, "=", type));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_financial_indicators", "id", qFilters.toArray(new QFilter[0]));
        // If a bill already exists for this org and type, it is opened by its id. Otherwise the
        // preset KPIs are serialized into "dyn", and FinancialIndicatorsEdit seeds a new bill from
        // them.
        if (dynamicObject != null) {
            parameter.setPkId(dynamicObject.getLong("id"));
        } else {
            qFilters.clear();
            qFilters.add(new QFilter("reporttype", "ftlike", type));
            qFilters.add(new QFilter("kpitype", "=", '1'));
            DynamicObjectCollection kpis = QueryServiceHelper.query("gl_business_analskpi", "id,expression", qFilters.toArray(new QFilter[0]));
            parameter.setCustomParam("dyn", GLUtil.toSerializedString(kpis));
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Any close of the settings dialog triggers a full recomputation, whether or not it saved.
        if (SETBTN.equalsIgnoreCase(actionId)) {
            this.setData();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setData();
    }

    private void setData() {
        IFormView view = this.getView();
        String tag = (String) this.getView().getFormShowParameter().getCustomParam("tag");
        String orgStr = (String) view.getFormShowParameter().getCustomParam("orgs");
        List<Long> orgIds = (List<Long>) GLUtil.fromSerializedString(orgStr);
        // With several orgs the ORG key is not written, which disables the settings button.
        if (orgIds.size() == 1) {
            this.getPageCache().put(ORG, orgIds.get(0).toString());
        }
        // The "tag" parameter serves as the report type both in the cache and in the KPI lookup.
        this.getPageCache().put("type", (String) view.getFormShowParameter().getCustomParam("tag"));
        // Each of these parameters must be a numeric string. Otherwise Long.valueOf or
        // Integer.parseInt throws and nothing is drawn.
        Long orgViewId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("orgView"));
        Long bookTypeId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("bookType"));
        Long accTableId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("accTable"));
        this.getPageCache().put("orgView", (String) view.getFormShowParameter().getCustomParam("orgView"));
        this.getPageCache().put("bookType", (String) view.getFormShowParameter().getCustomParam("bookType"));
        this.getPageCache().put("accTable", (String) view.getFormShowParameter().getCustomParam("accTable"));
        Long periodTypeId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("periodType"));
        Long periodId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("period"));
        int amtprecision = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("amtprecision"));
        String childOrgStr = (String) view.getFormShowParameter().getCustomParam("childOrgSet");
        Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgStr);
        //根据组织去查找对应的KPI
        List<Map<String, Object>> resultList = getKpiResult(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, tag, amtprecision);
        setBar(resultList);

    }

    private void setBar(List<Map<String, Object>> resultList) {
        // Panels are numbered 1 to 15, so at most 15 results are shown. For example, 20 KPIs show
        // the first 15 in list order.
        int size = resultList.size() > 15 ? 15 : resultList.size();
        //最多显示15条
        for (int j = 1; j <= size; j++) {

            this.getView().setVisible(true, "flexkpi" + j);
        }
        //多余的进度条  隐藏
        for (int j = size + 1; j <= 15; j++) {
            this.getView().setVisible(false, "flexkpi" + j);
        }
        for (int i = 1; i <= size; i++) {
            //图表名称 赋值
            Map<String, Object> map = resultList.get(i - 1);
            Label label = (Label) this.getControl("label" + i);
            label.setText(String.valueOf(map.get("name")));
            ProgressBar bar = (ProgressBar) this.getControl("probar" + i);
            // The percent is already rounded to two places. intValue truncates it for the bar
            // length while the title keeps the decimals: 45.67 gives a bar at 45 and the title
            // "45.67%".
            BigDecimal result = getPerShow(String.valueOf(map.get("percent")));
            int v = result.intValue();
            //isNA 代表无法计算
            String title = map.get("isNA") != null ? "N/A" : (result.toString() + "%");
            bar.setPercent(v, title);
            if (map.get("tradestandard") != null) {
                this.getView().setVisible(Boolean.TRUE, "flexstand" + i);
                //这里开始判断大于标准/小于标准/等于标准
                Double tradestandard = Double.parseDouble((String) map.get("tradestandard"));
                Double value = Double.parseDouble(map.get("value") + "");
                int retval = value.compareTo(tradestandard);
                //大于
                if (retval > 0) {
                    this.getView().setVisible(Boolean.TRUE, UP + i);
                    this.getView().setVisible(Boolean.FALSE, DOWN + i);
                    this.getView().setVisible(Boolean.FALSE, EQUAL + i);
                }
                //小于
                else if (retval < 0) {
                    this.getView().setVisible(Boolean.FALSE, UP + i);
                    this.getView().setVisible(Boolean.TRUE, DOWN + i);
                    this.getView().setVisible(Boolean.FALSE, EQUAL + i);
                }
                //等于
                else {
                    this.getView().setVisible(Boolean.FALSE, UP + i);
                    this.getView().setVisible(Boolean.FALSE, DOWN + i);
                    this.getView().setVisible(Boolean.TRUE, EQUAL + i);
                }
                Label teststandlabel = (Label) this.getControl("standlabel" + i);
                teststandlabel.setText(String.format(ResManager.loadKDString("行业标准值:%s", "FinancialMainIndex_2", "fi-gl-formplugin", new Object[0]), tradestandard));
            } else {
                //行业标准值   标签隐藏
                this.getView().setVisible(Boolean.FALSE, "flexstand" + i);
                this.getView().setVisible(Boolean.FALSE, UP + i);
                this.getView().setVisible(Boolean.FALSE, DOWN + i);
                this.getView().setVisible(Boolean.FALSE, EQUAL + i);
            }
        }

    }

    /**
     * 计算各指标结果
     */
    private List<Map<String, Object>> getKpiResult(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, String tag, int amtprecision) {
        // KPI definitions are looked up under the org returned by TaxReportFormHelper.getParentOrg
        // for the org list, while the item values below use the full org list.
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        DynamicObjectCollection kpis = getKpiDyns(orgId, tag);
        List<String> desps = new ArrayList<String>(kpis.size());
        for (DynamicObject kpi : kpis) {
            desps.add(kpi.getString("desp"));
        }
        Set<String> itemSet = getAllItems(desps);
        Set<String> items = new HashSet<>(itemSet.size());
        for (String item : itemSet) {
            // The last character of each seven-digit code is dropped before matching report-item
            // numbers. For example, "1234567" is looked up as "123456".
            items.add(item.substring(0, item.length() - 1));
        }
        DynamicObjectCollection dyns = QueryServiceHelper.query(GL_MANAGE_RPTITEM, "id,rptunit",
                new QFilter("number", "in", items).toArray());
        Set<String> reportTypes = new HashSet<>();
        //收集指标涉及的报表类型
        for (DynamicObject item : dyns) {
            reportTypes.add(item.getString("rptunit"));
        }
        // Only the report types reached by the formulas' items are fetched. Each formula's result
        // is then computed from the merged item values.
        Map<String, BigDecimal> itemValue = getItemValues(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, reportTypes, amtprecision);
        return getKpiResultByItemValue(itemValue, kpis);
    }

    /**
     * 查询组织配置的指标，无配置时取预置指标
     */
    private DynamicObjectCollection getKpiDyns(Long orgId, String tag) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ORG, "=", orgId));
        qFilters.add(new QFilter(TYPE, "=", tag));
        // This filter excludes bill rows whose KPI is blank. An org whose bill has no filled rows
        // therefore falls back to the presets.
        qFilters.add(new QFilter("entryentity.kpiname.name", "is not null", null));
        DynamicObjectCollection kpis = QueryServiceHelper.query(GL_FINANCIAL_INDICATORS, SELECT_FIELDS, qFilters.toArray(new QFilter[0]));
        if (kpis.isEmpty()) {
            qFilters.clear();
            qFilters.add(new QFilter("reporttype", "ftlike", tag));
            qFilters.add(new QFilter("kpitype", "=", "1"));
            // Preset KPIs are those of kpitype "1" whose reporttype ftlike-matches the tag.
            kpis = QueryServiceHelper.query("gl_business_analskpi", "name,desp,tradestandard", qFilters.toArray(new QFilter[0]));
        }
        return kpis;
    }

    /**
     * 根据项目值计算各指标
     */
    private List<Map<String, Object>> getKpiResultByItemValue(Map<String, BigDecimal> itemValue, DynamicObjectCollection kpis) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (DynamicObject kpi : kpis) {
            String desp = kpi.getString("desp");
            // translateDesc turns the formula into plain numbers before FormulaEngine evaluates
            // it.
            desp = translateDesc(desp, itemValue);
            Map<String, Object> map = new HashMap<>();
            double value = 0d;
            try {
                // The formula result is parsed as a double; division by zero gives an infinity or
                // NaN, which is shown as N/A with value 0, as is any evaluation error.
                value = Double.parseDouble(FormulaEngine.execExcelFormula(desp) + "");
                if ("Infinity".equals(value + "")
                        || "-Infinity".equals(value + "")
                        || Double.isNaN(value)) {
                    value = 0D;
                    //isNA表示 不满足计算
                    map.put("isNA", true);
                }
            } catch (Exception e) {
                value = 0D;
                map.put("isNA", true);
            }
            double finalValue = 0d;
            try {
                // The ratio is scaled to a percent and rounded half-up to two places. For example,
                // 0.123456 becomes 12.3456, which rounds to 12.35.
                finalValue = BigDecimal.valueOf(value * 100).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } catch (Exception e) {
                finalValue = 0d;
            }
            map.put("name", kpi.getString("name"));
            map.put("percent", finalValue);
            BigDecimal tradestandard = kpi.getBigDecimal("tradestandard");
            // A zero standard is treated as no standard, so setBar shows no comparison for it.
            if (tradestandard.compareTo(BigDecimal.ZERO) != 0) {
                map.put("tradestandard", tradestandard.toString());
            }
            // The unscaled value is kept for the comparison with the industry standard in setBar.
            map.put("value", value);
            resultList.add(map);

        }
        return resultList;
    }


    /**
     * 对得到的公式表达式进行字符替换  数值取得
     */
    public String translateDesc(String desp, Map<String, BigDecimal> itemValue) {
        // When isDigit accepts the whole formula and it is not seven characters long, the formula
        // evaluates to the constant "0".
        if (FinancialKpiGetValueHelp.isDigit(desp)
                && desp.length() != 7) {
            return "0";
        }
        Set<String> desps = new HashSet<>();
        Pattern p = Pattern.compile("\\d{7}");
        Matcher m = p.matcher(desp);
        // Each run of seven consecutive digits is taken as an item code; an eight-digit run yields
        // its first seven digits.
        while (m.find()) {
            desps.add(m.group());
        }
        // Codes with no fetched value become "0". For example, "1001001/1002002" with only 1001001
        // mapped to 500 becomes "500/0", which getKpiResultByItemValue then shows as N/A.
        for (String des : desps) {
            if (itemValue.get(des) != null) {

                desp = desp.replace(des, itemValue.get(des) + "");

            } else {
                desp = desp.replace(des, "0");
            }
        }


        return desp;
    }

    /**
     * 获取全部项目的值
     */
    private Map<String, BigDecimal> getItemValues(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, Set<String> reportTypes, int amtprecision) {
        Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>();
        // One task per report type is submitted to ThreadService, so the report value sets are
        // computed concurrently.
        List<Future<Map<String, BigDecimal>>> taskResultList = new ArrayList<>(reportTypes.size());
        for (String reportType : reportTypes) {
            Future<Map<String, BigDecimal>> future = ThreadService.submit(new Callable<Map<String, BigDecimal>>() {
                @Override
                public Map<String, BigDecimal> call() throws Exception {
                    Map<String, BigDecimal> map = new HashMap<>();
                    // A report type other than the four handled ones returns an empty map and adds
                    // nothing.
                    if (reportType.equals(GL_BALANCESHEET)) {
                        // 资产负债表
                        map = FinancialKpiGetValueHelp.getBalanceValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                    } else if (reportType.equals(GL_SHOWINCOME)) {
                        // 利润表
                        map = FinancialKpiGetValueHelp.getIncomeValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision, true);
                    } else if (reportType.equals(GL_CASHFLOWSTAT)) {
                        // 现金流量表
                        map = FinancialKpiGetValueHelp.getCashFlowStatValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                    } else if (reportType.equals(GL_TAXSHOW)) {
                        // 纳税分析表
                        map = FinancialKpiGetValueHelp.getTaxShowValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                    }
                    return map;
                }
            }, TaskType.GL_FINANCIAL_MAIN_INDEX_COLLECTOR);
            taskResultList.add(future);
        }
        // Results are collected in submission order, and putAll lets a later report's value
        // replace an earlier one for the same key. A failure in any task is logged and rethrown as
        // KDBizException, which ends the whole KPI computation.
        for (Future<Map<String, BigDecimal>> task : taskResultList) {
            try {
                Map<String, BigDecimal> taskResult = task.get();
                if (!CollectionUtils.isEmpty(taskResult)) {
                    resultMap.putAll(taskResult);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        return resultMap;
    }

    /**
     * 获取所有的项目
     */
    private Set<String> getAllItems(List<String> desps) {
        // The same seven-digit pattern as translateDesc is used, so every code substituted there
        // was also collected here.
        Set<String> itemSet = new HashSet<String>();
        for (String desp : desps) {
            Pattern p = Pattern.compile("\\d{7}");
            Matcher m = p.matcher(desp);
            while (m.find()) {
                itemSet.add(m.group());
            }
        }
        return itemSet;
    }

    /**
     * 转换为保留两位小数的显示值，无法转换时为0
     */
    private BigDecimal getPerShow(String s) {
        // Input that cannot be parsed leaves the value at 0 and yields 0.00. Otherwise it is
        // rounded half-up to two places, for example "12.345" becomes 12.35.
        BigDecimal value = BigDecimal.valueOf(0);
        try {
            value = new BigDecimal(s);
        } catch (Exception e) {

        }
        value = value.setScale(2, BigDecimal.ROUND_HALF_UP);
        return value;
    }
}
