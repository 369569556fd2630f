/*
 * Defines a builder that maps one template entry to field values, plus a default batch method that
 * applies it to every entry and collects a table keyed by row index and field name.
 * Implementations need only the single-entry method, and they may override the batch one to return
 * nothing for all rows.
 */
package kd.fi.gl.formplugin.voucher.template;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

@SuppressWarnings("unused")
public interface IRowBuilder {

    /**
     * 获取所有相关字段的值
     *
     * @param entry 模板凭证的分录
     * @return 返回键值对，键为字段名，值为该字段的值
     */
    Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry);

    /**
     * 批量获取所有相关字段的值
     *
     * @param entries 模板凭证的分录
     * @return 返回对象使用表格进行存储，其中行对应分录的序号，列名为字段名，值为相关的值
     */
    default Table<Integer, String, Object> values(TemplateVoucherContext ctx, DynamicObjectCollection entries) {
        // TreeBasedTable keeps rows and fields sorted, so cells come out in row order.
        Table<Integer, String, Object> result = TreeBasedTable.create();
        // Row indexes start at 0 and follow collection order; rowIndex is copied so the lambda can
        // capture it.
        int row = 0;
        for (DynamicObject entry : entries) {
            int rowIndex = row;
            Map<String, Object> values = values(ctx, entry);
            values.entrySet().stream()
                    .filter(x -> Objects.nonNull(x.getValue()))
                    .forEach(x -> result.put(rowIndex, x.getKey(), x.getValue()));
            row++;
        }
        return result;
    }
}
