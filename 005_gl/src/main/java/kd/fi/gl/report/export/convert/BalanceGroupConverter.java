/*
 * Converts one grouped balance row into a BalanceGroupRow holding org, flex values, account,
 * currency, period and entry count. Its group key joins org, flex values, account number and
 * currency. The account is resolved by master id from the shared account map, which the helper
 * fills on a miss.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.util.SubsiDiaryHelper;

public class BalanceGroupConverter implements IDatasetRowTypeConverter<BalanceGroupRow> {

    /**
     * Only the ReportQueryParam overload is implemented; this one returns null.
     */
    @Override
    public BalanceGroupRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public BalanceGroupRow convertTo(ReportQueryParam param,Row row){
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
                .get("acctMID2IDMap");
        List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
        List<Object> groupKeys = new ArrayList<>(8);

        BalanceGroupRow balanceGroupRow = new BalanceGroupRow();
        balanceGroupRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));

        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        balanceGroupRow.setFlexTuple(flexTuple);

        // The query object is read only on a miss, when the helper needs it to add the account.
        SubsidiaryAccount account = acctMID2IDMap.get(row.getLong("account"));
        if (Objects.isNull(account)) {
            QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam()
                    .get("queryParamRpt");
            SubsiDiaryHelper.addAcctMID2IDMap(param, row, acctMID2IDMap, qpRpt);
            account = acctMID2IDMap.get(row.getLong("account"));
        }
        balanceGroupRow.setAccountId(account.getId());
        balanceGroupRow.setAccountMasterId(row.getLong("account"));
        balanceGroupRow.setAccountNumber(account.getNumber());
        groupKeys.add(account.getNumber());

        // Currency is always part of this key, so it matches the auxiliary rows' keys only when
        // those were built with currency querying on.
        balanceGroupRow.setCurrencyId(row.getLong("currency"));
        groupKeys.add(row.getLong("currency"));

        balanceGroupRow.setPeriodId(row.getLong("period"));

        // count is read as an Integer here, while AuxPeriodBeginConverter reads the same column as
        // a Long.
        balanceGroupRow.setCount(row.getInteger("count"));

        balanceGroupRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
        return balanceGroupRow;
    }
}
