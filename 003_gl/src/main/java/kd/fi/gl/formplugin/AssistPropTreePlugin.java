/*
 * Builds a selection tree of an entity's reference, entry and multi-reference fields, up to three
 * levels deep, and returns the chosen field to the calling form. After data binding, initTree
 * reads the entity key and the filter types from the custom parameters and fills the tree
 * recursively through getChildNodeInfos and getPropItems. It caches the tree as JSON in the page
 * cache under the entity key and then shows it. When the return button is clicked,
 * returnDataToParent rebuilds the tree from that cache, so initTree must have run first. It
 * returns the focused node only if that node is marked selectable.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * @description 辅助属性选择树表单
 */

public class AssistPropTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Depth bounds below the root: recursion starts at level 1 and stops past level 3. Level 3 is
     * also the search depth used to look up the focused node.
     */
    private static final int firstLevel = 1;
    private static final int lastLevel = 3;
    /**
     * "1" marks a field the user may return, and "0" marks a node that only groups children. "0"
     * is also the root's id, which getChildNodeInfos treats as having no id prefix.
     */
    private static final String typeOk = "1";
    private static final String typeNo = "0";

    @Override
    public void initialize() {
        this.addClickListeners("btnreturndata");
        TreeView tree = this.getControl("proptree");
        tree.addTreeNodeClickListener(this);
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if ("btnreturndata".equalsIgnoreCase(btn.getKey())) {
            returnDataToParent();
        }
    }

    private void returnDataToParent() {
        IFormView view = this.getView();
        String dtName = (String) view.getFormShowParameter().getCustomParam("dtName");
        // The full tree comes from the JSON that initTree cached under the same entity key. The
        // control's focus state supplies only the node id used to find the node.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(dtName), TreeNode.class);
        TreeView tree = this.getControl("proptree");
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if (map == null) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5b57\u6bb5", "AssistPropTreePlugin_0",
                    "fi-gl-formplugin", new Object[0]));
        } else {
            // The lookup uses the dotted id built in getChildNodeInfos. The root (id "0") never
            // gets a type, so focusing it leads to the else branch.
            TreeNode focusNode = root.getTreeNode((String) map.get("id"), lastLevel);
            if (typeOk.equals(focusNode.getType())) {
                Map<String, Object> returnData = new HashMap<>();
                // desc is the caption path built from the long numbers and value is the dotted
                // property path, e.g. "R.Account.Group" and "account.group".
                returnData.put("desc", focusNode.getLongNumber());
                returnData.put("value", focusNode.getId());
                view.returnDataToParent(returnData);
                view.close();
            } else {
                String format = ResManager.loadKDString("\u8bf7\u9009\u62e9%s\u5c5e\u6027\u7684\u5b57\u6bb5\u3002",
                        "AssistPropTreePlugin_1", "fi-gl-formplugin", new Object[0]);
                String propName = (String) view.getFormShowParameter().getCustomParam("type");
                view.showTipNotification(String.format(format, propName));
            }
        }
    }

    /**
     * 在模型数据绑定完成后触发该事件。
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        initTree();
    }

    private void initTree() {
        IFormView view = this.getView();
        Map<String,Object> customParams = view.getFormShowParameter().getCustomParams();
        String dtName = (String) customParams.get("dtName");
        TreeNode root = new TreeNode();
        String name = (String) customParams.get("name");
        root.setText(name);
        root.setId(typeNo);
        root.setLongNumber(name);
        String assistantType = customParams.get("assistantType") == null ? null : (String) customParams.get("assistantType");
        String basedataType = customParams.get("basedataType") == null ? null : (String) customParams.get("basedataType");
        // Starts at level 1 with no parent entry, so the first level comes from the entity named
        // dtName itself.
        getChildNodeInfos(Lang.get().toString(), root, dtName, firstLevel, null, basedataType, assistantType);
        this.getPageCache().put(dtName, SerializationUtils.toJsonString(root));
        root.setIsOpened(true);
        TreeView tree = this.getControl("proptree");
        tree.addNode(root);
    }

    /**
     * Matches a reference target against the requested basedata type. The two organization
     * entities count as interchangeable: with basedataType "bos_adminorg", a field pointing to
     * "bos_org" still matches. Any other type must equal the target exactly, and a null
     * basedataType matches nothing.
     */
    private boolean checkType(String basedataType, String baseEntityId) {
        if ("bos_org".equals(basedataType) || "bos_adminorg".equals(basedataType)) {
            return "bos_org".equals(baseEntityId) || "bos_adminorg".equals(baseEntityId);
        } else {
            return baseEntityId.equals(basedataType);
        }
    }

    /**
     * 递归获得树的子节点及其子节点数据，最多到第三层。
     *
     * @param lang     语言 zh-cn, en ...
     * @param parent   父树节点
     * @param dtName   实体名称
     * @param level    层级（1：第一层；2：第二层；3：第三层）
     * @param parentFo 父字段内容
     */
    private void getChildNodeInfos(String lang, TreeNode parent, String dtName, int level, EntryProp parentFo, String basedataType, String assistantType) {
        // 大于第三层的不进行查询
        if (level > lastLevel) {
            return;
        }
        // 根据表名取得所有的列信息
        List<DynamicProperty> properties = getPropItems(parentFo, dtName);
        List<TreeNode> children = new ArrayList<>();
        for (DynamicProperty dynamicProperty : properties) {
            String displayName = dynamicProperty.getDisplayName().get(lang);
            // 只有在语言里有定义键值的字段才出现在字段配置中
            if (StringUtils.isBlank(displayName)) {
                // Fields with no caption in the language passed down from initTree are left out of
                // the tree.
                continue;
            }

            // 生成树节点
            TreeNode node = new TreeNode();
            node.setText(displayName);
            String name = dynamicProperty.getName();
            // Ids are dotted property paths: children of the root get no prefix, and deeper nodes
            // take the parent id plus a dot, e.g. "account" then "account.group".
            String preID = "0".equals(parent.getId()) ? "" : parent.getId() + ".";
            node.setId(preID + name);
            // Caption path, e.g. parent "R.Account" plus caption "Group" gives "R.Account.Group".
            node.setLongNumber(parent.getLongNumber() + "." + displayName);
            node.setType(typeNo);
            // 当前字段为基础资料
            if (dynamicProperty instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) dynamicProperty;
                String baseEntityId = prop.getBaseEntityId();
                if (StringUtils.isNotBlank(baseEntityId)) {
                    if (checkType(basedataType, baseEntityId)) {
                        node.setType(typeOk);
                    }
                    // level is raised only for the recursive call and restored after it, so later
                    // siblings in this loop are still judged at the current level.
                    level += 1;
                    getChildNodeInfos(lang, node, baseEntityId, level, null, basedataType, assistantType);
                    level -= 1;
                }

                // Assistant properties are handled inside the reference branch, after the
                // reference check and recursion. A match on the assistant type id also makes the
                // node selectable.
                if (dynamicProperty instanceof AssistantProp) {
                    AssistantProp assistProp = (AssistantProp) dynamicProperty;
                    String asstTypeId = assistProp.getAsstTypeId();
                    if (StringUtils.isNotBlank(asstTypeId)) {
                        // 辅助资料
                        if (asstTypeId.equals(assistantType)) {
                            node.setType(typeOk);
                        }
                    }
                }
            }
            // 当前字段为分录字段
            else if (dynamicProperty instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) dynamicProperty;
                if (entryProp != null) {
                    level += 1;
                    getChildNodeInfos(lang, node, null, level, entryProp, basedataType, assistantType);
                    level -= 1;
                }
            }
            // 多选基础资料
            else if (dynamicProperty instanceof MulBasedataProp) {
                // The suffix is part of the node id, and children take the node id as their
                // prefix, so descendants carry it too, e.g. "users.fbasedataid.name".
                node.setId(node.getId() + ".fbasedataid");
                MulBasedataProp mulBasedataProp = (MulBasedataProp) dynamicProperty;
                String baseEntityId = mulBasedataProp.getBaseEntityId();
                if (StringUtils.isNotBlank(baseEntityId)) {
                    if (checkType(basedataType, baseEntityId)) {
                        node.setType(typeOk);
                    }
                    level += 1;
                    getChildNodeInfos(lang, node, baseEntityId, level, null, basedataType, assistantType);
                    level -= 1;
                }
            }

            List<TreeNode> temp = node.getChildren();
            // By Java precedence this reads as (level < 3 and has children) or selectable.
            // Children lists are set only when non-empty and hold only nodes that passed this same
            // test, so a non-selectable node stays only if some descendant is selectable.
            if (level < lastLevel && (temp != null && !temp.isEmpty()) || typeOk.equals(node.getType())) {
                node.setParentid(parent.getId());
                children.add(node);
            }
        }
        // An empty list is never set, which is why the test above also guards against null
        // children.
        if (!children.isEmpty()) {
            parent.setChildren(children);
        }
    }

    /**
     * Reads the properties of the entry's item type when parentProp is given, otherwise those of
     * the entity named dtName. A reference field is kept only if its alias is non-blank. An entry
     * or multi-reference field is kept only if its item type's alias is non-blank. All other
     * properties are dropped before getChildNodeInfos sees them.
     */
    private List<DynamicProperty> getPropItems(EntryProp parentProp, String dtName) {
        List<DynamicProperty> propList = new ArrayList<>();
        // 根据实体标识得到实体信息
        DataEntityPropertyCollection properties;
        if (parentProp != null) {
            properties = parentProp.getDynamicCollectionItemPropertyType().getProperties();
        } else {
            properties = EntityMetadataCache.getDataEntityType(dtName).getProperties();
        }
        for (IDataEntityProperty iDataEntityProperty : properties) {

            if (iDataEntityProperty instanceof BasedataProp) {
                String alias = iDataEntityProperty.getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            } else if (iDataEntityProperty instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) iDataEntityProperty;
                String alias = entryProp.getDynamicCollectionItemPropertyType().getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            } else if (iDataEntityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) iDataEntityProperty;
                String alias = mulBasedataProp.getDynamicCollectionItemPropertyType().getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    propList.add((DynamicProperty) iDataEntityProperty);
                }
            }
        }
        return propList;
    }
}
