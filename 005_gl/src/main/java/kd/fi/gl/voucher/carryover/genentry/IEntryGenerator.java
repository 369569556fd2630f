package kd.fi.gl.voucher.carryover.genentry;

import java.util.Map;

import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.common.VoucherInfo;

/**
 * Generates the entries of one source (a balance to carry over, an amortization plan …) into the
 * voucher being built.
 */
public interface IEntryGenerator {

    /**
     * Binds the generator to its source; the parameters are named by each generator. Returns
     * itself.
     */
    IEntryGenerator build(Map<String, Object> paramMap);

    /**
     * Adds this source's entries to voucherInfo, so build must run first.
     */
    void generateEntry(VoucherInfo voucherInfo);

    /**
     * Works out the exchange rates of the generated entries.
     */
    IRateCalculator getRateCalculator();
}
