/*
 * Gives IncomeDataHandler the balance-sheet versions of its org-level hooks. Sheet rows and
 * expressions are read through TaxReportFormHelper for one org, using the param's book type and
 * account table. Each child org's values are worked out from that child's own sheet and
 * expressions.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

/**
 * 资产负债表多组织取数: asset and equity rows are handled separately (the param's entity type says
 * which, with its select fields and order); child values are summed into the parent's rows by the
 * asset or equity master id.
 */
public class BalanceSheetDataHandler extends IncomeDataHandler {

    private static final String ASSET_ENTRY = "assetentryentity";

    @Override
    protected DynamicObjectCollection getSheet(long orgId, TaxReportParam param) {
        return TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(orgId), param.getAccTableId(),
                new QFilter("booktype", "=", param.getBookTypeId()).toArray(), param.getSelectField(),
                param.getOrderBys());
    }

    @Override
    protected DynamicObjectCollection getSheetExps(TaxReportParam param) {
        // Expressions are read only for the parent org, whereas collectChildOrgBal reads each
        // child's own.
        return TaxReportFormHelper.getBalSheetExps(Collections.singleton(param.getParentOrg()), param.getAccTableId(),
                param.getBookTypeId());
    }

    @Override
    protected List<List<BigDecimal>> collectChildOrgBal(Long comId, TaxReportParam param) {
        Set<Long> orgIds = Collections.singleton(comId);
        DynamicObjectCollection sheet = getSheet(comId, param);
        DynamicObjectCollection exps = TaxReportFormHelper.getBalSheetExps(orgIds, param.getAccTableId(),
                param.getBookTypeId());
        // The child org is passed both as the org set and as the single company. Its values
        // therefore come from its own sheet and expressions, for the param's period, type and
        // entity type.
        return TaxReportFormHelper.getBalSheetExpValue(sheet, exps, orgIds, Collections.singleton(comId),
                param.getBookTypeId(), param.getAccTableId(), param.getPeriodId(), param.getType(),
                param.getEntityType(), param.getAmtprecision(), true, null);
    }

    @Override
    protected String getMasterIdField(TaxReportParam param) {
        // Every entity type except the asset entry maps by equitymasterid.
        return ASSET_ENTRY.equals(param.getEntityType()) ? "assetmasterid" : "equitymasterid";
    }
}
