/*
 * Adapts the voucher amortization bill's fields whose keys start with "comassist" to the common
 * assist table for the bill's accounting organization and book type. getEntityType replaces the
 * entity type before data loads. beforeBindData and propertyChanged then set each field's title,
 * visibility and required flag through modifyCommonAssistFields. registerListener attaches the
 * shared F7 listener to every such control, and beforeImportData rejects import rows that lack a
 * balanced assist value. The organization and book type field keys come from getOrgKey and
 * getBookTypeKey in the base class.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 凭证摊销单
 */
public class VoucherAmortComAssistEdit extends AbstractComAssistBillPlugin {

    /**
     * 启用公共辅助项时，根据核算组织和账簿类型的公共辅助项表替换实体类型
     *
     * @param e 事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is kept when common assists are disabled or when
        // getEntityTypeForImport reports that it has already handled the event.
        if (!CommonAssistUtil.isCommonAssistEnabled() || getEntityTypeForImport(e)) {
            return;
        }
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        String formId = billShowParameter.getFormId();
        Object pkId = billShowParameter.getPkId();
        IDataModel model = this.getModel();
        long orgId, booktypeId;
        String orgFieldName = getOrgKey();
        String booktypeFieldName = getBookTypeKey();
        // Organization and book type ids come from one of three sources: the loaded model, the
        // custom parameters of a new bill, or the stored bill when a primary key is given.
        if (model.isDataLoaded()) {
            // 数据已加载时从model获取
            orgId = (long) model.getValue(GLField.id_(orgFieldName));
            booktypeId = (long) model.getValue(GLField.id_(booktypeFieldName));
        } else if (pkId == null) {
            // 新增时，只有存在公共辅助项默认值才填充
            Map<String, Object> customParams = billShowParameter.getCustomParams();
            boolean needSetDefaultValue = false;
            for (Map.Entry<String, Object> customParamsEntry : customParams.entrySet()) {
                // Only a custom parameter whose key starts with "comassist" and whose value, cast
                // to JSONArray, is non-empty counts as a default value.
                if (customParamsEntry.getKey().startsWith("comassist") && CollectionUtils.isNotEmpty((JSONArray) customParamsEntry.getValue())) {
                    needSetDefaultValue = true;
                    break;
                }
            }
            // A new bill without common assist defaults keeps the original entity type, and the
            // cache update below is skipped.
            if (!needSetDefaultValue) {
                return;
            }

            // 新增时，根据当前用户默认的核算组织和帐簿类型加载字段
            if (StringUtils.isNotBlank(customParams.get(orgFieldName))
                    && GLUtil.hasPermission(PermissonType.NEW.getPermId(), Long.parseLong(customParams.get(orgFieldName).toString()), formId)) {
                orgId = Long.parseLong(customParams.get(orgFieldName).toString());
            } else {
                orgId = RequestContext.get().getOrgId();
                if (!GLUtil.hasPermission(PermissonType.NEW.getPermId(), orgId, formId)) {
                    orgId = AccSysUtil.getAccountingOrg(getView().getEntityId(), false, PermissonType.NEW);
                }
            }
            // The book type is derived from the chosen organization, so it is only as valid as
            // that organization.
            booktypeId = getDefBookTypeByOrg(orgId, booktypeFieldName);
        } else {
            // 已有单据时从数据库加载核算组织和账簿类型
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, formId, String.join(",", orgFieldName, booktypeFieldName));
            orgId = bill.getLong(GLField.id_(orgFieldName));
            booktypeId = bill.getLong(GLField.id_(booktypeFieldName));
        }
        // When no table exists for the pair, the original entity type stays in place; updateCache
        // still runs either way.
        ComAssistTable.get(orgId, booktypeId)
                .ifPresent(comAssistTable -> e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(comAssistTable, e.getOriginalEntityType())));
        getModel().updateCache();
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        // The casts to long need both ids to be present in the model; they are read before binding
        // so that field layout matches the current pair.
        long orgId = (long) model.getValue(GLField.id_(getOrgKey()));
        long bookTypeId = (long) model.getValue(GLField.id_(getBookTypeKey()));
        modifyCommonAssistFields(getView(), orgId, bookTypeId);
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * 字段变更时需要修改关联的公共辅助项，包括隐藏/显示、控制必录以及修改字段标题
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String orgFieldName = getOrgKey();
        String bookTypeFieldName = getBookTypeKey();
        long orgId = (long) this.getModel().getValue(GLField.id_(orgFieldName));
        long bookTypeId = (long) this.getModel().getValue(GLField.id_(bookTypeFieldName));
        // Only the first change set entry's row index is taken. It is used only when a target
        // field changes.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String propName = e.getProperty().getName();
        // Changing the organization or book type can change the applicable table, so the field
        // layout is rebuilt and assist values are cleared.
        if (propName.equals(orgFieldName) || propName.equals(bookTypeFieldName)) {
            modifyCommonAssistFields(getView(), orgId, bookTypeId);
            cleanComAssistValue();
        } else if (propName.startsWith("comassist")) {
            //目标公共辅助项
            if (!propName.endsWith("dest")) {
                //选目标时，重设计划类型为摊销
                if (propName.endsWith("target")) {
                    getModel().setValue("plantype", "0", rowIndex);
                } else {
                    //选源头，先重设计划类型为摊销
                    for (int i = 0; i < getModel().getEntryRowCount("targetaccounts"); i++) {
                        getModel().setValue("plantype", "0", i);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册公共辅助项事件
        List<String> allComAssistKeys = getModel().getDataEntityType().getAllFields().keySet().stream()
                .filter(field -> field.startsWith("comassist"))
                .collect(Collectors.toList());
        for (String comAssistKey : allComAssistKeys) {
            BasedataEdit comAssistControl = getControl(comAssistKey);
            comAssistControl.addBeforeF7SelectListener(ComAssistService.F7Listener);
        }
    }

    /**
     * 根据公共辅助项表修改公共辅助项显示及控制必录
     * 若根据核算组织和账簿类型取不到公共辅助项表则对应字段隐藏
     *
     * @param orgId      核算组织
     * @param bookTypeId 账簿类型
     */
    private void modifyCommonAssistFields(IFormView view, long orgId, long bookTypeId) {
        // Each key handled by the table is removed from this list, and whatever remains is hidden
        // at the end.
        List<String> allComAssistKeys = view.getModel().getDataEntityType().getAllFields().keySet().stream()
                .filter(field -> field.startsWith("comassist"))
                .collect(Collectors.toList());

        // With no table for the pair, nothing is removed from the list, so every common assist
        // field is hidden.
        Optional<ComAssistTable> comassisttable = ComAssistTable.get(orgId, bookTypeId);
        if (comassisttable.isPresent()) {
            // 根据设置设置公共辅助项标题及显示
            List<CommonAssist> balanceAssistList = comassisttable.get().getCommonAssists().stream()
                    .filter(assist -> assist.isBalanced)
                    .collect(Collectors.toList());
            List<CommonAssist> notBalanceAssistList = comassisttable.get().getCommonAssists().stream()
                    .filter(assist -> !assist.isBalanced)
                    .collect(Collectors.toList());
            // A balanced assist uses its own key as the control key and is required on each entry
            // row.
            balanceAssistList.forEach(assist -> {
                // 平衡辅助项
                BasedataEdit balanceAssist = view.getControl(assist.key);
                ComAssistService.modifyCommonAssistField(assist, balanceAssist);
                // 分录行必填
                balanceAssist.setMustInput(Boolean.TRUE);
                // 分录可见
                view.setVisible(Boolean.TRUE, assist.key);
                allComAssistKeys.remove(assist.key);
            });
            //非平衡辅助项，目标和对方字段都需处理
            notBalanceAssistList.forEach(assist -> {
                BasedataEdit targetComAssist = view.getControl(assist.key + "target");
                BasedataEdit destComAssist = view.getControl(assist.key + "dest");
                ComAssistService.modifyCommonAssistField(assist, targetComAssist);
                ComAssistService.modifyCommonAssistField(assist, destComAssist);
                // 分录行非必填
                targetComAssist.setMustInput(Boolean.FALSE);
                destComAssist.setMustInput(Boolean.FALSE);
                // 分录可见
                view.setVisible(Boolean.TRUE, assist.key + "target", assist.key + "dest");
                allComAssistKeys.remove(assist.key + "target");
                allComAssistKeys.remove(assist.key + "dest");

            });
        }
        // Hides every common assist field the table did not configure.
        view.setVisible(Boolean.FALSE, allComAssistKeys.toArray(new String[0]));
    }

