/*
 * Computes the amounts of tax and financial statements, such as the balance sheet and income-style
 * reports, for one org or a group of orgs. It works from stored report layouts, their per-cell
 * expressions and ledger balances. Layout rows and expression rows are read through
 * QueryServiceHelper. getBalSheetExpValue turns the expressions into per-cell lists keyed
 * "row,column", fetches balances grouped by fetch rule through getAccBalance and evaluates detail
 * cells with parseExp, then nests total cells into a dependency tree and fills them innermost
 * first with parseTotalRow. Requests for several orgs go instead to a type-specific
 * ITaxReportDataHandler fed by a TaxReportParam, while the remaining static helpers copy layout
 * and expression objects, build form and list parameters, derive percentages and income-statement
 * subtotals, and look up periods, org views and book types.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ManageItemCell;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.TaxReportFetchrule;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.report.GLReportQueryParams;
import kd.fi.gl.taxreport.BalanceSheetDataHandler;
import kd.fi.gl.taxreport.CashFLowDataHandler;
import kd.fi.gl.taxreport.ITaxReportDataHandler;
import kd.fi.gl.taxreport.IncomeDataHandler;
import kd.fi.gl.taxreport.TaxDataHandler;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only static methods and constants, so every computation receives its org set, account
 * table, book type and period through parameters rather than shared state.
 */
@SdkDeprecated
public class TaxReportFormHelper {

    private static final String ALGO_KEY = "kd.fi.gl.util.TaxReportFormHelper.getAcctIdByMasterId";
    /**
     * Column aliases that EXP_FIELD assigns in the expression query; complie, getAccBalance and
     * the copy methods read expression rows by these names.
     */
    private final static String RPTITEM = "rptitem";
    private final static String ISTOTALROW = "istotalrow";
    private final static String NUMBER = "number";
    private final static String MASTERID = "masterid";
    private final static String FETCHRULE = "fetchrule";
    private final static String ITEMID = "itemid";
    private final static String SIGN = "sign";

    /**
     * Entity ids of the income-style layout and expression forms and of the balance sheet layout
     * and expression forms; the income-style forms also serve the other report types, which are
     * told apart by their type field.
     */
    private final static String incomeEdit = "gl_incomeedit";
    private final static String incomExpressionFormId = "gl_incomeexpression";
    private final static String balancesheetEdit = "gl_balancesheetedit";
    private final static String balanceExpressionFormId = "gl_balancesheetexpression";

    /**
     * Header field names used by the org and account-table filters in getQFilters and in the
     * expression queries.
     */
    private final static String org = "org";
    private final static String accTable = "accounttable";

    /**
     * Field names shared by the layout queries and the copy methods; an expression's rowtag and
     * columnkey form the cell key "rowtag,columnkey" that getBalSheetExpValue matches against each
     * layout row's dbRowid and column number.
     */
    private final static String balrowId = "balrowid";
    private final static String dbRowid = "dbrowid";
    private final static String rowtag = "rowtag";
    private final static String seq = "seq";
    private final static String entryEntity = "entryentity";
    private final static String columnKey = "columnkey";

    /**
     * Entry names of the two balance sheet halves; the same strings are passed as entityType to
     * select the asset columns 1 to 2 or the equity columns 3 to 4.
     */
    private final static String assetEntryKey = "assetentryentity";
    private final static String equityEntryKey = "equityentryentity";

    // 填充表达式界面字段
    private final static String EXP_FIELD = "org orgid, balrowid,rowtag, columnkey, istotalrow,entryentity.project.name name, entryentity.project.number number, entryentity.project.masterid masterid, entryentity.sign sign, entryentity.fetchrule fetchrule,entryentity.project.id accountid, entryentity.rptitem.id itemid";
    // 资产负债表 资产行
    private final static String BALANCE_Asset_FIELD = "assetentryentity.seq seq,assetentryentity.assetrowid dbRowid, assetentryentity.asset asset, assetentryentity.asset.istotalrow assettype";
    // 资产负债表 权益行
    private final static String BALANCE_Equity_FIELD = "equityentryentity.seq seq,equityentryentity.equityrowid dbRowid, equityentryentity.equity equity, equityentryentity.equity.istotalrow equitytype";

    // 收益表 实体行行号字段
    private final static String INCOME_FIELD = "entryentity.balrowid balrowid,entryentity.rowid dbRowid, entryentity.project project, entryentity.project.istotalrow projecttype";

    /**
     * Selects both balance sheet entries in one query, so each result row carries one asset item
     * and one equity item; balrowid here is the asset entry's seq.
     */
    private final static String Default_BalSheet_Query_Fields = "org.id orgid, assetentryentity.seq balrowid, accounttable, booktype, "
            + " assetentryentity.asset asset, assetentryentity.asset.masterid assetmasterid," +
            "" +
            " equityentryentity.equity equity, equityentryentity.equity.masterid equitymasterid, assetentryentity.seq seq";
    /**
     * Asset-only and equity-only field lists; the constant type column (1 for asset, 2 for equity)
     * marks which half a row came from, and dbRowid carries the row id that cell keys are matched
     * against.
     */
    private final static String Default_BalSheet_Asset_Query_Fields = "org.id orgid, assetentryentity.seq seq, accounttable, booktype,"
            + "assetentryentity.assetrowid dbRowid,  assetentryentity.asset asset, assetentryentity.asset.masterid assetmasterid,1 as type";
    private final static String Default_BalSheet_Equity_Query_Fields = "org.id orgid, equityentryentity.seq seq, accounttable, booktype,"
            + " equityentryentity.equityrowid dbRowid, equityentryentity.equity equity, equityentryentity.equity.masterid equitymasterid,2 as type";
    /**
     * Sort orders that keep entry rows in layout sequence, which the index pairing in the
     * map-returning collectBal depends on.
     */
    private final static String Default_BalSheet_Asset_OrderBys = "assetentryentity.seq asc";
    private final static String Default_BalSheet_Equity_OrderBys = "equityentryentity.seq asc";
    /**
     * Default income layout fields; project supplies the item id read by getItemId and dbRowid
     * supplies the row part of each cell key.
     */
    private final static String Default_IncomeEdit_Query_Fields = "org.id orgid, entryentity.project project, entryentity.project.masterid projectmasterid, entryentity.balrowid balrowid,entryentity.rowid dbRowid,entryentity.seq seq";

    private static final Log logger = LogFactory.getLog(ReciprocalContext.class);

    /**
     * 查询收益表项目
     */
    public static DynamicObjectCollection getIncomeEdit(Set<Long> orgIds, long accTableId, String type,
                                                        QFilter[] qFilters) {
        // Uses the default field list, which carries everything that getBalSheetExpValue and the
        // map-returning collectBal read from a layout row.
        return getIncomeEdits(orgIds, accTableId, type, qFilters, Default_IncomeEdit_Query_Fields);

    }
    /**
     * Narrower variant that returns only org, project number and balrowid for each entry row.
     */
    public static DynamicObjectCollection getIncomeEdits(Set<Long> orgIds, long accTableId, String type,
                                                         QFilter[] qFilters){
        return getIncomeEdits(orgIds, accTableId, type, qFilters,
                "org.id orgid, entryentity.project.number number, entryentity.balrowid balrowid");}
    /**
     * Filters by org set, account table and report type, then appends any caller filters; rows
     * come back in entry seq order, so callers can pair the i-th layout row with the i-th computed
     * amount list.
     */
    public static DynamicObjectCollection getIncomeEdits(Set<Long> orgIds, long accTableId, String type,
                                                         QFilter[] qFilters, String selectFields) {
        QFilter ftype = new QFilter("type", "=", type);
        List<QFilter> qFilterList = getQFilters(orgIds, accTableId);
        qFilterList.add(ftype);
        if (qFilters != null) {
            qFilterList.addAll(Arrays.asList(qFilters));
        }
        DynamicObjectCollection dycs = QueryServiceHelper.query(incomeEdit, selectFields,
                qFilterList.toArray(new QFilter[0]), "entryentity.seq asc");
        return dycs;
    }

