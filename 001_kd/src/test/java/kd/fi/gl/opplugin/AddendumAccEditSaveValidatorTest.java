/*
 * Saves gl_accedit settings through an OperationRunner with AddendumAccEditSaveValidator and
 * expects a refusal whenever one account is mapped under two cash flow supplementary items. In the
 * first test the setting is refused, nothing is stored, and it saves once the second row is
 * removed. The second test shows that both settings of a batch are refused, each with its own
 * message.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class AddendumAccEditSaveValidatorTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static DynamicObject named(String entity, long id, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("name", name);
        return o;
    }

    /**
     * Builds one entry row: the supplementary item plus a multi-value accounts collection holding
     * the single account under fbasedataid.
     */
    private static DynamicObject mapping(DynamicObject suppItem, DynamicObject account) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
        row.set("suppitem", suppItem);
        DynamicObjectCollection accounts = new DynamicObjectCollection(new DynamicObjectType("accounts"), row);
        accounts.addNew().set("fbasedataid", account);
        row.set("accounts", accounts);
        return row;
    }

    @Test
    void accountSettingIsSavedOnlyWhenNoAccountMapsToTwoItems() {
        DynamicObject cash = named("bd_accountview", 1001L, "cash");
        DynamicObject accedit = named("gl_accedit", 700L, "setting");
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), accedit);
        rows.add(mapping(named("gl_cashflowitem", 31L, "opening"), cash));
        rows.add(mapping(named("gl_cashflowitem", 32L, "closing"), cash)); // the same account a second time
        accedit.set("entryentity", rows);
        // The action stores the first data entity. It runs only once validation lets the setting
        // through, which the empty store after the refusal confirms.
        OperationRunner save = new OperationRunner("save", EntityMetadataCache.getDataEntityType("gl_accedit"), null)
                .addValidator(new AddendumAccEditSaveValidator()).setAction(os -> ORM.storeSave(os[0]));

        OperationResult refused = save.execute(new DynamicObject[] {accedit});
        // The message names the account first, then both items in row order.
        assertEquals("科目“cash”不能对应多个补充资料“opening”、“closing”。",
                refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(ORM.storeLoad("gl_accedit", null).isEmpty());

        // With one row left, cash maps to a single item and the same setting saves.
        rows.remove(1);
        assertTrue(save.execute(new DynamicObject[] {accedit}).isSuccess());
        assertEquals(1, ORM.storeLoad("gl_accedit", null).size());
    }

    @Test
    void everySettingOfABatchIsChecked() {
        DynamicObject[] settings = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject cash = named("bd_accountview", 1001L + i, "cash" + i);
            settings[i] = named("gl_accedit", 701L + i, "setting" + i);
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), settings[i]);
            rows.add(mapping(named("gl_cashflowitem", 31L, "opening"), cash));
            rows.add(mapping(named("gl_cashflowitem", 32L, "closing"), cash));
            settings[i].set("entryentity", rows);
        }
        // No action is set here; only the validator's verdict for each setting matters.
        OperationResult refused = new OperationRunner("save", EntityMetadataCache.getDataEntityType("gl_accedit"), null)
                .addValidator(new AddendumAccEditSaveValidator()).execute(settings);
        // Two messages and no successes show that the second setting is still checked after the
        // first is refused.
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertTrue(refused.getSuccessPkIds().isEmpty());
    }
}
