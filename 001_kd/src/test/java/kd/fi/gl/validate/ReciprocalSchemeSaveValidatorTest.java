/*
 * Checks the reciprocal scheme save validator. It refuses a scheme whose number already exists in
 * the same use org, and one that overlaps a stored scheme that has no accounts or currencies. A
 * scheme that passes has its status set to "C". Each test starts and ends with an empty store.
 */
package kd.fi.gl.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class ReciprocalSchemeSaveValidatorTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_reciprocal_scheme");

    private static DynamicObject ref(String entity, long id, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("name", name);
        return o;
    }

    /**
     * Every scheme is in org 10 "Org A" with account table 6 and status "A". Only the id, number
     * and write-off way vary.
     */
    private static DynamicObject scheme(long id, String number, String writeoffWay) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("number", number);
        o.set("name", "Scheme " + number);
        o.set("verifiorder", "1");
        o.set("writeoffway", writeoffWay);
        o.set("useorg", ref("bos_org", 10L, "Org A"));
        o.set("accounttable", ref("bd_accounttable", 6L, "Table"));
        o.set("status", "A");
        return o;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void aNumberAlreadyUsedInTheOrgIsRefused() {
        // Stored scheme S1 uses write-off way "2".
        ORM.storeSave(scheme(1L, "S1", "2"));
        DynamicObject duplicate = scheme(2L, "S1", "1");
        // Against the stored way "2" scheme, fresh S2 with way "1" draws no overlap message.
        DynamicObject fresh = scheme(3L, "S2", "1");

        OperationResult result = new OperationRunner("save", TYPE, null)
                .addValidator(new ReciprocalSchemeSaveValidator()).execute(new DynamicObject[] {duplicate, fresh});

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        // The duplicate is refused although its way differs from the stored one. The message names
        // the number S1 and the use org's name "Org A".
        assertEquals(Map.of(2L, "编号为S1的核销方案已在Org A组织中存在。"), messages);
        assertEquals(List.of(3L), result.getSuccessPkIds());
        // The passing row's status has changed from "A" to "C".
        assertEquals("C", fresh.getString("status"));
    }

    @Test
    void aSchemeOverlappingOneWithoutAccountsIsRefusedByName() {
        ORM.storeSave(scheme(1L, "S1", "1")); // no accounts, no currencies
        DynamicObject overlapping = scheme(2L, "S2", "1");

        // The overlapping scheme shares org, table and way "1" with stored S1.
        OperationResult result = new OperationRunner("save", TYPE, null)
                .addValidator(new ReciprocalSchemeSaveValidator()).execute(new DynamicObject[] {overlapping});

        // The refusal names the stored scheme by its name, "Scheme S1", not by its number.
        assertEquals(List.of("已经存在Scheme S1方案中，不能保存。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
    }
}
