/*
 * Checks that deleting vouchers is refused only for one whose notice the partner org already used
 * to generate a voucher. Set-up registers Dap as the IDAPService implementation through
 * GLServiceFactory. It also creates t_gl_acnotice linking notices 27301, 27302 and 27303 to
 * vouchers 1, 2 and 3, and stores book 100 with period 202405 as current. Tear-down registers
 * DAPServiceImpl again and drops the table. The shared voucher metadata gets org_id and sourcetype
 * only when they are absent, so vouchers built in memory can carry a source type.
 */
package kd.fi.gl.voucher.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.ORM;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.dap.DAPServiceImpl;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.voucher.opplugin.VoucherDeleteOp;

class VoucherNoticeValidatorTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");
    static {
        // The guard keeps the shared cached type from getting a second copy of the property when
        // this class loads after another has added it.
        if (TYPE.getProperty("org_id") == null) {
            TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        }
        if (TYPE.getProperty("sourcetype") == null) {
            TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
        }
    }

    /** Event accounting (external): the partner org generated a voucher from notice 27301 only. */
    public static class Dap implements IDAPService {
        @Override
        public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> vchIds) {
            // No relations are found by voucher id.
            return new BillToVchRelationDto();
        }

        @Override
        public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
            BillToVchRelationDto dto = new BillToVchRelationDto();
            // For bill type gl_acnotice, each of 27301 and 27303 that is asked about is reported
            // as linked to voucher 27999.
            for (long notice : new long[] {27301L, 27303L}) {
                if ("gl_acnotice".equals(billType) && billIds.contains(notice)) {
                    dto.add(notice, billType, 27999L);
                }
            }
            return dto;
        }

        @Override
        public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Set<Long> vchIds) {
            return new BillToVchRelationDto();
        }
    }

    /**
     * Only an id is set; delete's data beyond these stubs comes from the stored book.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject voucher(long id, String sourceType) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("book", ref("gl_accountbook", 100L));
        v.set("period", ref("bd_period", 202405L));
        v.set("billstatus", "A");
        v.set("ispost", false);
        v.set("ischeck", "a");
        v.set("sourcetype", sourceType);
        return v;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        ThreadCache.clear();
        // The service is looked up by the interface's simple name, so this replaces the real
        // implementation until tear-down.
        GLServiceFactory.putService(IDAPService.class.getSimpleName(), Dap.class.getName());
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_acnotice");
        DB.execute(DBRoute.of("fi"), "create table t_gl_acnotice (fid bigint, fvoucherid bigint)");
        // Notice 27301 belongs to voucher 1, 27302 to 2 and 27303 to 3.
        DB.execute(DBRoute.of("fi"), "insert into t_gl_acnotice values (27301, 1), (27302, 2), (27303, 3)");
        DynamicObject book = ref("gl_accountbook", 100L);
        book.set("curperiod", ref("bd_period", 202405L));
        book.set("enable", "1");
        ORM.storeSave(book);
    }

    @AfterEach
    void tearDown() {
        GLServiceFactory.putService(IDAPService.class.getSimpleName(), DAPServiceImpl.class.getName());
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_acnotice");
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void deleteIsRefusedOnlyWhereThePartnerAlreadyGeneratedFromTheNotice() {
        // 1: its notice was used by the partner org; 2: its notice was not; 3: same as 1 but source type 1 never sends notices
        OperationResult result = OperationRunner.run("delete", TYPE,
                new DynamicObject[] {voucher(1L, "0"), voucher(2L, "0"), voucher(3L, "1")}, null, new VoucherDeleteOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Messages with no primary key are left out, so the map holds only per-voucher
            // refusals.
            if (info.getPkValue() != null) {
                messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
            }
        }
        // Only voucher 1 is refused. Notice 27302 of voucher 2 is not reported by Dap, and voucher
        // 3 has source type "1" although Dap reports its notice 27303. The operation name "delete"
        // appears inside the message.
        assertEquals(Map.of(1L, "存在“往来通知单”已被对方组织生成凭证，不能delete。"), messages);
    }
}