    /**
     * 导入前校验平衡公共辅助项不能为空
     *
     * @param e 事件参数
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The base class check runs before the balanced assist check.
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // The source organization is a map whose "number" is looked up in bos_org. An unknown
        // number leaves orgId at 0.
        Map<String, Object> org = (Map<String, Object>) sourceData.get(getOrgKey());
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", org.get("number"))});
        long orgId = 0L;
        if (orgDyn != null) {
            orgId = orgDyn.getLong("id");
        }

        // The book type is resolved the same way against bd_accountbookstype, with 0 as the
        // fallback.
        Map<String, Object> bookType = (Map<String, Object>) sourceData.get(getBookTypeKey());
        String bookTypeNumber = (String) bookType.get("number");
        DynamicObject accountBookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", bookTypeNumber)});
        long bookTypeId = 0L;
        if (accountBookType != null) {
            bookTypeId = accountBookType.getLong("id");
        }
        // The check runs only when a table exists for the resolved pair, so an unresolved id of 0
        // usually skips it. Each balanced key with a null source value throws. The message strips
        // the nine-character "comassist" prefix from the key to name the dimension.
        ComAssistTable.get(orgId, bookTypeId)
                .ifPresent(comAssistTable -> {
                    for (String balanceCommonAssistKey : comAssistTable.getBalancedCommonAssistKeys()) {
                        if (sourceData.get(balanceCommonAssistKey) == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("公共维度%s不能为空。",
                                    "VoucherAmortComAssistEdit_0", "fi-gl-formplugin", new Object[0]), balanceCommonAssistKey.substring("comassist".length())));
                        }
                    }
                });
    }
}
