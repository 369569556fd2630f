/*
 * Reacts to a change of the main cash flow item on a voucher entry by filling that item's assist
 * values from the entry's account assist values. It acts only when the org enables taking values
 * from account flex values, the new value is an item with isassist set, and the current row has a
 * non-blank assgrp value. In that case it maps the account values onto the flex fields of the
 * item's assist types and saves them as flex data. It then writes the new id into the header
 * mcfassgrp and the row's maincfassgrp, in both model and control. If any of these conditions
 * fails, it returns without changing anything.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.FlexEdit;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.assistitem.AssgrpMappingParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.FlexUtils;

public class MainCfItemChangedService implements IVoucherPropertyChangeService {

    /**
     * The service is looked up on every call rather than held in a field.
     */
    private ICashFlowFlexService getFlexService() {
        return GLServiceFactory.getService(ICashFlowFlexService.class);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache) {
        // This form targets the entries grid.
        propertyChanged(args, voucherEditView, voucherEditModel, cache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache, String entryName) {
        // Cast to a primitive long, so the voucher must already have an org id.
        long orgId = (long)voucherEditModel.getValue(GLField.id_("org"));
        if (!getFlexService().isGetFromAccountFlexValueEnable(orgId)) {
            return;
        }
        // Only the first change in the change set is examined.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject mainCFItem = (DynamicObject) newValue;
        if (!mainCFItem.getBoolean("isassist")) {
            return;
        }

        // The current row of the given grid supplies the assist values and receives maincfassgrp.
        int rowIndex = voucherEditModel.getEntryCurrentRowIndex(entryName);
        //获取辅助核算项
        DynamicObject assgrpDO = (DynamicObject) voucherEditModel.getValue("assgrp", rowIndex);
        if (Objects.isNull(assgrpDO)) {
            return;
        }
        String jsonValue = assgrpDO.getString("value");
        if (StringUtils.isBlank(jsonValue)) {
            return;
        }
        //现金流量项目辅助核算类型
        DynamicObjectCollection assistEntry = mainCFItem.getDynamicObjectCollection("assistentry");
        // One assist type id per assistentry row; an item with no assist types ends here.
        List<Long> assistTypeIds = assistEntry.stream().map(x->x.getLong(GLField.id_("asstypeid"))).collect(Collectors.toList());
        if (assistTypeIds.isEmpty()) {
            return;
        }
        // The set drops duplicate flex field names among the assist types.
        Set<String> mainCfItemFlexFields = new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIds).values());
        // The account's assist values are parsed from JSON into a field-to-value map, then mapped
        // onto the item's flex fields for this org.
        Map<String, Object> accountAssgrpValueMap = SerializationUtils.fromJsonString(jsonValue, Map.class);
        Map<String,Object> mappingValue = AccountItemValueMappingHelper.getMappingValue(new AssgrpMappingParam(accountAssgrpValueMap, mainCfItemFlexFields, orgId));
        Long rebuildAssgrpId = FlexUtils.saveFlexData(mappingValue);
        // A returned id of 0 ends here, leaving both fields unchanged.
        if (rebuildAssgrpId == 0) {
            return;
        }
        //辅助核算
        voucherEditModel.setValue("mcfassgrp", rebuildAssgrpId);
        // The header flex control is updated at index 0, alongside the model value set above.
        FlexEdit flexEdit = voucherEditView.getControl("mcfassgrp");
        flexEdit.setFlexModelValue(rebuildAssgrpId, 0);
        //分录辅助核算
        voucherEditModel.setValue("maincfassgrp", rebuildAssgrpId, rowIndex);
        // The entry flex control is updated at the same rowIndex as the model value.
        FlexEdit entryFlexEdit = voucherEditView.getControl("maincfassgrp");
        entryFlexEdit.setFlexModelValue(rebuildAssgrpId, rowIndex);
    }
}
