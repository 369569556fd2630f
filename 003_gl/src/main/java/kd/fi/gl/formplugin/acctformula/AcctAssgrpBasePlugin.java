package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base of the formula pickers that combine an item (an account, a cash-flow item …) with values of
 * its accounting dimensions: the dimension entry is filled from the item's dimension types, and the
 * chosen members are written as "|type|member" or "|type|[start,end]" after the item's number. A
 * member field's click shows the list of the row's dimension values; the close call-back puts the
 * picked numbers in the field.
 */
public class AcctAssgrpBasePlugin extends AbstractFormPlugin {

    protected static final String ENTRY = "assgrpentity";

    protected static final String IS_FILTER = "isfilter";
    protected static final String ASSTACT_TYPE = "asstacttype";
    protected static final String ASST_NUM = "asstnum";
    /**
     * TYPE "1" marks a row whose member is a range held in the start and end fields instead of a
     * single member.
     */
    protected static final String TYPE = "type";
    protected static final String ASSTMEMBER = "asstmember";
    protected static final String SASSTMEMBER = "sasstmember";
    protected static final String EASSTMEMBER = "easstmember";
    protected static final String NUMBER = "number";

    /** the form field holding the item, by the item's entity */
    private static final Map<String, String> ITEM_FIELDS = new HashMap<>(4);

    /** the item's dimension entry and the entry's dimension type field, by the item's entity */
    private static final Map<String, String[]> ITEM_ASSISTS = new HashMap<>(4);

    static {
        // Only these two item entities are supported; resetEntityAndAssgrp changes nothing for any
        // other.
        ITEM_FIELDS.put("gl_cashflowitem", "cashflowitem");
        ITEM_FIELDS.put("bd_accountview", "account");
        // Each pair is the dimension entry and the type field in it. Both maps must list the same
        // entities, because resetEntityAndAssgrp reads this map for any entity found in
        // ITEM_FIELDS.
        ITEM_ASSISTS.put("gl_cashflowitem", new String[] {"assistentry", "asstypeid"});
        ITEM_ASSISTS.put("bd_accountview", new String[] {"checkitementry", "asstactitem"});
    }

    public static String genUniqueKey(String... keys) {
        return AccountAndAssgrpPlugin.genUniqueKey(keys);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three member fields share one click handler; the clicked key tells them apart.
        this.addClickListeners(ASSTMEMBER, SASSTMEMBER, EASSTMEMBER);
    }

