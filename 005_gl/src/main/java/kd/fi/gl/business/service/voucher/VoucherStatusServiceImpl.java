/*
 * Returns the ids, from a given collection, of vouchers whose ischeck field equals "c". The ids
 * are sent to the voucher query service in batches of 1000, asking only for the id column. Results
 * from every batch are merged into one set.
 */
package kd.fi.gl.business.service.voucher;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.interfaces.service.voucher.IVoucherStatusService;
import kd.fi.gl.util.iter.SplitIterator;

public class VoucherStatusServiceImpl implements IVoucherStatusService {
    
    protected IVoucherQueryService getQueryService(){
        return GLServiceFactory.getService(IVoucherQueryService.class);
    }

    @Override
    public Set<Long> getCheckedVoucherIds(Collection<Long> voucherIds) {
        // Null or empty input returns a new empty set without querying.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return new HashSet<>(1);
        }
        SplitIterator<Long> splitIterator = new SplitIterator<>(voucherIds.iterator(), 1000);
        Set<Long> results = new HashSet<>(16);
        while (splitIterator.hasNext()) {
            try (DataSet vouchers =
                getQueryService()
                    .queryByIds(new HashSet<>(splitIterator.next()), new QFilter("ischeck", "=", "c").toArray(),
                        "id", null)) {
                for (Row row : vouchers) {
                    // Column 0 is id, the only field selected.
                    results.add(row.getLong(0));
                }
            }
        }
        return results;
    }

}
