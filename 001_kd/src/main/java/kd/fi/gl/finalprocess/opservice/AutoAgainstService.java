/*
 * After vouchers are generated by integration, creates reversing vouchers for those whose source
 * type is listed and whose linked bill asks for red reversal or blue write-back.
 * autoCreateAgainstVoucher filters the saved vouchers and finds, for each, its first related bill
 * and the next accounting period. getAgainstType reads each bill's reversal type, and
 * getRedAndBlueAgainstVchIds splits the vouchers into two sets. executeAutoAgainst runs one
 * voucher operation per non-empty set, booked at the start of the next period, and each failure is
 * appended to the caller's OperationResult through addAgainstOperateErrorInfo.
 */
package kd.fi.gl.finalprocess.opservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffOptionService;
import kd.fi.gl.business.vo.voucher.BookedDate;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AutoAgainst;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.relation.VchRelationId;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;

public class AutoAgainstService {

    // 需要生成冲销凭证的凭证来源
    private static final Set<Object> SOURCE_BILL_SET = new HashSet<>(Arrays.asList("2", "e", "6", "1"));

    /**
     * 集成自动生成凭证时自动生成相关凭证的冲销或蓝字回冲凭证
     */
    public static void autoCreateAgainstVoucher(DynamicObject[] dataEntities, OperationResult operationResult) {
        // A copy taken before any reversal runs and written back at the end, so the success id
        // list leaves this method equal to what it was on entry, while error entries are still
        // added.
        List<Object> successIdList = new ArrayList<>(operationResult.getSuccessPkIds());
        Set<Long> voucherIdSet = new HashSet<>(8);
        Map<Long, Long> vchIdToPeriodIdMap = new HashMap<>(8);
        Map<Long, String> orgNameMap = new HashMap<>(8);
        // 遍历凭证，获取符合条件的凭证
        for (DynamicObject dataEntity : dataEntities) {
            if (SOURCE_BILL_SET.contains(dataEntity.getString("sourcetype"))) {
                Long vchId = (Long)dataEntity.getPkValue();
                voucherIdSet.add(vchId);
                // The voucher's own period id, kept only to look up the following period below.
                vchIdToPeriodIdMap.put(vchId, dataEntity.getLong("period.id"));
                orgNameMap.put(vchId, dataEntity.getString("org.name"));
            }
        }
        Map<Object, String> billNoMap = operationResult.getBillNos();
        Map<Long, Long> vchIdToBillIdMap = new HashMap<>(8);
        Map<Long, BookedDate> vchIdToDateMap = new HashMap<>(8);
        for (Long vchId : voucherIdSet) {
            // A voucher with no relation record is skipped silently, with neither a reversal nor
            // an error entry.
            List<VchRelationId> voucherRefRelationList = VoucherRelationHelper.getVoucherRelationIds(vchId);
            if (CollectionUtils.isNotEmpty(voucherRefRelationList)) {
                // Only the first relation is used; any further bills linked to the same voucher
                // are ignored.
                Long billId = voucherRefRelationList.get(0).getBillId();
                Long periodId = vchIdToPeriodIdMap.get(vchId);
                // A null next period means there is nowhere to book the reversal, so the voucher
                // goes to the error path and is left out of both maps.
                DynamicObject nextPeriod = PeriodUtil.getNextPeriod(periodId, false);
                if (Objects.nonNull(nextPeriod)) {
                    vchIdToBillIdMap.put(vchId, billId);
                    Date date = nextPeriod.getDate("begindate");
                    // The next period's begin date fills both date arguments, keyed by voucher id
                    // so the option can carry one booked date per voucher.
                    vchIdToDateMap.put(vchId, new BookedDate(nextPeriod.getLong("id"), date, date));
                } else {
                    // The organisation name was captured during the first loop because the entity
                    // itself is not kept past it.
                    String msg = ResManager.loadKDString("组织“%s”未维护“冲销凭证”的“会计年度”，无法生成相关凭证。",
                        "AutoAgainstService_0", GLApp.instance.oppluginModule(), orgNameMap.get(vchId));
                    addAgainstOperateErrorInfo(vchId, msg, operationResult, billNoMap);
                }
            }
        }
        // No queries or operations run when no voucher has both a relation and a next period.
        if (!vchIdToBillIdMap.isEmpty()) {
            // 查询自动冲销类型为红字冲销、蓝字回冲的单据进行执行冲销
            Map<Long, String> billIdToAgainstTypeMap = getAgainstType(vchIdToBillIdMap.values());
            Tuple<Set<Long>, Set<Long>> redAndBlueAgainstVchIds =
                getRedAndBlueAgainstVchIds(vchIdToBillIdMap, billIdToAgainstTypeMap);
            OperateOption operateOption = OperateOption.create();
            // 设置记账日期为下一期间的开始日期
            WriteOffOptionService.setBookedDate(operateOption, vchIdToDateMap);
            List<IOperateInfo> allErrorOrValidateInfo = executeAutoAgainst(redAndBlueAgainstVchIds.item1,
                redAndBlueAgainstVchIds.item2, operateOption);
            // Each message from the operations is looked up by its pk value to find the voucher
            // number, then wrapped in the reversal failure text.
            for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
                addAgainstOperateErrorInfo(errorInfo.getPkValue(), errorInfo.getMessage(), operationResult, billNoMap);
            }
        }
        operationResult.setSuccessPkIds(successIdList);
    }

    /**
     * 查询单据自动冲销类型
     *
     * @param billIds
     *            单据id集合
     * @return 以单据id为key,自动冲销类型为value的map
     */
    private static Map<Long, String> getAgainstType(Collection<Long> billIds) {
        // Both queries filter by the same bill ids and write into this one map; if an id appeared
        // in both entities, the second query's value would replace the first.
        Map<Long, String> billIdToAgainstTypeMap = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AutoAgainstService.class.getName(),
            "gl_adjustexchangerate", String.join(",", "id", "autoagainsttype"),
            new QFilter[] {new QFilter("id", "in", billIds)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                billIdToAgainstTypeMap.put(row.getLong("id"), row.getString("autoagainsttype"));
            }
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AutoAgainstService.class.getName(),
            "gl_autotrans", String.join(",", "id", "autoagainsttype"),
            new QFilter[] {new QFilter("id", "in", billIds)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                billIdToAgainstTypeMap.put(row.getLong("id"), row.getString("autoagainsttype"));
            }
        }
        return billIdToAgainstTypeMap;
    }

    /**
     * 获取红字冲销、蓝字回冲的凭证id集合
     *
     * @param vchIdToBillIdMap
     *            以凭证id为key,单据id为value的映射关系
     * @param billIdToAgainstTypeMap
     *            以单据id为key,自动冲销类型为value的map
     * @return 红字冲销凭证id集合与蓝字回冲凭证id集合
     */
    private static Tuple<Set<Long>, Set<Long>> getRedAndBlueAgainstVchIds(Map<Long, Long> vchIdToBillIdMap,
        Map<Long, String> billIdToAgainstTypeMap) {
        Set<Long> redAgainstVchIdSet = new HashSet<>(8);
        Set<Long> blueAgainstVchIdSet = new HashSet<>(8);
        for (Map.Entry<Long, Long> voucherToBillIdEntry : vchIdToBillIdMap.entrySet()) {
            Long billId = voucherToBillIdEntry.getValue();
            // A bill found in neither entity defaults to no reversal; that type, and any other
            // value besides red or blue, leaves the voucher out of both sets.
            String againstType = billIdToAgainstTypeMap.getOrDefault(billId, AutoAgainst.NOT_AGAINST.getValue());
            if (AutoAgainst.RED_AGAINST.getValue().equals(againstType)) {
                redAgainstVchIdSet.add(voucherToBillIdEntry.getKey());
            } else if (AutoAgainst.BLUE_AGAINST.getValue().equals(againstType)) {
                blueAgainstVchIdSet.add(voucherToBillIdEntry.getKey());
            }
        }
        return new Tuple<>(redAgainstVchIdSet, blueAgainstVchIdSet);
    }

    /**
     * 根据自动冲销类型执行冲销或蓝字回冲操作
     *
     * @param redAgainstVchIdSet
     *            需要红字冲销的凭证id集合
     * @param blueAgainstVchIdSet
     *            需要蓝字回冲的凭证id集合
     * @param operateOption
     *            操作选项参数
     */
    private static List<IOperateInfo> executeAutoAgainst(Set<Long> redAgainstVchIdSet, Set<Long> blueAgainstVchIdSet,
        OperateOption operateOption) {
        List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>(8);
        // Red reversal runs before blue write-back, each once over its whole id set; an empty set
        // skips its operation call.
        if (CollectionUtils.isNotEmpty(redAgainstVchIdSet)) {
            OperationResult result = OperationServiceHelper.executeOperate("voucheragainst",
                "gl_voucher", redAgainstVchIdSet.toArray(new Long[0]), operateOption);
            // Both error and validation messages are gathered, so the caller reports each of them
            // as a failure.
            allErrorOrValidateInfo.addAll(result.getAllErrorOrValidateInfo());
        }
        if (CollectionUtils.isNotEmpty(blueAgainstVchIdSet)) {
            OperationResult result = OperationServiceHelper.executeOperate("bluewriteoff",
                "gl_voucher", blueAgainstVchIdSet.toArray(new Long[0]), operateOption);
            allErrorOrValidateInfo.addAll(result.getAllErrorOrValidateInfo());
        }
        return allErrorOrValidateInfo;
    }

    /**
     * 记录冲销错误消息。
     *
     * @param pkValue
     *            对象id
     * @param errorMsg
     *            错误消息
     * @param operationResult
     *            操作结果，不会是null
     * @param billNoMap
     *            以id为key，单据编码为值的对照map，不会是null
     */
    private static void addAgainstOperateErrorInfo(Object pkValue, String errorMsg, OperationResult operationResult,
        Map<Object, String> billNoMap) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        // Null when the id has no entry in the caller's bill number map; it is still passed into
        // the message unchanged.
        final String billNo = billNoMap.get(pkValue);
        String msg = ResManager.loadKDString("凭证编码“%1$s”自动生成“冲销凭证”失败，失败原因：%2$s", "AutoAgainstService_1",
            "fi-gl-opplugin", billNo, errorMsg);
        errorInfo.setMessage(msg);
        errorInfo.setPkValue(pkValue);
        // Every entry is recorded at Error level, including those that came from validation
        // messages.
        errorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(errorInfo);
    }
}
