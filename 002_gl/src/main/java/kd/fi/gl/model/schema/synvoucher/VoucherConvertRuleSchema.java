package kd.fi.gl.model.schema.synvoucher;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 凭证转换(同步)规则数据模型
 */
public class VoucherConvertRuleSchema extends BillSchema {

    /**
     * This shared instance is enough for reading property names, though the public constructor
     * still allows separate instances.
     */
    public static final VoucherConvertRuleSchema INSTANCE = new VoucherConvertRuleSchema();

    public VoucherConvertRuleSchema() {
        // Binds every Prop declared below to this entity number.
        super("gl_voucher_rulecondition");
    }

    /**
     * 执行方式: "ontime" runs the synchronization right after the audit or post of the source voucher
     */
    public final Prop exeWay = new Prop(entity, "exeway");
}
