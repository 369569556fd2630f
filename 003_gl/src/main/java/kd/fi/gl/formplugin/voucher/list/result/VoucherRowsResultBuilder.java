package kd.fi.gl.formplugin.voucher.list.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;

/**
 * Builder for summary and deal rows
 */
public class VoucherRowsResultBuilder {

    private static final String ENTRIES = "entries.";
    private final QueryBuilder queryBuilder;
    private final boolean querySumFields;
    private final int pkSize;
    private final BigDecimal[] amounts;
    private final String[] fields;
    // Head amounts are summed only once per voucher when entry rows are selected
    private final boolean isDistinctSum;

    private int rowCount;
    private int billDataCount;
    private RowsResult rowsResult;

    private Object prePK = null;
    private int seqIndex = 0;
    private Object billPrePk = null;
    private RowMeta newRowMeta = null;
    private Row lastRow = null;

    /**
     * RowBuilder for voucher list query
     *
     * @param queryBuilder {@link QueryBuilder}
     */
    public VoucherRowsResultBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        this.querySumFields = true;
        this.pkSize = queryBuilder.getPkFields().size();

        List<ListField> sumFields = queryBuilder.getSumFields();
        int sumFieldsSize = sumFields.size();
        amounts = new BigDecimal[sumFieldsSize];
        fields = new String[sumFieldsSize];
        for (int i = 0; i < sumFieldsSize; i++) {
            amounts[i] = BigDecimal.ZERO;
            String fieldName = sumFields.get(i).getFieldName();
            fields[i] = fieldName;
        }

        this.isDistinctSum = isDistinctSum(queryBuilder);

