/*
 * Forms one node of a subtotal tree over assist-balance rows, grouped by org, account, currency,
 * measure unit, combined assist or a grand total. Each node takes its distinguishing value from a
 * sample AssistBalanceKey according to its type, accumulates row amounts through accept, and holds
 * nested child subtotals. merge folds another tree of the same shape into this one, pairing
 * children by distinguishing value and cloning those it lacks, and collect flattens the tree for
 * output. Equality rests on the group key alone.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.FastKey;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Subtotal for multi-sorted assist values.
 */
public class AssistBalanceSubtotal implements Serializable, Cloneable {
    private static final Log LOG = LogFactory.getLog(AssistBalanceSubtotal.class);

    private final SubtotalType type;
    /**
     * Tells sibling subtotals apart in merge and orders them afterwards; taken from the sample key
     * according to the type.
     */
    private final Object distinguishKey;
    private final FastKey groupKey;
    private final AssistBalanceKey sampleBalanceKey;
    /**
     * Null until the first accept, which gives it the shape of that row's amount.
     */
    private AssistBalanceAmountRow amount;
    private List<AssistBalanceSubtotal> nestSubtotals = new ArrayList<>(2);
    private AssistTreeCategoryVO assistTreeCategoryVO = null;
    /**
     * Only stored and returned in this class.
     */
    private AssistBalanceSubtotal parentPoint;
    /**
     * Rows passed to accept, kept until clearDetailRows empties them.
     */
    private List<BalanceRow> detailRows = new ArrayList<>(8);

