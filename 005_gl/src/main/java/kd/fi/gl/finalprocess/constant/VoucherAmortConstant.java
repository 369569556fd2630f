package kd.fi.gl.finalprocess.constant;

/**
 * Constants of the voucher amortization scheme (gl_voucheramortscheme).
 */
public class VoucherAmortConstant {

    /**
     * Holds only nested types and is never instantiated.
     */
    private VoucherAmortConstant() {
    }

    /**
     * How a destination account row (destaccounts.desttype) takes its share: by ratio or by a fixed
     * amount.
     */
    public enum DestType {
        /**
         * These values are the codes stored in desttype.
         */
        RATIO("1"),
        AMOUNT("2");

        private final String value;

        DestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
