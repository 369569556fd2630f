/*
 * Maps voucher line keys to write-off balances and creates a balance on first access.
 */
package kd.fi.gl.voucher.writeoff;

import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.map.VoucherEntryMap;

public class WriteOffBalanceMap extends VoucherEntryMap<IVoucherEntryPK, WriteOffBalance> {
    public Map<Integer, WriteOffBalance> getEntrySeqValueMap() {
        // When two keys share a seq, the later one in iteration order replaces the earlier.
        return entrySet().stream().collect(Collectors.toMap(x -> x.getKey().getSeq(), Map.Entry::getValue, (o,n) -> n));
    }

    @Override
    public WriteOffBalance get(Object key) {
        // A missing key gets a new WriteOffBalance stored under it, so this get never returns
        // null; a key that is not an IVoucherEntryPK fails the cast.
        WriteOffBalance balance = super.get(key);
        if(balance == null) {
            balance = new WriteOffBalance();
            this.put((IVoucherEntryPK) key, balance);
        }
        return balance;
    }
}
