/*
 * Blocks disabling any voucher type that an account book still uses as its default voucher type.
 * It gathers the ids of every entity in the batch, runs one query over account books, and maps
 * each referenced type id to an organization name. It then adds an error to each entity whose id
 * appears in that map.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VouvherTypeDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Long> typeIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long typeId = dataEntity.getDataEntity().getLong("id");
            typeIds.add(typeId);
        }
        QFilter voucherTypeFilter = new QFilter("defaultvouchertype", "in", typeIds);
        DynamicObjectCollection quoteVoucherTypes = QueryServiceHelper.query("gl_accountbook", "org.name org,defaultvouchertype", new QFilter[]{voucherTypeFilter});
        Map<Long, String> typeAndOrg = new HashMap<>();
        for (DynamicObject typeQuote : quoteVoucherTypes) {
            // When several account books use the same type, later rows overwrite earlier ones, so
            // the message names only one organization.
            typeAndOrg.put(typeQuote.getLong("defaultvouchertype"), typeQuote.getString("org"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long typeId = dataEntity.getDataEntity().getLong("id");
            if (typeAndOrg.containsKey(typeId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已被 %s 的账簿引用，无法禁用。",
                        "VouvherTypeDisableValidator_0", "fi-gl-opplugin"), typeAndOrg.get(typeId)));
            }
        }

    }
}
