/*
 * Drives the reciprocal scheme list. It sets default values for the org and account table filters
 * and stores the selected org id in the page cache under "org". When a new scheme is opened, it
 * passes that org and the chosen account table to the edit form as custom params. The account
 * table choices come from the account tables of the org and its superior orgs. For each org, they
 * are cached in the page cache as a base64-serialized tuple of ids and combo items. A search click
 * refreshes the cached org, so a later add-new uses the org last searched.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.ControlFilterUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class ReciprocalSchemeListPlugin extends AbstractListPlugin implements ClickListener{

    /**
     * Page cache key for the selected org id, kept as text. filterContainerInit and
     * filterContainerSearchClick write it, and beforeShowBill and the account table branch read
     * it.
     */
    private static final String ORG = "org";


    /* (non-Javadoc)
     * @see kd.bos.list.plugin.AbstractListPlugin#filterContainerInit(kd.bos.form.events.FilterContainerInitArgs)
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Org id already chosen in the custom filter, or null when there is none.
        Long orgId = GLUtil.getCustomFilterId(getView(), "useorg.id");
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Every common filter column is cast to CommonFilterColumn.
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "useorg.id":
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    if (comboItems != null && !comboItems.isEmpty()) {
                        long bussOrg = AccSysUtil.getDefaultOrgId(((ListView) getView()).getBillFormId(), true, PermissonType.VIEW);
                        // A default org is chosen only when no org is already filtered. Otherwise
                        // the column is left as it is.
                        if (orgId == null) {
                            int i = 0;
                            for (ComboItem com : comboItems) {
                                // Picks the first combo item whose value equals the default org
                                // and uses i to record the match.
                                if (Long.parseLong(com.getValue()) == bussOrg) {
                                    i++;
                                    orgId = Long.parseLong(com.getValue());
                                    break;
                                }
                            }
                            //默认选第一个
                            if (i == 0) {
                                // For example, if the default org is 100 and the items are 200 and
                                // 300, org 200 is chosen.
                                orgId = Long.valueOf(comboItems.get(0).getValue());

                            }
                            commFilter.setDefaultValue(orgId+"");
                            // Cached so that beforeShowBill and the account table branch can find
                            // the org when the filter itself gives none.
                            getPageCache().put(ORG,orgId+ "");
                            AccSysUtil.dealCacheOrgCustomFilter(commFilter, getPageCache());
                        }
                    }
                    break;
                case "accounttable.number":
                    //org下拉默认为第一个的情况  这里需要手动获取一下
                    String deforgId = getPageCache().get(ORG);
                    // If the org column came earlier in this loop, orgId already holds its value.
                    // Otherwise the cached org is used.
                    String selectedOrg = orgId == null ? deforgId : String.valueOf(orgId);
                    if (StringUtils.isNotEmpty(selectedOrg)) {
                        Tuple<List<String>, List<ComboItem>> tupleComboItems = getAccountTableComboItems(Long.parseLong(selectedOrg));
                        // When there are no account tables for the org, the column's items and
                        // default are left unchanged.
                        if (tupleComboItems != null && !tupleComboItems.item2.isEmpty()) {
                            CommonFilterColumn tableColumn = (CommonFilterColumn) filterColumn;
                            tableColumn.setComboItems(tupleComboItems.item2);
                            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
                            //默认为科目表设置默认值
                            if (Objects.nonNull(controlFilters) && Objects.nonNull(controlFilters.getFilters().get("accounttable.id"))) {
                                List<Object> value = controlFilters.getFilters().get("accounttable.id").getValue();
                                if (Objects.nonNull(value) && value.size() > 0
                                        && tupleComboItems.item1.contains((String) value.get(0))) {
                                    commFilter.setDefaultValue((String) value.get(0));
                                    break;
                                }
                            }
                            commFilter.setDefaultValue(tupleComboItems.item2.get(0).getValue());
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Returns item1 with the table ids as strings and item2 with combo items in the same row
     * order, cached per org. The result stays null when the org has no superiors list or no tables
     * match, and callers check for null.
     */
    private Tuple<List<String>, List<ComboItem>> getAccountTableComboItems(long orgId) {
        IPageCache cache = getPageCache();
        String value = cache.get(getTableComboItemKey(orgId));
        Tuple<List<String>, List<ComboItem>> coms = null;
        if (value == null) {
            // The org's superior orgs, ordered by level, so tables belonging to higher orgs are
            // offered too.
            List<Long> orgIds = GLUtil.getAllSuperiorOrgIdsOrderByLevel(orgId);
            if (!orgIds.isEmpty()) {
                // try-with-resources closes the DataSet even if reading a row fails.
                try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                        "id,name", new QFilter("org", "in", orgIds).toArray(), null)) {
                    while (tableSet.hasNext()) {
                        Row row = tableSet.next();
                        String acctTableIdStr = String.valueOf(row.getLong("id"));
                        ComboItem com = new ComboItem(new LocaleString(row.getString("name")), acctTableIdStr);
                        // The tuple is created on the first row, so an empty result leaves it
                        // null.
                        if (coms == null) {
                            List<String> acctTableIds = new ArrayList<>(16);
                            acctTableIds.add(acctTableIdStr);
                            List<ComboItem> acctTableValues = new ArrayList<>(16);
                            acctTableValues.add(com);
                            coms = Tuple.create(acctTableIds, acctTableValues);
                        } else {
                            coms.item1.add(acctTableIdStr);
                            coms.item2.add(com);
                        }
                    }
                }
            }
            // Stored under the org's key, and later calls for the same org deserialize this text
            // instead of querying again.
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
        } else {
            coms = (Tuple<List<String>, List<ComboItem>>) SerializationUtils.deSerializeFromBase64(value);
        }
        return coms;
    }

    private static String getTableComboItemKey(long orgId) {
        // For example, org 42 gives the key "TableComboItem+42".
        return String.format("TableComboItem+%d", orgId);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only add-new is changed. Opening an existing scheme keeps its normal show type and
        // params.
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            BillShowParameter showParam = e.getParameter();
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            FilterContainer fgv = (FilterContainer) this.getControl("filtercontainerap");

            Map<String, Object> selectedValues = fgv.getSelectedValues();
            String orgid = getPageCache().get(ORG);
            // When no org is cached, the fallback order is: the filter's initial default org, then
            // the current request org if it is among the viewable accounting orgs, then the first
            // of those orgs. An empty org list stops the add with an exception.
            if (orgid == null) {
                Long defOrgId = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_reciprocal_scheme");
                if (defOrgId == null || defOrgId.equals(0L)) {
                    List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_reciprocal_scheme", Boolean.TRUE, PermissonType.VIEW);
                    if (orgList == null || orgList.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("请选择核算组织", "ReciprocalSchemeListPlugin_1", "fi-gl-formplugin", new Object[0]));
                    }
                    Long orgId = RequestContext.get().getOrgId();
                    orgid = orgList.contains(orgId) ? orgId + "" : orgList.get(0) + "";
                } else {
                    orgid = defOrgId + "";
                }
            }

            // The account table comes from the selected filter values, then from the custom
            // filter. If neither has one, an exception stops the edit form from opening.
            Object tableId = selectedValues.get("accounttable.id");
            if (tableId == null) {
                tableId = ControlFilterUtil.getCustomFilterId("accounttable.id", (FilterContainer) this.getControl("filtercontainerap"));
            }
            if (tableId == null) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表。", "ReciprocalSchemeListPlugin_2", "fi-gl-formplugin", new Object[0]));
            }
            // The edit plugin's afterCreateNewData reads these keys and parses each value with
            // toString, so the org can be passed as text.
            showParam.setCustomParam("accounttable", tableId);
            showParam.setCustomParam(ORG, orgid);
        }

    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A null filter value becomes the text "null" through concatenation. That is what this
        // check catches, and the previously cached org is then kept.
        String orgid = args.getFilterValue("useorg.id") + "";
        if (orgid == null || "null".equals(orgid)) {
            return;
        }
        getPageCache().put(ORG, orgid + "");
    }

}
