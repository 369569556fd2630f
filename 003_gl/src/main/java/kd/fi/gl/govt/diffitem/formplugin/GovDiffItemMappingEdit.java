/*
 * Edit form plugin for the mapping from a budget difference item to its check account and
 * difference account. When listeners are registered, it attaches the F7 filters from
 * getEditFilterListeners to a shared EditView. A new record copies its group and account table
 * from the parent list's page cache, and after binding the difference type is filled in from the
 * group. On import, collect runs first and tags each row with its org and table numbers;
 * getAccountInfoTable then resolves those to enabled leaf accounts; finally
 * trySetAccountImportProp rewrites each account number to an id or records a cancel message for
 * the row.
 */
package kd.fi.gl.govt.diffitem.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.formplugin.finalprocess.autotrans.EditView;
import kd.fi.gl.formplugin.finalprocess.autotrans.IEditFilterListener;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * GovDiffItemMappingEdit 政府预算差异项对应关系
 **/
public class GovDiffItemMappingEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EditView editView = new EditView(this.getView(), this.getModel(), this.getPageCache());
        // Each listener adds its own before-F7 filter to the same EditView, so it can read the
        // edit model when the selection dialog opens. Overriding getEditFilterListeners is the way
        // to add more filtered fields.
        getEditFilterListeners().forEach(x -> x.addBeforeF7SelectFilter(editView));
    }

    public List<IEditFilterListener> getEditFilterListeners() {
        return Lists.newArrayList(
                // 差异科目
                new GovDiffMappingDiffAccFilter()
        );
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // The parent is the list view that opened this form. Its page cache holds the keys that
        // GovDiffItemMappingList.beforeDoOperation writes for "new". Without a parent, no defaults
        // are set.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // 新增设置默认值，从列表过滤的条件带入
            IPageCache parentPageCache = parentView.getPageCache();
            String diffItemId = parentPageCache.get("ListFilterDiffItemId");
            // When the cached id equals this fixed node id, group stays empty.
            // GovDiffItemMappingList.isLeaf also never treats that id as a leaf.
            if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(diffItemId)) {
                // 如果当前不是根节点
                model.setValue("group", diffItemId);
            }
            // The account table is set even when group was skipped. A missing cache key passes
            // null.
            model.setValue("accounttable", parentPageCache.get("ListFilterAccountTableId"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        // diffitemtype is only filled while it is still empty, so a stored type is never
        // overwritten. For example, a record with a group but no type takes the group's difftype.
        if (model.getValue("diffitemtype") == null && model.getValue("group") != null) {
            // 数据迁移&新增初始化
            DynamicObject diffItemDyn = (DynamicObject) model.getValue("group");
            model.setValue("diffitemtype", diffItemDyn.getString("difftype"));
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

        // Each row maps a field key to its value. Account, org and table fields are JSONObjects
        // that carry a "number".
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // 按组织编码和科目表编码取得明细科目编码和ID
        Table<String, String, Map<String, Long>> accountTable = getAccountInfoTable(sourceDataList);

        //把检查科目、差异科目的编号转换成科目id
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> importData = sourceDataList.get(i);
            // remove rather than get, so the helper keys that collect added are not left in the
            // row as import fields. Rows that collect skipped never had them and are left
            // unchanged here.
            String orgNum = (String) importData.remove("orgNum");
            String acctTableNum = (String) importData.remove("acctTableNum");
            if (orgNum == null || acctTableNum == null) {
                continue;
            }
            // null when getAccountInfoTable skipped the pair because its org or table number did
            // not resolve to an id. Such rows keep their account numbers unconverted.
            Map<String, Long> accountMap = accountTable.get(orgNum, acctTableNum);
            if (accountMap == null) {
                continue;
            }

            // Both accounts are checked before cancelling, so one row can report two bad numbers.
            List<String> cancelMessages = new ArrayList<>(4);
            JSONObject checkAccData = (JSONObject) importData.get("checkacc");
            // Mutates checkAccData in place, so on success the row inside sourceDataList already
            // carries the id.
            Optional<String> invalidNum = trySetAccountImportProp(accountMap, checkAccData);
            // 如果是无效编号，就取消
            invalidNum.ifPresent(num -> cancelMessages.add(String.format(ResManager.loadKDString("检查科目（编码：%1$s）找不到启用的明细科目。", "GovDiffItemMappingEdit_0", GLApp.instance.formpluginModule()), num)));
            JSONObject diffAccData = (JSONObject) importData.get("diffacc");
            invalidNum = trySetAccountImportProp(accountMap, diffAccData);
            // 如果是无效编号，就取消
            invalidNum.ifPresent(num -> cancelMessages.add(String.format(ResManager.loadKDString("差异科目（编码：%1$s）找不到启用的明细科目。", "GovDiffItemMappingEdit_1", GLApp.instance.formpluginModule()), num)));

            if (!cancelMessages.isEmpty()) {
                // Row i is cancelled with every message gathered for it, while the other rows
                // still import.
                e.setCancelMessages(i, -1, -1, cancelMessages);
            }
        }
    }

    /**
     * 尝试设置明细科目的导入属性
     * @param accountMap      明细科目编码和ID
     * @param checkAccData    检查科目、差异科目数据
     * @return 非空返回无效编码，空表示科目有效或者科目数据为空
     */
    Optional<String> trySetAccountImportProp(Map<String, Long> accountMap, JSONObject checkAccData) {
        // A missing account or blank number counts as valid and is not reported, so only numbers
        // that were actually supplied can fail.
        if (checkAccData == null) {
            return Optional.empty();
        }
        String number = checkAccData.getString("number");
        if (StringUtils.isBlank(number)) {
            return Optional.empty();
        }

        Long id = accountMap.get(number);
        // An id of 0 is handled like not found. Example: with the map {"1001"→42}, number "1001"
        // gets importprop "id" and id 42, while "9999" returns Optional.of("9999").
        if (id != null && id != 0L) {
            // let key importProp be id, and set value id
            checkAccData.put("importprop", "id");
            checkAccData.put("id", id);
            return Optional.empty();
        }
        return Optional.of(number);
    }

    /**
     * 取得组织编码、所属科目表编码和明细科目的编码和ID
     * @param sourceDataList 导入的数据
     * @return  组织编码 --> 所属科目表编码 --> （明细科目编码-->ID）
     */
    Table<String, String, Map<String, Long>> getAccountInfoTable(List<Map<String, Object>> sourceDataList) {
        // The result has the org number as row key and the table number as column key. Each cell
        // holds a map from account number to account id.
        Table<String, String, Map<String, Long>> accountTable = HashBasedTable.create();
        // 统计导入文件中的明细科目编码，并取得组织编号以及科目表编号
        // 以组织编号 --> 科目表编码 --> 明细科目编号 的方式存在
        ThreeTuple<Table<String, String, Set<String>>, Map<String, Long>, Map<String, Long>> threeTuple = collect(sourceDataList);
        Table<String, String, Set<String>> acctNums = threeTuple.item1;
        Map<String, Long> orgNumMap = threeTuple.item2;
        Map<String, Long> acctTableNumMap = threeTuple.item3;
        for (Table.Cell<String, String, Set<String>> cell : acctNums.cellSet()) {
            String orgNum = cell.getRowKey();
            Long orgId = orgNumMap.getOrDefault(orgNum, 0L);
            String acctTableNum = cell.getColumnKey();
            Long acctTableId = acctTableNumMap.getOrDefault(acctTableNum, 0L);
            // loadDataId returns 0 for an unknown number, so the pair gets no cell. initImportData
            // then skips all of its rows.
            if (orgId == 0L || acctTableId == 0L) {
                continue;
            }

            // 只加载启用的明细科目
            Map<String, Long> acctNum2Id = new HashMap<>();
            // One query per (org, table) pair, with all of the pair's collected numbers in a
            // single IN filter. Numbers that are not returned because they are disabled, not
            // leaves, or fail the enddate match stay unmapped and later produce cancel messages.
            List<QFilter> filters = Lists.newArrayList(
                    new QFilter("enddate", "=", GLUtil.getEndDate()),
                    new QFilter("isleaf", "=", true),
                    new QFilter("enable", "=", true),
                    new QFilter("number", "in", cell.getValue()));
            AccountUtils.queryAccountDataSet(orgId, acctTableId, "number, id", filters)
                    .forEach(row -> acctNum2Id.put(row.getString("number"), row.getLong("id")));
            accountTable.put(orgNum, acctTableNum, acctNum2Id);
        }
        return accountTable;
    }

    /**
     *
     * @param sourceDataList 导入的数据
     * @return (组织, 科目表) --> (明细科目编码的集合)[组织编号、所属科目表编码、明细科目编码], 组织编号-->组织ID, 科目表编号-->科目表ID
     */
    ThreeTuple<Table<String, String, Set<String>>, Map<String, Long>, Map<String, Long>> collect(List<Map<String, Object>> sourceDataList) {
        // Makes a single pass over the rows, grouping account numbers by (org, table) and caching
        // number-to-id lookups.
        Table<String, String, Set<String>> acctNums = HashBasedTable.create();
        Map<String, Long> orgNumMap = new HashMap<>();
        Map<String, Long> acctTableNumMap = new HashMap<>();
        for (Map<String, Object> importData : sourceDataList) {
            JSONObject orgData = (JSONObject) importData.get("createorg");
            JSONObject acctTableData = (JSONObject) importData.get("accounttable");
            JSONObject checkAccData = (JSONObject) importData.get("checkacc");
            JSONObject diffAccData = (JSONObject) importData.get("diffacc");
            // Rows without an org or account table object are skipped entirely and get no helper
            // keys.
            if (orgData == null || acctTableData == null) {
                continue;
            }

            String orgNum = orgData.getString("number");
            String acctTableNum = acctTableData.getString("number");
            if (orgNum == null || acctTableNum == null) {
                continue;
            }

            // 根据编号取得组织ID和科目表ID
            orgNumMap.computeIfAbsent(orgNum, x -> loadDataId("bos_org", orgNum));
            acctTableNumMap.computeIfAbsent(acctTableNum, x -> loadDataId("bd_accounttable", acctTableNum));
            // 记录起来后面数据转换的时候用
            importData.put("orgNum", orgNum);
            importData.put("acctTableNum", acctTableNum);

            // 收集检查科目、差异科目的编码
            Set<String> nums = acctNums.get(orgNum, acctTableNum);
            if (nums == null) {
                nums = new HashSet<>(16);
                acctNums.put(orgNum, acctTableNum, nums);
            }
            if (checkAccData != null) {
                String number = checkAccData.getString("number");
                if (number != null) {
                    nums.add(number);
                }
            }
            if (diffAccData != null) {
                String number = diffAccData.getString("number");
                if (number != null) {
                    nums.add(number);
                }
            }
        }
        return new ThreeTuple<>(acctNums, orgNumMap, acctTableNumMap);
    }

    /**
     * 根据entityName、编号取得id
     * @param entityName 实体名
     * @param valueNum 编号
     * @return id，找不到时为0
     */
    Long loadDataId(String entityName, String valueNum) {
        // Reads through the cache and loads only the id field.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(
                entityName,
                "id",
                new QFilter("number", "=", valueNum).toArray());
        // 0 is the not-found value that getAccountInfoTable tests for.
        return dyo != null ? dyo.getLong("id") : 0L;
    }
}
