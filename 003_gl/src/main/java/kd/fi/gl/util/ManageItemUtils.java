/*
 * Builds the preset total-row formulas in three narrowing queries: preset total items of the
 * report, then the template rows that carry them (giving org, account table and row tag), then the
 * formula rows of those row tags. Each step feeds the next through a set or map (totalItems, then
 * rowItems and rowTags, then takenFormula), and each stops early with an empty map when it finds
 * nothing. The result maps each total item to its lines "item id,sign", taken from one formula
 * only.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Preset formulas of the total rows of the management reports (gl_manage_rptitem). A preset total item
 * (istotalrow, not user-made: datasource 2 marks items made by users) takes the total-row formula already
 * kept for it on a report template: template rows (edit entity) give the item of each row tag, the formula
 * entity gives the formula rows ("item id,sign") of that row tag. Map key: total item id.
 */
public class ManageItemUtils {

    private ManageItemUtils() {
    }

    /**
     * The balance sheet template has two row groups, assets and equity, each with its own row-tag
     * and item field; its formula entity needs no type filter.
     */
    public static Map<Long, List<String>> getBalanceSheetPresetExpressions() {
        return getPresetExpressions("gl_balancesheet", "gl_balancesheetedit",
                new String[][] {{"assetentryentity.assetrowid", "assetentryentity.asset"},
                        {"equityentryentity.equityrowid", "equityentryentity.equity"}},
                "gl_balancesheetexpression", null);
    }

    /**
     * The income template has one row group, and its formula entity also holds other types, so
     * only formulas of type "income" are read.
     */
    public static Map<Long, List<String>> getIncomePresetExpressions() {
        return getPresetExpressions("gl_showincome", "gl_incomeedit",
                new String[][] {{"entryentity.rowid", "entryentity.project"}},
                "gl_incomeexpression", new QFilter("type", "=", "income"));
    }

    /**
     * Each rowFields pair is {row-tag field, item field} of one row group of the edit entity.
     */
    private static Map<Long, List<String>> getPresetExpressions(String rptUnit, String editEntity, String[][] rowFields,
            String expEntity, QFilter expTypeFilter) {
        Map<Long, List<String>> result = new LinkedHashMap<>();
        Set<Long> totalItems = new HashSet<>();
        for (DynamicObject item : QueryServiceHelper.query("gl_manage_rptitem", "id, datasource",
                new QFilter[] {new QFilter("rptunit", "=", rptUnit), new QFilter("istotalrow", "=", Boolean.TRUE)})) {
            // Compared as a string, so an item with no datasource counts as preset.
            if (!"2".equals(item.getString("datasource"))) {
                totalItems.add(item.getLong("id"));
            }
        }
        // Stopping here also keeps the next query from running an "in" filter on an empty set.
        if (totalItems.isEmpty()) {
            return result;
        }
        // org|accounttable|rowtag -> total item on that template row
        Map<String, Long> rowItems = new HashMap<>();
        Set<String> rowTags = new HashSet<>();
        for (String[] fields : rowFields) {
            String select = "org, accounttable, " + fields[0] + " rowtag, " + fields[1] + " item";
            for (DynamicObject row : QueryServiceHelper.query(editEntity, select,
                    new QFilter[] {new QFilter(fields[1], "in", totalItems)})) {
                String rowTag = row.getString("rowtag");
                // A row without a tag cannot be matched to any formula row, so it is left out.
                if (rowTag == null || rowTag.isEmpty()) {
                    continue;
                }
                rowTags.add(rowTag);
                // When one org, account table and row tag holds several total items, the first row
                // read keeps the key and later ones are ignored.
                rowItems.putIfAbsent(row.getLong("org") + "|" + row.getLong("accounttable") + "|" + rowTag,
                        row.getLong("item"));
            }
        }
        if (rowTags.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("istotalrow", "=", Boolean.TRUE));
        // Row tags are gathered across all orgs; formula rows of an org and account table with no
        // matching template row fall out at the rowItems lookup below.
        filters.add(new QFilter("rowtag", "in", rowTags));
        if (expTypeFilter != null) {
            filters.add(expTypeFilter);
        }
        // item -> the one formula (org|accounttable|rowtag|columnkey) taken for it
        Map<Long, String> takenFormula = new HashMap<>();
        // Ordered by org and column key, so the formula that wins for an item is the one of the
        // lowest org and then the lowest column key.
        for (DynamicObject exp : QueryServiceHelper.query(expEntity,
                "org, accounttable, rowtag, columnkey, entryentity.rptitem rptitem, entryentity.sign sign",
                filters.toArray(new QFilter[0]), "org, columnkey")) {
            String rowKey = exp.getLong("org") + "|" + exp.getLong("accounttable") + "|" + exp.getString("rowtag");
            Long totalItem = rowItems.get(rowKey);
            long rptItem = exp.getLong("rptitem");
            if (totalItem == null || rptItem == 0L) {
                continue;
            }
            String formulaKey = rowKey + "|" + exp.getString("columnkey");
            // The first formula key seen is stored for the item; rows of any other key are
            // skipped. E.g. item 5 with rows under columns A and B of the same org keeps only the
            // rows of column A.
            if (!formulaKey.equals(takenFormula.computeIfAbsent(totalItem, k -> formulaKey))) {
                continue;
            }
            String sign = exp.getString("sign");
            // An empty sign counts as "+", so item 1001 with no sign becomes "1001,+".
            result.computeIfAbsent(totalItem, k -> new ArrayList<>())
                    .add(rptItem + "," + (sign == null || sign.isEmpty() ? "+" : sign));
        }
        return result;
    }
}
