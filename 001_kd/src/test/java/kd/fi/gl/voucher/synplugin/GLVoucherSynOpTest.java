/*
 * Runs the GLVoucherSynOp save plug-in on gl_voucher_syn rows whose header and entry fields hold
 * plain numbers, with reference data stored afresh before each test. The first test checks a row
 * that resolves fully: it passes, its references become JSON objects holding the number and an
 * empty unit becomes null. Of its three sub-entries only the Customer one lands in the auxiliary
 * info, keyed by the stored auxiliary type's name. The second test sends five rows, each with one
 * unknown or missing reference, and expects one message per row in batch order and no success.
 */
package kd.fi.gl.voucher.synplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class GLVoucherSynOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher_syn");

    private static void saved(String entity, long id, String number, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("number", number);
        o.set("name", name);
        ORM.storeSave(o);
    }

    /**
     * Every row gets id 1 and one entry, so a batch must reassign ids.
     */
    private static DynamicObject synced(String org, String bookType, String voucherType, String account, String currency) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", 1L);
        v.set("org", org);
        v.set("booktype", bookType);
        v.set("vouchertype", voucherType);
        DynamicObject entry = v.getDynamicObjectCollection("entryentity").addNew();
        entry.set("accountinfo", account);
        entry.set("currencyinfo", currency);
        return v;
    }

    private static OperationResult run(DynamicObject v) {
        // The plug-in is given without operation options (null).
        return OperationRunner.run("save", TYPE, new DynamicObject[] {v}, null, new GLVoucherSynOp());
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        saved("bos_org", 1L, "100", "总部");
        saved("bd_accountbookstype", 2L, "01", "主账簿");
        saved("gl_vouchertype", 3L, "记", "记账凭证");
        saved("bd_accountview", 4L, "1001", "库存现金");
        saved("bd_currency", 5L, "CNY", "人民币");
        // Auxiliary type number "0001", which the sub-entries' keys refer to.
        saved("bd_asstacttype", 6L, "0001", "客户");
    }

    @Test
    void aSyncedVoucherHasItsNumbersTurnedIntoReferences() {
        DynamicObject v = synced("100", "01", "记", "1001", "CNY");
        DynamicObject entry = v.getDynamicObjectCollection("entryentity").get(0);
        entry.set("measureunitinfo", "");
        // Each triple is type, key and value. Only the Customer one shows up in assgrpinfo, under
        // the stored type's name, though Company has the same key.
        for (String[] kv : new String[][] {{"Company", "0001", "X"}, {"Customer", "0001", "C01"}, {"Other", "9999", "Y"}}) {
            DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("type", kv[0]);
            sub.set("key", kv[1]);
            sub.set("value", kv[2]);
        }

        assertTrue(run(v).isSuccess());
        // E.g. org "100" is rewritten as {"number":"100"}; String.valueOf lets the stored value be
        // parsed whatever its Java type.
        assertEquals(Map.of("number", "100"), JSON.parseObject(String.valueOf(v.get("org"))));
        assertEquals(Map.of("number", "记"), JSON.parseObject(String.valueOf(v.get("vouchertype"))));
        assertEquals(Map.of("number", "CNY"), JSON.parseObject(String.valueOf(entry.get("currencyinfo"))));
        assertNull(entry.get("measureunitinfo"));
        assertEquals(Map.of("客户", Map.of("number", "C01")), JSON.parseObject(String.valueOf(entry.get("assgrpinfo"))));
    }

    @Test
    void eachVoucherNamingAnUnknownReferenceIsRefusedInABatch() {
        // One message per row, in the same order as the rows: org, book type, voucher type,
        // account, currency.
        List<String> messages = List.of("组织为空或者找不到数据。", "账簿类型为空或者找不到数据。", "凭证类型为空或者找不到数据。",
                "会计科目为空或者找不到数据。", "币种为空或者找不到数据。");
        // Each row differs from a valid one in one field: org "999", book type "99", no voucher
        // type, account "9999", and currency "USD", which is never stored.
        DynamicObject[] batch = {synced("999", "01", "记", "1001", "CNY"), synced("100", "99", "记", "1001", "CNY"),
                synced("100", "01", null, "1001", "CNY"), synced("100", "01", "记", "9999", "CNY"),
                synced("100", "01", "记", "1001", "USD")};
        for (int i = 0; i < batch.length; i++) {
            // Distinct ids 1 to 5 keep the results of the rows apart.
            batch[i].set("id", i + 1L);
        }
        OperationResult result = OperationRunner.run("save", TYPE, batch, null, new GLVoucherSynOp());
        assertEquals(messages, result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList()));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
