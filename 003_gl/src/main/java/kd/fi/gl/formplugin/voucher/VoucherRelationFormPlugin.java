/*
 * Shows the bills related to one voucher, grouped by bill entity type, in up to fifteen numbered
 * panels. Each panel's control keys are a base key plus the panel index, with no suffix for index
 * 0. The voucher's relation ids are fetched once and kept as JSON in the page cache. They are
 * regrouped by entity id, in first-seen order, on every use, so panel i always matches the i-th
 * group in both afterCreateNewData and the later click handlers. Clicking a count or "more" label
 * lists every bill of that type. Clicking a bill or voucher number opens one form, or a list when
 * the row holds several ids.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.relation.VchRelation;
import kd.fi.gl.voucher.relation.VchRelationId;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;

/**
 * 多对多关联关系实现.
 */
public class VoucherRelationFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String TYPEAP = "typeap";
    private static final String BILLTYPE = "billtype";
    private static final String UNKNOW = "unknow";
    private static final String COUNT = "count";
    private static final String COUNT_FORMAT = "(%d)";
    private static final String ENTITYID = "entityid";
    private static final String ENTRYENTITY = "entryentity";
    private static final String CREATOR = "creator";
    private static final String BILLNO = "billno";
    private static final String BILLID = "billid";
    private static final String VCHNO = "vchno";
    private static final String VCHID = "vchid";
    private static final String MORE = "more";

    private static final int INDEX_BEGIN = 0;
    /**
     * Upper bound on panel indices; every panel loop is clamped to it, so groups after the
     * fifteenth get no panel.
     */
    private static final int MAX_TYPE_SIZE = 15;
    /**
     * Rows filled per panel; a larger group shows the first ten rows plus the "more" label.
     */
    private static final int MAX_BILL_COUNT = 10;
    /**
     * Together with COLLPASE_TYPE_SIZE: panels start collapsed only with more than ten bills in
     * total and more than one type.
     */
    private static final int COLLPASE_BILL_COUNT = 10;
    private static final int COLLPASE_TYPE_SIZE = 1;

    private static final String IS_IGNORE_LICENSE = "isIgnoreLicense";
    private static final String VOUCHERID = "voucherid";
    private static final String ORGID = "orgid";
    private static final String DIRECT = "direct";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Covers every index up to MAX_TYPE_SIZE whatever the number of groups, since listeners
        // are registered before the relation data is read.
        doSthOnAdvConWithIndex(INDEX_BEGIN, MAX_TYPE_SIZE, index -> {
            addClickListeners(getControlKey(MORE, index), getControlKey(COUNT, index));
            CardEntry cardEntry = getControl(getControlKey(ENTRYENTITY, index));
            cardEntry.addHyperClickListener(this);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }

        Control control = (Control) source;
        String key = control.getKey();
        // Keys are matched by substring, so "more3" and "count3" both resolve to panel 3 once
        // getIndex strips the base key.
        if (key.contains(MORE)) {
            showAllBill(key, MORE);
        } else if (key.contains(COUNT)) {
            showAllBill(key, COUNT);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Bill number links open the panel's own entity; voucher number links always open
        // gl_voucher.
        if (fieldName.contains(BILLNO)) {
            clickNoField(fieldName, hyperLinkClickEvent.getRowIndex(), BILLNO, BILLID);
        } else if (fieldName.contains(VCHNO)) {
            clickNoField(fieldName, hyperLinkClickEvent.getRowIndex(), VCHNO, VCHID);
        }
    }

    /**
     * 点击单据编号及分录
     * @param noField 单据编号或凭证编号控件字段
     * @param rowIndex 行索引
     * @param noKey 单据编号或凭证编号键
     * @param idKey 单据Id或凭证id键
     */
    private void clickNoField(String noField, int rowIndex, String noKey, String idKey) {
        // The panel index comes from the field suffix, e.g. "vchno2" gives 2; the row's ids come
        // from the hidden id field of the same panel.
        int index = getIndex(noField, noKey);
        List<Long> idList = getIdValue(index, rowIndex, idKey);
        if (idList.isEmpty()) {
            return;
        }
        String entityId = VCHNO.equals(noKey) ? "gl_voucher" : getEntityId(index);
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        // A row may hold several comma-joined ids: more than one opens a filtered list, exactly
        // one opens the single form.
        if (idList.size() > 1) {
            showBillList(entityId, idList);
        } else {
            showBillForm(entityId, idList.get(0));
        }
    }

    private List<Long> getIdValue(int index, int rowIndex, String idField) {
        // The id field holds a comma-separated string, e.g. "101,102" becomes [101, 102]; a
        // non-numeric part throws NumberFormatException.
        String idStr = (String) getModel().getValue(getControlKey(idField, index), rowIndex);
        if (StringUtils.isNotBlank(idStr)) {
            String[] idStrArray = idStr.split(",");
            return Arrays.stream(idStrArray).map(Long::valueOf).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private void showBillForm(String entityId, long billId) {
        // Vouchers open through VoucherUtil with the org taken from the show parameters, not as a
        // plain bill form.
        if ("gl_voucher".equals(entityId)) {
            VoucherUtil.hyperVoucher(getOrgId(), billId, getView());
            return;
        }
        BillShowParameter formshowParameter = new BillShowParameter();
        formshowParameter.setBillStatus(BillOperationStatus.VIEW);
        formshowParameter.setStatus(OperationStatus.VIEW);
        formshowParameter.setFormId(entityId);
        formshowParameter.setPkId(billId);
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens read-only in a new main tab, with the license check flag set and rights granted
        // through the parameter.
        formshowParameter.setCustomParam(IS_IGNORE_LICENSE, true);
        formshowParameter.setHasRight(true);
        getView().showForm(formshowParameter);
    }

    private void showAllBill(String controlKey, String key) {
        // Reads the whole cached relation list for the entity, not only the ten filled rows, so
        // the list shows every related bill.
        int index = getIndex(controlKey, key);
        String entityId = getEntityId(index);
        if (StringUtils.isBlank(entityId) ) {
            return;
        }
        Set<Long> billIds = getBillIds(entityId);
        if (billIds.isEmpty()) {
            return;
        }
        showBillList(entityId, billIds);
    }

    private Set<Long> getBillIds(String entityId) {
        Map<String, List<VchRelationId>> relationIdMap = getVoucherRelatonIdMap();
        List<VchRelationId> relationIdList = relationIdMap.getOrDefault(entityId, Collections.emptyList());
        // Zero bill ids are dropped, and collecting to a set removes duplicates.
        return relationIdList.stream()
            .map(VchRelationId::getBillId)
            .filter(x -> x != 0)
            .collect(Collectors.toSet());
    }

    private void showBillList(String entityId, Collection<Long> billIds) {
        // Returns without opening anything when no ids are given.
        if (billIds.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        // The org id is passed as a string under "org", next to the link-query primary keys.
        showParameter.setCustomParam("org", String.valueOf(getOrgId()));
        for (Long billId : billIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        showParameter.setCustomParam(IS_IGNORE_LICENSE, true);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    private String getEntityId(int index) {
        // Reads the entity id that setEntityInfo stored for the panel; this is blank for a panel
        // that was never filled.
        return (String) getModel().getValue(getControlKey(ENTITYID, index));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the unused panels and sets their collapse state before any panel is filled.
        Map<String, List<VchRelationId>> vchRelationIdMap = getVoucherRelatonIdMap();
        initAdvConState(vchRelationIdMap);

        List<Map.Entry<String, List<VchRelationId>>> vchRelationIdEntryList = new ArrayList<>(vchRelationIdMap.entrySet());

        // The range is clamped to fifteen, and index i takes the i-th group in LinkedHashMap
        // order, the same order later clicks rely on.
        doSthOnAdvConWithIndex(INDEX_BEGIN, vchRelationIdEntryList.size(), index -> {
            Map.Entry<String, List<VchRelationId>> vchRelationIdEntry = vchRelationIdEntryList.get(index);
            String entityId = vchRelationIdEntry.getKey();
            List<VchRelationId> vchRelationIdList = vchRelationIdEntry.getValue();

            setEntityInfo(entityId, index);
            // The direct marker shows when any relation in the group is a direct relation.
            boolean isDirect = vchRelationIdList.stream().anyMatch(VchRelationId::getDirectRelationBill);
            setDirectVisible(index, isDirect);
            int billCount = vchRelationIdList.size();
            setBillCount(billCount, index);
            setRelationEntryInfo(vchRelationIdList, index, entityId);
            // Example: 12 bills give 10 rows, the count "(12)" and a visible "more" label; 10
            // bills give no "more".
            setMoreLabelVisiable(billCount > MAX_BILL_COUNT, index);
        });
    }

    private void initAdvConState(Map<String, List<VchRelationId>> vchRelationIdMap) {
        int totalTypeSize = vchRelationIdMap.size();
        // With 3 groups, panels 3 to 14 are hidden and panels 0 to 2 get the collapse state; with
        // 20 groups all 15 stay visible.
        int showAdvConSize = Math.min(totalTypeSize, MAX_TYPE_SIZE);
        doSthOnAdvConWithIndex(showAdvConSize, MAX_TYPE_SIZE, index ->
            getView().setVisible(Boolean.FALSE, new String[]{ getControlKey(TYPEAP, index) }));
        long totalBillCount = vchRelationIdMap.values().stream().mapToLong(Collection::size).sum();
        // Example: 11 bills over 2 types collapse; 11 bills of one type, or 10 bills over many
        // types, stay expanded.
        boolean collapse = isInitCollapse(totalBillCount, totalTypeSize);
        doSthOnAdvConWithIndex(INDEX_BEGIN, showAdvConSize, index ->
            getAdvContainer(index).setCollapse(collapse));
    }

    private boolean isInitCollapse(long totalBillCount, int totalTypeSize) {
        return totalBillCount > COLLPASE_BILL_COUNT && totalTypeSize > COLLPASE_TYPE_SIZE;
    }

    private AdvContainer getAdvContainer(int index) {
        return getControl(getControlKey(TYPEAP, index));
    }

    private void setEntityInfo(String entityId, int index) {
        getModel().setValue(getControlKey(ENTITYID, index), entityId);
        setBillTypeName(entityId, index);
    }

    private void setBillTypeName(String entityId, int index) {
        Label typeLabel = getControl(getControlKey(BILLTYPE, index));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // Uses the UNKNOW text when no metadata is found for the entity id.
        typeLabel.setText(dataEntityType == null ? UNKNOW :
            dataEntityType.getDisplayName().getLocaleValue());
    }

    private void setDirectVisible(int index, boolean isDirect) {
        getView().setVisible(isDirect, new String[]{getControlKey(DIRECT, index)});
    }

    private void setBillCount(int count, int index) {
        Label countLabel = getControl(getControlKey(COUNT, index));
        // Shows the full group size, e.g. "(12)", even when only ten rows are filled.
        countLabel.setText(String.format(COUNT_FORMAT, count));
    }

    private void setRelationEntryInfo(List<VchRelationId> vchRelationIdList, int index, String entityId) {
        TableValueSetter tableValueSetter = new TableValueSetter(
            getControlKey(CREATOR, index), getControlKey(BILLNO, index),getControlKey(BILLID, index),
            getControlKey(VCHNO, index), getControlKey(VCHID, index));
        int billCount = vchRelationIdList.size();
        // Bill info is loaded only for the first ten relation ids; the loop below reads
        // vchRelationList with the same indices, 0 to min(10, n) - 1.
        List<Integer> noVchRows = new ArrayList<>(Math.min(MAX_BILL_COUNT, billCount));
        List<VchRelationId> subVchRelationIdList = vchRelationIdList.subList(0, Math.min(MAX_BILL_COUNT, billCount));
        List<VchRelation> vchRelationList = VoucherRelationHelper.fillRelationBillInfo(subVchRelationIdList, entityId);

        doSthOnEntryWithEndIndex(billCount, i -> {
            VchRelation vchRelation =vchRelationList.get(i);
            // Voucher ids are joined with commas, the format getIdValue splits on click; rows
            // without any are recorded so their voucher block can be hidden.
            String vchId = vchRelation.getVchIdSet() == null ? null :
                StringUtils.join(vchRelation.getVchIdSet().toArray(new Long[0]), ",");
            if (StringUtils.isBlank(vchId)) {
                noVchRows.add(i);
            }
            tableValueSetter.addRow(
                vchRelation.getCreatorId(), vchRelation.getBillNo(), vchRelation.getBillId(),
                vchRelation.getVchBillNo(), vchId);
        });
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The delete and the batch insert sit between beginInit and endInit, and the view is
        // refreshed only after endInit.
        model.beginInit();
        String entryKey = getControlKey(ENTRYENTITY, index);
        model.deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, tableValueSetter);
        model.endInit();
        getView().updateView(entryKey);
        // Runs after the entry is rebuilt, so the recorded row indices point at the new rows.
        setVchFlexVisible(noVchRows, index);
    }

    private void setVchFlexVisible(List<Integer> noVchRows, int index) {
        String entryKey = getControlKey(ENTRYENTITY, index);
        CardEntry cardEntry = getControl(entryKey);
        String vchFlexKey = getControlKey("vchflex", index);
        noVchRows.forEach(x -> cardEntry.setChildVisible(Boolean.FALSE, x, new String[]{vchFlexKey}));
    }

    private void setMoreLabelVisiable(boolean visiable, int index) {
        getView().setVisible(visiable, new String[]{getControlKey(MORE, index)});
    }

    private void doSthOnAdvConWithIndex(int beginIndex, int endIndex, IntConsumer consumer) {
        // Clamps the end to MAX_TYPE_SIZE, so callers may pass any group count.
        endIndex = Math.min(MAX_TYPE_SIZE, endIndex);
        doSthInLoop(beginIndex, endIndex, consumer);
    }

    private void doSthOnEntryWithEndIndex(int endIndex, IntConsumer consumer) {
        // Clamps the end to MAX_BILL_COUNT, so at most ten rows are visited.
        endIndex = Math.min(MAX_BILL_COUNT, endIndex);
        doSthInLoop(INDEX_BEGIN, endIndex, consumer);
    }

    private void doSthInLoop(int beginIndex, int endIndex, IntConsumer consumer) {
        // A negative start is raised to zero, and an empty or reversed range does nothing.
        beginIndex = Math.max(INDEX_BEGIN, beginIndex);
        if (beginIndex >= endIndex) {
            return;
        }
        for (int index = beginIndex; index < endIndex; index++) {
            consumer.accept(index);
        }
    }

    private String getControlKey(String key, int index) {
        // Index 0 uses the bare key and other indices append the number: ("billno", 0) gives
        // "billno", ("billno", 3) gives "billno3".
        return index > 0 ?  key + index : key;
    }

    private int getIndex(String controlKey, String key) {
        // Reverses getControlKey by removing the base key: "count4" gives "4", so 4; "count" gives
        // blank, so 0.
        String indexStr = controlKey.replace(key, "");
        if (StringUtils.isBlank(indexStr)) {
            return 0;
        }
        return Integer.parseInt(indexStr);
    }

    private long getVchId() {
        // The voucherid parameter is unboxed as a Long, so an absent value throws
        // NullPointerException.
        return (Long) getView().getFormShowParameter().getCustomParam(VOUCHERID);
    }

    private long getOrgId() {
        // Parsed from its string form, so an org id stored as a number or as a string both work.
        return Long.parseLong(getView().getFormShowParameter().getCustomParam(ORGID).toString());
    }

    private Map<String, List<VchRelationId>> getVoucherRelatonIdMap() {
        // Groups by entity id into a LinkedHashMap, so group order follows first appearance in the
        // relation list and stays the same between calls.
        return getVchRelationIdList().stream()
            .collect(Collectors.groupingBy(VchRelationId::getEntityId, LinkedHashMap::new, Collectors.toList()));
    }

    private List<VchRelationId> getVchRelationIdList() {
        // The first call loads the relations from VoucherRelationHelper and stores them as JSON;
        // later calls, such as clicks, deserialize the same list and so keep the same order.
        String relationCache = getPageCache().get(VOUCHERID);
        if (StringUtils.isBlank(relationCache)) {
            List<VchRelationId> vchRelationIdList = VoucherRelationHelper.getVoucherRelationIds(getVchId());
            getPageCache().put(VOUCHERID, SerializationUtils.toJsonString(vchRelationIdList));
            return vchRelationIdList;
        }
        return SerializationUtils.fromJsonStringToList(relationCache, VchRelationId.class);
    }
}