    /**
     * A member field of the current row shows the list of its dimension's values: the assistant data of the type's
     * group (value type 2), none for a date (3), else the entity of the type's value source, limited to the org.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("cancel".equals(key)) {
            this.getView().close();
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
        // Only keys ending in "asstmember" (which covers the single, start and end fields) with a
        // current row go on; any other key, or no current row, stops here.
        DynamicObject asstType = !key.endsWith(ASSTMEMBER) || row < 0 ? null
                : (DynamicObject) this.getModel().getValue(ASSTACT_TYPE, row);
        // A date type (value type 3) has no list to pick from, so nothing opens.
        if (asstType == null || "3".equals(asstType.getString("valuetype"))) {
            return;
        }
        boolean isAssistData = "2".equals(asstType.getString("valuetype"));
        String entityName = isAssistData ? "bos_assistantdata_detail" : asstType.getDynamicObject("valuesource").getString("id");
        // Multi-select only for the single-member field; the start and end fields take one value
        // each.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, ASSTMEMBER.equals(key));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org no org filter is applied.
        QFilter filter = org == null ? null : BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id"));
        // For assistant data the group filter replaces the org filter, so the org does not limit
        // that list.
        if (isAssistData) {
            DynamicObject type = BusinessDataServiceHelper.loadSingle(asstType.get("id"), "bd_asstacttype");
            filter = new QFilter("group", "=", type.getDynamicObject("assistanttype").getLong("id"));
        }
        if (filter != null) {
            lsp.getListFilterParameter().getQFilters().add(filter);
        }
        // The field's key becomes the action id, so the call-back knows which field to fill.
        lsp.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only a non-empty list selection returned for a member field is taken; any other return
        // data leaves the field unchanged.
        if (e.getReturnData() instanceof ListSelectedRowCollection && e.getActionId().endsWith(ASSTMEMBER)
                && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            StringBuilder numbers = new StringBuilder();
            for (ListSelectedRow selected : (ListSelectedRowCollection) e.getReturnData()) {
                if (!StringUtils.isEmpty(selected.getNumber())) {
                    // Numbers are joined with commas and empty ones skipped; e.g. picks "01", ""
                    // and "03" give "01,03".
                    numbers.append(numbers.length() == 0 ? "" : ",").append(selected.getNumber());
                }
            }
            // The value goes to the row that is current when the list closes.
            this.getModel().setValue(e.getActionId(), numbers.toString(), this.getModel().getEntryCurrentRowIndex(ENTRY));
        }
    }

    /**
     * Rebuilds the dimension entry from the dimension types of the item: one row per type found in
     * the item's entry (entryName, type in asstTypeKey). Types listed in asstNums are marked as
     * filtered.
     */
    protected void initAsstEntry(long itemId, String entity, String selector, String entryName, String asstTypeKey,
            List<String> asstNums, Map<String, Object> asstNumAndInfoMap) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, entity, selector);
        // The entry is cleared before the null check, so an unknown item leaves it empty.
        this.getModel().deleteEntryData(ENTRY);
        if (item == null) {
            return;
        }
        DynamicObjectCollection assistEntries = item.getDynamicObjectCollection(entryName);
        for (DynamicObject assistEntry : assistEntries) {
            DynamicObject asstType = assistEntry.getDynamicObject(asstTypeKey);
            // An entry without a type adds no row.
            if (asstType == null) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(ENTRY);
            String asstNumber = asstType.getString(NUMBER);
            this.getModel().setValue(ASSTACT_TYPE, asstType, row);
            this.getModel().setValue(ASST_NUM, asstNumber, row);
            // asstNums must not be null.
            if (asstNums.contains(asstNumber)) {
                this.getModel().setValue(IS_FILTER, Boolean.TRUE, row);
            }
        }
        // One view refresh after all rows are set.
        this.getView().updateView(ENTRY);
    }

    /**
     * Fills the form back from a formula "item|type|member|type|[start,end]…": selects the item and
     * builds its dimension rows (the new data's values raise no propertyChanged), then marks the
     * named dimension types and sets their members.
     */
    protected void resetEntityAndAssgrp(long orgId, long tableId, String formula, String entity) {
        // No org or no formula leaves the form unchanged.
        if (orgId == 0L || StringUtils.isEmpty(formula)) {
            return;
        }
        String itemField = ITEM_FIELDS.get(entity);
        if (itemField == null) {
            return;
        }
        // The first part is the item number; e.g. "1001|dept|D01|cust|[C1,C9]" gives item 1001,
        // dept member D01 and cust from C1 to C9.
        String[] parts = formula.split("\\|");
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(NUMBER, "=", parts[0]));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        // A tableId of 0 searches all account tables of the org's base data; if no item is found
        // nothing changes.
        if (tableId != 0L) {
            filters.add(new QFilter("accounttable", "=", tableId));
        }
        DynamicObject item = QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
        if (item == null) {
            return;
        }
        this.getModel().setValue(itemField, item.getLong("id"));
        String[] assist = ITEM_ASSISTS.get(entity);
        // The dotted path to the type in the item's entry, e.g. "checkitementry.asstactitem"; its
        // number is loaded too because initAsstEntry reads it.
        String typeKey = assist[0] + "." + assist[1];
        initAsstEntry(item.getLong("id"), entity, genUniqueKey("id", assist[0], typeKey, typeKey + "." + NUMBER), assist[0],
                assist[1], new ArrayList<>(0), new HashMap<>(0));
        Map<String, String> members = new HashMap<>(parts.length / 2 + 1);
        // Parts after the item are read as type and member pairs. A trailing type without a member
        // maps to "", which marks its row but sets no member; a repeated type keeps its last
        // member.
        for (int i = 1; i < parts.length; i += 2) {
            members.put(parts[i], i + 1 < parts.length ? parts[i + 1] : "");
        }
        int rowCount = this.getModel().getEntryRowCount(ENTRY);
        for (int row = 0; row < rowCount; row++) {
            String asstNumber = (String) this.getModel().getValue(ASST_NUM, row);
            // Rows whose type the formula does not name stay unmarked.
            if (asstNumber == null || !members.containsKey(asstNumber)) {
                continue;
            }
            this.getModel().setValue(IS_FILTER, Boolean.TRUE, row);
            String member = members.get(asstNumber);
            // A bracketed member is a range: "[C1,C9]" gives start C1 and end C9, and "[C1]" gives
            // start C1 with an empty end. The -1 limit keeps an empty end in "[C1,]".
            if (member.startsWith("[") && member.endsWith("]")) {
                String[] range = member.substring(1, member.length() - 1).split(",", -1);
                this.getModel().setValue(TYPE, "1", row);
                this.getModel().setValue(SASSTMEMBER, range[0], row);
                this.getModel().setValue(EASSTMEMBER, range.length > 1 ? range[1] : "", row);
            } else if (!member.isEmpty()) {
                this.getModel().setValue(ASSTMEMBER, member, row);
            }
        }
    }

    /**
     * Appends the chosen dimension members of the filtered rows; returns the problems found (a range
     * without both ends), empty when there are none.
     */
    protected String appendAssgrps(DynamicObjectCollection rows, StringBuilder returnData) {
        StringBuilder problems = new StringBuilder();
        for (DynamicObject row : rows) {
            if (!row.getBoolean(IS_FILTER)) {
                continue;
            }
            DynamicObject asstType = row.getDynamicObject(ASSTACT_TYPE);
            if (asstType == null) {
                continue;
            }
            String member = row.getString(ASSTMEMBER);
            String startMember = row.getString(SASSTMEMBER);
            String endMember = row.getString(EASSTMEMBER);
            // The type and its separators are written before the member checks, so a filtered row
            // with no member still adds "|type|", e.g. "|dept|".
            returnData.append('|').append(asstType.getString(NUMBER)).append('|');
            if ("1".equals(row.getString(TYPE))) {
                if (StringUtils.isEmpty(startMember) && StringUtils.isEmpty(endMember)) {
                    continue;
                }
                returnData.append('[').append(startMember).append(',').append(endMember).append(']');
                // A range with only one end is still written; the problem is reported once per
                // such row.
                if (StringUtils.isEmpty(startMember) || StringUtils.isEmpty(endMember)) {
                    problems.append(ResManager.loadKDString("开始或结束成员不能为空。", "AccountAndAssgrpPlugin_3", "fi-gl-formplugin", new Object[0]));
                }
            } else if (!StringUtils.isEmpty(member)) {
                returnData.append(member);
            }
        }
        return problems.toString();
    }
}
