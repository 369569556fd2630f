/*
 * Buffers voucher entries and, per batch of up to 999, checks their main and supplementary cash
 * flow items against the items valid for the org and period, clearing invalid ones and repointing
 * ones whose valid item has another id. When an AssgrpBatchReplacer is set, each entry with a
 * valid main item also has its main cash flow assist group checked against that item's assist
 * dimensions. finish returns the entries changed by either step.
 */
package kd.fi.gl.util.replace;

import static kd.fi.gl.constant.GLField.id_;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.FlexUtils;

public class CashFlowItemBatchReplacer<T extends IVoucherEntry> {
    private final long periodId;
    private final long orgId;
    protected static final int batchCnt = 999;
    protected final List<T> pendingEntries;
    private final Set<T> changedObjectList;
    private AssgrpBatchReplacer<T> assgrpBatchReplacer;


    public CashFlowItemBatchReplacer(long orgId, long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
        pendingEntries = new ArrayList<>(10);
        changedObjectList = new LinkedHashSet<>(10);
    }

    /**
     * Clearing the main item also zeroes its amount and drops its assist group.
     */
    private static void clearMainCashFlowInfo(IVoucherEntry entryRow) {
        entryRow.set("maincfitem", null);
        entryRow.set("maincfamount", BigDecimal.ZERO);
        entryRow.set("maincfassgrp", null);
    }

    private static void clearSuppCashFlowInfo(IVoucherEntry entryRow) {
        entryRow.set("suppcfitem", null);
        entryRow.set("suppcfamount", BigDecimal.ZERO);
    }

    public void setAssgrpBatchReplacer(AssgrpBatchReplacer<T> assgrpBatchReplacer) {
        this.assgrpBatchReplacer = Objects.requireNonNull(assgrpBatchReplacer);
    }

    public void addReplace(T replaceObject) {
        pendingEntries.add(replaceObject);
        checkSize();
    }

    private void checkSize() {
        if (pendingEntries.size() >= batchCnt) {
            flush();
        }
    }

    public Set<T> finish() {
        flush();
        // The other replacer's finish flushes its remaining assist-group tasks, and its changed
        // entries are merged in.
        if (assgrpBatchReplacer != null) {
            changedObjectList.addAll(assgrpBatchReplacer.finish());
        }
        return changedObjectList;
    }

    public void flush() {
        if (pendingEntries.isEmpty()) {
            return;
        }
        _flush();
        pendingEntries.clear();
    }

    protected void _flush() {
        // Both item ids of every entry are gathered, non-positive ones dropped and duplicates
        // removed, so one lookup serves the whole batch.
        Long[] itemIds = pendingEntries.stream()
                .map(entry -> Arrays.<Long>asList((Long) entry.get(id_("maincfitem")), (Long) entry.get(id_("suppcfitem"))))
                .flatMap(Collection::stream)
                .filter(itemId -> itemId > 0)
                .distinct().toArray(Long[]::new);
        // 获取时间框架中有效的现金流量项目
        Map<Long,CashFlowItemVO> versionMap = CashFlowItemHelper.loadForVersion(itemIds, orgId, periodId, CashFlowItemVO::getLeaf);
        // Results are keyed by the requested id, but an item's own id can differ, in which case
        // the entry is repointed to it.
        for (T entry : pendingEntries) {
            long mainCfItemId = (Long) entry.get(id_("maincfitem")),
                    suppCfItemId = (Long) entry.get(id_("suppcfitem"));
            // 校验主要的现金流量项目不在范围内，清空现金流量信息
            CashFlowItemVO mainCashFlowItemVO = versionMap.get(mainCfItemId);
            // An id of 0 means no main item, so nothing is checked; the assist-group step below
            // still needs mainCashFlowItemVO to be non-null.
            if (mainCfItemId != 0) {
                // An invalid main item clears the main item, amount and assist group plus the
                // supplementary item and amount, and skips the assist-group check.
                if (mainCashFlowItemVO == null) {
                    clearMainCashFlowInfo(entry);
                    clearSuppCashFlowInfo(entry);
                    changedObjectList.add(entry);
                    continue;
                }
                // Example: stored main item 100 whose valid version has id 105 is rewritten to
                // 105.
                if (mainCfItemId != mainCashFlowItemVO.getId()) {
                    entry.set(id_("maincfitem"), mainCashFlowItemVO.getId());
                    changedObjectList.add(entry);
                }

            }
            // 校验次要的现金流量项目不在范围内，清空现金流量信息
            if (suppCfItemId != 0) {
                CashFlowItemVO suppCashFlowItemVO = versionMap.get(suppCfItemId);
                // An invalid supplementary item clears only the supplementary fields.
                if (suppCashFlowItemVO == null) {
                    clearSuppCashFlowInfo(entry);
                    changedObjectList.add(entry);
                } else if (suppCfItemId != suppCashFlowItemVO.getId()) {
                    entry.set(id_("suppcfitem"), suppCashFlowItemVO.getId());
                    changedObjectList.add(entry);
                }
            }
            // Targets are the flex fields of the main item's assist types; the current group JSON
            // and id are passed so an unchanged group keeps its id.
            if (assgrpBatchReplacer != null && mainCashFlowItemVO != null) { // 若有辅助核算，且校验了辅助核算
                // 校验辅助核算
                assgrpBatchReplacer.addReplace(entry,
                        new ArrayList<>(FlexUtils.batchGetFlexFields(
                                BDUtil.extractToList(mainCashFlowItemVO.getAssistEntryVOS(), AssistEntryVO::getAssistTypeId)
                        ).values()),
                        (String) entry.get("maincfassgrp.value"),
                        (Long) entry.get(id_("maincfassgrp")));
            }

        }
        // Resolves this batch's assist-group tasks now rather than leaving them in the other
        // replacer's buffer.
        if ( assgrpBatchReplacer != null){
            assgrpBatchReplacer.flush();
        }
    }

}
