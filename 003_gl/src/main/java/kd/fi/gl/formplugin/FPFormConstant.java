/*
 * Holds string keys shared by the final-processing plugins in this package: operation keys, form
 * ids, close-callback action ids, entry and field keys of the assist-accounting editor, and option
 * keys. They are protected, so classes in this package and subclasses can read them.
 */
package kd.fi.gl.formplugin;

/**
 *定义总账常量
 */
public class FPFormConstant {
    /**
     * The synchronous and asynchronous forms of an operation use different keys, e.g.
     * "glcreatevoucher" versus "createvoucher".
     */
    protected static final String OP_GLCREATEVOUCHER = "glcreatevoucher";
    protected static final String OP_GLCREATEVOUCHER_ASYN = "createvoucher";
    protected static final String OP_QUERYVOUCHER = "queryvoucher";
    protected static final String OP_GLMERGEVOUCHER = "glmergevoucher";
    protected static final String OP_MERGEVOUCHER_ASYN = "mergevoucherasyn";
    protected static final String OP_SCHEME_SAVE = "save";

    protected static final String GL_CREATEVOUCHERPROGRESS = "gl_createvoucherprogress";
    protected static final String GL_ADJUSTEXCHANGERATE = "gl_adjustexchangerate";
    protected static final String GL_TRANSPLPROGRAM = "gl_transplprogram";

    /**
     * FinalProcessing compares action ids against the literals "openedperiod-closecallback" and
     * "createvoucher" rather than these constants, so the values must stay equal.
     */
    protected static final String CALL_BACK_OPENEDPERIOD = "openedperiod-closecallback";
    protected static final String CALL_BACK_OPENEDPERIOD_ASYN = "openedperiod-closecallback-asyc";
    protected static final String CALL_BACK_VOUCHER = "voucherback";

    /**
     * These keys hold the same values as the Key_ fields of FinalProcessAssgrpEdit.
     */
    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String ASSGRP_ROW = "assgrprow";
    protected static final String FIELD_NAME = "fieldname";
    protected static final String VALUE = "value";
    protected static final String TXTVAL = "txtval";
    protected static final String SELECTIDS = "selectIds";

    protected static final String FP_ENTITY = "fp_entity";
    protected static final String FP_OPTION = "fp_option";
    protected static final String FP_BATCH_SIZE = "fp_batch_count";
}
