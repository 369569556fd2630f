package kd.fi.gl.model.schema.synvoucher;

import kd.fi.gl.model.schema.VoucherSchema;

/**
 * Data model of the voucher synchronization to other books: the voucher itself, and the operation
 * options the synchronization reads.
 */
public class SynVoucherSchema extends VoucherSchema {

    /**
     * One shared instance. The option variable is a final field, so all callers read the same
     * name.
     */
    public static final SynVoucherSchema INSTANCE = new SynVoucherSchema();

    /**
     * Set when the synchronization runs right after an audit or a post, not on a user's request.
     */
    public final OptionVariable Option_RealTime = new OptionVariable("Option_RealTime");

    /**
     * A variable of the operation option, named as the option stores it.
     */
    public static final class OptionVariable {

        private final String name;

        /**
         * Package-private, so new option variables can only be declared within this package.
         */
        OptionVariable(String name) {
            this.name = name;
        }

        /**
         * The name exactly as the operation option stores it.
         */
        public String toTypeName() {
            return name;
        }
    }
}
