/*
 * Checks that getCheckedVoucherIds returns, out of the ids it is given, only those vouchers saved
 * with ischeck "c". The cases cover an unknown id, an empty list and a list of 2,500 ids. Each
 * test starts from an empty store and seeds its vouchers through ORM.storeSave.
 */
package kd.fi.gl.service.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

class VoucherStatusMServiceImplTest {

    private final VoucherStatusMService service = new VoucherStatusMServiceImpl();

    private static void voucher(long id, String isCheck) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        o.set("id", id);
        o.set("ischeck", isCheck);
        ORM.storeSave(o);
    }

    @BeforeEach
    void clear() {
        // Clearing before each test keeps the vouchers seeded by one test out of the other test's
        // results.
        ORM.storeClear();
    }

    @Test
    void returnsOnlyTheCheckedVouchersAmongTheGivenIds() {
        voucher(1L, "c");
        voucher(2L, "a");
        voucher(3L, "c");
        voucher(4L, "c");

        // Voucher 2 is not "c" and id 99 was never saved, so only 1 and 3 come back. Voucher 4 is
        // "c" but is not asked for.
        assertEquals(Set.of(1L, 3L), service.getCheckedVoucherIds(List.of(1L, 2L, 3L, 99L)));
        assertEquals(Set.of(), service.getCheckedVoucherIds(List.of()));
    }

    @Test
    void looksUpMoreThanOneThousandIdsInChunks() {
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 2500; id++) {
            // Even ids are saved as "c", so 1,250 of the 2,500 ids are expected back.
            voucher(id, id % 2 == 0 ? "c" : "a");
            ids.add(id);
        }

        Set<Long> expected = LongStream.rangeClosed(1, 2500).filter(i -> i % 2 == 0).boxed().collect(Collectors.toSet());
        assertEquals(expected, service.getCheckedVoucherIds(ids));
    }
}