    /**
     * 查询表达式
     */
    public static DynamicObjectCollection getIncomeExps(Set<Long> orgIds, long accTableId, long bookTypeId,
                                                        String taxType) {
        // Expression rows are later matched by cell key rather than by position, so no sort order
        // is requested; the type filter keeps the expressions of one report type apart from
        // another's in the shared expression form.
        QFilter orgFilter = new QFilter(org, "in", orgIds);
        QFilter accountTableFilter = new QFilter(accTable, "=", accTableId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter ftype = new QFilter("type", "=", taxType);

        DynamicObjectCollection dycs = QueryServiceHelper.query(incomExpressionFormId, EXP_FIELD,
                new QFilter[] { orgFilter, accountTableFilter, bookTypeFilter, ftype });
        return dycs;
    }

    public static List<List<BigDecimal>> getIncomeExpValue(DynamicObjectCollection collection,
                                                           DynamicObjectCollection expCollection, Set<Long> orgIds, Set<Long> childOrgIds, long bookTypeId, long accTableId,
                                                           long periodID, String type, int amtprecision, boolean isCalTotalRow, Map<Long, String> taxProjects) {
        // Reuses the balance sheet evaluator with no entity type; because type is passed through,
        // an "income" type yields two amounts per row while any other type yields four.
        return getBalSheetExpValue(collection, expCollection, orgIds, childOrgIds, bookTypeId, accTableId, periodID,
                type, null, amtprecision, isCalTotalRow, taxProjects);
    }

    public static DynamicObjectCollection getBalSheet(Set<Long> orgIds, long accTableId, QFilter[] qFilters) {
        // Reads both balance sheet entries together with the default combined field list.
        return getBalSheets(orgIds, accTableId, qFilters, Default_BalSheet_Query_Fields);

    }

    /**
     * Rows are sorted by the asset row id; caller filters, when given, are added after the org and
     * account-table filters.
     */
    public static DynamicObjectCollection getBalSheets(Set<Long> orgIds, long accTableId, QFilter[] qFilters,
                                                       String selectFields) {
        List<QFilter> list = getQFilters(orgIds, accTableId);
        if (list != null && qFilters != null) {
            list.addAll(Arrays.asList(qFilters));
        }
        DynamicObjectCollection dycs = QueryServiceHelper.query(balancesheetEdit, selectFields,
                list.toArray(new QFilter[0]), "assetentryentity.assetrowid asc");
        return dycs;
    }

    public static DynamicObjectCollection getBalSheets(Set<Long> orgIds, long accTableId, QFilter[] qFilters,
                                                       String selectFields, String entryName) {
        List<QFilter> list = getQFilters(orgIds, accTableId);
        if (list != null && qFilters != null) {
            list.addAll(Arrays.asList(qFilters));
        }
        // An entry name other than the two balance sheet entries leaves the order null, so rows
        // come back in whatever order the query returns.
        String orderByField = null;
        if ("assetentryentity".equals(entryName)) {
            orderByField = Default_BalSheet_Asset_OrderBys;
        } else if ("equityentryentity".equals(entryName)) {
            orderByField = Default_BalSheet_Equity_OrderBys;
        }
        DynamicObjectCollection dycs = QueryServiceHelper.query(balancesheetEdit, selectFields,
                list.toArray(new QFilter[0]), orderByField);
        return dycs;
    }

    /**
     * 获取资产、权益向导项目
     *
     * @param orgIds
     * @param accTableId
     * @param qFilters
     * @param selectFields
     * @param orderby
     * @return
     */
    public static DynamicObjectCollection getBalSheetsByEntityType(Set<Long> orgIds, long accTableId, QFilter[] qFilters, String selectFields, String orderby) {
        // Applies the same filters as getBalSheets, but the caller chooses both the field list and
        // the sort order, which lets asset rows and equity rows each follow their own seq.
        List<QFilter> list = getQFilters(orgIds, accTableId);
        if (list != null && qFilters != null) {
            list.addAll(Arrays.asList(qFilters));
        }
        DynamicObjectCollection dycs = QueryServiceHelper.query(balancesheetEdit, selectFields,
                list.toArray(new QFilter[0]), orderby);
        return dycs;
    }
    
    public static DynamicObjectCollection getBalSheets(Set<Long> orgIds, long accTableId, QFilter[] qFilters) {
        return getBalSheets(orgIds, accTableId, qFilters,
                "org.id orgid,entryentity.balrowid balrowid, entryentity.asset.number asset, entryentity.equity.number equity");
    }

    public static DynamicObjectCollection getBalSheetsByEntryName(Set<Long> orgIds, long accTableId, QFilter[] qFilters,
                                                                  String entryName) {
        // Selects only the chosen half, with its row id and item number; any other entry name
        // returns null, so callers must check for it.
        if ("assetentryentity".equals(entryName)) {
            return getBalSheets(orgIds, accTableId, qFilters,
                    "org.id orgid,assetentryentity.assetrowid balrowid, assetentryentity.asset.number asset", entryName);
        } else if ("equityentryentity".equals(entryName)) {
            return getBalSheets(orgIds, accTableId, qFilters,
                    "org.id orgid,equityentryentity.equityrowid balrowid, equityentryentity.equity.number equity",
                    entryName);
        }
        return null;
    }

    /**
     * Returns a new mutable list on each call so the caller can append its own filters; orgIds is
     * applied as an "in" set and accTableId as an equality.
     */
    private static List<QFilter> getQFilters(Set<Long> orgIds, long accTableId) {
        List<QFilter> flist = new ArrayList<>();
        QFilter forg = new QFilter(org, "in", orgIds);
        QFilter faccTable = new QFilter(accTable, "=", accTableId);
        flist.add(forg);
        flist.add(faccTable);
        return flist;
    }

    /**
     * 查询表达式
     */
    public static DynamicObjectCollection getBalSheetExps(Set<Long> orgIds, long accTableId, long bookTypeId) {

        // Unlike getIncomeExps, no report type filter is applied; all expressions for the org set,
        // account table and book type are returned.
        QFilter orgFilter = new QFilter(org, "in", orgIds);
        QFilter accountTableFilter = new QFilter(accTable, "=", accTableId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        DynamicObjectCollection dycs = QueryServiceHelper.query(balanceExpressionFormId, EXP_FIELD,
                new QFilter[] { orgFilter, accountTableFilter, bookTypeFilter });
        return dycs;
    }

    /**
     * Returns one amount list per layout row, in layout order. Detail cells are evaluated from
     * period balances. Total cells are first left at zero and, when isCalTotalRow is set, filled
     * afterwards from the finished detail amounts. Balances are queried for childOrgIds, while
     * totals resolve their items through orgIds. A null or empty collection gives an empty list.
     */
    public static List<List<BigDecimal>> getBalSheetExpValue(DynamicObjectCollection collection,
                                                             DynamicObjectCollection expCollection, Set<Long> orgIds, Set<Long> childOrgIds, long bookTypeId, long accTableId,
                                                             long periodId, String type, String entityType, int amtprecision, boolean isCalTotalRow, Map<Long, String> taxProjects) {
        // Keyed by the layout row's dbRowid; insertion order keeps the returned values aligned
        // with collection, and two rows with the same dbRowid collapse into one entry.
        Map<String, List<BigDecimal>> resultList = new LinkedHashMap<>();
        if (collection != null && collection.size() > 0) {
            // The "period" period type makes the balance query cover exactly periodId.
            Map<String, Map<String, BigDecimal>> accBalance = getAccBalanceByType("period", childOrgIds, bookTypeId,
                    accTableId, periodId, expCollection, type, amtprecision, taxProjects);
            Map<String, ManageItemCell> cellAndItemMap = new LinkedHashMap<>();
            Map<String, List<String>> expKeyMap = new HashMap<>();
            // Fills cellAndItemMap with one ManageItemCell per total cell, and fills expKeyMap
            // with every expression line of each cell key.
            complie(expCollection, cellAndItemMap, expKeyMap);
            // Links each item on a row that holds a total cell to that row, so that total cells
            // referring to other totals can be located later.
            Map<Long, String> itemIdAndRowIndexMap = new HashMap<>();
            for (DynamicObject dyn : collection) {
                // Column range: columns 1 to 4 by default, 1 to 2 for the asset half and 3 to 4
                // for the equity half; an income type lowers the upper bound to 3.
                int index = 1;
                int size = 5;
                String rowId = dyn.getString(dbRowid);
                if (assetEntryKey.equals(entityType) || equityEntryKey.equals(entityType)) {
                    index = assetEntryKey.equals(entityType) ? 1 : 3;
                    size = assetEntryKey.equals(entityType) ? 3 : 5;
                }
                if ("income".equals(type)) {
                    size = 3;
                }
                List<BigDecimal> vals = new ArrayList<>(size);
                for (int i = index; i < size; i++) {
                    // Cell keys use the same "row,column" form that complie builds from rowtag and
                    // columnkey; for example, row "A3" on the equity half gives the keys "A3,3"
                    // and "A3,4".
                    String key = rowId + "," + Integer.valueOf(i);
                    BigDecimal amount = BigDecimal.ZERO;
                    ManageItemCell cell = cellAndItemMap.get(key);
                    // A total cell keeps zero here and only records which item sits on this row;
                    // its amount is computed after all detail rows exist.
                    if (cell != null) {
                        Long itemId = getItemId(type, dyn, i);
                        cell.setItemId(itemId);
                        itemIdAndRowIndexMap.put(itemId, rowId);
                    } else {
                        // A cell with no expression lines stays at zero.
                        List<String> expList = expKeyMap.get(key);
                        if (expList != null) {
                            amount = parseExp(expList, accBalance);
                        }
                    }
                    vals.add(amount);
                }
                resultList.put(rowId, vals);
            }
            // Totals must run after the loop, because parseTotalRow reads the detail amounts
            // stored in resultList.
            if (isCalTotalRow) {
                loadDetailCellRowAndColIdx(cellAndItemMap, itemIdAndRowIndexMap);
                handleTotalRows(type, entityType, orgIds, accTableId, resultList, expKeyMap, cellAndItemMap);
            }

        }

        // 取出所有list里面的值
        Collection<List<BigDecimal>> valueCollection = resultList.values();

        // Copying the values gives a list whose i-th element belongs to the i-th distinct layout
        // row.
        return new ArrayList<>(valueCollection);
    }

    /**
     * Splits expression rows into the two encodings the evaluators expect: total-row lines become
     * "itemId,sign" and detail lines become "accountNumber,sign,fetchRule". Rows without a fetch
     * rule are dropped first, and this includes total-row lines. Because parseExp needs three
     * parts and parseTotalRow needs two, each evaluator ignores the other kind.
     */
    private static void complie(DynamicObjectCollection expCollection, Map<String, ManageItemCell> cellAndItemMap,
                                Map<String, List<String>> expKeyMap) {
        if (expCollection != null) {
            for (DynamicObject dyn : expCollection) {
                // 取数规则为空的过滤
                if (dyn.getString(FETCHRULE) == null || "null".equals(dyn.getString(FETCHRULE))) {
                    continue;
                }

                // 将单元格和表达式用map保存起来
                String key = dyn.getString(rowtag) + "," + dyn.getString(columnKey);
                // 一个单元格里面可以有多个项目
                Boolean isTotalRow = dyn.getBoolean(ISTOTALROW);
                String val = "";
                // 合计行，需要存合计单元格所在的行次
                if (isTotalRow) {
                    // The item id is also added to the cell's detail ids; computeIfAbsent creates
                    // one ManageItemCell per cell key, so several total lines for the same cell
                    // share it.
                    val = dyn.get(ITEMID) + "," + dyn.get(SIGN);
                    ManageItemCell cell = cellAndItemMap.computeIfAbsent(key,
                            p -> new ManageItemCell(dyn.getString(rowtag), dyn.getString("columnkey")));
                    cell.addDetailItemId(dyn.getLong(ITEMID));
                } else {
                    val = dyn.getString(NUMBER) + "," + dyn.getString(SIGN) + "," + dyn.getString(FETCHRULE);
                }
                // Lines of one cell accumulate in query order; the resulting sum does not depend
                // on that order.
                if (expKeyMap.containsKey(key)) {
                    List<String> list = expKeyMap.get(key);
                    list.add(val);
                    expKeyMap.put(key, list);
                } else {
                    List<String> expList = new ArrayList<>();
                    expList.add(val);
                    expKeyMap.put(key, expList);
                }
            }
        }
    }

    // 合计行，需要存合计单元格所在的行次
    private static void loadDetailCellRowAndColIdx(Map<String, ManageItemCell> cellAndItemMap,
            Map<Long, String> itemIdAndRowIndexMap) {
        // Turns each total cell's detail item ids into "row,column" keys in the total's own
        // column. itemIdAndRowIndexMap only knows rows that hold a total cell, so the keys found
        // here point at other total cells, which is what buildCellTree needs to nest totals. If an
        // item sits on several such rows, only the last row recorded is used.
        for (ManageItemCell cell : cellAndItemMap.values()) {
            Set<Long> detailItemIds = cell.getDetailItemIds();
            String colIndex = cell.getColIdx();
            for (Long detailItemId : detailItemIds) {
                String rowIndex = itemIdAndRowIndexMap.get(detailItemId);
                if (!StringUtils.isEmpty(rowIndex)) {
                    cell.addDetailCell(rowIndex + "," + colIndex);
                }
            }
        }
    }

    /**
     * Returns the item on a layout row for a given column: the project for income, the asset item
     * for balance sheet columns 1 and 2, and the equity item otherwise; any other type yields 0.
     * For example, column 3 of a balance sheet row returns its equity item.
     */
    private static Long getItemId(String type, DynamicObject dyn, int colIndex) {
        Long itemId = Long.valueOf(0);
        if ("income".equals(type)) {
            itemId = dyn.getLong("project");
        } else if ("balancesheet".equals(type)) {
            // 资产所在的列取资产项目，其余取权益项目
            if (colIndex >= 1 && colIndex <= 2) {
                itemId = dyn.getLong("asset");
            } else {
                itemId = dyn.getLong("equity");
            }
        }
        return itemId;
    }

    /**
     * Performs the same lookup as getItemId, but picks the balance sheet half by entry name
     * instead of by column.
     */
    private static Long getItemIdByEntityType(String type, DynamicObject dyn, String entryEntity) {
        Long itemId = Long.valueOf(0);
        if ("income".equals(type)) {
            itemId = dyn.getLong("project");
        } else if ("balancesheet".equals(type)) {
            if (assetEntryKey.equals(entryEntity)) {
                itemId = dyn.getLong("asset");
            } else {
                itemId = dyn.getLong("equity");
            }
        }
        return itemId;
    }

    /**
     * 合计行处理
     * 
     * @param type
     * @param entityType
     * @param orgIds
     * @param accTableId
     * @param resultList
     * @param expKeyMap
     * @param cellAndItemMap
     */
    public static void handleTotalRows(String type, String entityType, Set<Long> orgIds, long accTableId,
            Map<String, List<BigDecimal>> resultList, Map<String, List<String>> expKeyMap,
            Map<String, ManageItemCell> cellAndItemMap) {
        // Only income and balance sheet totals are recomputed; for any other type, total cells
        // keep the zero set in getBalSheetExpValue.
        if (!"income".equals(type) && !"balancesheet".equals(type)) {
            return;
        }
        // sortByLevel also removes child cells from cellAndItemMap, so afterwards the map holds
        // only root totals.
        List<String> totalRowCellSeq = sortByLevel(cellAndItemMap);
        // Maps each item to every row that carries it, read fresh from the layout rather than from
        // resultList.
        Map<Long, Set<String>> itemIdAndRowIdxMap = queryItemAndCellMap(type, entityType, orgIds, accTableId);
        // 倒序计算，先算下级合计行
        for (int i = totalRowCellSeq.size() - 1; i >= 0; i--) {
            // The list is in pre-order, parent before child, so walking it backwards fills each
            // nested total before the total that reads it. For example, with [A, B] where A
            // includes B, B is computed at i=1 and A then sees B's new value.
            String key = totalRowCellSeq.get(i);
            List<String> vals = expKeyMap.get(key);
            if (vals == null || vals.isEmpty()) {
                continue;
            }

            // Keys whose row tag itself contains a comma split into more than two parts and are
            // skipped.
            String[] cell = key.split(",");
            if (cell.length != 2) {
                continue;
            }

            logInfo("balancesheet handleTotalRows cell: " + Arrays.toString(cell) + "; vals: " + vals);

            // The row part of the key must equal a layout row's dbRowid for the total to be
            // written anywhere.
            String rowIdx = cell[0];
            // 列编码
            int colIdx = 0;
            List<BigDecimal> rowVals = resultList.get(rowIdx);
            // Converts the 1-based column to a list index: equity rows start at column 3, so
            // column 4 becomes index 1; asset and all other rows subtract 1, so column 2 becomes
            // index 1.
            if (assetEntryKey.equals(entityType)) {
                colIdx = Integer.parseInt(cell[1]) - 1;
            } else if (equityEntryKey.equals(entityType)) {
                colIdx = Integer.parseInt(cell[1]) - 3;
            } else {
                colIdx = Integer.parseInt(cell[1]) - 1;
            }
            // 列不超出该行已有的金额个数
            if (colIdx >= 0 && rowVals != null && colIdx < rowVals.size()) {
                // Each expression line of the cell adds or subtracts its item's amounts, starting
                // from zero.
                BigDecimal value = BigDecimal.ZERO;
                for (String val : vals) {
                    value = parseTotalRow(resultList, itemIdAndRowIdxMap, colIdx, value, val);
                }
                List<BigDecimal> rowAmount = resultList.get(rowIdx);
                if (!CollectionUtils.isEmpty(rowAmount)) {
                    // Writes into the same list held in resultList, so a later, outer total reads
                    // this value.
                    rowAmount.set(colIdx, value);
                    logInfo(String.format(
                            ResManager.loadKDString("合计行%1$s，表达式 %2$s， 值为%3$s。", "TaxReportFormHelper_0",
                                    "fi-gl-common", new Object[0]),
                            key, vals, value));
                }
            }
        }
    }

    // 先要梳理出每个合计单元格依赖的前后关系
    private static void buildCellTree(ManageItemCell cell, Map<String, ManageItemCell> cellAndItemMap) {
        // Attaches to cell every detail cell that is itself a total, removing it from the
        // top-level map before descending. Once removed, a cell can no longer be found by get, so
        // each total gets at most one parent even when several totals refer to it.
        Set<String> detailCellKeys = cell.getDetailCells();
        if (detailCellKeys == null || detailCellKeys.isEmpty()) {
            return;
        }
        for (String detailCellKey : detailCellKeys) {
            // 找到子合计关联的合计对象
            ManageItemCell detailCellObj = cellAndItemMap.get(detailCellKey);
            if (detailCellObj == null) {
                continue;
            }
            // 记录子合计关联的合计对象
            cell.addChildCellObj(detailCellObj);
            // 已挂到父节点下，从顶层移除
            cellAndItemMap.remove(detailCellKey);
            // 继续构建下一级
            buildCellTree(detailCellObj, cellAndItemMap);
        }
    }

    /**
     * Returns the keys of all total cells, each root followed by its nested totals in pre-order.
     * The key set is copied before the loop because buildCellTree removes entries; a key that is
     * already gone was attached under an earlier root and is skipped. Root order follows the map's
     * iteration order, which for the LinkedHashMap built in getBalSheetExpValue is the order in
     * which cells first appeared in the expressions.
     */
    private static List<String> sortByLevel(Map<String, ManageItemCell> cellAndItemMap) {
        Set<String> keys = new HashSet<>(cellAndItemMap.keySet());
        for (String key : keys) {
            // 父合计
            ManageItemCell cell = cellAndItemMap.get(key);
            if (cell == null) {
                // 已经计入树中
                continue;
            }
            buildCellTree(cell, cellAndItemMap);
        }
        logInfo(ResManager.loadKDString("构建层级关系完成，根据层级关系逐层读取节点。", "TaxReportFormHelper_1",
                "fi-gl-common", new Object[0]));
        List<String> totalRowCells = new ArrayList<>();
        for (ManageItemCell cell : cellAndItemMap.values()) {
            readItemsBySequence(cell, totalRowCells);
        }
        logInfo(String.format(ResManager.loadKDString("排序结果：%s。", "TaxReportFormHelper_2", "fi-gl-common", new Object[0]),
                totalRowCells.toString()));
        return totalRowCells;

    }

    /**
     * Adds the cell before its children, producing the parent-first order that handleTotalRows
     * walks in reverse.
     */
    private static void readItemsBySequence(ManageItemCell cell, List<String> totalRowCells) {
        logInfo(String.format(ResManager.loadKDString("当前合计行节点加入到队列：%s。", "TaxReportFormHelper_3",
                "fi-gl-common", new Object[0]), cell.getKey()));
        totalRowCells.add(cell.getKey());
        Set<ManageItemCell> childCells = cell.getChildCellObjs();
        if (childCells == null || childCells.isEmpty()) {
            return;
        }
        for (ManageItemCell childCell : childCells) {
            readItemsBySequence(childCell, totalRowCells);
        }
    }

    /**
     * 合计单元格的数据
     * 
     * @param resultList
     * @param itemIdAndCellMap
     * @param colIdx
     * @param value
     * @param val
     * @return
     */
    private static BigDecimal parseTotalRow(Map<String, List<BigDecimal>> resultList,
                                            Map<Long, Set<String>> itemIdAndCellMap, int colIdx, BigDecimal value, String val) {
        // For one "itemId,sign" line, adds or subtracts the amount at colIdx of every row that
        // carries the item. Lines in any other shape, items found on no row, and rows that are
        // missing or shorter than colIdx contribute nothing. For example, starting at 0 with sign
        // "-" and the item on rows holding 100 and 40, the result is -140; any sign other than "+"
        // subtracts.
        String[] split = val.split(",");
        if (split.length != 2) {
            return value;
        }
        Long rptItemId = Long.valueOf(split[0]);
        String sign = split[1];
        // 对应表达式，对应行内一个单元格
        Set<String> detailCellRowIdx = itemIdAndCellMap.get(rptItemId);
        if (CollectionUtils.isEmpty(detailCellRowIdx)) {
            return value;
        }
        for (String detailRowId : detailCellRowIdx) {
            List<BigDecimal> rowAmount = resultList.get(detailRowId);
            if (rowAmount == null || colIdx >= rowAmount.size()) {
                continue;
            }
            BigDecimal amount = rowAmount.get(colIdx);
            if (sign.trim().equals("+")) {
                value = value.add(amount);
            } else {
                value = value.subtract(amount);
            }
        }
        return value;
    }

    private static void logInfo(String msg) {
        logger.info(msg);
    }

    /**
     * Returns item id mapped to the row ids that carry it. Balance sheet rows are read from either
     * the asset or the equity entry, depending on entityType; an empty entity type reads both, and
     * any other entity type than the asset entry reads equity. An item that appears on several rows
     * maps to all of them.
     */
    private static Map<Long, Set<String>> queryItemAndCellMap(String type, String entityType, Set<Long> orgIds,
                                                              long accTableId) {
        // With no entity type, the balance sheet map is built from both halves and merged, so an
        // item on both an asset row and an equity row maps to both rows.
        if ("balancesheet".equals(type) && StringUtils.isEmpty(entityType)) {
            Map<Long, Set<String>> merged = queryItemAndCellMap(type, assetEntryKey, orgIds, accTableId);
            for (Map.Entry<Long, Set<String>> en : queryItemAndCellMap(type, equityEntryKey, orgIds, accTableId).entrySet()) {
                merged.computeIfAbsent(en.getKey(), k -> new HashSet<>()).addAll(en.getValue());
            }
            return merged;
        }
        Map<Long, Set<String>> itemIdAndCellMap = new HashMap<>();
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter faccTable = new QFilter("accounttable", "=", accTableId);

        QFilter[] filters = new QFilter[] { forg, faccTable };
        String entityName = "";
        String selectFields = "";
        String orderby;
        if ("balancesheet".equals(type)) {
            entityName = "gl_balancesheetedit";
            selectFields = assetEntryKey.equals(entityType)
                    ? "assetentryentity.seq seq,assetentryentity.assetrowid dbRowid, assetentryentity.asset asset, assetentryentity.asset.istotalrow assettype"
                    : "equityentryentity.seq seq,equityentryentity.equityrowid dbRowid, equityentryentity.equity equity, equityentryentity.equity.istotalrow equitytype";
            orderby = assetEntryKey.equals(entityType) ? "assetentryentity.seq asc" : "equityentryentity.seq asc";
        } else {
            entityName = "gl_incomeedit";
            selectFields = "entryentity.balrowid balrowid,entryentity.rowid dbRowid, entryentity.project project, entryentity.project.istotalrow projecttype";
            orderby = "entryentity.balrowid asc";
        }

        // The DataSet is closed by try-with-resources after the loop; each row's dbRowid is added
        // to the set stored under its item id.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("TaxReportFormHelper.queryItemAndCellMap", entityName,
                selectFields, filters, orderby)){
            for (Row row : dSet) {
                String rowId = row.getString(dbRowid);
                Long project = Long.valueOf(0);
                if ("balancesheet".equals(type)) {
                    if (assetEntryKey.equals(entityType)) {
                        project = row.getLong("asset");
                    } else {
                        project = row.getLong("equity");
                    }
                } else {
                    project = row.getLong("project");
                }
                if (itemIdAndCellMap.containsKey(project)) {
                    itemIdAndCellMap.get(project).add(rowId);
                } else {
                    Set<String> set = new HashSet<>(1);
                    set.add(rowId);
                    itemIdAndCellMap.put(project, set);
                }
            }
        }
        return itemIdAndCellMap;
    }

