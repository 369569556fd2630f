/*
 * Reshapes a bill's common-assist fields to match the account table passed in the accountTableId
 * parameter. getEntityType swaps in an entity type modified for that table, and beforeBindData
 * adjusts the field controls and then makes them optional. registerListener adds an F7 filter to
 * each indexed common-assist control. The empty afterBindData and propertyChanged overrides
 * replace the inherited handling of those events with nothing.
 */
package kd.fi.gl.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.CommonAssistUtil;

public class AutoTransExpComAssistEdit extends AbstractComAssistBillPlugin {
    private static final String ACCOUNT_TABLE_PARAM = "accountTableId";

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Long accountTableId = (Long) billShowParameter.getCustomParam(ACCOUNT_TABLE_PARAM);
        e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(ComAssistTable.get(accountTableId),
                e.getOriginalEntityType()));
        // The model cache is refreshed after the entity type is replaced.
        this.getModel().updateCache();
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据传入的科目表参数改造辅助核算字段
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Long accountTableId = (Long) billShowParameter.getCustomParam(ACCOUNT_TABLE_PARAM);
        ComAssistTableService.modifyCommonAssistFields(ComAssistTable.get(accountTableId), this.getView());
        // 辅助核算不是必录的
        setComAssistMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void registerListener(EventObject e) {
        int index = 0;
        long orgId = this.getOrgId();
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        long accountTableId = (Long) billShowParameter.getCustomParam(ACCOUNT_TABLE_PARAM);
        List<CommonAssist> commonAssistList = ComAssistTable.get(accountTableId).getCommonAssists();
        BasedataEdit comAssistControl;
        // Walks control keys by index from 1 until no control is found. Control n uses the common
        // assist at list position n-1, e.g. the first control uses entry 0.
        while ((comAssistControl = this.getControl(CommonAssistUtil.getComassistField(++index))) != null) {
            // Copies the counter because the lambda needs an effectively final value.
            int finalIndex = index;
            comAssistControl.addBeforeF7SelectListener((listener) -> {
                CommonAssist commonAssist = commonAssistList.get(finalIndex - 1);
                // Each F7 lookup receives the filters generated for that assist and the current
                // org id.
                listener.getCustomQFilters()
                        .addAll(ComAssistService.generateQFilterWithDataPerm(commonAssist,
                                Collections.singletonList(orgId)));
            });
        }
    }

    // 辅助核算字段不是必录的
    private void setComAssistMustInput() {
        // Every field key that starts with comassist is made optional, not only the indexed
        // controls found in registerListener.
        List<String> allComAssistKeys = this.getModel().getDataEntityType().getAllFields().keySet().stream()
                .filter(field -> field.startsWith("comassist")).collect(Collectors.toList());
        for (String comAssistKey : allComAssistKeys) {
            BasedataEdit comAssist = this.getControl(comAssistKey);
            comAssist.setMustInput(false);
        }
    }
}