    public AssistBalanceSubtotal(SubtotalType type, AssistBalanceKey balanceKey, FastKey groupKey) {
        this.type = type;
        this.sampleBalanceKey = balanceKey;
        this.groupKey = groupKey;

        // Total gets the constant 0L, so every Total subtotal shares one distinguishing value; any
        // type not listed here throws NOT_IMPLEMENT.
        if (SubtotalType.Account == type) {
            this.distinguishKey = balanceKey.getAccountId();
        } else if (SubtotalType.Org == type) {
            this.distinguishKey = balanceKey.getOrgId();
        } else if (SubtotalType.Currency == type) {
            this.distinguishKey = balanceKey.currencyId;
        } else if (SubtotalType.MeasureUnit == type) {
            this.distinguishKey = balanceKey.measureUnitId;
        } else if (SubtotalType.ComAssist == type) {
            this.distinguishKey = balanceKey.comAssistVals;
        } else if (SubtotalType.Total == type) {
            this.distinguishKey = 0L;
        } else {
            throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);
        }
    }

    public void accept(BalanceRow entry, boolean isSkipOriginCurrency) {
        // The first row's amount is cloned and zeroed to get an empty row of the same shape, then
        // merged like every later row, so the first row is counted once.
        if (null == amount) {
            try {
                amount = entry.getAmount().clone();
                amount.resetToZero();
            } catch (CloneNotSupportedException e) {
                LOG.error("failed to clone on :" + e.getMessage(), e);
                throw new KDBizException("failed to clone:" + e.getMessage());
            }
        }
        amount.merge(entry.getAmount(), isSkipOriginCurrency);
        detailRows.add(entry);
    }


    public List<AssistBalanceSubtotal> collect() {
        List<AssistBalanceSubtotal> items = new ArrayList<>(2);
        // Pre-order: this node comes first, then each child's subtree in list order. Each child is
        // given this node's category VO before it recurses, so the whole subtree ends up with the
        // root's value.
        items.add(this);
        for (AssistBalanceSubtotal nestItem : nestSubtotals) {
            nestItem.setAssistTreeCategoryVO(this.assistTreeCategoryVO);
            items.addAll(nestItem.collect());
        }
        return items;
    }

    @Override
    public AssistBalanceSubtotal clone() throws CloneNotSupportedException {
        // Detail rows, parent point and category VO are not copied; the clone starts with empty
        // lists from the field initialisers and takes deep copies of the amount and nested
        // subtotals.
        AssistBalanceSubtotal clone = new AssistBalanceSubtotal(this.type, this.sampleBalanceKey, this.groupKey);
        clone.amount = this.amount.clone();
        if (!CollectionUtils.isEmpty(nestSubtotals)) {
            clone.nestSubtotals = nestSubtotals.stream().map((x) -> {
                try {
                    return x.clone();
                } catch (CloneNotSupportedException e) {
                    throw new KDBizException("AssistBalanceSubtotal clone failed. ");
                }
            }).collect(Collectors.toList());
        }
        return clone;
    }

    public void merge(AssistBalanceSubtotal another) {
        if (this.getType() != another.getType()) {
            throw new KDBizException("can not merge with differ subtotal type:" + this.getType() + " vs. " + another.getType());
        }
        // Amounts are added first; nested subtotals are reconciled only when this node already has
        // some, so children of another are not brought into a node without children.
        this.amount.merge(another.getAmount());
        if (!CollectionUtils.isEmpty(this.nestSubtotals)) {
            SubtotalType type = nestSubtotals.get(0).getType();
            // All children must share one type, since pairing below uses only the distinguishing
            // value.
            if (nestSubtotals.stream().anyMatch(x -> type != x.getType())) {
                LOG.error("inconsistent subtotal type:" + nestSubtotals);
                throw new KDBizException("logic error: inconsistent subtotal type");
            }
            // Collectors.toMap throws on duplicate keys, so siblings with equal distinguishing
            // values stop the merge.
            Map<Object, AssistBalanceSubtotal> mySubtotalMap = nestSubtotals.stream().collect(Collectors.toMap(x -> x.distinguishKey, x -> x));
            for (AssistBalanceSubtotal anotherTotal : another.getNestSubtotals()) {
                if (!mySubtotalMap.containsKey(anotherTotal.distinguishKey)) {
                    try {
                        // Children found only in another are cloned, so later changes to another
                        // do not reach this tree.
                        this.nestSubtotals.add(anotherTotal.clone());
                    } catch (CloneNotSupportedException e) {
                        LOG.error("failed to clone on :" + e.getMessage(), e);
                        throw new KDBizException("failed to clone:" + e.getMessage());
                    }
                } else {
                    AssistBalanceSubtotal mySubtotal = mySubtotalMap.get(anotherTotal.distinguishKey);
                    // Matching children merge recursively, with the same type check at each level.
                    mySubtotal.merge(anotherTotal);
                }
            }
            // Sorted by the string form of the distinguishing value, so numeric ids compare as
            // text: 10 sorts before 9.
            Collections.sort(nestSubtotals, new Comparator<AssistBalanceSubtotal>() {
                @Override
                public int compare(AssistBalanceSubtotal o1, AssistBalanceSubtotal o2) {
                    return String.valueOf(o1.distinguishKey).compareTo(String.valueOf(o2.distinguishKey));
                }
            });
        }
    }

    public AssistTreeCategoryVO getAssistTreeCategoryVO() {
        return assistTreeCategoryVO;
    }

    public void setAssistTreeCategoryVO(AssistTreeCategoryVO assistTreeCategoryVO) {
        this.assistTreeCategoryVO = assistTreeCategoryVO;
    }

    @SdkDeprecated
    public AssistBalanceAmountRow getAmount() {
        return amount;
    }

    public void setAmount(AssistBalanceAmountRow amount) {
        this.amount = amount;
    }

    public void clearDetailRows() {
        // Drops stored rows from the whole subtree; amounts stay as they are.
        if (null != detailRows) {
            detailRows.clear();
        }
        for (AssistBalanceSubtotal oneNestSubtotal : nestSubtotals) {
            oneNestSubtotal.clearDetailRows();
        }
    }

    @SdkDeprecated
    public int estimateTargetRowCount() {
        // One row for this node plus every row of its subtree; a node with two childless children
        // gives 3.
        return 1 + nestSubtotals.stream().mapToInt((x) -> x.estimateTargetRowCount()).sum();
    }

    @Override
    public String toString() {
        return "SubtotalType: " + this.type + " | " + this.groupKey + " | " + distinguishKey + ", Value:" + amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssistBalanceSubtotal that = (AssistBalanceSubtotal) o;
        // Only the group key counts, so subtotals of different types with equal group keys are
        // equal; hashCode uses the same field to stay consistent.
        return groupKey.equals(that.groupKey);
    }

    public void setParentPoint(AssistBalanceSubtotal parentPoint) {
        this.parentPoint = parentPoint;
    }

    public AssistBalanceSubtotal getParentPoint() {
        return parentPoint;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupKey);
    }

    @SdkDeprecated
    public AssistBalanceKey getSampleBalanceKey() {
        return sampleBalanceKey;
    }

    public List<AssistBalanceSubtotal> getNestSubtotals() {
        return nestSubtotals;
    }

    public void setNestSubtotals(List<AssistBalanceSubtotal> nestSubtotals) {
        this.nestSubtotals = nestSubtotals;
    }

    public List<BalanceRow> getDetailRows() {
        return detailRows;
    }

    @SdkDeprecated
    public SubtotalType getType() {
        return type;
    }
}