    /**
     * Turns a period type into a begin and end period and fetches balances for the accounts used
     * in exps. Only "period" is handled, giving begin = end = periodId; for any other type both
     * stay at 0. A periodId of 0 skips the query and returns an empty map, so every detail cell
     * then evaluates to zero.
     */
    private static Map<String, Map<String, BigDecimal>> getAccBalanceByType(String periodType, Set<Long> orgIds,
            long bookTypeId, long accTableId, long periodId, DynamicObjectCollection exps, String type,
            int amtprecision, Map<Long, String> taxProjects) {
        Map<String, Map<String, BigDecimal>> accBalance = new HashMap<>();
        long beginPeriodId = 0;
        long endPeriodId = 0;
        if ("period".equals(periodType)) {
            beginPeriodId = periodId;
            endPeriodId = periodId;
        } else if ("quarter".equals(periodType)) {
            // 季度暂未处理

        }

        if (periodId != 0) {
            accBalance = getAccBalance(orgIds, bookTypeId, accTableId, beginPeriodId, endPeriodId, exps, type,
                    amtprecision, taxProjects);
        }

        return accBalance;
    }

    // 按科目编码存取余额
    private static Map<String, Map<String, BigDecimal>> getAccBalance(Set<Long> orgIds, long bookTypeId,
            long accTableId, long beginPeriodId, long endPeriodId, DynamicObjectCollection exps, String type,
            int amtprecision, Map<Long, String> taxProjects) {
        // Returns account number mapped to fetch-rule type mapped to amount. Accounts from the
        // expressions are split into four groups, each holding master ids and numbers: plain
        // balances, current profit and loss, last year's same period, and last year's totals. Each
        // non-empty group then gets its own balance query into the same map.
        Map<String, Map<String, BigDecimal>> map = new HashMap<>(exps.size());
        Tuple<Set<Long>, Set<String>> normalAccts =new Tuple<Set<Long>, Set<String>>(new HashSet<Long>(exps.size()),
                new HashSet<String>(exps.size()));
        Tuple<Set<Long>, Set<String>> curPeriodPlAccts = new Tuple<Set<Long>, Set<String>>(new HashSet<Long>(exps.size()),
                new HashSet<String>(exps.size()));
        Tuple<Set<Long>, Set<String>> lastSamePeriodPlAccts = new Tuple<Set<Long>, Set<String>>(new HashSet<Long>(exps.size()),
                new HashSet<String>(exps.size()));
        Tuple<Set<Long>, Set<String>> lastYearPlAccts = new Tuple<Set<Long>, Set<String>>(new HashSet<Long>(exps.size()),
                new HashSet<String>(exps.size()));

        boolean isBalanceSheet = "balancesheet".equals(type);
        // 取数规则类型
        if (!isBalanceSheet) {
            // For non-balance-sheet types, the fetch rule sorts each account into a group; when
            // taxProjects is given, the rule comes from it by item id instead, and an item missing
            // from it is skipped.
            for (DynamicObject exp : exps) {

                String fetchRuleVal = exp.getString(FETCHRULE);
                Long itemId = exp.getLong(ITEMID);
                // 指定了项目时，取数规则以指定的为准
                if (!CollectionUtils.isEmpty(taxProjects)) {
                    fetchRuleVal = taxProjects.get(itemId);
                }
                if (StringUtils.isEmpty(fetchRuleVal)) {
                    continue;
                }
                TaxReportFetchrule fetchrule = TaxReportFetchrule.getValue(fetchRuleVal);
                if (fetchrule == null) {
                    continue;
                }
                long acctid = exp.getLong(MASTERID);
                String acctNumber = exp.getString(NUMBER);
                if (fetchrule.isCurPL()) {
                    curPeriodPlAccts.item1.add(acctid);
                    curPeriodPlAccts.item2.add(acctNumber);
                } else if (fetchrule.isLastSamePeriodPL()) {
                    lastSamePeriodPlAccts.item1.add(acctid);
                    lastSamePeriodPlAccts.item2.add(acctNumber);
                } else if (fetchrule.isLastYearPL()) {
                    lastYearPlAccts.item1.add(acctid);
                    lastYearPlAccts.item2.add(acctNumber);
                } else {
                    normalAccts.item1.add(acctid);
                    normalAccts.item2.add(acctNumber);
                }
            }
        } else {
            // Balance sheet accounts all go into the plain group, limited to the items in
            // taxProjects when that map is not empty.
            for (DynamicObject exp : exps) {
                Long itemId = exp.getLong(ITEMID);
                // 指定了项目时只取这些项目
                if (CollectionUtils.isEmpty(taxProjects)) {
                    normalAccts.item1.add(exp.getLong(MASTERID));
                    normalAccts.item2.add(exp.getString(NUMBER));
                } else if (taxProjects.containsKey(itemId)) {
                    normalAccts.item1.add(exp.getLong(MASTERID));
                    normalAccts.item2.add(exp.getString(NUMBER));
                }
            }
        }
        long begin = System.currentTimeMillis();
        // Each call adds to the group's id set the id and master id of every account whose number
        // is in the group, queried with the orgs and account table.
        getAcctIdByMasterId(normalAccts, orgIds, accTableId);
        getAcctIdByMasterId(curPeriodPlAccts, orgIds, accTableId);
        getAcctIdByMasterId(lastSamePeriodPlAccts, orgIds, accTableId);
        getAcctIdByMasterId(lastYearPlAccts, orgIds, accTableId);

        long end = System.currentTimeMillis();
        logger.info("TaxReportFormHelper query acct cost : " + (end - begin));


        if (DebugTrace.enable()) {
            logger.info("balancesheet getAccBalance orgIds : " + orgIds.toString() + ", beginPeriodId : " + beginPeriodId
                    + ", normalAccts :" + normalAccts.toString() + ", curPeriodPlAccts : "
                    + curPeriodPlAccts.toString() + ", lastSamePeriodPlAccts : " + lastSamePeriodPlAccts.toString()
                    + ", lastYearPlAccts : " + lastYearPlAccts.toString());
        }

        // The plain group is queried first. handelRow replaces a number's whole entry for rows
        // that are not profit and loss, but merges profit-and-loss rows into the existing entry,
        // so running this group later would wipe the amounts stored by the other groups.
        if (!normalAccts.item1.isEmpty()) {
            getBalance(orgIds, bookTypeId, accTableId, beginPeriodId, endPeriodId,
                    normalAccts.item1, Boolean.FALSE, map, isBalanceSheet, Boolean.FALSE, Boolean.FALSE, amtprecision);

            if (DebugTrace.enable()) {
                logger.info("balancesheet getAccBalance normalAccts map : " + map.toString());
            }
        }
        begin = System.currentTimeMillis();
        logger.info("TaxReportFormHelper query normalAcctsBalance cost : " + (begin - end));

        if (!curPeriodPlAccts.item1.isEmpty()) {
            getBalance(orgIds, bookTypeId, accTableId, beginPeriodId, endPeriodId,
                    curPeriodPlAccts.item1, Boolean.TRUE, map, isBalanceSheet, Boolean.FALSE, Boolean.FALSE, amtprecision);

            if (DebugTrace.enable()) {
                logger.info("balancesheet getAccBalance curPeriodPlAccts map : " + map.toString());
            }
        }
        end = System.currentTimeMillis();
        logger.info("TaxReportFormHelper query curPeriodPlAcctsBalance cost : " + (end - begin));

        // Last year's same period is skipped when GLUtil finds none (an id not greater than 0);
        // its amounts are stored under the last-same-period fetch rule keys.
        if (!lastSamePeriodPlAccts.item1.isEmpty()) {
            long previousYearSamePeriod = GLUtil.getPreviousYearSamePeriod(beginPeriodId);
            if (previousYearSamePeriod > 0) {
                getBalance(orgIds, bookTypeId, accTableId, previousYearSamePeriod,
                        previousYearSamePeriod, lastSamePeriodPlAccts.item1, Boolean.TRUE, map, isBalanceSheet,
                        Boolean.TRUE, Boolean.TRUE, amtprecision);
            }
            if (DebugTrace.enable()) {
                logger.info("balancesheet getAccBalance lastSamePeriodPlAccts map : " + map.toString());
            }
        }
        begin = System.currentTimeMillis();
        logger.info("TaxReportFormHelper query lastSamePeriodPlAcctsBalance cost : " + (begin - end));

        // Uses the last period of the previous year and reads the year debit and credit totals as
        // of that period; if there is no such period, the group is skipped.
        if (!lastYearPlAccts.item1.isEmpty()) {
            DynamicObject previousYearLastPeriod = GLUtil.getPreviousYearLastPeriod(beginPeriodId);

            if (previousYearLastPeriod != null) {
                long periodid = previousYearLastPeriod.getLong("id");
                getBalance(orgIds, bookTypeId, accTableId, periodid, periodid,
                        lastYearPlAccts.item1, Boolean.TRUE, map, isBalanceSheet, Boolean.FALSE, Boolean.TRUE, amtprecision);
            }
            if (DebugTrace.enable()) {
                logger.info("balancesheet getAccBalance lastYearPlAccts map : " + map.toString());
            }
        }
        end = System.currentTimeMillis();
        logger.info("TaxReportFormHelper query lastYearPlAcctsBalance cost : " + (end - begin));

        return map;
    }

