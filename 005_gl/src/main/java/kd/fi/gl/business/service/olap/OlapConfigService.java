/*
 * Holds shared constants for the OLAP balance cube: member-name markers, the measure and
 * measure-type field names, the ordered dimension list with its two slices, and settings read
 * through ConfigurationItem with their defaults. MAIN_DIMS ends with measuretype, and the slices,
 * sizes and period index are all derived from that order when the class loads, so reordering
 * MAIN_DIMS changes every one of them.
 */
package kd.fi.gl.business.service.olap;

import java.util.Arrays;

import kd.fi.gl.configuration.ConfigurationItem;
import kd.fi.gl.configuration.MutableConfigurationItem;

import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * as configurations and common fields
 */
public class OlapConfigService {

    public static final String MEMBER_TOTAL      = "TOTAL_";
    public static final String MEMBER_NULL       = "NULL_";
    public static final String MEMBER_TAG_DETAIL = "detail";

    // measure field name
    public static final String MEASURE        = "amount";
    public static final String DIM_MEASURE_TYPE = "measuretype";
    public static final String CURRENCY         = "currency";

    /**
     * Unlike the dimension list in OlapBalanceServiceImpl, this one has no endperiod or assgrp and
     * ends with measuretype.
     */
    public static final UnmodifiableList<String> MAIN_DIMS =
            new UnmodifiableList<>(Arrays.asList("org", "booktype", "account", "period", "comassist1", "comassist2", "currency", "measureunit", DIM_MEASURE_TYPE));
    /**
     * Every dimension except the last one, i.e. the eight shared ones, so commonDimSize is 8.
     */
    public static final UnmodifiableList<String> COMMON_DIMS = new UnmodifiableList<>(MAIN_DIMS.subList(0, MAIN_DIMS.size() - 1));
    /**
     * Only the last entry, measuretype, so measureTypeDimSize is 1.
     */
    public static final UnmodifiableList<String> TYPE_DIMS = new UnmodifiableList<>(MAIN_DIMS.subList(MAIN_DIMS.size() - 1, MAIN_DIMS.size()));

    public static final int commonDimSize = COMMON_DIMS.size();
    public static final int measureTypeDimSize = TYPE_DIMS.size();

    /**
     * Evaluates to 3, the zero-based position of "period" in MAIN_DIMS.
     */
    public static final int PERIOD_DIM_IDX = MAIN_DIMS.indexOf("period");

    /**
     * Defaults to empty; the description gives a sample of the ampersand-separated key=value
     * string that is expected.
     */
    public static final ConfigurationItem<String> connectParam
            = new MutableConfigurationItem<>("fi.gl.acct.shrek.connectParam", "",
            "eg.,datasource=http://203.0.113.10:7788/bos-olap-webserver/services/httpolap&username=admin&password=<password>");
    public static final ConfigurationItem<String> cubeName
            = new MutableConfigurationItem<>("fi.gl.acct.shrek.cubeName", "fi_gl_acct_balance", "");


    public static final ConfigurationItem<Boolean> ENABLE_OLAP_QUERY
            = new MutableConfigurationItem<Boolean>("kd.fi.gl.formula.olapquerybalance", false, "enable acct olap query.");
    public static final ConfigurationItem<Integer> SYNC_TIME_TOLERANCE
            = new MutableConfigurationItem<>("kd.fi.gl.acct.olap.syncTimeTolerance", 3000, "tolerance of sync-time.");
    /**
     * Both lock time-outs default to 60000, the same value that OlapMetaManager passes literally
     * to tryLock.
     */
    public static final ConfigurationItem<Integer> CALC_LOCK_TIME_OUT
            = new MutableConfigurationItem<Integer>("kd.fi.gl.acct.olap.calcLockTimeOut", 60000, "");
    public static final ConfigurationItem<Integer> SYNC_LOCK_TIME_OUT
            = new MutableConfigurationItem<Integer>("kd.fi.gl.acct.olap.syncLockTimeOut", 60000, "");
    /**
     * Sets the maximum size of each OlapMetaManager local member cache; it is read when a manager
     * instance is created.
     */
    public static final ConfigurationItem<Integer> LOCAL_MEMBER_CACHE_SIZE
            = new MutableConfigurationItem<Integer>("kd.fi.gl.acct.olap.localmembercachesize", 100000, "");
    public static final ConfigurationItem<Boolean> OLAP_RESULT_CHECK
            = new MutableConfigurationItem<Boolean>("kd.fi.gl.acct.olap.resultcheck", false, "");
    public static final ConfigurationItem<Boolean> LOG_SYNC_DATA
            = new MutableConfigurationItem<Boolean>("kd.fi.gl.acct.olap.syncdatalog", false, "");
    public static final ConfigurationItem<Integer> BATCH_SIZE
            = new MutableConfigurationItem<Integer>("kd.fi.gl.acct.olap.batchsize", 1000, "");
    public static final ConfigurationItem<Boolean> CHECK_PERIOD_EXIST
            = new MutableConfigurationItem<Boolean>("kd.fi.gl.acct.olap.checkPeriodExist", true, "");
    public static final ConfigurationItem<Boolean> ENABLE_SIMPLE_MEMBER
            = new MutableConfigurationItem<Boolean>("kd.fi.gl.acct.olap.enableSimplerMember", false, "");
}
