/*
 * Holds the row layout and account lookups shared by the sum-tree factory and its nodes. The
 * constructor copies the given meta with the account column retyped to string, so nodes can write
 * long numbers into it. It then splits the field names into measure fields to sum and all other
 * fields to group by. Two tables map, per org, between account mid and long number in both
 * directions.
 */
package kd.fi.gl.business.service.olap.sumtree;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.interfaces.service.olap.MeasureType;

/**
 * 科目长编码汇总上下文信息
 */
public class AccBalSumContext {
    private final RowMeta rowMeta;
    private final String[] grpFields;
    private final String[] sumFields;
    /**
     * These initial empty tables are replaced by the constructor arguments.
     */
    Table<Long, Long, String> org2AcctMid2LongNum = HashBasedTable.create();
    Table<Long, String, Long> org2LongNum2AcctMid = HashBasedTable.create();

    public AccBalSumContext(RowMeta rowMeta, Table<Long, Long, String> org2AcctMid2LongNum,
                            Table<Long, String, Long> org2LongNum2AcctMid) {
        // 科目改用长编码
        Field[] fields = Arrays.stream(rowMeta.getFields())
                .map(field -> "account".equals(field.getName()) ? new Field(field.getName(), DataType.StringType) : field)
                .toArray(Field[]::new);
        this.rowMeta = new RowMeta(fields);
        // The split uses the field names of the incoming meta, which match the copy because only
        // the account type changed; field order is kept.
        this.sumFields = Arrays.stream(rowMeta.getFieldNames())
                .filter(MeasureType.VALUE_NAMES::contains).toArray(String[]::new);
        this.grpFields = Arrays.stream(rowMeta.getFieldNames())
                .filter(f -> !MeasureType.VALUE_NAMES.contains(f)).toArray(String[]::new);
        this.org2AcctMid2LongNum = org2AcctMid2LongNum;
        this.org2LongNum2AcctMid = org2LongNum2AcctMid;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public String[] getGrpFields() {
        return grpFields;
    }

    public String[] getSumFields() {
        return sumFields;
    }

    /**
     * Null when the org and long number pair has no entry.
     */
    public Long getMidByLongNum(Long org, String accountLongNum) {
        return this.org2LongNum2AcctMid.get(org, accountLongNum);
    }

    public String getLongNumByMid(Long org, long accountMid) {
        return this.org2AcctMid2LongNum.get(org, accountMid);
    }
}
