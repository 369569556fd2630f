/*
 * Checks that the transfer-program validator requires at least one transacct row when isdesacct is
 * set. When a bill number is present the message is prefixed with it, otherwise a plain message is
 * used.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class TransPLProgramValidatorTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_transplprogram");

    /**
     * Adds one transfer account row only when withAccount is true; the row's content is left
     * empty.
     */
    private static DynamicObject program(long id, String billno, boolean designated, boolean withAccount) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("billno", billno);
        o.set("isdesacct", designated);
        if (withAccount) {
            o.getDynamicObjectCollection("transacct").addNew();
        }
        return o;
    }

    @Test
    void aDesignatedAccountSchemeNeedsItsTransferAccounts() {
        // The four rows cover: designated with a number but no account, designated with a blank
        // number, designated with an account, and not designated without an account.
        OperationResult result = new OperationRunner("save", TYPE, null).addValidator(new TransPLProgramValidator())
                .execute(new DynamicObject[] {program(1L, "P1", true, false), program(2L, " ", true, false),
                        program(3L, "P3", true, true), program(4L, "P4", false, false)});

        Map<Object, String> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.put(info.getPkValue(), info.getMessage());
        }
        // Row 1's message starts with "P1". Row 2's billno " " gets the unprefixed message, so a
        // blank number is treated as no number. Row 4 passes without accounts because it is not
        // designated.
        assertEquals(Map.of(1L, "P1：请填写“结转科目”", 2L, "请填写结转科目。"), errors);
        assertEquals(List.of(3L, 4L), result.getSuccessPkIds());
    }
}