        this.rowCount = 0;
        this.billDataCount = 0;
        this.rowsResult = new RowsResult(
                // Pre-allocated array length
                new ArrayList<>(queryBuilder.getLimit() <= 0 ? 10 : queryBuilder.getLimit()), billDataCount,
                // Pre-allocated array length
                new ArrayList<>(sumFieldsSize == 0 ? 1 : sumFieldsSize));
    }

    private boolean isDistinctSum(QueryBuilder queryBuilder) {
        // Distinct summing is needed only when a head amount (a name not starting with "entries.")
        // is summed while entry fields are selected.
        boolean existHeadAmt = queryBuilder.getSumFields().stream().anyMatch(x -> !x.getFieldName().startsWith(ENTRIES));
        boolean existEntry = Arrays.stream(queryBuilder.getSelectFields().split(",")).anyMatch(x -> x.startsWith(ENTRIES));
        return existHeadAmt && existEntry;
    }

    /**
     * Add row
     *
     * @param persistRow original query result {@link Row}, not null
     * @return VoucherRowsResultBuilder
     */
    public VoucherRowsResultBuilder addRow(Row persistRow) {
        // Generate serial number
        String sqFieldStr = queryBuilder.getSeqField();
        // The widened meta is built once from the first row; all later rows are assumed to share
        // its field layout.
        if (newRowMeta == null && StringUtils.isNotBlank(sqFieldStr)) {
            newRowMeta = rowMetaAddField(((AbstractRow) persistRow).getRowMeta(), sqFieldStr, DataType.IntegerType);
        }

        // Summary of aggregated columns
        if (!queryBuilder.getSumFields().isEmpty()) {
            addRowSummaryResult(persistRow);
        }
        // Remember the row for distinct summing
        this.lastRow = persistRow;

        if (pkSize > 1) {
            // Calculate the total number of vouchers for multiple entries
            String billPkStr = queryBuilder.getEntityType().getPrimaryKey().getName();
            Object billCurPK = persistRow.get(billPkStr);
            // Counts a new voucher only when the primary key changes from the previous row, so
            // rows must be grouped by voucher; keys A,A,B,A count 3.
            if (!billCurPK.equals(billPrePk)) {
                this.billDataCount++;
            }
            this.billPrePk = billCurPK;
        } else {
            // The total number of vouchers in the single entry is the number of data
            this.billDataCount++;
        }

        Row seqRow;
        if (StringUtils.isEmpty(sqFieldStr)) {
            // Serial number is not required
            seqRow = persistRow;
        } else if (pkSize > 1 && queryBuilder.isMergeRow()) {
            String pkStr = queryBuilder.getEntityType().getPrimaryKey().getName();
            Object curPK = persistRow.get(pkStr);
            // With merged rows the serial number restarts at 1 for each voucher, so entries of
            // voucher A read 1,2 and of B read 1. The first row gets 1 because seqIndex starts at
            // 0.
            if (prePK != null && !curPK.equals(prePK)) {
                this.seqIndex = 1;
            } else {
                this.seqIndex++;
            }
            this.prePK = curPK;
            seqRow = rowAddField(persistRow, seqIndex, newRowMeta);
        } else {
            // Without merging the number runs over all rows starting at 0 and is taken before the
            // increment.
            seqRow = rowAddField(persistRow, seqIndex, newRowMeta);
            seqIndex++;
        }
        rowCount++;
        rowsResult.getDealRows().add(seqRow);

        return this;
    }

    /**
     * Add rowmeta field
     *
     * @param rowMeta   Row's rowMeta
     * @param fieldName Field name
     * @param fieldType Field type
     * @return RowMeta
     */
    private RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
        int count = rowMeta.getFieldCount();
        String[] fieldNames = new String[count + 1];
        DataType[] dataTypes = new DataType[count + 1];

        List<DataType> dsDataType = rowMeta.getTypes();

        for (int i = 0; i < count; i++) {
            fieldNames[i] = rowMeta.getFieldName(i);
            dataTypes[i] = dsDataType.get(i);
        }
        fieldNames[count] = fieldName;
        dataTypes[count] = fieldType;

        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    /**
     * Aggregate summary rows
     *
     * @param row Original query result row
     */
    private void addRowSummaryResult(Row row) {
        if (!querySumFields) {
            return;
        }

        for (int i = 0; i < fields.length; i++) {
            // A head amount repeats on every entry row of its voucher, so it is added only when
            // the id differs from the previous row's id. This relies on rows of one voucher
            // arriving next to each other; ids 7,7,8 add the head amount twice, not three times.
            if (!isDistinctSum || fields[i].startsWith(ENTRIES) || lastRow == null || !row.getLong("id").equals(lastRow.getLong("id"))) {
                // A null amount counts as zero so one empty cell does not break the sum.
                amounts[i] = amounts[i].add(row.getBigDecimal(fields[i]) == null ? BigDecimal.ZERO : row.getBigDecimal(fields[i]));
            }
        }
    }

    /**
     * Add column
     *
     * @param row         the orignal row
     * @param newRowMeta  target new rowMeta
     * @param fieldValue  the value to be added
     * @return {@link Row}
     */
    private Row rowAddField(Row row, Object fieldValue, RowMeta newRowMeta) {
        // The new value is appended last, matching the field that rowMetaAddField appends last.
        Object[] rowValues = RowUtil.toArray(row);

        int len = rowValues.length;
        Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;

        return RowFactory.createRow(newRowMeta, newValues);
    }

    public int getRowCount() {
        return rowCount;
    }

    public RowsResult build() {
        rowsResult.setBillDataCount(billDataCount);
        rowsResult.getSummaryResults().addAll(getSummaryResult(queryBuilder, fields, amounts).values());

        return rowsResult;
    }

    /**
     * Summary field names and amounts to summaryResult
     *
     * @param qb      Parameters to query summary
     * @param fields  the summary field names
     * @param amounts the summary field value array
     * @return Map<String, SummaryResult>
     */
    private Map<String, SummaryResult> getSummaryResult(QueryBuilder qb, String[] fields, BigDecimal[] amounts) {
        // Keys replace dots with underscores, so a field key "a.b" is reported as "a_b"; a
        // repeated key keeps only the last result.
        Map<String, SummaryResult> sumResultsMap = new HashMap<>();
        for (ListField sumField : qb.getSumFields()) {
            for (int i = 0; i < fields.length; i++) {
                // Matching ignores case; the first matching index wins.
                if (fields[i].equalsIgnoreCase(sumField.getFieldName())) {
                    SummaryResult summaryResult = new SummaryResult(sumField.getListFieldKey().replace('.', '_'), amounts[i],
                            sumField.getSummary());
                    sumResultsMap.put(sumField.getListFieldKey().replace('.', '_'), summaryResult);
                    break;
                }
            }
        }
        return sumResultsMap;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    private RowMeta rowMeta;
}
