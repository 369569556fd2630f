/*
 * Keeps a period-close job's progress in a distributed cache scoped to the current account, with
 * one map entry per sub-job holding its state as JSON. Per-sub-job check-item results go to
 * ClosePeriodResultServiceHelper under a key built from the job and sub-job ids.
 * MQClosePeriodJobService writes the initial states through this class, reads them back when it
 * builds job info, and clears them when the job is cleared.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.mq;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;

public class MQClosePeriodJobHelper {

    /**
     * The region name starts with the account id, so jobs in different accounts never share cache
     * entries.
     */
    private static DistributeSessionlessCache getRootCache() {
        return CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ".gl_appcache_periodClose_");
    }

    public static void updateSubJobStates(String jobId, List<MQClosePeriodSubJobState> states) {
        // Keys the map by sub-job id; if the list holds the same id twice, the later state wins.
        Map<String, String> stateMap = states.stream().collect(Collectors.toMap(MQClosePeriodSubJobState::getSubJobId
                , SerializationUtils::toJsonString, (o, n) -> n));
        getRootCache().put(jobId + "_states", stateMap);
    }

    public static List<MQClosePeriodSubJobState> getSubJobStates(String jobId) {
        // Rebuilds each state from its JSON form; the entries come back in the cache's order, not
        // in the order they were written.
        Map<String, String> all = getRootCache().getAll(jobId + "_states");
        return all.values().stream()
                .map(x -> SerializationUtils.fromJsonString(x, MQClosePeriodSubJobState.class))
                .collect(Collectors.toList());
    }

    public static List<CloseCheckItemResult> getSubJobItemResults(String jobId, String subJobId) {
        return ClosePeriodResultServiceHelper.getResults(getSubJobItemResultsKey(jobId, subJobId));
    }

    public static void recordSubJobItemResult(String jobId, String subJobId, CloseCheckItemResult itemResult) {
        ClosePeriodResultServiceHelper.recordItemResult
                (getSubJobItemResultsKey(jobId, subJobId), Collections.singletonList(itemResult));
    }

    /**
     * For example, job "J1" and sub-job "1001" give the key "CLOSE_PERIOD.J1_1001".
     */
    public static String getSubJobItemResultsKey(String jobId, String subJobId) {
        return "CLOSE_PERIOD." + jobId + "_" + subJobId;
    }

    /**
     * Removes only the state map; item results stored under getSubJobItemResultsKey are not
     * touched here.
     */
    public static void clearSubJobStates(String jobId) {
        getRootCache().remove(jobId + "_states");
    }

}
