/*
 * Removes balance rows that carry no dimension data when the query does not ask to show them.
 * clearEmptyLeafRow works on the grouped leaf data of a DataSchema. It deletes a leaf group only
 * when that group is the sole child of its parent group and its extra dimensions are all 0.
 * tryFilterSingleEmptyDetailGrpRow wraps an iterator of BalanceRow and hides its only row when
 * that row's detail group equals BalDetailGroup.EMPTY. Both paths first consult isShowEmptyRow for
 * the account.
 */
package kd.fi.gl.report.accbalance;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.gl.business.vo.account.AccountDataFactory;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.common.DataSchema;

public class AccBalEmptyRowCollUtil {

    /**
     * 清理完整的空白行
     * 明细余额中存在单独的某个辅助核算项和核算维度组合为空白，但同级其他辅助核算项和核算维度组合不为空。
     * 这不应该被视为空白行清理。
     */
    public static void clearEmptyLeafRow(DataSchema leafDataSchema, AccBalReportQuery reportQuery) {
        // Sorting puts the children of one parent group next to each other, so one pass can tell
        // whether a parent has a single child.
        List<GroupKey> orderedGroups = leafDataSchema.getData().keySet().stream().sorted().collect(Collectors.toList());
        //判断是否符合清理要求，先找到上层分组，然后逐一比较
        GroupKey preParentGrp = null;
        GroupKey preGroup = null;
        for (GroupKey curGroup : orderedGroups){
            DataSchema parent = leafDataSchema.getParent();
            if (parent != null){
                //只有存在上层分组时，才需要清理。
                GroupKey curParentGrp = getParentGrp(curGroup, parent.getGroupIndex().length);
                // A second child of the same parent clears preGroup, so that parent's children are
                // never checked. For example, children A and B under P and D under Q leave only D
                // as a candidate.
                if (preParentGrp != null && preParentGrp.equals(curParentGrp)){
                    //还是同一个上层分组，继续向后遍历判断
                    preGroup = null;
                }else {
                    if (preGroup != null){
                        //清理前一个分组
                        clearIfEmptyLeafGrp(preGroup, preParentGrp, leafDataSchema, reportQuery);
                    }
                    preParentGrp = curParentGrp;
                    preGroup = curGroup;
                }
            }
        }

        // The last group is checked here, since no later change of parent triggers it.
        if (preGroup != null){
            clearIfEmptyLeafGrp(preGroup, preParentGrp, leafDataSchema, reportQuery);
        }
    }

    /**
     * Takes one id more than the parent's group index length and lowers the first by 1 if it is an
     * Integer. For example, ids [2, 101, 7, 0] with size 2 give [1, 101, 7].
     */
    static GroupKey getParentGrp(GroupKey childGroup, int pGrpSize){
        Object[] ids = childGroup.getIds();
        Object[] pGrpArr = Arrays.copyOfRange(ids, 0, pGrpSize+1);
        if (pGrpArr[0] instanceof Integer){
            //首位为Integer时必须减1，否则和上层分组无法对上
            pGrpArr[0] = ((Integer) pGrpArr[0]) - 1;
        }
        return new GroupKey(pGrpArr);
    }

    static void clearIfEmptyLeafGrp(GroupKey grp, GroupKey preParentGrp, DataSchema leafDataSchema, AccBalReportQuery reportQuery){
        // The second id is the key into the query's id map. Groups whose id is not found are left
        // alone.
        Long accountIndex = Long.parseLong(grp.getIds()[1].toString());
        TreeNode account = reportQuery.getIdMap().get(accountIndex);
        if (account != null){
            boolean isQty = (boolean) account.getPropValue("isqty");
            boolean isAssist = (boolean) account.getPropValue("isassist");
            if (!isShowEmptyRow(reportQuery.getQueryParam(), isQty, isAssist)){
                //上层分组之外的维度去重后只剩一个 0 值时，视为空白行
                List<Object> otherGrpDims = Arrays.asList(grp.getIds())
                        .subList(preParentGrp.getIds().length, grp.getIds().length)
                        .stream().distinct().collect(Collectors.toList());
                // Only the ids beyond the parent key count here. If a single value 0 remains after
                // duplicates are dropped, as with [0, 0], the group is removed; [0, 5] is kept.
                if (otherGrpDims.size() == 1 && Long.parseLong(otherGrpDims.get(0).toString()) == 0L){
                    leafDataSchema.getData().remove(grp);
                }
            }
        }
    }

    public static boolean isShowEmptyRow(Long accountMid, AccBalQueryContext context){
        AccountDataFactory.AccountData accountData = context.getAccountData(accountMid);
        return isShowEmptyRow(context.getQueryParam(),
                accountData.isQty(),
                accountData.isAssist());
    }

    /**
     * True if common assists are shown, or quantities are shown for a quantity account, or assists
     * are shown for an assist account.
     */
    public static boolean isShowEmptyRow(MulOrgQPRpt queryParam, boolean isQty, boolean isAssist) {
        return queryParam.isShowComassist()
                || (queryParam.isShowQty() && isQty)
                || (queryParam.isShowAssist()) && isAssist;
    }

    /**
     * 尝试过滤掉明细行（核算维度+辅助核算+计量单位+币别）都是0的行
     * @param sumGroup 上级合计行分组
     */
    public static Iterator<BalanceRow> tryFilterSingleEmptyDetailGrpRow(BalSumGroup sumGroup, Iterator<BalanceRow> detailBalItr, AccBalQueryContext context){
        // The wrapper is applied only for accounts whose empty rows are hidden.
        if (!isShowEmptyRow(sumGroup.getAccountId(), context)){
            detailBalItr = filterSingleEmptyDetailGrpRow(detailBalItr, context);
        }
        return detailBalItr;
    }

    static Iterator<BalanceRow> filterSingleEmptyDetailGrpRow(Iterator<BalanceRow> detailBalItr, AccBalQueryContext context){
        if (detailBalItr.hasNext()){
            // Only the lone-row case is filtered. With two or more rows, every row, the first
            // included, passes through.
            Iterator<BalanceRow> itr = new Iterator<BalanceRow>() {
                // Reads the first row when the wrapper is built, which is why an empty source is
                // returned untouched.
                private BalanceRow firstRow = detailBalItr.next();

                @Override
                public boolean hasNext() {
                    if (firstRow != null){
                        if (detailBalItr.hasNext()){
                            return true;
                        }
                        BalDetailGroup balDetailGroup = BalDetailGroup
                                .createGrp(context, firstRow.getMeasureUnit(), firstRow.getAssgrpId(), firstRow.getComAssistIds());
                        boolean isSingleEmptyGrpRow = BalDetailGroup.EMPTY.equals(balDetailGroup);
                        if (isSingleEmptyGrpRow) {
                            // A hidden row still counts against the row limit counter.
                            context.getRowLimit().increment();
                        }

                        return !isSingleEmptyGrpRow;
                    }else {
                        return detailBalItr.hasNext();
                    }
                }

                @Override
                public BalanceRow next() {
                    // Returns null rather than throwing when no rows remain.
                    if (hasNext()){
                        if (firstRow != null){
                            BalanceRow res = firstRow;
                            firstRow = null;
                            return res;
                        }else {
                            return detailBalItr.next();
                        }
                    }
                    return null;
                }
            };

            return itr;
        }else {
            return detailBalItr;
        }
    }

}
