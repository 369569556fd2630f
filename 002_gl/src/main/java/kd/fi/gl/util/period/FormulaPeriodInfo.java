/*
 * Holds the result of resolving formula periods, mapping each formula period string to its period
 * ids and each failed string to its error message, with a flag that tells whether any error
 * exists.
 */
package kd.fi.gl.util.period;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class FormulaPeriodInfo {

    private Map<String, List<Long>> periodStrToIdsResultMap;
    private Map<String, String> periodToErrorMessageMap;
    /**
     * Set in the constructor to true only when the error map is neither null nor empty.
     */
    private boolean hashErrorPeriod;

    public FormulaPeriodInfo(Map<String, List<Long>> periodStrToIdsResultMap, Map<String, String> periodToErrorMessageMap) {
        this.periodStrToIdsResultMap = periodStrToIdsResultMap;
        this.periodToErrorMessageMap = periodToErrorMessageMap;
        // The flag is computed only here, so replacing the error map through its setter leaves the
        // flag unchanged unless setHashErrorPeriod is also called.
        hashErrorPeriod = MapUtils.isNotEmpty(periodToErrorMessageMap);
    }

    public boolean isHashErrorPeriod() {
        return hashErrorPeriod;
    }

    public void setHashErrorPeriod(boolean hashErrorPeriod) {
        this.hashErrorPeriod = hashErrorPeriod;
    }

    public Map<String, List<Long>> getPeriodStrToIdsResultMap() {
        return periodStrToIdsResultMap;
    }

    public Map<String, String> getPeriodToErrorMessageMap() {
        return periodToErrorMessageMap;
    }

    public void setPeriodToErrorMessageMap(Map<String, String> periodToErrorMessageMap) {
        this.periodToErrorMessageMap = periodToErrorMessageMap;
    }

}