    /**
     * Expands a group's id set with account ids found by account number. Nothing happens when the
     * group or the org set is empty.
     */
    private static void getAcctIdByMasterId(Tuple<Set<Long>, Set<String>> accts, Set<Long> orgIds, long accTableId) {
        Set<Long> normalAccts = accts.item1;
        if (CollectionUtils.isEmpty(normalAccts) || CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(1);
        // Looks accounts up by number and adds both their id and their masterid to item1, which
        // getBalance later filters on.
        filters.add(new QFilter("number", "in", accts.item2));
        try (DataSet dataSet = kd.fi.bd.util.AccountUtils.queryAccountDataSet(orgIds, accTableId, "id,masterid",
                filters, null)) {
            for (Row row : dataSet) {
                normalAccts.add(row.getLong("id"));
                normalAccts.add(row.getLong("masterid"));
            }
        }
        Set<Long> acctIds = new HashSet<>(normalAccts.size());
        // Also collects account ids whose master id is in the expanded set and whose use-org is
        // one of orgIds, combined by a union query on the fi database route.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT a.fid id FROM T_BD_ACCOUNT AS a LEFT JOIN T_BD_ACCOUNT_U AS u ON u.fdataid = a.fid WHERE",
                new Object[0]);
        sql.appendIn(" a.fmasterid", new ArrayList<>(normalAccts));
        sql.append(" AND", new Object[0]).appendIn(" u.fuseorgid", new ArrayList<>(orgIds));
        // 另取控制策略为'5'的科目，不按使用组织过滤
        sql.append(" UNION ",new Object[0]).append("SELECT c.fid id FROM T_BD_ACCOUNT as c where c.fctrlstrategy='5'",new Object[0]);
        sql.append(" AND",new Object[0]).appendIn(" c.fmasterid",new ArrayList<>(normalAccts));
        try (DataSet ds = DB.queryDataSet(TaxReportFormHelper.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                acctIds.add(row.getLong("id"));
            }
        }
        normalAccts = acctIds;
    }

