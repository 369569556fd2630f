/*
 * Rejects a save when any account is mapped to more than one supplementary item across the rows of
 * a bill's entry table. Each bill gets its own account-to-item map, and the first clash found
 * reports both item names and stops the check for that bill.
 */
package kd.fi.gl.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddendumAccEditSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        entities:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.getValue("entryentity");
            // Keyed by account id and valued by the first supplementary item seen for that
            // account. It is rebuilt for each bill, so clashes are only found within one bill. The
            // same account listed twice under the same item also counts as a clash, because only
            // the id is compared.
            Map<Long, DynamicObject> map = new HashMap<>();
            for (DynamicObject dyn : entryentity) {
                DynamicObject suppitem = dyn.getDynamicObject("suppitem");
                DynamicObjectCollection accounts = dyn.getDynamicObjectCollection("accounts");
                for (DynamicObject account : accounts) {
                    long accountId = account.getLong("fbasedataid.id");
                    if (map.containsKey(accountId)) {
                        String accountName = account.getString("fbasedataid.name");
                        String suppA = map.get(accountId).getString("name");
                        String suppB = suppitem.getString("name");
                        String msg = String.format(ResManager.loadKDString("科目“%1$s”不能对应多个补充资料“%2$s”、“%3$s”。",
                                "AddendumAccEditSaveValidator_0", "fi-gl-opplugin", new Object[0]), accountName, suppA, suppB);
                        this.addErrorMessage(dataEntity, msg);
                        // Only one error is added per bill; jumping to the labelled outer loop
                        // skips the rest of this bill's rows.
                        continue entities;
                    }
                    map.put(accountId, suppitem);
                }
            }
        }
    }
}
