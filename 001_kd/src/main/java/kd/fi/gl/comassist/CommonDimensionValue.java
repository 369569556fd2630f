/*
 * Holds one organization and book type's common-dimension values as a long array laid out in
 * ComAssistTable.getMaxCommonAssistKeys order. createOnlyBalanced fills only the dimensions marked
 * balanced in that organization and book type's table, leaving 0 elsewhere. equals and hashCode
 * compare array contents, so two instances with the same values work as the same map key.
 */
package kd.fi.gl.comassist;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 组织、账簿类型下一组公共维度取值；取值按 ComAssistTable.getMaxCommonAssistKeys() 的顺序存放，0 表示未设置
 */
public class CommonDimensionValue {

    public final Long org;

    public final Long bookType;

    /**
     * Public and mutable; changing it after use as a key breaks lookup.
     */
    public final long[] commonAssists;

    public CommonDimensionValue(Long org, Long bookType, long[] commonAssists) {
        this.org = org;
        this.bookType = bookType;
        this.commonAssists = commonAssists;
    }

    /**
     * 只保留该组织、账簿类型的公共维度表中需要平衡的公共维度的取值，其余为 0
     */
    public static CommonDimensionValue createOnlyBalanced(Long org, Long bookType, Row row) {
        List<String> maxKeys = ComAssistTable.getMaxCommonAssistKeys();
        // All values start at 0, so dimensions that are unbalanced or missing stay 0.
        long[] values = new long[maxKeys.size()];
        // If no table exists for the organization and book type, every value stays 0.
        ComAssistTable.get(org, bookType).ifPresent(table -> {
            for (CommonAssist commonAssist : table.getCommonAssists()) {
                int index = maxKeys.indexOf(commonAssist.key);
                // Keys not found in the max key list give -1 and are skipped.
                if (commonAssist.isBalanced && index >= 0) {
                    Long value = row.getLong(commonAssist.key);
                    // A null value in the row is stored as 0.
                    values[index] = value == null ? 0L : value;
                }
            }
        });
        return new CommonDimensionValue(org, bookType, values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommonDimensionValue)) {
            return false;
        }
        CommonDimensionValue that = (CommonDimensionValue) o;
        // Arrays.equals compares contents, not references.
        return Objects.equals(org, that.org) && Objects.equals(bookType, that.bookType)
                && Arrays.equals(commonAssists, that.commonAssists);
    }

    @Override
    public int hashCode() {
        // Combines the organization and book type hash with the array content hash, so equal
        // objects hash alike.
        return 31 * Objects.hash(org, bookType) + Arrays.hashCode(commonAssists);
    }
}
