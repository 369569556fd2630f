/*
 * Runs a save through the voucher log plugin and checks that it writes one business log entry only
 * for a voucher loaded from the store whose number changed. That entry carries the new number and
 * names the old one in its description. The shared metadata gets a billno property. loaded stores
 * a copy and returns an instance marked as loaded and clean, so only later edits count as changes.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.log.LogServiceHelper;

class VoucherLogPluginTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");
    static {
        TYPE.addProperty(new DynamicSimpleProperty("billno", String.class, null));
    }

    private static DynamicObject voucher(long id, String billno) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("billno", billno);
        return v;
    }

    private static DynamicObject loaded(long id, String billno) {
        ORM.storeSave(voucher(id, billno));
        DynamicObject v = voucher(id, billno);
        v.getDataEntityState().setFromDatabase(true);
        // Clearing dirty flags means only the billno set afterwards marks a change; voucher 2
        // stays clean.
        v.getDataEntityState().setDirty(false);
        return v;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void savingLogsOnlyTheStoredVouchersWhoseNumberChanged() {
        DynamicObject renumbered = loaded(1L, "记-001");
        renumbered.set("billno", "记-005");
        DynamicObject unchanged = loaded(2L, "记-002");
        // Voucher 3 is neither stored nor marked loaded, so it counts as new and must not be
        // logged.
        DynamicObject created = voucher(3L, "记-003");
        // Logs from earlier tests are counted first and skipped, so only entries from this save
        // are compared.
        int before = LogServiceHelper.getLogs().size();

        OperationResult result = new OperationRunner("save", TYPE, null).addPlugIn(new VoucherLogPlugin())
                .setAction(vs -> { for (DynamicObject v : vs) { ORM.storeSave(v); } })
                .execute(new DynamicObject[] {renumbered, unchanged, created});

        assertTrue(result.isSuccess());
        // Formats each new entry as object id, new billno and description for a single list
        // comparison.
        List<String> logs = LogServiceHelper.getLogs().subList(before, LogServiceHelper.getLogs().size()).stream()
                .map(l -> l.getBizObjID() + " " + l.getModifyBillNo() + " " + l.getOpDescription())
                .collect(Collectors.toList());
        assertEquals(List.of("gl_voucher 记-005 变更前凭证号：记-001。"), logs);
    }
}
