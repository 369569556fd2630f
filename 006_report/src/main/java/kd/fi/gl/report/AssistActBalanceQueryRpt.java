package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import kd.fi.gl.util.FlexUtils;

/**
 * 辅助账余额表 数据插件 (form gl_rpt_assistactbalance, AssistActBalanceReport): for each dimension of the query in turn,
 * the assist balance query ({@link AssistBalQueryRpt}) over that dimension alone gives the balances by account and
 * dimension value, then its total. Each row names its account, its dimension (flexfield) and the value (assid, its
 * number and name); the opening of the year, the opening of the period and the closing are signed (debit positive),
 * beside the period's and the year's debits and credits, in original currency, local currency and quantity.
 */
public class AssistActBalanceQueryRpt extends AbstractReportListDataPlugin {

    private static final String[] KINDS = {"for", "local", "qty"};

    /**
     * HEAD and HEAD_TYPES must keep the same length and order, 11 each.
     */
    private static final String[] HEAD = {"_rowtype", "accountid", "accountnumber", "accountname", "flexfield", "assid", "assvalnumber",
        "assvalname", "period", "currencyid", "measureunit"};

    private static final DataType[] HEAD_TYPES = {DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType,
        DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType,
        DataType.LongType};

    /** The amounts of a kind: the row's column, then the assist balance's debit and credit columns it nets (or takes). */
    private static final String[][] AMOUNTS = {{"yearbegin", "yearbegindebit", "yearbegincredit"}, {"periodbegin", "begindebit", "begincredit"},
        {"debit", "debit", null}, {"credit", "credit", null}, {"yeardebit", "yeardebit", null}, {"yearcredit", "yearcredit", null},
        {"end", "enddebit", "endcredit"}};

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable {
        FilterInfo filter = param.getFilter();
        // The amount columns are named row column plus kind, for example "yearbeginfor" or
        // "endqty": 7 × 3 = 21 after the 11 head columns.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta());
        List<FilterItemInfo> dimensions = filter.getFlexFilterItems();
        try {
            for (FilterItemInfo dimension : dimensions) {
                // Narrows the shared filter to one dimension so the assist query groups by it
                // alone. The finally block restores the original list even when a query throws.
                filter.setFlexFilterItems(new ArrayList<>(Collections.singletonList(dimension)));
                List<Row> rows = new ArrayList<>();
                // Buffered because the rows are read twice: once for the number and name lookup,
                // once to build the output.
                new AssistBalQueryRpt().query(param, selectedObj).forEach(rows::add);
                Map<Long, String[]> values = numbersAndNames(dimension.getPropName(), rows);
                for (Row row : rows) {
                    // Every row gets the filter's end period in its period column.
                    builder.append(toRow(row, dimension.getPropName(), values, filter.getLong("endperiod")));
                }
            }
        } finally {
            filter.setFlexFilterItems(dimensions);
        }
        return builder.build();
    }

    private static RowMeta rowMeta() {
        List<String> names = new ArrayList<>(Arrays.asList(HEAD));
        List<DataType> types = new ArrayList<>(Arrays.asList(HEAD_TYPES));
        for (String kind : KINDS) {
            for (String[] amount : AMOUNTS) {
                names.add(amount[0] + kind);
                types.add(DataType.BigDecimalType);
            }
        }
        return RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    private static Object[] toRow(Row row, String flexField, Map<Long, String[]> values, long endPeriod) {
        Object value = row.get("assval");
        // Total rows get null assid, number and name.
        boolean total = "Total".equals(row.getString("_rowtype"));
        // A Long value is a base-data id. An id that is not found gives null number and name.
        String[] numberName = value instanceof Long ? values.get(value) : null;
        List<Object> out = new ArrayList<>(Arrays.asList(row.getString("_rowtype"), row.getLong("account"), row.getString("number"),
                row.getString("name"), flexField));
        out.add(total || value == null ? null : String.valueOf(value));
        out.add(numberName != null ? numberName[0] : total || value instanceof Long ? null : value); // a text dimension's value is its name
        out.add(numberName != null ? numberName[1] : total || value instanceof Long ? null : value);
        out.addAll(Arrays.asList(endPeriod, row.getLong("currencyid"), row.getLong("measureunit")));
        for (String kind : KINDS) {
            for (String[] amount : AMOUNTS) {
                BigDecimal debit = amount(row, amount[1] + kind);
                // Debit-only amounts are taken as they are. Opening and closing amounts are
                // netted: end local = enddebitlocal − endcreditlocal. Missing amounts count as
                // zero.
                out.add(amount[2] == null ? debit : debit.subtract(amount(row, amount[2] + kind)));
            }
        }
        return out.toArray();
    }

    private static BigDecimal amount(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The number and name of each base-data (or assistant-data) value of the dimension in the rows; none for a text dimension. */
    private static Map<Long, String[]> numbersAndNames(String flexField, List<Row> rows) {
        Map<Long, String[]> result = new HashMap<>(rows.size());
        String entity = FlexUtils.getEntity(flexField);
        Set<Long> ids = new HashSet<>(rows.size());
        rows.forEach(row -> {
            if (row.get("assval") instanceof Long) {
                ids.add(row.getLong("assval"));
            }
        });
        // A text dimension (no entity) or no Long values returns an empty map and runs no query.
        if (entity == null || ids.isEmpty()) {
            return result;
        }
        for (DynamicObject value : QueryServiceHelper.query(entity, "id, number, name", new QFilter("id", "in", ids).toArray())) {
            result.put(value.getLong("id"), new String[] {value.getString("number"), value.getString("name")});
        }
        return result;
    }
}
