/*
 * Responds to a change in a voucher entry field by copying the mapped value into the cash-flow
 * main item's assist dimensions on the same row. It does this only when the org's get-from-account
 * switch is on. It reads the row's maincfitem, turns its assist types into flex field names, and
 * merges the existing maincfassgrp values with the values mapped from the changed property. The
 * merged map is saved as new flex data, and the returned id is written back to the row. That id
 * also goes to the header's mcfassgrp when the header main item is the same one.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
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
import kd.fi.bd.util.MasterBaseDataUtils;
import kd.fi.gl.assistitem.AccountItemValueMappingHelper;
import kd.fi.gl.assistitem.AssgrpMappingParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.FlexUtils;

/**
 * 会计科目核算项目值服务<br/>
 *
 * 会计科目与核算项目映射，会计科目值复制到核算项目
 */
public class AccountAssgrpChangedService implements IVoucherPropertyChangeService {

    /**
     * Resolved from GLServiceFactory on every call, not cached.
     */
    private ICashFlowFlexService getFlexService(){
        return GLServiceFactory.getService(ICashFlowFlexService.class);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache) {
        // Delegates using the default entry name "entries".
        propertyChanged(args, voucherEditView, voucherEditModel, cache, "entries");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args, IFormView voucherEditView, IDataModel voucherEditModel, IPageCache cache, String entryName) {
        //如果此有参开关没有打开，直接返回
        long orgId = (long)voucherEditModel.getValue(GLField.id_("org"));
        if(!getFlexService().isGetFromAccountFlexValueEnable(orgId)){
            return;
        }

        //检查需要处理的值
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if(newValue == null){
            //如果值为null，什么都不处理，直接返回
            return;
        }

        int rowIndex = changeData.getRowIndex();
        // Works on the row where the change happened.
        DynamicObject mainCFItem = (DynamicObject) voucherEditModel.getValue("maincfitem", rowIndex);

        if(Objects.isNull(mainCFItem)){
            return;
        }
        DynamicObjectCollection assistEntry = mainCFItem.getDynamicObjectCollection("assistentry");
        // Collects each assist entry's asstypeid. With no assist types there are no dimensions to
        // fill, so it returns.
        List<Long> assistTypeIds = assistEntry.stream().map(x-> x.getLong(GLField.id_("asstypeid"))).collect(Collectors.toList());
        if(assistTypeIds.isEmpty()){
            return;
        }
        // The flex field names are collected into a set, so assist types that map to the same
        // field count once.
        Set<String> mainCfItemFlexFields = new HashSet<>(FlexUtils.batchGetFlexFields(assistTypeIds).values());
        //原核算维度值
        DynamicObject oldValue = (DynamicObject) voucherEditModel.getValue("maincfassgrp", rowIndex);
        Map<String, Object> valueMap;
        // With no existing dimension value, mapping starts from an empty map. Otherwise the stored
        // "value" JSON is parsed, so dimensions the mapping does not cover keep their values and
        // mapped ones are overwritten by putAll.
        if(Objects.isNull(oldValue)){
            valueMap = new HashMap<>(assistTypeIds.size());
        }else{
            valueMap = SerializationUtils.fromJsonString(oldValue.getString("value"), Map.class);
        }
        //赋值和重建
        if(newValue instanceof DynamicObject){
            DynamicObject newDynVal  = (DynamicObject)newValue;
            String alias = newDynVal.getDynamicObjectType().getName();
            String pkField = MasterBaseDataUtils.getMasterIdField(alias);
            pkField = StringUtils.isBlank(pkField) ? "id" : pkField;
            newValue = newDynVal.getLong(pkField);

        }
        ThreadCache.put("curOrgId", voucherEditModel.getValue("org_id"));
        // The mapping input is a single pair: the changed property's alias and the new value,
        // limited to the main item's flex fields and the org.
        Map<String, Object> mappingValue = AccountItemValueMappingHelper.getMappingValue(new AssgrpMappingParam(Collections.singletonMap(args.getProperty().getAlias(),newValue), mainCfItemFlexFields,orgId));
        valueMap.putAll(mappingValue);
        long rebuildAssgrpId = FlexUtils.saveFlexData(valueMap);
        // An id of 0 from saveFlexData stops processing, leaving both the row and the header
        // unchanged.
        if(rebuildAssgrpId == 0){
            return;
        }
        DynamicObject mainCfItemOnTab = (DynamicObject)voucherEditModel.getValue("maincf");
        // The header item is compared to the row's item by id. A missing header item counts as
        // different.
        boolean isSameItem = (mainCfItemOnTab != null && mainCfItemOnTab.getLong("id") == mainCFItem.getLong("id"));
        if(isSameItem){
            //如果页签上的主项目和多核算维度的核算维度对应的现金流量项目是一样的，为了让多核算维度获得弹出界面的控制权，需要把页签上核算维度的值也设置一下
            voucherEditModel.setValue("mcfassgrp", rebuildAssgrpId);
            //需要刷新一下界面，让弹出界面能抓到核算维度值,其中"0"代表的是表头
            FlexEdit flexEdit = (FlexEdit)voucherEditView.getControl("mcfassgrp");
            flexEdit.setFlexModelValue(rebuildAssgrpId,0);
        }
        // The row value is set before the control refresh at the same rowIndex, so the popup reads
        // the rebuilt dimension.
        voucherEditModel.setValue("maincfassgrp", rebuildAssgrpId, rowIndex);
        //需要刷新一下界面，让弹出界面能抓到核算维度值
        FlexEdit entryFlexEdit = (FlexEdit)voucherEditView.getControl("maincfassgrp");
        entryFlexEdit.setFlexModelValue(rebuildAssgrpId,rowIndex);
    }
}
