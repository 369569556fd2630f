/*
 * Runs the voucher save plug-in through an OperationRunner against the in-memory ORM store and
 * checks which vouchers it refuses and with what message. The first test puts a voucher id in the
 * thread-cache set under "voucherLoopRepeatIds". It expects the save to fail, the key to be
 * removed and nothing to be stored. The second test builds a bill type with entries and reference
 * fields, stores two status-bound code rules and an already numbered voucher, and expects a draft
 * to get through numbering and stop at the entry check. Tear-down drops the application tables and
 * clears both shared static stores after every test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

class VoucherSaveOpTest {
    /**
     * The registered voucher metadata, used only by the first test; the second test builds its own
     * bill type with entries.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    @AfterEach
    void tearDown() throws java.io.IOException {
        // The drop statements use "if exists", so this is harmless after the first test, which
        // never creates the tables.
        VoucherSubmitOpTest.tables(false);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void saveRefusesAVoucherTheCodeRuleCouldNotNumber() {
        // Voucher 1 goes into the id set that the save reads from the thread cache; the expected
        // message and the test name tie membership to a voucher the code rule could not number.
        Set<Long> repeat = new HashSet<>();
        repeat.add(1L);
        ThreadCache.put("voucherLoopRepeatIds", repeat);
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", 1L);
        v.set("billno", "0001");

        // The action stores only rows[0], which is enough for this one-voucher batch; the final
        // assertion shows it is not reached for a refused voucher.
        OperationResult result = new OperationRunner("save", TYPE, null).addPlugIn(new VoucherSaveOp())
                .setAction(rows -> ORM.storeSave(rows[0]))
                .execute(new DynamicObject[] {v});

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // The whole error list is the failure message, so an unexpected extra error is shown in
        // full.
        assertEquals(1, errors.size(), String.valueOf(errors));
        assertEquals("重复执行“50”次仍未找到符合要求的编码，“编码规则”最大号设置异常，请联系管理员。", errors.get(0).getMessage());
        // A refusal leaves no success id, removes the cache key and leaves id 1 absent from the
        // store.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(!ThreadCache.exists("voucherLoopRepeatIds"));
        assertTrue(ORM.storeGet("gl_voucher", 1L) == null);
    }

    /**
     * Fields come as alternating name/value pairs, e.g. stored("bos_org", 1L, "number", "O1") sets
     * id 1 and number "O1"; an odd count throws on fields[i + 1]. Returns whatever storeSave
     * returns.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /** A code rule of vouchers for one status, numbering with a 4-digit sequence. */
    private static void rule(long id, String status) {
        DynamicObject rule = stored("bos_coderule", id, "bizobjectid", "gl_voucher");
        DynamicObject part = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule_entry"));
        part.set("seq", 1);
        part.set("attributetype", "16");
        part.set("length", 4);
        rule.getDynamicObjectCollection("ruleentry").add(part);
        // The condition binds the rule to vouchers whose billstatus equals the given status, so
        // rules 801 and 802 each cover one status.
        DynamicObject condition = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule_condition"));
        condition.set("propertykey", "billstatus");
        condition.set("comparetype", "=");
        condition.set("propertyvalue", status);
        rule.getDynamicObjectCollection("conditionentry").add(condition);
        // Saved again because stored already saved the header before the child rows were added.
        ORM.storeSave(rule);
    }

    @Test
    void aDraftUnderARuleThatChecksNoUniquenessReachesTheVoucherChecks() throws java.io.IOException {
        // Only this test needs the tables; tear-down drops them again.
        VoucherSubmitOpTest.tables(true);
        BillEntityType type = new BillEntityType("gl_voucher");
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        type.addProperty(new DynamicSimpleProperty("billno", String.class, ""));
        for (String[] ref : new String[][] {{"org", "bos_org"}, {"booktype", "bd_accountbookstype"}, {"period", "bd_period"},
                {"vouchertype", "gl_vouchertype"}, {"book", "gl_accountbook"}}) { // the fields the voucher's numbering groups by
            type.addProperty(new DynamicComplexProperty(ref[0], EntityMetadataCache.getDataEntityType(ref[1])));
        }
        rule(801L, "A"); // drafts: no uniqueness check
        rule(802L, "B");
        stored("gl_voucher", 1L, "billno", "0001", "billstatus", "B");
        DynamicObject draft = new DynamicObject(type);
        draft.set("id", 2L);
        // An empty number leaves the code-rule plug-in a number to assign.
        draft.set("billno", "");
        draft.set("billstatus", "A");
        draft.set("org", stored("bos_org", 1L, "number", "O1"));
        draft.set("booktype", stored("bd_accountbookstype", 9L, "number", "main"));
        // The deprecated Date constructor counts years from 1900 and months from 0, so Date(124,
        // 4, 1) is 1 May 2024 and the period runs to 31 May, which holds the booked date of 21
        // May.
        draft.set("period", stored("bd_period", 202405L, "number", "202405", "begindate", new Date(124, 4, 1), "enddate",
                new Date(124, 4, 31)));
        draft.set("bookeddate", new Date(124, 4, 21));
        draft.set("bizdate", new Date(124, 4, 21));
        draft.set("vouchertype", stored("gl_vouchertype", 5L, "masterid", 5L, "number", "JI"));
        // The book points at the same stored org, book type and period objects as the draft, with
        // a base currency of precision 2.
        draft.set("book", stored("gl_accountbook", 100L, "org", draft.get("org"), "bookstype", draft.get("booktype"),
                "curperiod", draft.get("period"), "enable", true, "basecurrency", stored("bd_currency", 1L, "amtprecision", 2)));

        // Both plug-ins join one save, code rule first in the order added.
        OperationResult result = new OperationRunner("save", type, null).addPlugIn(new VoucherCodeRuleOp())
                .addPlugIn(new VoucherSaveOp()).setAction(rows -> ORM.storeSave(rows[0]))
                .execute(new DynamicObject[] {draft});

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        // The single error is the entry-count message, so numbering raised nothing and the draft,
        // having no entries, stopped at the voucher's own checks.
        assertEquals(1, errors.size(), String.valueOf(errors));
        assertEquals("每张凭证至少应该有一条分录。", errors.get(0).getMessage());
    }
}
