/*
 * Tree list plugin for difference item mappings. The tree shows nodes as "code name" ordered by
 * longnumber, and the new, edit and delete buttons are allowed or refused by the selected node's
 * PresetDiffItemType. The account table filter defaults to its first option. The "new" operation
 * requires a leaf node, an org and an account table, then stores the table id and node id in the
 * page cache, where GovDiffItemMappingEdit.afterCreateNewData reads them as defaults.
 */
package kd.fi.gl.govt.diffitem.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.govt.constant.PresetDiffItemType;
import kd.fi.gl.util.GLApp;

/**
 * GovDiffItemMappingList 政府预算差异项对应关系列表
 **/
public class GovDiffItemMappingList extends AbstractTreeListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Tree Numberformat
        this.getTreeModel().setTextFormat("{code} {name}");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctl = (Control) evt.getSource();

        ITreeModel treeModel = this.getTreeModel();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // The node is looked up here so that the edit check can test its parent id.
        TreeNode curTreeNode = treeModel.getRoot().getTreeNode(currentNodeId);

        // Cancelling in beforeClick stops the click before its operation starts.
        switch (ctl.getKey()) {
            case "btnnew":
                // Only nodes that allow child creation can add, otherwise cancel the click
                if (!PresetDiffItemType.isCreateChildType(currentNodeId)) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择101、102、103、104节点新增下级。", "GovDiffItemMappingList_0", GLApp.instance.formpluginModule()));
                }
                break;
            case "btnedit":
                // Only children of nodes that allow child creation can be edited, otherwise cancel the click
                if (!PresetDiffItemType.isCreateChildType(curTreeNode.getParentid())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有三级节点允许修改。", "GovDiffItemMappingList_1", GLApp.instance.formpluginModule()));
                    evt.setCancel(true);
                }
                break;
            case "btndel":
                // Preset nodes cannot be deleted, cancel the click
                boolean allowDelete = PresetDiffItemType.of(currentNodeId).isPresent();
                if (allowDelete) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统预置不允许删除。", "GovDiffItemMappingList_2", GLApp.instance.formpluginModule()));
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        if (this.getTreeModel() instanceof TreeListModel) {
            TreeListModel treeModel = this.getTreeModel();
            // Only applies when the tree model is a TreeListModel. Refreshed nodes are sorted by
            // longnumber.
            treeModel.getQueryParas().put("order", "longnumber");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 科目表过滤默认取第一个选项
        super.filterContainerInit(args);
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            // Only the account table column gets a default. If it has no combo items, no default
            // is set.
            if ("accounttable.id".equals(filterColumn.getFieldName())) {
                List<ComboItem> comboItems = ((CommonBaseDataFilterColumn) filterColumn).getComboItems();
                if (CollectionUtils.isNotEmpty(comboItems)) {
                    filterColumn.setDefaultValue(comboItems.get(0).getValue());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if ("new".equals(keyName)) {
            // 获取单据上的必填信息，如果没有填写，给出提示，并驳回操作。单据必填信息：组织，科目表，差异项
            TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(String.valueOf(this.getTreeModel().getCurrentNodeId()));
            Map<String, List<Object>> filterContainerValues = getFilterContainerValues();
            if (validateForNew(filterContainerValues, treeNode)) {
                List<Object> list = filterContainerValues.get("accounttable.id");
                // validateForNew has already rejected an empty table list, so get(0) exists. Only
                // the first selected table is passed on.
                this.getPageCache().put("ListFilterAccountTableId", String.valueOf(list.get(0)));
                this.getPageCache().put("ListFilterDiffItemId", treeNode.getId());
            } else {
                // When a check fails, its notification has already been shown by validateForNew,
                // so the operation is only cancelled here.
                args.setCancel(true);
            }
        }
    }

    Map<String, List<Object>> getFilterContainerValues() {
        // Reads the last cached values of the filter container "filtercontainerap". Within each
        // collection, the "FieldName" key names the field and "Value" holds the selections. For
        // example, FieldName ["accounttable.id"] with Value [123] gives {"accounttable.id":
        // [123]}.
        FilterContainer fgv = this.getControl("filtercontainerap");
        FilterContainerFilterValues selectedValues = fgv.getCachedFilterValues();
        FilterKeyValueCollections otherFilterValues = selectedValues.getOtherFilterValues();
        Map<String, List<Object>> filterFiledValues = new HashMap<>(otherFilterValues.getFilterValueCollection().size());
        for (FilterKeyValueCollection valueCollection : otherFilterValues.getFilterValueCollection()) {
            //获取当前过滤值信息集合
            Map<String, List<Object>> filterFields = valueCollection.getFilterKeyValues().stream()
                    .collect(Collectors.toMap(FilterKeyValue::getKey, FilterKeyValue::getValue));
            // Collections without a field name are ignored. The values are copied into a new list.
            if (CollectionUtils.isNotEmpty(filterFields.get("FieldName"))) {
                filterFiledValues.put(String.valueOf(filterFields.get("FieldName").get(0)), new ArrayList<>(filterFields.get("Value")));
            }
        }
        return filterFiledValues;
    }

    boolean validateForNew(Map<String, List<Object>> filterContainerValues, TreeNode treeNode) {
        String nodeId = treeNode.getId();
        // The tree node is checked first, so a non-leaf selection fails before the filters are
        // looked at.
        if (!isLeaf(nodeId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“明细差异项”维护“映射关系”。", "GovDiffItemMappingList_5", GLApp.instance.formpluginModule()));
            return false;
        }
        List<Object> orgValues = filterContainerValues.get("useorg.id");
        // The org check passes if either the useorg filter has a value or the page cache holds
        // "createOrg".
        if (CollectionUtils.isEmpty(orgValues) && StringUtils.isEmpty(this.getPageCache().get("createOrg"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“组织”。", "GovDiffItemMappingList_3", GLApp.instance.formpluginModule()));
            return false;
        }
        List<Object> tableValues = filterContainerValues.get("accounttable.id");
        if (CollectionUtils.isEmpty(tableValues)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“科目表”。", "GovDiffItemMappingList_4", GLApp.instance.formpluginModule()));
            return false;
        }
        return true;
    }

    boolean isLeaf(String nodeId) {
        // The fixed id is tested first because it is not numeric, and Long.parseLong would throw
        // on it. Every other node is loaded from gl_diffitem by its numeric id, and its isleaf
        // flag decides the result.
        return !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)
                && BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "gl_diffitem", "isleaf").getBoolean("isleaf");
    }
}
