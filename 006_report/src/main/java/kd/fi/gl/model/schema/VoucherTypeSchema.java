/*
 * The shared INSTANCE maps the gl_vouchertype entity. Its number and name props are built after
 * the superclass constructor has run with that entity id.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 凭证类型数据模型
 */
public class VoucherTypeSchema extends BillSchema {

    public static final VoucherTypeSchema INSTANCE = new VoucherTypeSchema();

    public final Prop number = new Prop(entity, "number");
    public final Prop name = new Prop(entity, "name");

    public VoucherTypeSchema() {
        super("gl_vouchertype");
    }
}