    /**
     * The six amount fields summed per account in getBalance; each must also appear in
     * getBalance's selector.
     */
    private static final String[] sumFields = { "beginlocal", "endlocal", "debitlocal", "creditlocal", "yeardebitlocal",
            "yearcreditlocal" };

    /**
     * Queries balances for the given account ids, orgs and period range, groups them by direction
     * and account number, sums the six amount fields and passes each group to handelRow. ispl is
     * passed to the query as its subtract-PL setting and also decides how handelRow stores the
     * row. A null DataSet leaves valMap unchanged.
     */
    private static void getBalance(Set<Long> orgIds, long booktypeid, long accounttableid, long beginPeriod,
            long endperiod, Set<Long> accountids, boolean ispl, Map<String, Map<String, BigDecimal>> valMap,
            boolean isBalanceSheet, boolean isLastSamePeriod, boolean isLastYear, int amtprecision) {

        String selector = "beginlocal,endlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,account.dc dc,account.masterid masterid,account.number number";
        QueryParam param = new QueryParam();
        QFilter accountFilter = new QFilter("id", "in", accountids);
        param.setAccountFilter(accountFilter);
        param.setSpecialAccount(Boolean.TRUE);
        param.setSubstractPL(ispl);
        DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector,
                orgIds.toArray(new Long[orgIds.size()]), booktypeid, accounttableid, beginPeriod, endperiod, param);

