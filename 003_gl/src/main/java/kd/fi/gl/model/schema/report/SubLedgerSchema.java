package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 明细账报表 (gl_rpt_subledger): the filter fields and controls the sub-ledger forms address.
 */
public class SubLedgerSchema extends BillSchema {

    public static final SubLedgerSchema INSTANCE = new SubLedgerSchema();

    public SubLedgerSchema() {
        super("gl_rpt_subledger");
    }

    /**
     * These initializers run after the super constructor, so each property is built on
     * gl_rpt_subledger.
     */
    public final Prop org = new Prop(entity, "org");
    public final Prop bookType = new Prop(entity, "booktype");
    public final Prop startPeriod = new Prop(entity, "startperiod");
    public final Prop endPeriod = new Prop(entity, "endperiod");
    /** orgs chosen for the multi-org export */
    public final Prop orgs4Export = new Prop(entity, "orgs4export");
    /** progress bar of the multi-org export */
    public final Prop multiOrgsExportBar = new Prop(entity, "multiorgsexportbar");
}
