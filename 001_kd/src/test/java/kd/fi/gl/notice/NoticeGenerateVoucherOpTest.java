/*
 * Runs the generatevoucher operation with NoticeGenerateVoucherOp on four stored notices while
 * GLServiceFactory hands out the Dap stub as the IDAPService; only 27105 is expected to pass.
 * 27101 is refused for its notice type 1 and 27102 for its check status 1. 27104 is refused
 * because the stub reports its voucher 900 as generated from notice 27103. Only the first six
 * characters of each message are compared.
 */
package kd.fi.gl.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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

class NoticeGenerateVoucherOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_acnotice");

    /** Event accounting (external): voucher 900 was generated from notice 27103. */
    public static class Dap implements IDAPService {
        @Override
        public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> vchIds) {
            return new BillToVchRelationDto();
        }

        @Override
        public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
            return new BillToVchRelationDto();
        }

        @Override
        public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Set<Long> vchIds) {
            BillToVchRelationDto dto = new BillToVchRelationDto();
            // Only this lookup answers: it links voucher 900 to bill 27103, while the two other
            // lookups always return an empty relation.
            if ("gl_acnotice".equals(billType) && vchIds.contains(900L)) {
                dto.add(27103L, billType, 900L);
            }
            return dto;
        }
    }

    /**
     * Stores the notice and returns the stored object. The five notices differ only in these
     * fields, which is what separates the refused cases from the passing one.
     */
    private static DynamicObject notice(long id, String type, String check, long voucher, long receiveOrg, long sendOrg) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("noticetype", type);
        o.set("checkstatus", check);
        o.set("voucher", voucher);
        o.set("receiveorg", receiveOrg);
        o.set("sendorg", sendOrg);
        return ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // The stub is registered under the interface's simple name, so the operation gets it.
        // tearDown puts DAPServiceImpl back so later tests get the real service.
        GLServiceFactory.putService(IDAPService.class.getSimpleName(), Dap.class.getName());
    }

    @AfterEach
    void tearDown() {
        GLServiceFactory.putService(IDAPService.class.getSimpleName(), DAPServiceImpl.class.getName());
        ORM.storeClear();
    }

    @Test
    void sendReconciledAndLoopBackNoticesAreRefused() {
        DynamicObject send = notice(27101L, "1", "0", 0L, 10L, 20L);
        DynamicObject reconciled = notice(27102L, "2", "1", 0L, 10L, 20L);
        // 27103 is stored but not passed to the operation; it exists only as the source of voucher
        // 900. Its receiver and sender are swapped compared with the other notices.
        notice(27103L, "2", "0", 0L, 20L, 10L);
        DynamicObject loopBack = notice(27104L, "2", "0", 900L, 10L, 20L);
        DynamicObject ok = notice(27105L, "2", "0", 901L, 10L, 20L);

        OperationResult result = OperationRunner.run("generatevoucher", TYPE,
                new DynamicObject[] {send, reconciled, loopBack, ok}, OperateOption.create(),
                new NoticeGenerateVoucherOp());

        assertEquals(List.of(27105L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(i -> i.getPkValue() + ":" + i.getMessage().substring(0, 6)).collect(Collectors.toList());
        assertEquals(List.of("27101:通知单类型为", "27102:通知单类型为", "27104:该“通知单”"), messages);
    }
}
