/*
 * Enforces configured limits on general-ledger work: batch size per form, the number of voucher
 * entry rows a query may load, and query time. Limits come from BillParamService. Exceeding a size
 * limit throws KDBizException with a localized message naming the form or the limit. The timeout
 * helpers run a supplier through TimeoutService only when a positive timeout is configured.
 */
package kd.fi.gl.util;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListColumnCompareType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.service.TimeoutService;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.enums.ColumnCompareType;

public class BusinessLimitService {

    /**
     * A batch equal to the configured size passes and one more fails, e.g. with a limit of 500, a
     * batch of 501 throws.
     */
    public static void checkOpBatchSizeLimit(String formId, int batchSize) {
        int operationBatchSize = BillParamService.getOperationBatchSize(formId);
        if (batchSize > operationBatchSize) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            String name = dataEntityType.getName();
            throw new KDBizException(ResManager.loadKDString("“%1$s”批量操作数不能超过%2$s条，请缩小范围后重试，建议分批数量为100-200条。",
                "BusinessLimitService_0", "fi-gl-common", name, operationBatchSize));
        }
    }


    public static <T> T voucherQueryWithTimeOut(Supplier<T> query) {
        int queryVchTimeOut = BillParamService.getQueryVchTimeOut();
        return queryWithTimeOut(query, queryVchTimeOut);
    }


    /**
     * A zero or negative timeout means no limit, so the supplier runs directly on the calling
     * thread.
     */
    public static <T> T queryWithTimeOut(Supplier<T> query, int timeoutSeconds) {

        if (timeoutSeconds > 0) {
            // 仅当设置了超时才使用超时时间的，不设置则不限制(通过TimeoutService可以）
            return TimeoutService.query(query, timeoutSeconds);
        }
        return query.get();
    }

    public static void checkVchSizeLimit(int compareSize) {
        int vchDataSetLimitSize = BillParamService.getVchDataSetLimitSize();
        // The pass function yields an empty string, so a non-empty result signals that the limit
        // was exceeded.
        String result = checkSizeLimit(vchDataSetLimitSize,compareSize,limitSize -> "",
            limitSize -> ResManager.loadKDString("查询范围超出限制，界面仅支持查询%s条凭证分录行，请缩小范围后重试。","BusinessLimitService_1", "fi-gl-common", limitSize));
        if(StringUtils.isNotEmpty(result)){
            throw new KDBizException(result);
        }

    }

    /**
     * Equal counts pass, e.g. limit 1000 with 1000 rows calls passFunction and 1001 calls
     * failFunction. Both functions receive the limit, not the compared size.
     */
    public static <R>R checkSizeLimit(int limitSize, int compareSize, Function<Integer,R> passFunction,Function<Integer,R> failFunction) {
        if (compareSize <= limitSize) {
            return passFunction.apply(limitSize);
        } else {
            return  failFunction.apply(limitSize);
        }
    }

    public static void removeColumnCompareType(List<ListColumnCompareType> allCompareType,ColumnCompareType... removeCompareTypes){
        // Removes entries in place from the caller's list.
        allCompareType.removeIf(x -> ColumnCompareType.isRemoveComPareType(x.getId(),removeCompareTypes));
    }

}