        if (balanceDs != null) {
            // Summing within each group merges the balances of all orgs and periods for one
            // account number and direction into a single row.
            GroupbyDataSet groupbyDataSet = balanceDs.groupBy(new String[] { "dc", "number" });
            for (String sumField : sumFields) {
                groupbyDataSet.sum(sumField);
            }

            try (DataSet ds = groupbyDataSet.finish()) {
                for (Row row : ds) {
                    logger.info("balancesheet getBalance  masterid: " + row.getString("number") + ",beginlocal" + row.getBigDecimal("beginlocal")
                            + ",beginlocal" + row.getBigDecimal("beginlocal") +",endlocal" + row.getBigDecimal("endlocal")
                            + ",debitlocal" + row.getBigDecimal("debitlocal") +",creditlocal" + row.getBigDecimal("creditlocal")
                            + ",yeardebitlocal" + row.getBigDecimal("yeardebitlocal")
                            + ",yearcreditlocal" + row.getBigDecimal("yearcreditlocal"));
                    handelRow(row, valMap, ispl, isBalanceSheet, isLastSamePeriod, isLastYear, amtprecision);
                }
            }
        }
    }

    /**
     * Stores one grouped balance row under its account number. The dc column, read as a number, is
     * the sign applied to the begin and end balances; debit and credit amounts are stored as read.
     * Profit-and-loss rows are merged into the number's existing map under current,
     * last-same-period or last-year keys, while other rows replace the entry with seven amounts.
     */
    private static void handelRow(Row row, Map<String, Map<String, BigDecimal>> valMap, boolean ispl,
            boolean isBalanceSheet, boolean isLastSamePeriod, boolean isLastYear, int amtprecision) {
        String key = row.getString("number");
        BigDecimal dcVal = new BigDecimal(row.getString("dc"));
        BigDecimal debitlocal = row.getBigDecimal("debitlocal");
        BigDecimal creditlocal = row.getBigDecimal("creditlocal");
        BigDecimal yearDebitLocal = row.getBigDecimal("yeardebitlocal");
        BigDecimal yearCreditLocal = row.getBigDecimal("yearcreditlocal");

        Map<String, BigDecimal> typeToAmount;

        if (ispl) {
            typeToAmount = valMap.get(key);
            if (typeToAmount == null) {
                typeToAmount = new HashMap<>(4);
            }
            if (isLastYear) {
                if (isLastSamePeriod) {
                    typeToAmount.put(TaxReportFetchrule.LASTSAMEPERIODDEBIT.getType(), debitlocal);
                    typeToAmount.put(TaxReportFetchrule.LASTSAMEPERIODCREDIT.getType(), creditlocal);
                    typeToAmount.put(TaxReportFetchrule.LASTSAMEPERIODYDEBIT.getType(), yearDebitLocal);
                    typeToAmount.put(TaxReportFetchrule.LASTSAMEPERIODYCREDIT.getType(), yearCreditLocal);
                } else {
                    typeToAmount.put(TaxReportFetchrule.LASTYEARDEBITLOCAL.getType(), yearDebitLocal);
                    typeToAmount.put(TaxReportFetchrule.LASTYEARCREDITLOCAL.getType(), yearCreditLocal);
                }
            } else {
                typeToAmount.put(TaxReportFetchrule.PLDEBITLOCAL.getType(), debitlocal);
                typeToAmount.put(TaxReportFetchrule.PLCREDITLOCAL.getType(), creditlocal);
                typeToAmount.put(TaxReportFetchrule.YEARPLDEBITLOCAL.getType(), yearDebitLocal);
                typeToAmount.put(TaxReportFetchrule.YEARPLCREDITLOCAL.getType(), yearCreditLocal);
            }
        } else {
            typeToAmount = new HashMap<>(7);
            // Year-begin is derived as the signed end balance minus the signed year movement: with
            // dc 1, an end balance of 500, a year debit of 300 and a year credit of 100, it is 500
            // - 200 = 300.
            BigDecimal beginlocal = row.getBigDecimal("beginlocal").multiply(dcVal);
            BigDecimal endLocal = row.getBigDecimal("endlocal").multiply(dcVal);
            BigDecimal yearbeginlocal = endLocal
                    .subtract(yearDebitLocal.subtract(yearCreditLocal).multiply(dcVal));

            typeToAmount.put(TaxReportFetchrule.BEGINLOCAL.getType(), beginlocal);
            typeToAmount.put(TaxReportFetchrule.ENDLOCAL.getType(), endLocal);
            typeToAmount.put(TaxReportFetchrule.DEBITLOCAL.getType(), debitlocal);
            typeToAmount.put(TaxReportFetchrule.CREDITLOCAL.getType(), creditlocal);
            typeToAmount.put(TaxReportFetchrule.YEARDEBITLOCAL.getType(), yearDebitLocal);
            typeToAmount.put(TaxReportFetchrule.YEARCREDITLOCAL.getType(), yearCreditLocal);

            // The balance sheet and the other report types keep the year-begin amount under
            // different fetch-rule keys.
            if (isBalanceSheet) {
                typeToAmount.put(TaxReportFetchrule.YEARBEGINLOCAL.getType(), yearbeginlocal);
            } else {
                typeToAmount.put(TaxReportFetchrule.YEARBEGINLOCALX.getType(), yearbeginlocal);
            }

        }

        // 按科目编码存储
        valMap.put(key, typeToAmount);
    }

    // 计算表达式的值，按科目编码取所需要的值
    private static BigDecimal parseExp(List<String> expList, Map<String, Map<String, BigDecimal>> accBalance) {

        // Sums the detail lines of one cell: each "accountNumber,sign,fetchRule" line looks up
        // that account's amount for the fetch rule, adding it for "+" and subtracting it for any
        // other sign. Lines in another shape, blank rules, and accounts or rules without a balance
        // add nothing. For example, lines "1001,+,R1" and "1002,-,R1" with amounts 80 and 30 give
        // 50.
        BigDecimal value = BigDecimal.ZERO;
        for (String exp : expList) {
            String[] split = exp.split(",");
            if (split.length != 3) {
                continue;
            }
            String accNumber = split[0];
            String sign = split[1];
            String fetchRuleStr = split[2];
            if (StringUtils.isBlank(fetchRuleStr)) {
                continue;
            }
            Map<String, BigDecimal> map = accBalance.get(accNumber);
            // 某一个科目没有数据
            if (map == null || map.get(fetchRuleStr) == null) {
                continue;
            }
            if (sign.trim().equals("+")) {
                value = value.add(map.get(fetchRuleStr));
            } else {
                value = value.subtract(map.get(fetchRuleStr));
            }
        }
        return value;
    }

    /**
     * Returns num as a whole-number percentage of denom, or 0 when denom is zero. divide(denom, 4)
     * uses the rounding-mode overload, where 4 is BigDecimal.ROUND_HALF_UP, and keeps the scale of
     * num times 100; the result is then rounded half up to an integer. For example, 1.00 over 3
     * gives 100.00 / 3 = 33.33, which is returned as 33.
     */
    public static int getPercentValue(BigDecimal num, BigDecimal denom) {
        int val = 0;
        if (BigDecimal.ZERO.compareTo(denom) != 0) {
            val = (int) Math.rint(
                    num.multiply(BigDecimal.valueOf(100)).divide(denom, 4).setScale(0, RoundingMode.HALF_UP)
                            .doubleValue());
        }
        return val;
    }

    /**
     * Builds parameters that open the financial index form inside the container with target key
     * finanindex. The org sets are serialized through GLUtil and the ids are stored as strings, so
     * every Long argument must be non-null; map is passed unchanged.
     */
    public static FormShowParameter FinMainIndexFormShow(String tag, Set<Long> childOrgSet, List<Long> orgIds,
                                                         Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId,
                                                         Map<String, List<String>> map, int amtprecision) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("gl_financialindex");
        para.getOpenStyle().setTargetKey("finanindex");
        para.getOpenStyle().setShowType(ShowType.InContainer);
        para.setCustomParam("tag", tag);
        para.setCustomParam("childOrgSet", GLUtil.toSerializedString(childOrgSet));
        para.setCustomParam("orgs", GLUtil.toSerializedString(orgIds));
        para.setCustomParam("orgView", orgViewId.toString());
        para.setCustomParam("bookType", bookTypeId.toString());
        para.setCustomParam("accTable", accTableId.toString());
        para.setCustomParam("periodType", periodTypeId.toString());
        para.setCustomParam("period", periodId.toString());
        para.setCustomParam("amtprecision", amtprecision + "");
        para.setCustomParam("map", map);
        return para;
    }

    /**
     * Returns a fixed contiguous id range per type: 37 ids for income, 67 for cashflow and 51 for
     * taxshow; any other type gives an empty list.
     */
    public static List<Long> getProjects(String type) {
        List<Long> ids = new ArrayList<>();
        if ("income".equals(type)) {
            for (long i = 100101; i <= 100137; i++) {
                ids.add(i);
            }
        } else if ("cashflow".equals(type)) {
            for (long i = 100201; i <= 100267; i++) {
                ids.add(i);
            }
        } else if ("taxshow".equals(type)) {
            for (long i = 100301; i <= 100351; i++) {
                ids.add(i);
            }
        }
        return ids;
    }

    /**
     * Returns the book's current period id, -1 when the org has no book of that type, and -2 when
     * the book has no current period, so callers must test for negative values.
     */
    public static long getCurPeriod(long orgId, long bookType) {
        AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookType);
        if (bookDyn == null) {
            return -1;
        }
        long curPeriod = bookDyn.getCurPeriodId();
        if (curPeriod == 0) {
            return -2;
        }
        return curPeriod;
    }

    /**
     * Picks the period that contains value's periodDate within the book's period type when that
     * entry is a Date; otherwise it takes the book's current period, which may be 0. Returns -1
     * when there is no book.
     */
    public static long getDefaultPeriod(long orgId, long bookTypeId, Map<String, Object> value) {
        long curPeriod=0;
        AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookDyn == null) {
            return -1;
        }
        long periodTypeId = bookDyn.getPeriodTypeId();
        if (value != null && value.get("periodDate") != null && value.get("periodDate") instanceof Date) {
            DynamicObject curDyn = GLUtil.getPeriodByDate((Date) value.get("periodDate"), periodTypeId);
            curPeriod = curDyn.getLong("id");
        } else {
            curPeriod = bookDyn.getCurPeriodId();
        }
        return curPeriod;
    }

    /**
     * Returns the org views that AccSysUtil reports for the org.
     */
    public static Set<Long> getOrgView(Long orgId) {
        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        return mainViewIds;
    }

    /**
     * Fills the two output sets. childOrgSet becomes the children of orgId in the view that also
     * appear in the VIEW permission list for entityId; retainAll also drops anything the caller
     * had placed there beforehand that is not in those lists. When the view has an
     * org-to-book-type map, childOrgSet is narrowed to that map's orgs and bookTypes collects the
     * book types of the orgs kept; otherwise bookTypes is left as it is.
     */
    public static void getBookTypeAndChildLeafOrg(long orgId, long orgViewId, String entityId, Set<Long> bookTypes,
                                                  Set<Long> childOrgSet) {
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(orgId);
        Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
        List<Long> permOrgList = AccSysUtil.getAcctOrgPkList(entityId, true, PermissonType.VIEW);
        childOrgSet.addAll(childOrgIds);
        childOrgSet.retainAll(permOrgList);

        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
        Map<Long, List<Long>> orgBTMap;
        if ((orgBTMap = viewOrgBTMap.get(orgViewId)) != null) {
            childOrgSet.retainAll(orgBTMap.keySet());
            for (Map.Entry<Long, List<Long>> entry : orgBTMap.entrySet()) {
                if (childOrgSet.contains(entry.getKey())) {
                    bookTypes.addAll(entry.getValue());
                }
            }
        }
    }

    /**
     * Shortcut that computes all columns with no entity type and with total rows recalculated.
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId,
                                                    long bookTypeId, long accTableId, long periodTypeId, long periodId, String type, int columnCount,
                                                    int amtprecision) {
        return collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, type, null,
                amtprecision, true);
    }

    /**
     * A single org is computed here from its own layout and expressions; several orgs are
     * summarized under the parent org that AccSysUtil derives from them, using the type's data
     * handler. The asset or equity entity type also chooses the field list and sort order the
     * handler receives; for other entity types these stay unset.
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId,
                                                    long bookTypeId, long accTableId, long periodTypeId, long periodId, String type, String entityType,
                                                    int amtprecision, boolean isCalTotalRow) {
        // 单组织查询
        if (orgIds.size() == 1) {
            return collectOrgBal(orgIds.get(0), childOrgSet, bookTypeId, accTableId, periodId, type, entityType,
                    amtprecision, isCalTotalRow, null);
        }
        // 多组织查询
        TaxReportParam taxRptParam = new TaxReportParam();
        taxRptParam.setType(type);
        long parentOrg = AccSysUtil.getParentOrgByChildre(orgIds);
        taxRptParam.setParentOrg(parentOrg);
        taxRptParam.setAccTableId(accTableId);
        taxRptParam.setBookTypeId(bookTypeId);
        taxRptParam.setAmtprecision(amtprecision);
        taxRptParam.setChildOrgSet(childOrgSet);
        taxRptParam.setOrgViewId(orgViewId);
        taxRptParam.setPeriodId(periodId);
        taxRptParam.setPeriodTypeId(periodTypeId);
        taxRptParam.setEntityType(entityType);
        if (assetEntryKey.equals(entityType)) {
            taxRptParam.setSelectField(Default_BalSheet_Asset_Query_Fields);
            taxRptParam.setOrderBys(Default_BalSheet_Asset_OrderBys);
        } else if (equityEntryKey.equals(entityType)) {
            taxRptParam.setSelectField(Default_BalSheet_Equity_Query_Fields);
            taxRptParam.setOrderBys(Default_BalSheet_Equity_OrderBys);
        }
        return collectMultOrgBal(taxRptParam);
    }

    /**
     * Returns item id mapped to that item's amounts, for a single org only; with several orgs the
     * map is empty. Amount lists are paired with layout rows by position, so both sides must come
     * from the same filters and sort order, and an item on two rows keeps the amounts of the later
     * row.
     */
    public static Map<Long, List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId,
                                                         long bookTypeId, long accTableId, long periodType, long periodId, String type, String entityType,
                                                         int amtprecision, boolean isCalTotalRow, Map<Long, String> taxProjects) {
        Map<Long, List<BigDecimal>> resultMap = new HashMap<>(16);
        if (orgIds.size() == 1) {
            Long orgId = orgIds.get(0);
            Set<Long> orgIdSet = new HashSet<>(1);
            orgIdSet.add(orgId);
            if ("balancesheet".equals(type)) { // 如果type是资产负债的情况，需要分开查
                // 资产结构
                DynamicObjectCollection assetCollection = getBalSheetsByEntityType(new HashSet<>(orgIds), accTableId,
                        new QFilter("booktype", "=", bookTypeId).toArray(), Default_BalSheet_Asset_Query_Fields,
                        Default_BalSheet_Asset_OrderBys);
                // The asset query above and the asset-only collectBal both sort by asset seq,
                // which keeps index i of the two lists on the same layout row.
                List<List<BigDecimal>> assetResultList = collectBal(orgIds, childOrgSet, orgViewId, bookTypeId,
                        accTableId, periodType, periodId, "balancesheet", assetEntryKey, 4, true);
                for (int i = 0; i < assetCollection.size(); i++) {
                    Long itemId = getItemIdByEntityType(type, assetCollection.get(i), assetEntryKey);
                    resultMap.put(itemId, assetResultList.get(i));
                }
                // 权益结构
                DynamicObjectCollection equityCollection = getBalSheetsByEntityType(new HashSet<>(orgIds), accTableId,
                        new QFilter("booktype", "=", bookTypeId).toArray(), Default_BalSheet_Equity_Query_Fields,
                        Default_BalSheet_Equity_OrderBys);
                List<List<BigDecimal>> equityResultList = collectBal(orgIds, childOrgSet, orgViewId, bookTypeId,
                        accTableId, periodType, periodId, "balancesheet", equityEntryKey, 4, true);
                for (int i = 0; i < equityCollection.size(); i++) {
                    Long itemId = getItemIdByEntityType(type, equityCollection.get(i), equityEntryKey);
                    resultMap.put(itemId, equityResultList.get(i));
                }
            } else {
                // Income-style amounts are paired with layout rows in entry seq order; getItemId
                // with column 0 returns the project for income and 0 for any other type.
                List<List<BigDecimal>> amountList = collectOrgBal(orgId, childOrgSet, bookTypeId, accTableId, periodId,
                        type, entityType, amtprecision, isCalTotalRow, taxProjects);
                DynamicObjectCollection collection = getIncomeEdit(orgIdSet, accTableId, type,
                        new QFilter("booktype", "=", bookTypeId).toArray());

                for (int i = 0; i < collection.size(); i++) {
                    Long itemId = getItemId(type, collection.get(i), 0);
                    resultMap.put(itemId, amountList.get(i));
                }
            }

        }
        return resultMap;
    }

    /**
     * Loads one org's layout rows and expressions and evaluates them for one period. For the
     * balance sheet, any entity type other than the asset entry reads the equity half;
     * income-style types read the layout and expressions of their own type.
     */
    private static List<List<BigDecimal>> collectOrgBal(Long orgId, Set<Long> childOrgSet, long bookTypeId,
                                                        long accTableId, long period, String type, String entityType, int amtprecision, boolean isCalTotalRow,
                                                        Map<Long, String> taxProjects) {
        Set<Long> orgIds = new HashSet<>();
        orgIds.add(orgId);
        DynamicObjectCollection collection;
        List<List<BigDecimal>> resultList;
        DynamicObjectCollection expCollection;
        if ("balancesheet".equals(type)) {
            if (assetEntryKey.equals(entityType)) {
                collection = getBalSheetsByEntityType(orgIds, accTableId,
                        new QFilter("booktype", "=", bookTypeId).toArray(), "org.id orgid, assetentryentity.seq seq, accounttable, booktype,assetentryentity.assetrowid dbRowid,  assetentryentity.asset asset, assetentryentity.asset.masterid assetmasterid,1 as type","assetentryentity.seq asc");
            }
            else{
                collection = getBalSheetsByEntityType(orgIds, accTableId,
                        new QFilter("booktype", "=", bookTypeId).toArray(), "org.id orgid, equityentryentity.seq seq, accounttable, booktype, equityentryentity.equityrowid dbRowid, equityentryentity.equity equity, equityentryentity.equity.masterid equitymasterid,2 as type","equityentryentity.seq asc");

            }
            expCollection = getBalSheetExps(orgIds, accTableId, bookTypeId);
        } else {
            collection = getIncomeEdit(orgIds, accTableId, type, new QFilter("booktype", "=", bookTypeId).toArray());
            expCollection = getIncomeExps(orgIds, accTableId, bookTypeId, type);
        }
        // Both branches end in getBalSheetExpValue; the income path simply passes no entity type.
        if ("balancesheet".equals(type)) {
            resultList = getBalSheetExpValue(collection, expCollection, orgIds, childOrgSet, bookTypeId, accTableId,
                    period, type, entityType, amtprecision, isCalTotalRow, taxProjects);
        } else {
            resultList = getIncomeExpValue(collection, expCollection, orgIds, childOrgSet, bookTypeId, accTableId,
                    period, type, amtprecision, isCalTotalRow, taxProjects);
        }
        return resultList;
    }

    /**
     * Appends one detail line to an expression's display text. The sign is shown before the first
     * line only when it is "-", while later lines always get their sign. For example, an empty exp
     * with sign "-", number "1001", name "Cash" and fetch name "End" gives "-1001 Cash(End) ".
     */
    public static String parseExpRow(String exp, String number, String name, String fetchName, String sign) {
        if (StringUtils.isBlank(exp)) {
            if ("-".equals(sign)) {
                exp = sign + number + " " + name + "(" + fetchName + ") ";
            } else
                exp = number + " " + name + "(" + fetchName + ") ";
        } else
            exp = exp + sign + number + " " + name + "(" + fetchName + ") ";
        return exp;
    }

    /**
     * Applies the same display rule to a total line, which shows only the item name: an empty exp
     * with sign "+" and name "Total" gives " Total ".
     */
    public static String parseExpTotalRow(String exp, String name, String sign) {
        if (StringUtils.isBlank(exp)) {
            if ("-".equals(sign))
                exp = sign + " " + name + " ";
            else
                exp = " " + name + " ";
        } else
            exp = exp + sign + " " + name + " ";
        return exp;
    }

    /**
     * Creates a new balance sheet layout object and copies the header's account table and book
     * type, plus the listed fields of every asset and equity entry row. The equity pass clears the
     * header list so the header is not copied a second time.
     */
    public static DynamicObject copyBalanceSheetEditDyn(DynamicObject balanceDyn) {
        DynamicObject newBalanceExpDyn = new DynamicObject(EntityMetadataCache.getDataEntityType(balancesheetEdit));
        List<String> headFields = new ArrayList<>();
        headFields.add("accounttable");
        headFields.add("booktype");

        List<String> entryFields = new ArrayList<>();
        entryFields.add("assetrowid");
        entryFields.add("asset");
        entryFields.add("assetbegin");
        entryFields.add("assetclose");
        entryFields.add("seq");

        copyDyn(newBalanceExpDyn, balanceDyn, headFields, entryFields, assetEntryKey);

        headFields.clear();
        entryFields.clear();
        entryFields.add("equityrowid");
        entryFields.add("equity");
        entryFields.add("equitybegin");
        entryFields.add("equityclose");
        entryFields.add("seq");
        copyDyn(newBalanceExpDyn, balanceDyn, headFields, entryFields, equityEntryKey);
        return newBalanceExpDyn;

    }

    /**
     * Copies an income layout: the header's account table, book type and type, plus the index,
     * project, balrowid, rowid and seq of each entry row.
     */
    public static DynamicObject copyIncomeDyn(DynamicObject incomeEditDyn) {
        DynamicObject newBalanceExpDyn = new DynamicObject(EntityMetadataCache.getDataEntityType(incomeEdit));
        List<String> headFields = new ArrayList<>();
        headFields.add("accounttable");
        headFields.add("booktype");
        headFields.add("type");

        List<String> entryFields = new ArrayList<>();
        entryFields.add("index");
        entryFields.add("project");
        entryFields.add(balrowId);
        entryFields.add("rowid");
        entryFields.add("seq");

        copyDyn(newBalanceExpDyn, incomeEditDyn, headFields, entryFields, entryEntity);
        return newBalanceExpDyn;
    }

    /**
     * Copies an expression object: the header fields that place it in a cell (row tag, column key,
     * total flag) and the project, sign, fetch rule and report item of each entry line.
     */
    public static DynamicObject copyBalanceSheetExpDyn(DynamicObject balanceExpDyn) {
        DynamicObject newBalanceExpDyn = new DynamicObject(
                EntityMetadataCache.getDataEntityType(balanceExpressionFormId));
        // 不能忘记头字段的复制
        List<String> headFields = new ArrayList<>();
        headFields.add("accounttable");
        headFields.add("booktype");
        headFields.add(balrowId);
        headFields.add(columnKey);
        headFields.add(accTable);
        headFields.add(ISTOTALROW);
        headFields.add(rowtag);

        List<String> entryFields = new ArrayList<>();
        entryFields.add("project");
        entryFields.add(SIGN);
        entryFields.add(FETCHRULE);
        entryFields.add(RPTITEM);

        copyDyn(newBalanceExpDyn, balanceExpDyn, headFields, entryFields, entryEntity);
        return newBalanceExpDyn;
    }

    /**
     * Does the same as copyBalanceSheetExpDyn for the income expression form, with the report type
     * also copied.
     */
    public static DynamicObject copyIncomeExpDyn(DynamicObject incomeExpDyn) {
        DynamicObject newBalanceExpDyn = new DynamicObject(EntityMetadataCache.getDataEntityType(incomExpressionFormId));
        // 不能忘记头字段的复制
        List<String> headFields = new ArrayList<>();
        headFields.add("accounttable");
        headFields.add("booktype");
        headFields.add(balrowId);
        headFields.add(columnKey);
        headFields.add(accTable);
        headFields.add("type");
        headFields.add(ISTOTALROW);
        headFields.add(rowtag);

        List<String> entryFields = new ArrayList<>();
        entryFields.add("project");
        entryFields.add(SIGN);
        entryFields.add(FETCHRULE);
        entryFields.add(RPTITEM);

        copyDyn(newBalanceExpDyn, incomeExpDyn, headFields, entryFields, entryEntity);
        return newBalanceExpDyn;
    }

    /**
     * Sets each head field on the target from the source, then appends one new row per source
     * entry row, built from the source collection's row type and filled with only the listed entry
     * fields. Fields not listed keep the defaults of a new row, and any rows already on the target
     * stay, with the new ones added after them.
     */
    public static void copyDyn(DynamicObject newBalanceExpDyn, DynamicObject oldExpDyn, List<String> headFields,
                               List<String> entryFields, String entryEntity) {
        for (String field : headFields) {
            newBalanceExpDyn.set(field, oldExpDyn.get(field));
        }
        DynamicObjectCollection entryColl = oldExpDyn.getDynamicObjectCollection(entryEntity);
        DynamicObjectType rowType = entryColl.getDynamicObjectType();

        DynamicObjectCollection newColl = newBalanceExpDyn.getDynamicObjectCollection(entryEntity);
        int size = entryColl.size();

        for (int i = 0; i < size; i++) {
            DynamicObject rowDyn = new DynamicObject(rowType);
            DynamicObject oldRowDyn = entryColl.get(i);
            for (String entryField : entryFields) {
                rowDyn.set(entryField, oldRowDyn.get(entryField));
            }
            newColl.add(rowDyn);
        }
    }

    /**
     * Restricts a report-item list to one report type and one org: the tax type is mapped to an
     * rptunit value, and the org's base data filter for report items is added together with a
     * useorg custom parameter. A null param or an unknown tax type adds nothing.
     */
    public static void filterTaxProject(long orgId, ListShowParameter param, String taxType) {
        if (param == null) {
            return;
        }
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        Map<String, String> map = new HashMap<>();
        map.put("balancesheet", "gl_balancesheet");
        map.put("income", "gl_showincome");
        map.put("cashflow", "gl_cashflowstat");
        map.put("taxshow", "gl_taxshow");
        if (map.get(taxType) != null) {
            String taxTypeVal = map.get(taxType);
            QFilter filter = new QFilter("rptunit", "=", taxTypeVal);
            filters.add(filter);
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", orgId);
            filters.add(orgFilter);
            param.setCustomParam("useorg", orgId);
        }

    }

    /**
     * Derives subtotal rows of an income statement from its detail rows. Keys are 1-based row
     * numbers, and each value holds a current amount and a year amount taken from the first two
     * entries of the referenced rows. The list must have at least 37 rows, each with two amounts,
     * since row 37 is the highest one read.
     */
    public static Map<Integer, List<BigDecimal>> getIncomeIndexAmount(List<List<BigDecimal>> list) {
        Map<Integer, List<BigDecimal>> resultMap = new HashMap<>();
        if (list == null || list.isEmpty()) {
            return resultMap;
        }
        int position = 16;
        // In getSum syntax, "1,-2" means row 1 minus row 2; this expression gives row 16.
        String exp = "1,-2,-3,-4,-5,-6,-7,10,11,13,-14,15";
        List<BigDecimal> workProfit = getSum(list, exp);
        resultMap.put(position, workProfit);
        position = 19;
        exp = "1,-2,-3,-4,-5,-6,-7,10,11,13,-14,15,17,-18";
        List<BigDecimal> totalProfit = getSum(list, exp);
        resultMap.put(position, totalProfit);

        // 净利润 ＝ 利润总额-所得税费用
        position = 21;
        List<BigDecimal> netProfit = new ArrayList<>();
        // list.get(19) is row 20, taken from both columns.
        netProfit.add(totalProfit.get(0).subtract(list.get(19).get(0)));
        netProfit.add(totalProfit.get(1).subtract(list.get(19).get(1)));
        resultMap.put(position, netProfit);

        // 不能重分类的其他综合收益 = 26+ 27
        position = 25;
        exp = "26,27";
        List<BigDecimal> unclassifiable = getSum(list, exp);
        resultMap.put(position, unclassifiable);

        // 后续能重分类的其他综合收益 = 29 +30 + 31 + 32 +33
        position = 28;
        exp = "29,30,31,32,33";
        List<BigDecimal> classifiable = getSum(list, exp);
        resultMap.put(position, classifiable);

        // 其他综合收益税后净额 = 25 + 28
        position = 24;
        // Sums the detail rows of rows 25 and 28 directly rather than adding those two results;
        // the total is the same.
        exp = "26,27,29,30,31,32,33";
        List<BigDecimal> otherNetProfit = getSum(list, exp);
        resultMap.put(position, otherNetProfit);

        // 综合收益总额 = 净利润 + 其他综合收益税后净额
        position = 34;
        List<BigDecimal> all = new ArrayList<>();
        all.add(netProfit.get(0).add(otherNetProfit.get(0)));
        all.add(netProfit.get(1).add(otherNetProfit.get(1)));
        resultMap.put(position, all);

        // 归属于少数股东的综合收益总额 利润
        position = 35;
        exp = "36,37";
        List<BigDecimal> pro = getSum(list, exp);
        resultMap.put(position, pro);
        return resultMap;

    }

    // 找到表达式中的行次 然后 循环相加 减 得出结果
    public static List<BigDecimal> getSum(List<List<BigDecimal>> list, String exp) {
        // Evaluates a comma-separated list of 1-based row numbers, adding the row of a positive
        // number and subtracting the row of a negative one, separately for column 0 (current) and
        // column 1 (year). For example, with rows [10,100], [3,30] and [2,20], the expression
        // "1,-2,3" gives [9, 90]. Entries must be non-zero integers; a negative entry -n reads
        // list index n - 1.
        List<BigDecimal> result = new ArrayList<>();

        BigDecimal current = BigDecimal.ZERO;
        BigDecimal year = BigDecimal.ZERO;
        String[] split = exp.split(",");
        for (String index : split) {
            int num = Integer.parseInt(index);

            if (num >= 0) {
                current = current.add(list.get(num - 1).get(0));
                year = year.add(list.get(num - 1).get(1));
            } else {
                current = current.subtract(list.get(-1 - num).get(0));
                year = year.subtract(list.get(-1 - num).get(1));
            }
        }
        result.add(current);
        result.add(year);
        return result;
    }

    /**
     * Delegates to the handler chosen by type, which receives the fully prepared TaxReportParam.
     */
    private static List<List<BigDecimal>> collectMultOrgBal(TaxReportParam param) {
        ITaxReportDataHandler taxReportDataHandler = geTaxReportDataHandler(param.getType());
        return taxReportDataHandler.handle(param);
    }

    /**
     * balancesheet, income and taxshow get their own handlers; any other type, null included, gets
     * the cash flow handler.
     */
    private static ITaxReportDataHandler geTaxReportDataHandler(String type) {
        if ("balancesheet".equals(type)) {
            return new BalanceSheetDataHandler();
        }
        if ("income".equals(type)) {
            return new IncomeDataHandler();
        }

        if ("taxshow".equals(type)) {
            return new TaxDataHandler();
        }
        return new CashFLowDataHandler();
    }

    /**
     * A single org is its own parent; otherwise AccSysUtil derives the parent from the list.
     */
    public static Long getParentOrg(List<Long> orgIds) {
        if (orgIds.size() == 1) {
            return orgIds.get(0);
        }
        return AccSysUtil.getParentOrgByChildre(orgIds);
    }

    /**
     * Returns period id mapped to that period's amount lists, one list per layout row; returns
     * null when the parameter, its report type or its org list is missing.
     */
    public static Map<Long, List<List<BigDecimal>>> getReportItemCalcValues(GLReportQueryParams reportQueryParam) {
        if (reportQueryParam == null || StringUtils.isEmpty(reportQueryParam.getReportTypeCode())
                || reportQueryParam.getOrgIds() == null || reportQueryParam.getOrgIds().isEmpty()) {
            return null;
        }
        Map<Long, List<List<BigDecimal>>> rptItemValues = new HashMap<>();

        String reportTypeCode = reportQueryParam.getReportTypeCode();
        Set<Long> orgIds = new HashSet<>(reportQueryParam.getOrgIds());
        Set<Long> childOrgSet = reportQueryParam.getChildOrgSet();
        Long acctTableId = reportQueryParam.getAcctTableId();
        Long acctBookTypeId = reportQueryParam.getAcctBookTypeId();
        DynamicObjectCollection rptItems = null;
        DynamicObjectCollection rptItemExpressions;
        Collection<Long> periodIds = reportQueryParam.getPeriodIds();
        List<List<BigDecimal>> rptItemValueBufList;
        Integer amtPrecision = reportQueryParam.getAmtPrecision();
        // For one org, the layout rows and expressions are read once, stored back on
        // reportQueryParam for getReportItemValues, and evaluated for each period with totals
        // recalculated.
        if (orgIds.size() == 1) {
            QFilter acctBookTypeFilter = new QFilter("booktype", "=", acctBookTypeId);
            // 资产权益列表基础资料部分数据获取
            if ("balancesheet".equals(reportTypeCode)) {
                // The balance sheet reads both halves together and adds the asset and equity
                // numbers, so each row yields four amounts: two asset columns and two equity
                // columns.
                rptItems = getBalSheets(orgIds, acctTableId, acctBookTypeFilter.toArray(),
                        Default_BalSheet_Query_Fields + ", assetentryentity.assetrowid dbRowid, assetentryentity.asset.number assetnumber, equityentryentity.equity.number equitynumber");
                rptItemExpressions = getBalSheetExps(orgIds, acctTableId, acctBookTypeId);
            } else {
                // 其他业务表的基础资料部分数据获取
                rptItems = getIncomeEdits(orgIds, acctTableId, reportTypeCode, acctBookTypeFilter.toArray(),
                        Default_IncomeEdit_Query_Fields +", entryentity.project.number projectnumber");
                // Other report types read their layout with project numbers and their own
                // expressions; an income type yields two amounts per row, and other types yield
                // four.
                rptItemExpressions = getIncomeExps(orgIds, acctTableId, acctBookTypeId, reportTypeCode);
            }
            reportQueryParam.setRptItems(rptItems);
            reportQueryParam.setRptItemExpressions(rptItemExpressions);
            for (Long periodId : periodIds) {
                rptItemValueBufList = getBalSheetExpValue(rptItems, rptItemExpressions, orgIds, childOrgSet, acctBookTypeId, acctTableId,
                        periodId, reportTypeCode, null, amtPrecision, true, null);
                rptItemValues.put(periodId, rptItemValueBufList);
            }
        } else {
            // 多组织合并取数
            TaxReportParam taxRptParam = new TaxReportParam();
            taxRptParam.setType(reportTypeCode);
            long parentOrg = AccSysUtil.getParentOrgByChildre(new ArrayList(reportQueryParam.getOrgIds()));
            taxRptParam.setParentOrg(parentOrg);
            taxRptParam.setAccTableId(acctTableId);
            taxRptParam.setBookTypeId(acctBookTypeId);
            taxRptParam.setAmtprecision(amtPrecision);
            taxRptParam.setChildOrgSet(childOrgSet);
            taxRptParam.setOrgViewId(reportQueryParam.getOrgViewId());
            taxRptParam.setPeriodTypeId(reportQueryParam.getPeriodTypeId());
            for (Long periodId : periodIds) {
                taxRptParam.setPeriodId(periodId);
                rptItemValueBufList = collectMultOrgBal(taxRptParam);
                rptItemValues.put(periodId, rptItemValueBufList);
            }
        }
        return rptItemValues;
    }

    /**
     * Turns calculated rows into period id mapped to item number mapped to amounts. Rows are
     * paired with reportQueryParam's layout rows by iteration order, so getReportItemCalcValues
     * must have stored those rows; when it has not, or no values exist, the result is empty. A
     * later item with the same number overwrites an earlier one.
     */
    public static Map<Long, Map<String, BigDecimal[]>> getReportItemValues(GLReportQueryParams reportQueryParam) {
        Map<Long, Map<String, BigDecimal[]>> resultMap = new HashMap<>(16);
        Map<Long, List<List<BigDecimal>>> rptItemValues = getReportItemCalcValues(reportQueryParam);
        if (rptItemValues == null || rptItemValues.isEmpty()) {
            return resultMap;
        }
        List<List<BigDecimal>> itemValueBufList;
        Map<String, BigDecimal[]> periodRptItemValueMapBuf;
        if (reportQueryParam.getRptItems() == null) {
            return resultMap;
        }
        DynamicObjectType rptItemDynType = reportQueryParam.getRptItems().getDynamicObjectType();
        for (Map.Entry<Long, List<List<BigDecimal>>> en : rptItemValues.entrySet()) {
            if ((itemValueBufList = en.getValue()) == null || itemValueBufList.isEmpty()) {
                continue;
            }
            periodRptItemValueMapBuf = new HashMap<>(itemValueBufList.size());
            resultMap.put(en.getKey(), periodRptItemValueMapBuf);
            Iterator<DynamicObject> rptItemIter = reportQueryParam.getRptItems().iterator();
            switch (reportQueryParam.getReportTypeCode()) {
                // Each balance sheet row holds the asset amounts followed by the equity amounts:
                // the first two go under the asset number and the next two under the equity
                // number, so every row needs at least four values.
                case "balancesheet":
                    IDataEntityProperty assetProp = rptItemDynType.getProperty("assetnumber");
                    IDataEntityProperty equityProp = rptItemDynType.getProperty("equitynumber");
                    for (List<BigDecimal> datarow : itemValueBufList) {
                        Iterator<BigDecimal> dataRowIter = datarow.iterator();
                        DynamicObject rptItemDyn = rptItemIter.next();
                        periodRptItemValueMapBuf.put((String) assetProp.getValueFast(rptItemDyn), new BigDecimal[]{dataRowIter.next(), dataRowIter.next()});
                        periodRptItemValueMapBuf.put((String) equityProp.getValueFast(rptItemDyn), new BigDecimal[]{dataRowIter.next(), dataRowIter.next()});
                    }
                    break;
                // All other types key the first two amounts of each row by project number.
                case "income":
                case "cashflow":
                default:
                    IDataEntityProperty rptItemNum = rptItemDynType.getProperty("projectnumber");
                    for (List<BigDecimal> datarow : itemValueBufList) {
                        Iterator<BigDecimal> dataRowIter = datarow.iterator();
                        DynamicObject rptItemDyn = rptItemIter.next();
                        periodRptItemValueMapBuf.put((String) rptItemNum.getValueFast(rptItemDyn), new BigDecimal[]{dataRowIter.next(), dataRowIter.next()});
                    }
                    break;
            }
        }
        return resultMap;
    }

    private static Long[] getItemByBalrow() {
        return null;
    }
}
