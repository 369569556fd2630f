/*
 * Prints the assist balance report as one page per run of adjacent rows that share the same assist
 * value text. afterLoadData runs first. It walks all list rows and emits one main-source row per
 * group, whose id is the fseq of the group's first row. It also stores two maps in ThreadCache,
 * both keyed by that id: one holds a zero-based "start-end" row range, the other the group's
 * assist text. loadCustomData then fills two custom sources for each page: "reporthead" builds one
 * header row from the assist text and the filter values, and "reportlistap" reloads the page's
 * rows from the list model and turns each into a row of text fields. Both methods find the list
 * model through the session view named by the source's page id, and they do nothing when that view
 * is gone.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class AssistBalanceRptAssgrpPagingPrint extends AbstractPrintPlugin {
    private static final String CURRENCYLOCALID = "currencylocalid";
    private static final String CURRENCYID = "currencyid";
    private static final String MEASUREUNIT = "measureunit";
    private static final String NAME = "name";
    /**
     * User-specific number format, loaded once per plugin instance. amountFieldHandler overwrites
     * its currency symbol and fraction digits before formatting each currency, so it keeps the
     * settings of the last currency used.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    /**
     * Filter keys printed in the page header as single base-data names; they are first narrowed to
     * the header source's query fields.
     */
    private static final String[] headBaseDataFieldKeys = new String[] { "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt" };
    /**
     * Filter keys whose multi-select base-data values are printed in the header.
     */
    private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };
    private static final String CURRENCY_HEAD = "currency";
    private static final String PARENT_ORG = "parentorg";
    /**
     * ThreadCache key for the map from page id to assist text; the code below uses the same string
     * as a literal.
     */
    private static final String pageHeadCacheKey = "AssistBalanceRptPrintPageHeadCacheKey";
    /**
     * ThreadCache key for the map from page id to its zero-based, end-exclusive "start-end" range
     * of list rows.
     */
    private static final String rowDataCacheKey = "AssistBalanceRptPrintRowDatas";
    /**
     * Index 0 is the page id field of main-source rows; index 1 is the assist text field of the
     * header row.
     */
    private static final String[] headFieldKeys = new String[] { "id", "assist" };

    /**
     * Fills one custom source for one printed page, which is chosen by the source's pk id. It
     * reads the maps that afterLoadData left in ThreadCache, so it depends on that method having
     * run earlier on the same thread.
     */
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel listModel = this.getListModel(pageId);
        if (listModel == null) {
            return;
        }

        ReportQueryParam param = listModel.getReportQueryParam();
        if ("reporthead".equals(dataSource.getDsName())) {
            FilterInfo filterInfo = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRows = evt.getCustomDataRows();
            DataRowSet printRow = new DataRowSet();
            // Page-to-assist map written by afterLoadData.
            Map<Integer, String> pageHeadAccAndAss = (Map) ThreadCache.get("AssistBalanceRptPrintPageHeadCacheKey");
            // Localized default header text, kept only when the source has no pk id.
            String assist = ResManager.loadKDString("待分类", "AssistBalanceRptAssgrpPagingPrint_0", "fi-gl-formplugin", new Object[0]);
            String pkId = dataSource.getPkId().toString();
            if (pkId != null && pkId.trim().length() > 0) {
                // The pk id is parsed as an int and used as the page key; a page id that is not in
                // the map gives a null assist text.
                assist = pageHeadAccAndAss.get(Integer.parseInt(pkId));
            }

            printRow.add(headFieldKeys[1], new TextField(assist));
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headMulBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, "currency");
            ReportPrintHelper.handleMulCur(filterInfo, printRow, queryField);
            // Prints the parent organization name under the "parentorg" field.
            getParentOrgName(filterInfo, printRow, "parentorg");
            printRows.add(printRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            // Range map written by afterLoadData; when it is absent or empty, no list rows are
            // printed.
            Map<Integer, String> rowDatasMap = (Map)ThreadCache.get("AssistBalanceRptPrintRowDatas");
            if (rowDatasMap == null || rowDatasMap.isEmpty()) {
                return;
            }

            String pkId = dataSource.getPkId().toString();
            // The page id defaults to 1, which is the first key afterLoadData can store.
            int index = 1;
            if (pkId != null && pkId.trim().length() > 0) {
                index = Integer.parseInt(pkId);
            }

            // range of row indexes for this page, stored as "start-end"
            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            // The stored end index is exclusive and the value passed on is end minus start. For
            // "0-4" this passes startIndex 0 and length 4.
            int length = Integer.parseInt(indexStr[1]) - startIndex;
            // Loads only this page's rows from the list model. For example, the range "4-10" loads
            // the rows with fseq 5 to 10.
            DynamicObjectCollection ds = listModel.getRowData(startIndex, length);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            // Scratch type on which the field helpers below register one String property per
            // printed column; the printed rows themselves are DataRowSet text fields.
            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            List<String> commonColFields = this.getCommonFields(customDt);
            // When the showqty filter is set, quantity columns and the measure unit are added to
            // each row.
            boolean showqty = param.getFilter().getBoolean("showqty");
            // Amount types present in this page's data, read from the property names of the row
            // type.
            List<String> amountTypes = this.getAmountTypes(ds.getDynamicObjectType().getProperties());
            List<String> amountColFields = this.getAmountFields(amountTypes, customDt, showqty);
            Map<String, String> typeAndCurrencyField = this.getCurrencyField();
            dataSource.getQueryField();
            // The currency filter is either "allcurrency", "basecurrency" or a bd_currency id. For
            // an id, the name is loaded once here and reused for every row.
            String curStr = param.getFilter().getString("currency");
            String curFor = "";
            if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
                DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curStr), "bd_currency");
                if (curDyn != null) {
                    curFor = curDyn.getString("name");
                }
            }

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // seq numbers the rows from 1 on each page and replaces the report's own fseq in the
            // printed sequence column.
            int seq = 1;
            Iterator<DynamicObject> rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject row = rowIterator.next();
                DataRowSet printRow = new DataRowSet();
                this.commonFieldHandler(printRow, row, commonColFields, seq++);
                this.currencyHandler(printRow, row, param, curFor);
                this.amountFieldHandler(printRow, row, amountColFields, amountTypes, typeAndCurrencyField, param);
                if (showqty) {
                    this.qtyFieldHandler(printRow, row, amountColFields);
                }

                customDataRows.add(printRow);
            }
        }

    }

    /**
     * Builds the main source as one row per page and records each page's row range and assist text
     * for loadCustomData. Rows are grouped only while consecutive rows keep the same assist text,
     * compared ignoring case, so a value that comes back after a different one starts a new page.
     */
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (!(dataSource instanceof MainDataSource)) {
            return;
        }

        String pageId = ((MainDataSource)dataSource).getPageId();
        ReportListModel listModel = this.getListModel(pageId);
        if (listModel == null) {
            return;
        }

        Map<String, String> keyToCaption = this.getKeyToCaption(listModel);
        // All rows are read so that groups can be found in a single pass over the whole report.
        DynamicObjectCollection rowDatas = listModel.getRowData(0, listModel.getRowCount());
        if (rowDatas == null || rowDatas.isEmpty()) {
            return;
        }

        // one print page per distinct assist value
        Map<Integer, String> rowIndexsByPage = new HashMap(1);
        // Page id to assist text, read later for the header source.
        Map<Integer, String> pageToaccAndass = new HashMap(1);
        String tempStr = null;
        // key holds the fseq of the first row of the group being scanned; it is 1 before any row
        // is seen.
        int key = 1;
        // One main-source row per page, holding only the page id.
        List<DataRowSet> dataRows = new ArrayList(1);
        Iterator<DynamicObject> rowIterator = rowDatas.iterator();

        while(true) {
            while(true) {
                DynamicObject rowData;
                String assistVal;
                do {
                    if (!rowIterator.hasNext()) {
                        evt.setDataRowSets(dataRows);
                        if (rowDatas.size() > 0) {
                            // The last group runs to the final row. With key 5 and 10 rows, this
                            // stores 5 -> "4-10". It is always written once rowDatas is non-empty.
                            rowIndexsByPage.put(key, key - 1 + "-" + rowDatas.size());
                        }

                        // Both maps reach loadCustomData only through the thread cache.
                        ThreadCache.put("AssistBalanceRptPrintRowDatas", rowIndexsByPage);
                        ThreadCache.put("AssistBalanceRptPrintPageHeadCacheKey", pageToaccAndass);
                        return;
                    }

                    rowData = rowIterator.next();
                    // Rows with an empty assist text and no number are skipped, so they never
                    // start or end a group.
                    assistVal = this.getAssistVal(keyToCaption, rowData);
                } while(StringUtils.isBlank(assistVal) && StringUtils.isEmpty(rowData.getString("number")));

                // fseq is treated as a 1-based row position: key - 1 and rowNo - 1 become
                // zero-based indexes into the list model.
                int rowNo = rowData.getInt("fseq");
                if (!assistVal.equalsIgnoreCase(tempStr)) {
                    // Closes the previous group as an end-exclusive range. Example: key 1 with a
                    // new value at fseq 5 stores 1 -> "0-4". When the first row has fseq 1,
                    // nothing is stored here, because key already equals rowNo.
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, key - 1 + "-" + (rowNo - 1));
                    }

                    DataRowSet dsRow = new DataRowSet();
                    tempStr = assistVal;
                    // The new group's first fseq becomes its page id in both maps.
                    key = rowNo;
                    pageToaccAndass.put(key, assistVal);
                    dsRow.add(headFieldKeys[0], new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
        }
    }

    /**
     * Maps each assist column key to its localized caption. Only top-level ReportColumn entries
     * whose key starts with "assval" are used, and every "name" in the key is removed. So
     * "assval1name" and "assval1" both map to "assval1", and the later column's caption wins.
     */
    private Map<String, String> getKeyToCaption(ReportListModel listModel) {
        List<AbstractReportColumn> listColumns = listModel.getColumns();
        Map<String, String> keyToCaption = new HashMap(listColumns.size());
        Iterator<AbstractReportColumn> columnIterator = listColumns.iterator();

        while(columnIterator.hasNext()) {
            AbstractReportColumn listColumn = columnIterator.next();
            if (listColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn)listColumn;
                String key = column.getFieldKey();
                if (key.startsWith("assval")) {
                    if (key.contains("name")) {
                        key = key.replace("name", "");
                    }

                    String caption = column.getCaption().getLocaleValue();
                    keyToCaption.put(key, caption);
                }
            }
        }

        return keyToCaption;
    }

    /**
     * Builds one row's grouping text as "caption：value" parts joined with "；". The part order
     * follows HashMap iteration over the caption map, which stays fixed for that map, so all rows
     * of one pass compare consistently. A null value adds no part, and a row with no values gives
     * an empty string.
     */
    private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
        List<String> allAssistVal = new ArrayList(keyToCaption.size());
        Iterator<Map.Entry<String, String>> entryIterator = keyToCaption.entrySet().iterator();

        while(true) {
            while(entryIterator.hasNext()) {
                Map.Entry<String, String> entry = entryIterator.next();
                StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
                Object assistObj = rowData.get(entry.getKey());
                // For a base-data value, each full-index field of the referenced object is
                // appended, and each is followed by a space.
                if (null != assistObj && assistObj instanceof DynamicObject) {
                    DynamicObject assistDyn = (DynamicObject)assistObj;
                    Set<String> fullIndexFields = assistDyn.getDataEntityType().getFullIndexFields();
                    Iterator<String> fieldIterator = fullIndexFields.iterator();

                    while(fieldIterator.hasNext()) {
                        String field = fieldIterator.next();
                        sb.append(assistDyn.getString(field)).append(" ");
                    }

                    allAssistVal.add(sb.toString());
                } else if (null != assistObj && StringUtils.isNotEmpty(rowData.getString("number"))) {
                    sb.append(assistObj.toString());
                    allAssistVal.add(sb.toString());
                }
            }

            return String.join("；", allAssistVal);
        }
    }

    /**
     * Reads the parentOrg common filter and prints the matching organization name, or an empty
     * string when no bos_org record is found. The name is cached in ThreadCache per org id, so
     * later header rows on the same thread reuse it without loading it again.
     */
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printRow, String parentOrg) {
        Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
        String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
            return orgDyn != null ? orgDyn.getString("name") : "";
        });
        printRow.add(parentOrg, new TextField(orgName));
    }

    /**
     * "allcurrency" takes the name from the row's own currency and "basecurrency" from its local
     * currency; any other filter value prints currencyFor. A missing currency object leaves the
     * name empty. The result is printed under "currencyid".
     */
    public void currencyHandler(DataRowSet printRow, DynamicObject row, ReportQueryParam param, String currencyFor) {
        String curStr = param.getFilter().getString("currency");
        String curName = "";
        DynamicObject curDyn;
        if ("allcurrency".equals(curStr)) {
            curDyn = row.getDynamicObject("currencyid");
            if (curDyn != null) {
                curName = curDyn.getString("name");
            }
        } else if ("basecurrency".equals(curStr)) {
            curDyn = row.getDynamicObject("currencylocalid");
            if (curDyn != null) {
                curName = curDyn.getString("name");
            }
        } else {
            curName = currencyFor;
        }

        printRow.add("currencyid", new TextField(curName));
    }

    /**
     * Copies each field as text, except fseq, which is replaced by the page-local seq.
     */
    private void commonFieldHandler(DataRowSet printRow, DynamicObject row, List<String> commonColFields, int seq) {
        Iterator<String> fieldIterator = commonColFields.iterator();

        while(fieldIterator.hasNext()) {
            String field = fieldIterator.next();
            if ("fseq".equals(field)) {
                printRow.add(field, new TextField(seq + ""));
            } else {
                printRow.add(field, new TextField(row.getString(field)));
            }
        }

    }

    /**
     * For each amount type, the row's currency from typeAndCurrencyField (for example "local" ->
     * "currencylocalid") sets the symbol and the minimum decimals; amtprecision 2, for instance,
     * prints at least two decimals. Columns named field plus type, such as "debitlocal", are then
     * formatted. Null or zero amounts are left out, and so are all amounts of a type whose
     * currency object is missing.
     */
    private void amountFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields, List<String> amountTypes, Map<String, String> typeAndCurrencyField, ReportQueryParam param) {
        Iterator<String> typeIterator = amountTypes.iterator();

        while(typeIterator.hasNext()) {
            String amountType = typeIterator.next();
            String curField = typeAndCurrencyField.get(amountType);
            DynamicObject curDyn = row.getDynamicObject(curField);
            if (curDyn != null) {
                int amtprecision = curDyn.getInt("amtprecision");
                String signStr = curDyn.getString("sign") == null ? "" : curDyn.getString("sign");
                this.fobj.getCurrencyFormat().setCurrencySymbols(signStr);
                this.fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
                Format format = FormatFactory.get(FormatTypes.Currency).getFormat(this.fobj);
                Iterator<String> fieldIterator = amountColFields.iterator();

                while(fieldIterator.hasNext()) {
                    String field = fieldIterator.next();
                    BigDecimal amount = row.getBigDecimal(field + amountType);
                    if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                        printRow.add(field + amountType, new TextField(format.format(amount)));
                    }
                }
            }
        }

    }

    /**
     * Prints the measure unit name and each field plus "qty" value. A quantity that is zero after
     * rounding is left out; for example, 0.004 at precision 2 becomes 0.00 and is omitted.
     */
    private void qtyFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields) {
        DynamicObject measureunit = row.getDynamicObject("measureunit");
        int precision = 0;
        if (measureunit != null) {
            printRow.add("measureunit", new TextField(measureunit.getString("name")));
            precision = measureunit.getInt("precision");
        }

        Iterator<String> fieldIterator = amountColFields.iterator();

        while(fieldIterator.hasNext()) {
            String field = fieldIterator.next();
            BigDecimal qtyBigDecimal = row.getBigDecimal(field + "qty");
            // Scale comes from the measure unit and is 0 when the unit is null. Quantities are
            // rounded half up; a null quantity throws here.
            qtyBigDecimal = qtyBigDecimal.setScale(precision, RoundingMode.HALF_UP);
            if (qtyBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                printRow.add(field + "qty", new TextField(qtyBigDecimal + ""));
            }
        }

    }

    /**
     * Returns the columns that are copied as is and registers each one as a String property on
     * customDt.
     */
    private List<String> getCommonFields(DynamicObjectType customDt) {
        List<String> fields = new ArrayList();
        fields.add("fseq");
        fields.add("number");
        fields.add("name");
        Iterator<String> fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            String field = fieldIterator.next();
            customDt.registerProperty(field, String.class, "", false);
        }

        return fields;
    }

    /**
     * Maps each amount type suffix to the row field that holds that type's currency.
     */
    private Map<String, String> getCurrencyField() {
        Map<String, String> map = new HashMap();
        map.put("for", "curfor");
        map.put("rpt", "currencyrptid");
        map.put("local", "currencylocalid");
        return map;
    }

    /**
     * Returns the eight balance column stems without a suffix; the handlers append a type or
     * "qty". It also registers on customDt the currencyid column, every stem plus each type, and,
     * with showqty, the qty columns and measureunit.
     */
    private List<String> getAmountFields(List<String> amountTypes, DynamicObjectType customDt, boolean showqty) {
        List<String> fields = new ArrayList();
        fields.add("begindebit");
        fields.add("begincredit");
        fields.add("debit");
        fields.add("credit");
        fields.add("yeardebit");
        fields.add("yearcredit");
        fields.add("enddebit");
        fields.add("endcredit");
        customDt.registerProperty("currencyid", String.class, "", false);
        Iterator<String> fieldIterator = fields.iterator();

        while(true) {
            while(fieldIterator.hasNext()) {
                String field = fieldIterator.next();
                Iterator<String> typeIterator = amountTypes.iterator();

                while(typeIterator.hasNext()) {
                    String amountType = typeIterator.next();
                    customDt.registerProperty(field + amountType, String.class, "", false);
                }

                if (showqty) {
                    customDt.registerProperty(field + "qty", String.class, "", false);
                }
            }

            if (showqty) {
                customDt.registerProperty("measureunit", String.class, "", false);
            }

            return fields;
        }
    }

    /**
     * Finds the amount types the data carries from its begindebit columns, in the order local,
     * for, rpt. For example, data with begindebitlocal and begindebitrpt gives [local, rpt]. An
     * empty result prints no amounts.
     */
    private List<String> getAmountTypes(DataEntityPropertyCollection propertys) {
        List<String> fields = new ArrayList();
        if (propertys.containsKey("begindebitlocal")) {
            fields.add("local");
        }

        if (propertys.containsKey("begindebitfor")) {
            fields.add("for");
        }

        if (propertys.containsKey("begindebitrpt")) {
            fields.add("rpt");
        }

        return fields;
    }

    /**
     * Finds the report view open in the current session under pageId and returns its list model,
     * or null when no such view exists.
     */
    private ReportListModel getListModel(String pageId) {
        ReportView view = (ReportView)SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        } else {
            ReportList list = view.getReportList();
            ReportListModel listModel = (ReportListModel)list.getReportModel();
            return listModel;
        }
    }
}
