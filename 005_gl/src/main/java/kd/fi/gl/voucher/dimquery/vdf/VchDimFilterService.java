package kd.fi.gl.voucher.dimquery.vdf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.vo.SimpleFilter;

/**
 * <p>凭证维度多版本查询语句转换服务</p>
 * Turns a voucher query condition on one dimension (e.g. the account, which has versions) into a
 * condition on the balance tables, so a query by balance dimensions finds every version.
 */
public abstract class VchDimFilterService {

    /**
     * Must not be null. The service lookups call equals and endsWith on it.
     */
    private final String vchDim;

    protected VchDimFilterService(String vchDim) {
        this.vchDim = vchDim;
    }

    /**
     * The voucher field this service converts, e.g. "entries.account.masterid".
     */
    public String getVchDim() {
        return vchDim;
    }

    /**
     * Whether a query grouped by these voucher dimensions needs the balance filter added.
     */
    public abstract boolean isExtFilter(List<String> vchQueryDims);

    /**
     * The balance-table condition matching the voucher condition on this dimension.
     */
    public abstract Optional<QFilter> getBalDimFilter(VDFContext context, SimpleFilter oriVchFilter);

    /**
     * All conversion services.
     */
    public static List<VchDimFilterService> getServices() {
        // Builds a new list on every call. AccountVDF is the only service, and callers cannot
        // change the list.
        List<VchDimFilterService> services = new ArrayList<>(1);
        services.add(new AccountVDF());
        return Collections.unmodifiableList(services);
    }

    /**
     * The service of the voucher dimension, if any.
     */
    public static Optional<VchDimFilterService> getService(String vchDim) {
        // Matches the voucher field exactly, unlike the ".masterid" suffix match used when
        // building balance filters.
        return getServices().stream().filter(s -> s.getVchDim().equals(vchDim)).findFirst();
    }

    /**
     * What a conversion needs to know of the query: the account table and the voucher dimensions
     * queried.
     */
    public static class VDFContext {

        private final Long accountTableId;

        private final List<String> vchQueryDims;

        private VDFContext(Long accountTableId, List<String> vchQueryDims) {
            this.accountTableId = accountTableId;
            // A null dimension list becomes an empty list. Any other list is kept as given, not
            // copied.
            this.vchQueryDims = vchQueryDims == null ? Collections.emptyList() : vchQueryDims;
        }

        /**
         * The only way to build a context, since the constructor is private.
         */
        public static VDFContext createByVch(Long accountTableId, List<String> vchQueryDims) {
            return new VDFContext(accountTableId, vchQueryDims);
        }

        public Long getAccountTableId() {
            return accountTableId;
        }

        public List<String> getVchQueryDims() {
            return vchQueryDims;
        }
    }
}
