/*
 * Supplies income-report data to the multi-org flow of AbstractTaxReportDataHandler, one org at a
 * time. Parent and child sheets come from the same single-org query. Each child's evaluated values
 * are paired with its sheet rows by index and added into the parent's amount arrays, matched on
 * project master id. transToMap then reads those shared arrays in the parent's row order.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

/**
 * 利润表多组织取数: the project rows (income edit of the report type) of each org are evaluated and
 * summed into the parent org's rows by project master id; total rows are then recomputed.
 */
public class IncomeDataHandler extends AbstractTaxReportDataHandler {

    /**
     * Rows are read by these aliases; getMasterIdField must return one of them.
     */
    private static final String INCOME_FIELDS = "org.id orgid, entryentity.project project, "
            + "entryentity.project.masterid projectmasterid, entryentity.balrowid balrowid, "
            + "entryentity.rowid dbRowid, entryentity.seq seq";

    protected DynamicObjectCollection getSheet(long orgId, TaxReportParam param) {
        return TaxReportFormHelper.getIncomeEdits(Collections.singleton(orgId), param.getAccTableId(), param.getType(),
                new QFilter("booktype", "=", param.getBookTypeId()).toArray(), INCOME_FIELDS);
    }

    @Override
    protected DynamicObjectCollection getParentBalSheet(TaxReportParam param) {
        return getSheet(param.getParentOrg(), param);
    }

    @Override
    protected DynamicObjectCollection getChildBalSheet(Long comId, TaxReportParam param) {
        return getSheet(comId, param);
    }

    @Override
    protected DynamicObjectCollection getSheetExps(TaxReportParam param) {
        // Expressions are loaded for the parent org only, not for each child.
        return TaxReportFormHelper.getIncomeExps(Collections.singleton(param.getParentOrg()), param.getAccTableId(),
                param.getBookTypeId(), param.getType());
    }

    /**
     * The values of one child org on its own rows, total rows included.
     */
    @Override
    protected List<List<BigDecimal>> collectChildOrgBal(Long comId, TaxReportParam param) {
        Set<Long> orgIds = Collections.singleton(comId);
        DynamicObjectCollection sheet = getSheet(comId, param);
        DynamicObjectCollection exps = TaxReportFormHelper.getIncomeExps(orgIds, param.getAccTableId(),
                param.getBookTypeId(), param.getType());
        // The values come back as one list per row; handleSingleOrgRowAmt pairs list i with row i
        // of getSheet for the same org.
        return TaxReportFormHelper.getIncomeExpValue(sheet, exps, orgIds, Collections.singleton(comId),
                param.getBookTypeId(), param.getAccTableId(), param.getPeriodId(), param.getType(),
                param.getAmtprecision(), true, null);
    }

    /**
     * The key that matches a child row to a parent row; subclasses may return another alias.
     */
    protected String getMasterIdField(TaxReportParam param) {
        return "projectmasterid";
    }

    /**
     * Adds each child row's values to the parent row of the same master id; rows the parent does not
     * have are left out.
     */
    @Override
    protected void handleSingleOrgRowAmt(Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap,
            DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param) {
        String masterIdField = getMasterIdField(param);
        for (int i = 0; i < childBalSheet.size(); i++) {
            DynamicObject childRow = childBalSheet.get(i);
            // Rows are matched by master id, not by position in the sheets.
            Tuple<String, BigDecimal[]> parentRow = rowAndAmtMap.get(childRow.getLong(masterIdField));
            if (parentRow == null) {
                continue;
            }
            // resultList must have at least as many lists as childBalSheet has rows.
            List<BigDecimal> values = resultList.get(i);
            BigDecimal[] amounts = parentRow.item2;
            // Stops at the shorter side, e.g. 3 parent amounts and 2 child values add only the
            // first two.
            for (int j = 0; j < amounts.length && j < values.size(); j++) {
                BigDecimal value = values.get(j);
                // Adds into the parent's array in place, so sums build up over child orgs; a null
                // child value counts as zero, but amounts[j] itself must be non-null.
                amounts[j] = amounts[j].add(value == null ? BigDecimal.ZERO : value);
            }
        }
    }

    /**
     * Parent row id to its summed values, in the parent's row order.
     */
    @Override
    protected Map<String, List<BigDecimal>> transToMap(Map<Long, Tuple<String, BigDecimal[]>> rowAndAmtMap,
            List<Long> rowAndItemMap, TaxReportParam param) {
        Map<String, List<BigDecimal>> res = new LinkedHashMap<>(rowAndItemMap.size());
        // Order follows rowAndItemMap; master ids with no parent row are skipped, and a repeated
        // row id keeps the later values.
        for (Long masterId : rowAndItemMap) {
            Tuple<String, BigDecimal[]> row = rowAndAmtMap.get(masterId);
            if (row != null) {
                // new ArrayList copies the values, so later changes to the list leave the parent's
                // array as it was.
                res.put(row.item1, new ArrayList<>(Arrays.asList(row.item2)));
            }
        }
        return res;
    }
}
