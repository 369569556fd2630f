/*
 * Keeps inter-company transaction records tied to vouchers in step with voucher changes.
 * checkIctRecordStatus finds which of the given vouchers already appear in check or cash-check
 * records, limited to orgs whose ict crosscheck parameter is true. The sync handlers delete the
 * related account and cash-flow records at once and report any delete failures against voucher
 * ids. The async handlers hand voucher ids to a remote ict service through a distributed
 * transaction session, tagged with an OperatorType name.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IctRecordUtil {
    private static final Log logger = LogFactory.getLog(IctRecordUtil.class);

    /**
     * Returns the ids of the given vouchers found in either check-record entity; vouchers of orgs
     * without crosscheck enabled are never returned, and if no org qualifies an empty set comes
     * back without querying the record entities.
     */
    public static Set<Long> checkIctRecordStatus(List<DynamicObject> dynColl) {
        Map<Long, Set<Long>> orgToVchId = new HashMap<>(8);
        for (DynamicObject dynObj : dynColl) {
            orgToVchId.computeIfAbsent(dynObj.getLong("org.id"), x -> new HashSet<>(8)).add(dynObj.getLong("id"));
        }

        // Parameter values come back keyed by the org id as a string, hence String.valueOf below;
        // a missing or false value drops the org together with all its vouchers.
        Map<String, Object> crossCheck = GLUtil.getSystemParam("ict","crosscheck", new ArrayList<>(orgToVchId.keySet()));
        Iterator<Map.Entry<Long, Set<Long>>> iterator = orgToVchId.entrySet().iterator();
        while (iterator.hasNext()) {
            Long orgId = iterator.next().getKey();
            Boolean value = (Boolean) crossCheck.get(String.valueOf(orgId));
            if (!Objects.isNull(value) && value) {
                continue;
            }
            iterator.remove();
        }
        if (orgToVchId.isEmpty()) {
            return new HashSet<>(0);
        }
        // Example: org 1 with vouchers {10, 11} and crosscheck true, and org 2 with {20} and
        // crosscheck false, leave vchIds = {10, 11}.
        Set<Long> vchIds = orgToVchId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Long> checkVchIds = new HashSet<>(dynColl.size());
        QFilter filter = new QFilter("entryentity.voucherid", "in", vchIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(IctRecordUtil.class.getName(), "ict_check_record", "id, entryentity.voucherid", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                checkVchIds.add(next.getLong("entryentity.voucherid"));
            }
        }
        // The same voucher filter is rebuilt for the cash check records; both results go into one
        // set, so a voucher found in both entities appears once.
        filter = new QFilter("entryentity.voucherid", "in", vchIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(IctRecordUtil.class.getName(), "ict_check_cash_record", "id, entryentity.voucherid", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                checkVchIds.add(next.getLong("entryentity.voucherid"));
            }
        }
        return checkVchIds;
    }

    /**
     * Deletes the account and cash-flow records of the given vouchers synchronously and
     * concatenates the errors of both deletes; null or empty input returns an empty list.
     */
    public static List<OperateErrorInfo> syncIctRecordHandle(DynamicObject[] dataEntities) {
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return Collections.emptyList();
        }
        List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
        List<Long> vchIds = Arrays.stream(dataEntities).map(v -> v.getLong("id")).collect(Collectors.toList());
        errorInfos.addAll(syncIctRecordHandle("ict_relacctrecord", vchIds));
        errorInfos.addAll(syncIctRecordHandle("ict_relcfrecord", vchIds));
        return errorInfos;
    }

    /**
     * Looks up records whose voucherid is in vchIds, deletes them in one delete operation and
     * returns its validation errors; an empty list means nothing matched or the delete succeeded.
     */
    public static List<OperateErrorInfo> syncIctRecordHandle(String entityName, List<Long> vchIds) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>(vchIds.size());
        Map<Long, Long> recordIds = new HashMap<>(vchIds.size());
        QFilter filter = new QFilter("voucherid", "in", vchIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(IctRecordUtil.class.getName(), entityName, "id, voucherid", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Keyed by record id so the error translation below can map each failed record
                // back to its voucher.
                recordIds.put(next.getLong("id"), next.getLong("voucherid"));
            }
        }
        if (recordIds.size() > 0) {
            OperationResult result = OperationServiceHelper.executeOperate("delete", entityName, recordIds.keySet().toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                    List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                    for (OperateErrorInfo errorInfo : allErrorInfo) {
                        // Replaces the record id in the error with the voucher id, so callers see
                        // which voucher the failure belongs to; the cast expects record primary
                        // keys to be Long.
                        errorInfo.setPkValue(recordIds.get((Long) errorInfo.getPkValue()));
                        errorInfos.add(errorInfo);
                    }
                }
            }
        }
        return errorInfos;
    }

    /**
     * Sends the voucher ids for UnAudit processing; null or empty input sends nothing.
     */
    public static void asyncIctRecordHandle(DynamicObject[] dataEntities) {
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        List<String> vchIds = Arrays.stream(dataEntities).map(v -> v.getString("id")).collect(Collectors.toList());
        asyncIctRecordHandle(vchIds, OperatorType.UnAudit);
    }

    public static void asyncIctRecordCfValue(List<String> vchIds) {
        asyncIctRecordHandle(vchIds, OperatorType.PreCf);
    }

    /**
     * Registers the voucher ids with the remote ict service inside an asynchronous distributed
     * session, unless neither record entity holds a single row, in which case it only logs and
     * returns.
     */
    public static void asyncIctRecordHandle(List<String> vchIds, OperatorType operator) {
        DynamicObject dynAcctObj = QueryServiceHelper.queryOne("ict_relacctrecord", "id", null);
        DynamicObject dynCfObj = QueryServiceHelper.queryOne("ict_relcfrecord", "id", null);
        if (Objects.isNull(dynAcctObj) && Objects.isNull(dynCfObj)) {
            logger.info("=IctRecordUtil 内部交易没启用");
            return;
        }
        try {
            ECGlobalSession.begin("modify_voucher", DBRoute.of("fi"), true);
            ECGlobalSession.setBusinessType("voucher");
            ECGlobalSession.setBusinessInfo(vchIds);
            ECGlobalSession.setAsync(true);
            logger.info("=IctRecordUtil vchIds：{}", vchIds);
            // Each chunk of at most 1000 ids gets its own registration; for example 2500 ids give
            // three calls carrying 1000, 1000 and 500 ids, all with the same operator name.
            Lists.partition(vchIds, 1000).forEach(v -> {
                CommonParam param = new CommonParam();
                param.put("operator", operator.name());
                param.put("vchInfo", v);
                ECGlobalSession.register("fi", "ict", "IctVoucherModifyService", param, "modify_voucher_ict_record");
            });
        } catch (Exception bde) {
            // a nested distributed transaction is tolerated, everything else is rethrown
            if (!(bde instanceof BeginDtxException) || !DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {
                throw bde;
            }
        }
    }

    /**
     * The constant name, not its ordinal, travels in the operator parameter, so renaming a
     * constant changes what the receiving service sees.
     */
    enum OperatorType {
        UnAudit, PreCf;
    }
}
