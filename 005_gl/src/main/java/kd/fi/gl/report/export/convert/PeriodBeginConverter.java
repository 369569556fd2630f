/*
 * Maps one account-level opening-balance dataset row into a SubsidiaryRow, taking its lookups from
 * the export Context rather than from a query parameter. Most fields are copied straight from row
 * columns. The filter decides the measure unit and the currency, and the row type decides whether
 * period-end or year amounts are filled. Flex values and, when configured, combined auxiliary
 * values are carried as name/value tuples.
 */
package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;

/**
 *
 * 科目期初行对象转化类
 *
 */
public class PeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {

        // Every value is cast from Context.query without a check, so producers must store these
        // types under the ContextKey names.
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) context.query(ContextKey.PERIOD_MAP);
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) context.query(ContextKey.ORG_CURLOCAL_MAP);
        FilterInfo filterInfo = (FilterInfo) context.query(ContextKey.FILTER_INFO);
        List<String> comAssistKeys = (List<String>) context.query(ContextKey.COM_ASSIST_KEYS);
        Map<Long, String> orgnameMap = (Map<Long, String>) context.query(ContextKey.ORGNAME_MAP);

        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
        // The row type comes from the dataset and chooses the amount branch below.
        subsidiaryRow.setRowtype(row.getString("rowtype"));
        subsidiaryRow.setOrgId(row.getLong("orgid"));
        subsidiaryRow.setOrgName(orgnameMap.get(row.getLong("orgid")));
        subsidiaryRow.setAccountId(row.getLong("accountid"));
        subsidiaryRow.setAccountMasterId(row.getLong("accountmasterid"));
        subsidiaryRow.setAccountName(row.getString("accountname"));
        subsidiaryRow.setAccountNumber(row.getString("accountnumber"));
        subsidiaryRow.setAccountDc(row.getInteger("accountdc"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setPeriodId(row.getLong("period"));
        // periodMap must contain the row's period, or getPeriodyear throws.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());

        // When quantities are hidden, the measure unit is set to 0 instead of being read from the
        // row.
        if (!filterInfo.getBoolean("showqty")) {
            subsidiaryRow.setMeasureUnitId(0L);
        } else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
        }

        // 币别
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            // 本位币
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            // 按币别
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            // 全部币别
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }
        // The currency id above follows the filter. basecurrency uses the org's base currency, and
        // allcurrency uses the row's currencycolumn. Any other value is parsed with Long.valueOf,
        // which throws NumberFormatException on non-numeric text. The base currency is the org's
        // in every case.
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));

        // 根据行类型set余额字段，此处行类型统一用该行表明，非最终用途
        if (Objects.equals(subsidiaryRow.getRowtype(), "1")) {
            // 期末余额
            subsidiaryRow.setEndFor(row.getBigDecimal("endfor"));
            // endLocal also sets the end direction after this branch, as its sign through
            // compareTo: -30 gives -1, 0 gives 0 and 75 gives 1.
            subsidiaryRow.setEndLocal(row.getBigDecimal("endlocal"));
            subsidiaryRow.setEndQty(row.getBigDecimal("endqty"));
        } else {
            // 期末本年余额
            subsidiaryRow.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
            // Other row types get only the year debit and credit amounts; no end amounts are set
            // in this branch.
            subsidiaryRow.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
            subsidiaryRow.setYearDebitQty(row.getBigDecimal("yeardebitqty"));
            subsidiaryRow.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
            subsidiaryRow.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
            subsidiaryRow.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
        }
        // 期末方向
        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));

        // Flex names are read from the context as well; unlike the auxiliary converters, no group
        // key is built from them.
        List<String> flexFields = (List<String>) context.query(ContextKey.FLEX_FIELD_NAMES);
        Tuple<String, Object>[] flexTuple = new Tuple[flexFields.size()];
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.get(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);

        // Combined auxiliary keys are optional; with a null or empty list the comAssist tuple is
        // left unset.
        if (CollectionUtils.isNotEmpty(comAssistKeys)) {
            Tuple<String, Object>[] comAssistTuple = new Tuple[comAssistKeys.size()];
            for (int i = 0; i < comAssistKeys.size(); i++) {
                comAssistTuple[i] = Tuple.create(comAssistKeys.get(i), row.get(comAssistKeys.get(i)));
            }
            subsidiaryRow.setComAssistTuple(comAssistTuple);
        }

        return subsidiaryRow;
    }
}
