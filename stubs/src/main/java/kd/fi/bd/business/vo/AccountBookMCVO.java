// Stand-in for the platform type kd.fi.bd.business.vo.AccountBookMCVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;

public class AccountBookMCVO implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Info implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String configNumber;
        private final long currencyId;
        private final long exRateTableId;

        public Info(String configNumber, long currencyId, long exRateTableId) {
            this.configNumber = configNumber;
            this.currencyId = currencyId;
            this.exRateTableId = exRateTableId;
        }

        public String getConfigNumber() {
            return configNumber;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public long getExRateTableId() {
            return exRateTableId;
        }
    }
}
