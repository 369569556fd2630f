/*
 * Fills the single entry grid of the tax display form or the cash-flow statistics form with
 * balances for the chosen orgs, org view, book type, account table and period, then opens an
 * indicator panel. setValue drives each fill: it runs after new data is created, on the refresh
 * toolbar item and when a header field changes, and only when the page cache holds a serialized
 * child-org set under childOrgSet. It clears the grid, vets multi-org selections, has
 * batchSetValue build every row in one TableValueSetter, recomputes cash-flow subtotals, then
 * shows the panel. Grid hyperlinks drill into a balance report, and the toolbar also exports and
 * opens the formula edit form.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.GLRptTemplatePlugin;
import kd.fi.gl.util.AnalysisRptUtils;
import kd.fi.gl.util.FormExportUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * One class serves both forms. The view's entity id, gl_cashflowstat or gl_taxshow, picks the
 * report type string passed to the helpers. Some paths instead test whether the data entity's
 * string form starts with gl_cashflow, so both checks must agree when a form id changes.
 */
public class TaxShowPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Keys of toolbar items, form ids and model fields. Several of them also serve as case labels
     * in propertyChanged, so they must stay compile-time constants.
     */
    private static final String reportEdit = "reportedit";
    private static final String cashFlow = "gl_cashflowstat";
    private static final String taxShow = "gl_taxshow";
    private static final String period = "period";
    private static final String orgView = "orgview";
    private static final String bookType = "booktype";
    private static final String accTable = "accounttable";
    private static final String periodType = "periodtype";
    /**
     * The one entry grid that every fill, export, total and indicator step reads and writes.
     */
    private static final String entryKey = "entryentity";
    private static final String index = "index";
    private static final String project = "project";
    /**
     * Holds the row id copied from the parent org's edit formula row, or the 1-based row number
     * when no formula rows exist.
     */
    private static final String balrowId = "balrowid";
    private static final String currentPeriod = "currentperiod";
    /**
     * The three rate columns are filled only for the tax form, by setTaxFormRate, and hold
     * formatted percentage text such as 12.50% rather than numbers.
     */
    private static final String preYearPeriodRate = "preyearperiodrate";
    private static final String prePeriodRate = "preperiodrate";
    private static final String preYearRate = "preyearrate";
    private static final String yearCount = "yearcount";

    private static final String refresh = "refresh";
    private static final String export = "export";

    public void initialize() {
        addClickListeners(refresh, export, reportEdit);
        addItemClickListeners("toolbarap");
        BasedataEdit unitEdit = this.getControl(period);
        unitEdit.addBeforeF7SelectListener((evt)->{
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters();
		});
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid control = this.getControl(entryKey);
        // Every hyperlink cell in the grid routes to the drill-down below, whatever column it sits
        // in.
        control.addHyperClickListener((evt) -> this.showAccountBalanceRpt(evt));
    }

    /**
     * Maps the clicked cell to a 1-based row and a column code for the balance report: 1 for
     * currentperiod, 2 for yearcount and 0 for any other column. For example, a click on yearcount
     * in the fourth grid row (event index 3) sends row 4 and column 2. The row's project value and
     * a report type derived from the form id go along with them.
     */
    private void showAccountBalanceRpt(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex() + 1;
        int colIndex = 0;
        switch (evt.getFieldName()) {
            case "currentperiod":
                colIndex = 1;
                break;
            case "yearcount":
                colIndex = 2;
                break;
            default:
        }
        String entityId = this.getView().getEntityId();
        // Stays empty when the form is neither of the two known ids, and the empty type is still
        // passed to the report.
        String type = "";
        if (entityId.equals(cashFlow)) {
            type = "cashflow";
        } else if (entityId.equals(taxShow)) {
            type = "taxshow";
        }

        DynamicObject item = (DynamicObject) this.getModel().getValue(project, evt.getRowIndex());
        AnalysisRptUtils.showAccountBalanceRpt(this, item, rowIndex, colIndex, type);
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // reportedit opens the formula edit form. refresh rebuilds the grid, but does nothing at
        // all when the page cache has no child-org set.
        if (reportEdit.equals(key)) {
            this.showIncomeEdit();
        } else if (refresh.equals(key)) {
        	String childOrgSetStr = this.getPageCache().get("childOrgSet");
        	if (childOrgSetStr == null) {
				return;
        	}
        	// The cache keeps the set in GLUtil's serialized string form, so it is restored before
        	// each rebuild.
        	Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
            this.setValue(childOrgSet);
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Export is intercepted here so the file is built from the grid's current rows, under the
        // operation's permission item.
        if (op.getOperateKey().equals(export)) {
            this.export(op.getPermissionItemId());
        }
    }

    /**
     * Builds the export file from the report head info and the grid rows, then opens the returned
     * url. For the tax form, a LinkedHashMap keeps the column order and groups the columns under
     * two localized headers: the current-period amount with its two rates, and the year-to-date
     * amount with its rate. index and project map to null, so they get no group list. Other forms
     * export only index, project and currentperiod as a flat list.
     */
    public void export(String permissionItemId) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormExportUtil export = new FormExportUtil();
        List<String> headInfo = AnalysisRptUtils.buildReportHeadInfo(this);

        String entityId = view.getEntityId();
        String url = "";
        if (taxShow.equals(entityId)) {
            Map<String, List<String>> fieldMap = new LinkedHashMap();
            fieldMap.put(index, null);
            fieldMap.put(project, null);

            List<String> preList = new ArrayList();
            preList.add(currentPeriod);
            preList.add(preYearPeriodRate);
            preList.add(prePeriodRate);
            fieldMap.put(ResManager.loadKDString("本期金额", "TaxShowPlugin_0", "fi-gl-formplugin", new Object[0]), preList);

            List<String> yearList = new ArrayList();
            yearList.add(yearCount);
            yearList.add(preYearRate);
            fieldMap.put(ResManager.loadKDString("本年累计", "TaxShowPlugin_1", "fi-gl-formplugin", new Object[0]), yearList);
            url = export.export(headInfo, model.getEntryEntity(entryKey), fieldMap, view
                    , (DynamicObject) model.getValue("basecurrency"), permissionItemId);
        } else {
            List<String> fieldList = new ArrayList();
            fieldList.add(index);
            fieldList.add(project);
            fieldList.add(currentPeriod);
            url = export.export(headInfo, model.getEntryEntity(entryKey), fieldList, view
                    , (DynamicObject) model.getValue("basecurrency"), permissionItemId);
        }

        export.openUrl(url, view);
    }

    /**
     * Opens the formula edit form for this report after checks that run in a fixed order, so only
     * the first problem is reported: no org, more than one org, then an id of 0 for org view, book
     * type or account table, and last whether the single org is among the account orgs the user
     * may add for this form. Any failure shows a tip and returns before anything opens.
     */
    private void showIncomeEdit() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<Long> orgIds = this.getOrgValue();
        // The _id values are unboxed in the comparisons below, and 0 is treated as not selected.
        Long orgViewId = (Long) model.getValue(orgView + "_id");
        Long bookTypeId = (Long) model.getValue(bookType + "_id");
        Long accTableId = (Long) model.getValue(accTable + "_id");

        String infoTip = "";
        if (orgIds.isEmpty()) {
            infoTip = ResManager.loadKDString("请先选择核算组织。", "TaxShowPlugin_2", "fi-gl-formplugin", new Object[0]);
        } else if (orgIds.size() > 1) {
            infoTip = ResManager.loadKDString("请选择单个核算组织进行编辑。", "TaxShowPlugin_3", "fi-gl-formplugin", new Object[0]);
        } else if (orgViewId == 0) {
            infoTip = ResManager.loadKDString("请先选择组织视图。", "TaxShowPlugin_4", "fi-gl-formplugin", new Object[0]);
        } else if (bookTypeId == 0) {
            infoTip = ResManager.loadKDString("请先选择账簿类型。", "TaxShowPlugin_5", "fi-gl-formplugin", new Object[0]);
        } else if (accTableId == 0) {
            infoTip = ResManager.loadKDString("请先选择科目表。", "TaxShowPlugin_6", "fi-gl-formplugin", new Object[0]);
        } else {
            List<Long> listId = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), true, PermissonType.NEW);
            Long orgId = orgIds.get(0);
            if (!listId.contains(orgId)) {
                // A data entity whose string form starts with gl_cashflow selects the cash-flow
                // wording. Everything else gets the tax-form wording.
                if (model.getDataEntity().toString().startsWith("gl_cashflow")) {
                    infoTip = ResManager.loadKDString("无“现金流量表”的“新增”权限，请联系管理员。", "TaxShowPlugin_7", "fi-gl-formplugin", new Object[0]);
                } else {
                    infoTip = ResManager.loadKDString("无“企业纳税表”的“新增”权限，请联系管理员。", "TaxShowPlugin_22", "fi-gl-formplugin", new Object[0]);
                }
            }
        }
        if (!infoTip.isEmpty()) {
            view.showTipNotification(infoTip);
            return;
        }

        // Opens in a new main tab. It passes the report type, that type's default project list,
        // the single org, the org view, book type, account table and the cached isLeafOrg flag,
        // and uses this page's own parent page id as the new form's parent.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        if (model.getDataEntity().toString().startsWith("gl_cashflow")) {
            showParameter.setFormId("gl_cashflowedit");
            showParameter.setCaption(ResManager.loadKDString("现金流量表编辑", "TaxShowPlugin_8", "fi-gl-formplugin", new Object[0]));
            showParameter.setCustomParam("type", "cashflow");
            showParameter.setCustomParam("projects", TaxReportFormHelper.getProjects("cashflow"));
        } else {
            showParameter.setFormId("gl_incomeedit");
            showParameter.setCaption(ResManager.loadKDString("企业纳税表编辑", "TaxShowPlugin_9", "fi-gl-formplugin", new Object[0]));
            showParameter.setCustomParam("type", "taxshow");
            showParameter.setCustomParam("projects", TaxReportFormHelper.getProjects("taxshow"));
        }

        Long orgId= orgIds.get(0);
        showParameter.setCustomParam("orgId", orgId);
        showParameter.setCustomParam("orgViewId", orgViewId);
        showParameter.setCustomParam("bookTypeId", bookTypeId);
        showParameter.setCustomParam("accTableId", accTableId);
        // Read from the page cache as a string and passed on as is; it may be null when nothing
        // stored it.
        String isLeafOrg = this.getPageCache().get("isLeafOrg");
        showParameter.setCustomParam("isLeafOrg", isLeafOrg);

        FormShowParameter parent = this.getView().getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    public void afterCreateNewData(EventObject e) {
    	// Initial fill when new data is created, with the same guard as refresh: without a cached
    	// child-org set the grid stays empty.
    	String childOrgSetStr = this.getPageCache().get("childOrgSet");
    	if (childOrgSetStr == null) {
			return;
    	}
    	Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
        this.setValue(childOrgSet);
    }

    /**
     * Rebuilds the whole grid. It returns at once when no org is selected. Otherwise the old rows
     * are deleted first, so an early return on a later multi-org check leaves the grid empty.
     * Amount precision defaults to 2 and comes from the base currency when one is set. The order
     * after filling matters: setTotalAmount reads the filled currentperiod values, and
     * setProgressBar reads subtotal rows that setTotalAmount wrote.
     */
    private void setValue(Set<Long> childOrgSet) {
        List<Long> orgIds = this.getOrgValue();
        if (orgIds.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData(entryKey);

        // The ids are unboxed to long, and setTaxFormRate later treats a period id of 0 as no
        // period.
        long orgViewId = (Long) this.getModel().getValue(orgView + "_id");
        long bookTypeId = (Long) this.getModel().getValue(bookType + "_id");
        long accTableId = (Long) this.getModel().getValue(accTable + "_id");
        long periodTypeId = (Long) this.getModel().getValue(periodType + "_id");
        long periodId = (Long) this.getModel().getValue(period + "_id");
        
        int amtprecision = 2;
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if(basecurrency != null) {
			amtprecision = basecurrency.getInt("amtprecision");
		} 

        String entityId = this.getView().getEntityId();
        // With several orgs selected, at least one must have an account book flagged isbizunit.
        // Their common parent must also have edit formula rows for this report type and book type.
        // If either check fails, a tip is shown and the grid is left empty.
        if (orgIds.size() > 1) {
            Set<Long> mulSelectedEntityOrg = getEntityOrg(orgIds);
            if (mulSelectedEntityOrg.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("多选组织必须包含一个实体组织。", "TaxShowPlugin_10", "fi-gl-formplugin", new Object[0]));
                return;
            }
            long parentOrg = GLRptTemplatePlugin.getParentOrgByChildre(orgIds);
            // Any entity other than the cash-flow form uses the taxshow type here.
            String type = entityId.equals(cashFlow) ? "cashflow" : "taxshow";
            DynamicObjectCollection parentBalSheet = TaxReportFormHelper.getIncomeEdits(
                    Collections.singleton(parentOrg), accTableId, type
                    , new QFilter(bookType, "=", bookTypeId).toArray());
            if (parentBalSheet == null || parentBalSheet.isEmpty()) {
                // The parent org is loaded only to name it in the tip. An empty name is used when
                // it cannot be loaded.
                DynamicObject pOrg = BusinessDataServiceHelper.loadSingleFromCache(parentOrg, "bos_org");
                this.getView().showTipNotification(String.format(
                		ResManager.loadKDString("组织的共同上级%s未设置对应的报表编辑公式，请先设置。", "TaxShowPlugin_11", "fi-gl-formplugin", new Object[0])
                		, pOrg != null ? pOrg.getString("name") : ""));
                return;
            }
        }

        // Neither branch runs for an unknown form id, but totals and the indicator panel still run
        // afterwards on whatever rows exist.
        if (entityId.equals(cashFlow)) {
            this.batchSetValue(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "cashflow", amtprecision);
        } else if (entityId.equals(taxShow)) {
            this.batchSetValue(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, "taxshow", amtprecision);
        }
        setTotalAmount(childOrgSet);
        this.setProgressBar(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
        this.getView().updateView(entryKey);
        this.getModel().getValue(currentPeriod, 3);
    }

    /**
     * Returns those ids from filterOrg that appear as org on gl_accountbook records with isbizunit
     * true, queried in batches through BatchProcessUtil; duplicates collapse in the set. The
     * try/finally closes the DataSet in every case. If reading threw, any failure from close is
     * attached to the original exception as suppressed, so the first error is the one rethrown.
     */
    private Set<Long> getEntityOrg(List<Long> filterOrg) {
        Set<Long> result = new HashSet();
        DataSet dataSet = BatchProcessUtil.batchQueryDataSet(filterOrg, (batchData) -> {
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org"
            		, new QFilter[]{new QFilter("org", "in", batchData),new QFilter("isbizunit", "=", true)}, (String)null);
        });
        Throwable e = null;
        try {
            Iterator iterator = dataSet.iterator();
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                result.add(row.getLong("org"));
            }
        } catch (Throwable e1){
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null){
                    try {
                        dataSet.close();
                    } catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else {
                    dataSet.close();
                }
            }
        }
        return result;
    }

    /**
     * Builds every grid row in one TableValueSetter between beginInit and endInit, then adds them
     * with a single batchCreateNewEntryRow call. Rows come from the edit formula rows of the
     * selected orgs' parent and are numbered from 1. With no formula rows, the type's default
     * project list is used and balrowid equals the row number, so three default projects give
     * (1,p1,1), (2,p2,2) and (3,p3,3).
     */
    private void batchSetValue(Set<Long> childOrgSet, List<Long> orgIds, long orgViewId, long bookTypeId, long accTableId, long periodTypeId, long periodId
    		, String type, int amtprecision) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(index, new Object[0]);
        vs.addField(project, new Object[0]);
        vs.addField(balrowId, new Object[0]);

        Set<Long> orgSet = new HashSet();
        // Only one org, the parent of the selection, is used to look up the formula rows.
        orgSet.add(TaxReportFormHelper.getParentOrg(orgIds));
        DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdit(orgSet, accTableId, type, (new QFilter(bookType, "=", bookTypeId)).toArray());
        if (collection != null && collection.size() > 0) {
            for (int i = 0; i < collection.size(); ++i) {
                DynamicObject dynamicObject = collection.get(i);
                vs.addRow(new Object[]{i + 1, dynamicObject.get(project), dynamicObject.get(balrowId)});
            }
        } else {
            List<Long> projects = TaxReportFormHelper.getProjects(type);
            for (int i = 0; i < projects.size(); ++i) {
                vs.addRow(new Object[]{i + 1, projects.get(i), i + 1});
            }
        }

		// Each returned list is read with the period amount at position 0 and the year-to-date
		// amount at position 1.
		List<List<BigDecimal>> resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, type, 2, amtprecision);
        
        // Values are added column by column in the order of resultList, so the n-th list feeds the
        // n-th row's currentperiod and yearcount. The number of result lists is expected to match
        // the number of rows added above.
        for (List<BigDecimal> row : resultList) {
            vs.addField(currentPeriod, new Object[]{row.get(0)});
            vs.addField(yearCount, new Object[]{row.get(1)});
        }
        
        // Rates are written into the same setter before the rows are created, so they land in the
        // same batch as the amounts.
        if ("taxshow".equals(type)) {
            this.setTaxFormRate(childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, type, vs, resultList, amtprecision);
        }
        
        model.batchCreateNewEntryRow(entryKey, vs);
        model.endInit();
        
    }

	/**
	 * Fills the tax form's rate columns. It gathers the same balances for the previous period and
	 * for the same period one year earlier, and writes growth percentages for every row. Then, for
	 * each amount row listed in paidAmountRowArr, it writes that amount as a share of income into
	 * the row just below it, with growth rates for that share. Rows 49 and 50 get the totals of
	 * those amount rows.
	 */
	private void setTaxFormRate(Set<Long> childOrgSet, List<Long> orgIds
			, long orgViewId, long bookTypeId, long accTableId, long periodTypeId, long periodId, String type
			, TableValueSetter vs, List<List<BigDecimal>> periodTaxValue, int amtprecision) {
		
		// Stays 0 when no period is selected or no previous period exists, and balances are then
		// collected for id 0.
		long prePeriodId = 0;
		if (periodId != 0) {
			DynamicObject prePeriodDyn = GLUtil.getPreviousPeriod(periodId);
			prePeriodId = prePeriodDyn == null ? 0 : prePeriodDyn.getLong("id");
		}
		
		// The same period one year back; its id is 0 when none is found.
		DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);
		long preYearPeriodId = preYearPeriodDyn == null ? 0 : preYearPeriodDyn.getLong("id");
		List<List<BigDecimal>> prePeriodTaxValue = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId
				, accTableId, periodTypeId, prePeriodId, type, 2, amtprecision);
		List<List<BigDecimal>> preYearTaxValue = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId
				, accTableId, periodTypeId, preYearPeriodId, type, 2, amtprecision);
		
		BigDecimal hundred = new BigDecimal("100");
		List<BigDecimal> curList, preList, preYearList;
		// Growth per row is (current − base) × 100 / base, written as text. For example, current
		// 120 against previous 100 gives 20 × 100 / 100 = 20.00%. Indexing assumes the
		// previous-period and prior-year lists have at least as many rows as the current list.
		for (int i = 0; i < periodTaxValue.size(); i++) {
			curList = periodTaxValue.get(i);
			preList = prePeriodTaxValue.get(i);
			preYearList = preYearTaxValue.get(i);
			vs.set("preperiodrate", divide(
					(curList.get(0).subtract(preList.get(0))).multiply(hundred)
					, preList.get(0), 2, BigDecimal.ROUND_HALF_UP), i);
			vs.set("preyearperiodrate", divide(
					(curList.get(0).subtract(preYearList.get(0))).multiply(hundred)
					, preYearList.get(0), 2, BigDecimal.ROUND_HALF_UP), i);
			vs.set("preyearrate", divide(
					(curList.get(1).subtract(preYearList.get(1))).multiply(hundred)
					, preYearList.get(1), 2, BigDecimal.ROUND_HALF_UP), i);
		}
		
		// Fifty-one zero pairs are appended to any list with fewer than two rows. This keeps the
		// fixed row indexes used below, up to 47, in range when balances are missing.
		List<List<BigDecimal>> tempVal = new ArrayList(51);
		for (int i = 0; i < 51; i++) {
			List<BigDecimal> row = new ArrayList();
			row.add(BigDecimal.ZERO);
			row.add(BigDecimal.ZERO);
			tempVal.add(row);
		}
		if (periodTaxValue.size() < 2) {
			periodTaxValue.addAll(tempVal);
		}
		if (prePeriodTaxValue.size() < 2) {
			prePeriodTaxValue.addAll(tempVal);
		}
		if (preYearTaxValue.size() < 2) {
			preYearTaxValue.addAll(tempVal);
		}
		BigDecimal followCurPeriod = periodTaxValue.get(1).get(0).subtract(periodTaxValue.get(2).get(0));
		BigDecimal followPrePeriod = prePeriodTaxValue.get(1).get(0).subtract(prePeriodTaxValue.get(2).get(0));
		BigDecimal followPreYearPeriod = preYearTaxValue.get(1).get(0).subtract(preYearTaxValue.get(2).get(0));
		BigDecimal followCurYear = periodTaxValue.get(1).get(1).subtract(periodTaxValue.get(2).get(1));
		BigDecimal followPreYear = preYearTaxValue.get(1).get(1).subtract(preYearTaxValue.get(2).get(1));
		
		//主营业务收入 主营业务成本
		List<List<BigDecimal>> periodIncomeValue = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId
				, accTableId, periodTypeId, periodId, "income", 4, amtprecision);
		
		// Previous-period and prior-year income are collected only when those periods exist.
		// Otherwise the lists stay empty and the income figures below stay 0.
		List<List<BigDecimal>> prePeriodIncomeValue = new ArrayList();
		if (prePeriodId != 0) {
			prePeriodIncomeValue = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId
					, accTableId, periodTypeId, prePeriodId, "income", 4, amtprecision);
		}
		
		List<List<BigDecimal>> preYearIncomeValue = new ArrayList();
		if (preYearPeriodId != 0) {
			preYearIncomeValue = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId, bookTypeId
					, accTableId, periodTypeId, preYearPeriodId, "income", 4, amtprecision);
		}
		
		BigDecimal periodIncome = new BigDecimal(0);
		BigDecimal yearIncome = new BigDecimal(0);
		// Income is taken from the first income row only when at least two rows came back.
		// Position 0 gives the period figure and position 1 the year-to-date figure.
		if (periodIncomeValue.size() > 1) {
			periodIncome = periodIncomeValue.get(0).get(0);
			yearIncome = periodIncomeValue.get(0).get(1);
		}
		
		BigDecimal prePeriodIncome = new BigDecimal(0);
		if (prePeriodIncomeValue.size() > 1) {
			prePeriodIncome = prePeriodIncomeValue.get(0).get(0);
		}
		
		BigDecimal preYearPeriodIncome = new BigDecimal(0);
		BigDecimal preYearIncome = new BigDecimal(0);
		if (preYearIncomeValue.size() > 1) {
			preYearPeriodIncome = preYearIncomeValue.get(0).get(0);
			preYearIncome = preYearIncomeValue.get(0).get(1);
		}
		
		// Running sums of the listed amount rows. They feed the total rows 49 and 50.
		BigDecimal periodTotal = new BigDecimal("0");
		BigDecimal prePeriodTotal = new BigDecimal("0");
		BigDecimal preYearPeriodTotal = new BigDecimal("0");
		BigDecimal yearTotal = new BigDecimal("0");
		BigDecimal preYearTotal = new BigDecimal("0");
		
		//应交所得税 应交增值税  福利费
		Integer[] paidAmountRowArr = { 3, 7, 11, 15, 19, 23, 27, 31, 35, 39, 43, 47 };
		BigDecimal periodVal, prePeriodVal, preYearPeriodVal, yearVal, preYearVal;
		BigDecimal curPeriodRateVal, prePeriodRateVal, preYearPeriodRateVal, yearRateVal, preYearRateVal;
		for (int rateIndex : paidAmountRowArr) {
			periodVal = periodTaxValue.get(rateIndex).get(0);
			prePeriodVal = prePeriodTaxValue.get(rateIndex).get(0);
			preYearPeriodVal = preYearTaxValue.get(rateIndex).get(0);
			yearVal = periodTaxValue.get(rateIndex).get(1);
			preYearVal = preYearTaxValue.get(rateIndex).get(1);
			
			// Shares use the four-decimal divide, which returns 0 for zero income. For example,
			// tax 13 over income 1000 gives 1300 / 1000 = 1.3000, shown as 1.30 after setScale(2,
			// 4).
			curPeriodRateVal = divide(periodVal.multiply(hundred), periodIncome);
			prePeriodRateVal = divide(prePeriodVal.multiply(hundred), prePeriodIncome);
			preYearPeriodRateVal = divide(preYearPeriodVal.multiply(hundred), preYearPeriodIncome);
			yearRateVal = divide(yearVal.multiply(hundred), yearIncome);
			preYearRateVal = divide(preYearVal.multiply(hundred), preYearIncome);
			
			// Rounding mode 4 is ROUND_HALF_UP.
			vs.set("currentperiod", curPeriodRateVal.setScale(2, 4), rateIndex + 1);
			// This is growth of the share itself, not of the amount: a share of 1.30 against 1.00
			// gives (0.30 × 100) / 1.00 = 30.00%.
			vs.set("preperiodrate", divide(
					(curPeriodRateVal.subtract(prePeriodRateVal)).multiply(hundred)
					, prePeriodRateVal, 2, BigDecimal.ROUND_HALF_UP), rateIndex + 1);
			vs.set("preyearperiodrate", divide(
					(curPeriodRateVal.subtract(preYearPeriodRateVal)).multiply(hundred)
					, preYearPeriodRateVal, 2, BigDecimal.ROUND_HALF_UP), rateIndex + 1);
			vs.set("yearcount", yearRateVal.setScale(2, 4), rateIndex + 1);
			vs.set("preyearrate", divide(
					(yearRateVal.subtract(preYearRateVal)).multiply(hundred)
					, preYearRateVal, 2, BigDecimal.ROUND_HALF_UP), rateIndex + 1);
			// Totals add the raw amounts, not the shares.
			periodTotal = periodTotal.add(periodVal);
			prePeriodTotal = prePeriodTotal.add(prePeriodVal);
			preYearPeriodTotal = preYearPeriodTotal.add(preYearPeriodVal);
			yearTotal = yearTotal.add(yearVal);
			preYearTotal = preYearTotal.add(preYearVal);
		}
		
		// Row 49 holds the plain sum of the tax amounts from the rows listed above. Row 50 holds
		// that sum ×100 over income, on the same scale as the per-row rates.
		vs.set("currentperiod", periodTotal, 49);
		// Row 49's growth compares raw totals. For example, 260 against 200 gives 60 × 100 / 200 =
		// 30.00%.
		vs.set("preperiodrate", divide(
				(periodTotal.subtract(prePeriodTotal)).multiply(hundred)
				, prePeriodTotal, 2, BigDecimal.ROUND_HALF_UP), 49);
		vs.set("preyearperiodrate", divide(
				(periodTotal.subtract(preYearPeriodTotal)).multiply(hundred)
				, preYearPeriodTotal, 2, BigDecimal.ROUND_HALF_UP), 49);
		vs.set("yearcount", yearTotal, 49);
		vs.set("preyearrate", divide(
				(yearTotal.subtract(preYearTotal)).multiply(hundred)
				, preYearTotal, 2, BigDecimal.ROUND_HALF_UP), 49);

		// Like the per-row rates, these totals are multiplied by 100 before dividing.
		BigDecimal periodTotalRate = divide(periodTotal.multiply(hundred), periodIncome);
		BigDecimal prePeriodTotalRate = divide(prePeriodTotal.multiply(hundred), prePeriodIncome);
		BigDecimal preYearPeriodTotalRate = divide(preYearPeriodTotal.multiply(hundred), preYearPeriodIncome);
		BigDecimal yearTotalRate = divide(yearTotal.multiply(hundred), yearIncome);
		BigDecimal preYearTotalRate = divide(preYearTotal.multiply(hundred), preYearIncome);
		// Row 50 is rounded to two places like the per-row shares, while row 49 keeps the
		// unrounded scale of the summed amounts.
		vs.set("currentperiod", periodTotalRate.setScale(2, 4), 50);
		vs.set("preperiodrate", divide(
				(periodTotalRate.subtract(prePeriodTotalRate)).multiply(hundred)
				, prePeriodTotalRate, 2, BigDecimal.ROUND_HALF_UP), 50);
        vs.set("preyearperiodrate"
        		, divide((periodTotalRate.subtract(preYearPeriodTotalRate)).multiply(hundred)
        		, preYearPeriodTotalRate, 2, BigDecimal.ROUND_HALF_UP), 50);
		vs.set("yearcount", yearTotalRate.setScale(2, 4), 50);
		vs.set("preyearrate", divide(
				(yearTotalRate.subtract(preYearTotalRate)).multiply(hundred)
				, preYearTotalRate, 2, BigDecimal.ROUND_HALF_UP), 50);
	}

	/**
	 * Formats a growth ratio as text. A zero numerator, meaning no change, gives an empty string.
	 * A zero base with a non-zero change gives 100% or -100%, following the sign of the change.
	 * Otherwise it divides at the given scale and rounding and appends %, so 2500 / 200 at scale 2
	 * gives 12.50%.
	 */
	private String divide(BigDecimal dividend, BigDecimal divisor, int scale, int round) {
		if (dividend.compareTo(BigDecimal.ZERO) == 0) {
			return "";
		}
		if (divisor.compareTo(BigDecimal.ZERO) == 0) {
			if (dividend.compareTo(BigDecimal.ZERO) < 0) {
				return "-100%";
			}
			return "100%";
		}
		return dividend.divide(divisor, scale, round) + "%";
	}

    /**
     * A plain ratio at four decimals with mode 4 (ROUND_HALF_UP). A zero divisor yields 0 instead
     * of throwing ArithmeticException, so missing income makes every share 0.
     */
    private BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        if (divisor.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        return dividend.divide(divisor, 4, 4);
    }

    /**
     * Builds the label-and-value map for the indicator panel and opens it through
     * FinMainIndexFormShow. Keys are the strings "0" to "4", and each value is a list of
     * [localized label, value text]. Nothing opens when the grid is empty. Cash-flow indicators
     * read fixed row indexes, among them the subtotal rows 10 and 23 written by setTotalAmount.
     * The tax form takes its map from getTaxShowBar.
     */
    private void setProgressBar(Set<Long> childOrgSet, List<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        Map<String, List<String>> map = new HashMap();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryColl = model.getEntryEntity(entryKey);
        if (entryColl.isEmpty()) {
            return;
        }
        FormShowParameter para;
        if (model.getDataEntity().toString().startsWith("gl_cashflow")) {
            BigDecimal num = entryColl.get(10).getBigDecimal(currentPeriod);
            BigDecimal netAmount = entryColl.get(23).getBigDecimal(currentPeriod);
            List<String> list = new ArrayList();
            list.add(ResManager.loadKDString("自由现金流增长率", "TaxShowPlugin_12", "fi-gl-formplugin", new Object[0]));
            list.add(String.valueOf(num.subtract(netAmount)));
            map.put("0", list);
            num = entryColl.get(10).getBigDecimal(currentPeriod);
            list = new ArrayList();
            list.add(ResManager.loadKDString("债务保障比", "TaxShowPlugin_13", "fi-gl-formplugin", new Object[0]));
            list.add(String.valueOf(num));
            map.put("1", list);
            num = entryColl.get(10).getBigDecimal(currentPeriod);
            list = new ArrayList();
            list.add(ResManager.loadKDString("全部资产现金回收率", "TaxShowPlugin_14", "fi-gl-formplugin", new Object[0]));
            list.add(String.valueOf(num));
            map.put("2", list);
            num = entryColl.get(5).getBigDecimal(currentPeriod);
            BigDecimal denom = entryColl.get(1).getBigDecimal(currentPeriod);
            // This indicator is the int returned by getPercentValue for rows 5 and 1. The other
            // cash-flow indicators are raw currentperiod values.
            int value = TaxReportFormHelper.getPercentValue(num, denom);
            list = new ArrayList();
            list.add(ResManager.loadKDString("现金购销比率", "TaxShowPlugin_15", "fi-gl-formplugin", new Object[0]));
            list.add(String.valueOf(value));
            map.put("3", list);
            num = entryColl.get(1).getBigDecimal(currentPeriod);
            list = new ArrayList();
            list.add(ResManager.loadKDString("营业现金回笼率", "TaxShowPlugin_16", "fi-gl-formplugin", new Object[0]));
            list.add(String.valueOf(num));
            map.put("4", list);
            para = TaxReportFormHelper.FinMainIndexFormShow("cashflow", childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, map, amtprecision);
        } else {
            map = this.getTaxShowBar();
            para = TaxReportFormHelper.FinMainIndexFormShow("taxshow", childOrgSet, orgIds, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, map, amtprecision);
        }

        this.getView().showForm(para);
    }

    /**
     * Pairs the current-period value of rows 3, 15, 19, 27 and 31, in that order, with the five
     * localized labels. These are among the amount rows listed in setTaxFormRate, so they carry
     * amounts rather than shares. stripTrailingZeros turns 1.2300 into 1.23, and any value equal
     * to zero is written as 0.
     */
    private Map<String, List<String>> getTaxShowBar() {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(entryKey);
        List<String> listName = new ArrayList(5);
        listName.add(ResManager.loadKDString("增值税增长率", "TaxShowPlugin_17", "fi-gl-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("城建税增长率", "TaxShowPlugin_18", "fi-gl-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("教育费附加增长率", "TaxShowPlugin_19", "fi-gl-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("个人所得税增长率", "TaxShowPlugin_20", "fi-gl-formplugin", new Object[0]));
        listName.add(ResManager.loadKDString("企业所得税增长率", "TaxShowPlugin_21", "fi-gl-formplugin", new Object[0]));
        int[] numIndex = new int[]{3, 15, 19, 27, 31};
        int size = listName.size();
        Map<String, List<String>> map = new HashMap(size);
        for (int i = 0; i < size; ++i) {
            List<String> list = new ArrayList();
            list.add(listName.get(i));
            BigDecimal num = entryColl.get(numIndex[i]).getBigDecimal(currentPeriod).stripTrailingZeros();
            if (num.compareTo(BigDecimal.ZERO) == 0) {
                list.add(String.valueOf(BigDecimal.ZERO));
            } else {
                list.add(String.valueOf(num));
            }

            map.put(i + "", list);
        }

        return map;
    }

    /**
     *  合计行金额设置
     */
    private void setTotalAmount(Set<Long> childOrgSet) {
        // 现金流量表
        IDataModel model = this.getModel();
        // Only cash-flow forms get subtotals. All values are read into list before any write, so
        // each subtotal is built from the filled row values. getSum takes 1-based inclusive bounds
        // while setValue takes 0-based rows: getSum(list, 2, 4) adds list[1..3], and the result
        // goes to row 4, the row right after them.
        String formName = model.getDataEntity().toString();
        if (formName.startsWith("gl_cashflow")) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
            List<BigDecimal> list = new ArrayList<>();
            for (DynamicObject dynamicObject : entryEntity) {
                list.add(dynamicObject.getBigDecimal(currentPeriod));
            }

            // 1、经营活动产生的现金流量
            //    1.1 ABC三阶段流入小计
            BigDecimal cashIn1 = getSum(list, 2, 4);
            model.setValue(currentPeriod, cashIn1, 4);
            //    1.2 ABC三阶段流出小计
            BigDecimal cashOut1 = getSum(list, 6, 9);
            model.setValue(currentPeriod, cashOut1, 9);
            //    1.3 经营活动产生的现金流量
            BigDecimal cashNet1 = cashIn1.subtract(cashOut1);
            model.setValue(currentPeriod, cashNet1, 10);

            // 2、投资活动产生的现金流量
            //    2.1 ABC三阶段流入小计
            BigDecimal cashIn2 = getSum(list, 13, 17);
            model.setValue(currentPeriod, cashIn2, 17);
            //    2.2 ABC三阶段流出小计
            BigDecimal cashOut2 = getSum(list, 19, 22);
            model.setValue(currentPeriod, cashOut2, 22);
            //    2.3 投资活动产生的现金流量
            BigDecimal cashNet2 = cashIn2.subtract(cashOut2);
            model.setValue(currentPeriod, cashNet2, 23);

            // 3、筹资活动产生的现金流量
            //    3.1 ABC三阶段流入小计
            BigDecimal cashIn3 = getSum(list, 26, 28);
            model.setValue(currentPeriod, cashIn3, 28);
            //    3.2 ABC三阶段流出小计
            BigDecimal cashOut3 = getSum(list, 30, 32);
            model.setValue(currentPeriod, cashOut3, 32);
            //    3.3 筹资活动产生的现金流量
            BigDecimal cashNet3 = cashIn3.subtract(cashOut3);
            model.setValue(currentPeriod, cashNet3, 33);

            // 4、现金及现金等价物
            //    4.1 经营、投资、筹资、4项现金流量净加总
            BigDecimal cashNet = cashNet1.add(cashNet2).add(cashNet3).add(list.get(34));
            // Row 35 adds the three net flows to row 34's own value, for example 100 + (−40) + 10
            // + 5 = 75.
            model.setValue(currentPeriod, cashNet, 35);
            //    4.2 现金合计余额
            BigDecimal cashBalance = cashNet.add(list.get(36));
            // Row 37 is that net change plus the row 36 value read before any writes.
            model.setValue(currentPeriod, cashBalance, 37);

            // 5、补充资料
            //    5.1 净利润调节为经营活动的现金流量
            //        1）加：计提的资产减值准备
            //        2）固定资产折旧，油气资产折耗，生产性生物资产折旧
            //        3）无形资产摊销
            //        4）长期待摊费用摊销
            //        5）处置固定资产、无形资产和其他长期资产的损失
            //        6）固定资产报废损失
            //        7）公允价值变动损失
            //        8）财务费用
            //        9）投资损失
            //        10）减：递延所得税资产减少
            //        11）加：递延所得税负债增加
            //        12）减：存货的减少
            //        其他
            BigDecimal suppCashNet = getSum(list, 41, 56);
            // getSum(list, 41, 56) covers list[40..55], so row 56 gets the sum of the 16 rows
            // before it.
            model.setValue(currentPeriod, suppCashNet, 56);

            //    5.2 现金及现金等价物净增加
            //        1）减：现金的期初余额
            //        2）加：现金等价物的期初余额
            //        3）减：现金等价物的期末余额
            BigDecimal suppCashInc = list.get(62).subtract(list.get(63)).add(list.get(64)).subtract(list.get(65));
            // Rows 62 and 64 are added and rows 63 and 65 subtracted. For example, 500 − 200 + 30
            // − 50 = 280 goes into row 66.
            model.setValue(currentPeriod, suppCashInc, 66);
        }
    }

    /**
     * Sums list entries between two 1-based positions, both included, by shifting them to 0-based
     * indexes. A begin greater than end gives 0.
     */
    private BigDecimal getSum(List<BigDecimal> list, int begin, int end) {
        BigDecimal result = BigDecimal.ZERO;
        begin--;
        end--;
        for (int i = begin; i <= end; i++) {
            result = result.add(list.get(i));
        }
        return result;
    }

    /**
     * A change to any listed header field triggers a full rebuild, but only when the first
     * change-set entry has a non-null new value and the child-org set is cached. All other
     * properties are ignored.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        Object newObj = args.getChangeSet()[0].getNewValue();
        if (newObj == null) {
            return;
        }
        switch (propertyName) {
            case "orgs":
            case orgView:
            case bookType:
            case accTable:
            case periodType:
            case period:
            	String childOrgSetStr = this.getPageCache().get("childOrgSet");
            	if (childOrgSetStr == null) {
					return;
            	}
            	Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgSetStr);
                this.setValue(childOrgSet);
                break;
        }
    }

    /**
     * Reads the multi-select orgs field and returns the fbasedataid_id of each entry in collection
     * order. An empty selection gives an empty list, which callers treat as nothing selected.
     */
    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        return (List)orgs.stream().map((x) -> {
            return x.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
    }
}
