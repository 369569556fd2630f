/*
 * Holds the leaf, parent and total grouping schemas used for summing, any of which may be null.
 * The raw leaf and raw parent schemas are produced by copy() once, in the constructor, and are
 * null whenever their source schema is null.
 */
package kd.fi.gl.report.common;

/**
 * 汇总结构：明细、上级科目、合计三套分组（可缺），另各带一份原始数据分组（与明细/上级同分组，无上级链）
 */
public class SumSchema {

    private final DataSchema leafDataSchema;
    private final DataSchema parentDataSchema;
    private final DataSchema totalDataSchema;
    private final DataSchema rawLeafDataSchema;
    private final DataSchema rawParentDataSchema;

    public SumSchema(DataSchema leafDataSchema, DataSchema parentDataSchema, DataSchema totalDataSchema) {
        this.leafDataSchema = leafDataSchema;
        this.parentDataSchema = parentDataSchema;
        this.totalDataSchema = totalDataSchema;
        // Taken once here, so code that needs the grouping without a parent chain uses the raw
        // getters rather than the working leaf schema.
        this.rawLeafDataSchema = leafDataSchema == null ? null : leafDataSchema.copy();
        this.rawParentDataSchema = parentDataSchema == null ? null : parentDataSchema.copy();
    }

    public DataSchema getLeafDataSchema() {
        return leafDataSchema;
    }

    public DataSchema getParentDataSchema() {
        return parentDataSchema;
    }

    public DataSchema getTotalDataSchema() {
        return totalDataSchema;
    }

    public DataSchema getRawLeafDataSchema() {
        return rawLeafDataSchema;
    }

    public DataSchema getRawParentDataSchema() {
        return rawParentDataSchema;
    }
}
