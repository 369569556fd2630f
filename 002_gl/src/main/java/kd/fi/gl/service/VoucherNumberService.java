/*
 * Computes voucher statistics for a skill run. It counts general-ledger voucher rows for the
 * periods in the current month and in a wider window the code labels as the last three periods,
 * both overall and restricted to source type '4', and turns them into six name/value entries that
 * include two percentage rates. pullData drives the flow: getPeriodIds finds the periods,
 * getVoucherSizeByFilter counts the vouchers, and genQueryResult formats the entries. Separately,
 * pullData counts source-type-'4' vouchers created between the context's start and end times for
 * the result's total count. Every SQL statement runs through executeSql on the same database
 * route.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.DateUtil;

/**
 * 凭证统计
 *
 */
public class VoucherNumberService implements ISkillRunnable {
    /**
     * Database route that executeSql uses for every count query in this class.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");
    private static final Log logger = LogFactory.getLog(VoucherNumberService.class);

    /**
     * Validates the context, then fills and returns the context's own result object. A null
     * context, start time or end time raises GLException before any query runs. The statistics use
     * the system date rather than the context's time range, which feeds only the total count.
     */
    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        if (skillRunContext == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("上下文不能为空。", "VoucherNumberService_0", "fi-gl-mservice", new Object[0])});
        }
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        if (startTime == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("开始时间不能为空。","VoucherNumberService_1","fi-gl-mservice",  new Object[0])});
        }
        Date endTime = skillRunContext.getEndTime();
        if (endTime == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("结束时间不能为空。","VoucherNumberService_2","fi-gl-mservice",  new Object[0])});
        }
        //直接获取系统当前日期
        Date date = new Date();

        //本期查询开始时间和结束时间
        Date curMonFirstDay = DateUtil.getFirstMonthDay(date, 0);
        // Both windows share this end day and differ only in their start day.
        Date curMonLastDay = DateUtil.getLastMonthDay(date, 0);
        //近三期查询开始时间
        Date cur3MonFirstDay = DateUtil.getFirstMonthDay(date, -2);

        // Period ids come from period master data, so an empty list here yields zero counts and a
        // 0.00% rate rather than an error.
        List<Object> currentPeriodIds = getPeriodIds( curMonFirstDay,curMonLastDay);
        List<Object> currentThreePeriodIds = getPeriodIds(cur3MonFirstDay,curMonLastDay);

        //本期总凭证数
        boolean ismechanism = false;
        // Four separate count queries give the total and source-type-'4' counts for each window;
        // the flag only toggles the extra fsourcetype condition.
        int curPeriodVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);
        //本期机制凭证数
        ismechanism = true;
        int curPeriodMesVoucherSize = getVoucherSizeByFilter(currentPeriodIds, ismechanism);
        //近三期总凭证数
        ismechanism = false;
        int cur3PeriodVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);
        //近三期机制凭证数
        ismechanism = true;
        int cur3PeriodMesVoucherSize = getVoucherSizeByFilter(currentThreePeriodIds, ismechanism);

        List<Map<String, String>> queryResult = genQueryResult(curPeriodVoucherSize, curPeriodMesVoucherSize, cur3PeriodVoucherSize, cur3PeriodMesVoucherSize);
        //时间范围内机制凭证总数
        int total = getTotalCount(startTime, endTime);
        // The result data holds only the six formatted entries, and the date recorded is the
        // system time captured above, not the context's end time.
        skillResult.setData(queryResult);
        //设置执行时间
        skillResult.setDate(date);
        //设置技能编码
        skillResult.setSkillNum(skillNum);
        skillResult.setFailCount(0);
        // The total count comes from the creation-time-range query, and the fail count is set to 0
        // unconditionally.
        skillResult.setTotalCount(total);

        logger.info("VoucherNumberApI pullData skillResult: {}", skillResult);

        return skillResult;
    }

    /**
     * 查询范围内机制凭证的总数
     */
    private int getTotalCount(Date startTime, Date endTime) {
        // Both bounds are inclusive, so a voucher created exactly at startTime or endTime is
        // counted. Unlike the period counts, this query filters on creation time rather than on
        // period id.
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select count(1) from  t_gl_voucher where",new Object[0]);
        //根据创建开始时间筛选
        sqlBuilder.append(" fcreatetime >= ?",new Object[]{startTime});
        //根据创建结束时间筛选
        sqlBuilder.append(" and fcreatetime <= ?",new Object[]{endTime});
        //凭证来源为4
        sqlBuilder.append(" and fsourcetype = ?",new Object[]{'4'});

        return executeSql(sqlBuilder);
    }

    /**
     * 查询日期范围内的期间id
     */
    private List<Object> getPeriodIds( Date startDate,Date endDate) {
        List<Object> periodIds = new ArrayList<>();
        // A period qualifies only if it lies wholly inside the range: begindate on or after
        // startDate and enddate on or before endDate, so a period that straddles either bound is
        // excluded. Periods of every period type match, so one month can contribute several ids.
        // The try-with-resources closes the DataSet after iteration.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getPeriodIds", "bd_period", "id,periodtype.id periodtypeid", new QFilter("begindate", ">=", startDate).and(new QFilter("enddate", "<=", endDate)).toArray(), "number asc")) {
            for (Row row : dataset) {
                periodIds.add(row.getLong("id"));
            }
        }
        return periodIds;
    }


    /**
     * 统计结果
     */
    private List<Map<String, String>>  genQueryResult(int curPeriodVoucherSize, int curPeriodMesVoucherSize,int cur3PeriodVoucherSize,int cur3PeriodMesVoucherSize) {
        // Builds six maps with the keys name (localized label), value, valueType and number (a
        // fixed key). valueType is "0" for plain counts and "1" for percentage strings.
        List<Map<String, String>> result = new ArrayList<>(6);
        //本期凭证数量
        Map<String, String> curPeriodVoucherMap = new HashMap<>(4);
        curPeriodVoucherMap.put("name", ResManager.loadKDString("本期凭证数量","VoucherNumberApI_3","fi-gl-mservice",  new Object[0]));
        curPeriodVoucherMap.put("value", String.valueOf(curPeriodVoucherSize));
        curPeriodVoucherMap.put("valueType", "0");
        curPeriodVoucherMap.put("number", "curPeriodVoucher");
        //本期机制凭证数量
        Map<String, String> curPeriodMesVoucherMap = new HashMap<>(4);
        curPeriodMesVoucherMap.put("name", ResManager.loadKDString("本期机制凭证数量","VoucherNumberApI_4","fi-gl-mservice",  new Object[0]));
        curPeriodMesVoucherMap.put("value", String.valueOf(curPeriodMesVoucherSize));
        curPeriodMesVoucherMap.put("valueType", "0");
        curPeriodMesVoucherMap.put("number", "curPeriodMesVoucher");
        //本期自动化率 = 本期机制凭证数/本期凭证总数（保留2位小数）
        Map<String, String> curPeriodAutoRateMap = new HashMap<>(4);
        curPeriodAutoRateMap.put("name", ResManager.loadKDString("本期自动化率","VoucherNumberApI_5","fi-gl-mservice",  new Object[0]));
        // Defaults to 0.00% when the window has no vouchers, which avoids dividing by zero.
        String value="0.00%";
        if(curPeriodVoucherSize != 0){
            // The percentage is computed in float, then rounded half-up to two decimals. For
            // example, 37 source-type-'4' vouchers out of 120 gives 3700/120 = 30.833...,
            // formatted as 30.83%.
            value = BigDecimal.valueOf((float)(curPeriodMesVoucherSize*100)/curPeriodVoucherSize).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+"%";
        }
        curPeriodAutoRateMap.put("value", value);
        curPeriodAutoRateMap.put("valueType", "1");
        curPeriodAutoRateMap.put("number", "curPeriodAutoRate");
        //近3期凭证数量
        Map<String, String> cur3PeriodVoucherMap = new HashMap<>(4);
        cur3PeriodVoucherMap.put("name", ResManager.loadKDString("近三期凭证数量","VoucherNumberApI_6","fi-gl-mservice",  new Object[0]));
        cur3PeriodVoucherMap.put("value", String.valueOf(cur3PeriodVoucherSize));
        cur3PeriodVoucherMap.put("valueType", "0");
        cur3PeriodVoucherMap.put("number", "cur3PeriodVoucher");
        //近3期机制凭证数量
        Map<String, String> cur3PeriodMesVoucherMap = new HashMap<>(4);
        cur3PeriodMesVoucherMap.put("name", ResManager.loadKDString("近三期机制凭证数量","VoucherNumberApI_7","fi-gl-mservice",  new Object[0]));
        cur3PeriodMesVoucherMap.put("value", String.valueOf(cur3PeriodMesVoucherSize));
        cur3PeriodMesVoucherMap.put("valueType", "0");
        cur3PeriodMesVoucherMap.put("number", "cur3PeriodMesVoucher");
        //近3期自动化率 = 近三期机制凭证数/近三期凭证总数（保留2位小数）
        Map<String, String> cur3PeriodAutoRateMap = new HashMap<>(4);
        cur3PeriodAutoRateMap.put("name", ResManager.loadKDString("近三期自动化率","VoucherNumberApI_8","fi-gl-mservice",  new Object[0]));
        value="0.00%";
        if(cur3PeriodVoucherSize != 0){
            value = BigDecimal.valueOf((float)(cur3PeriodMesVoucherSize*100)/cur3PeriodVoucherSize).setScale(2, BigDecimal.ROUND_HALF_UP).toString()+"%";
        }
        cur3PeriodAutoRateMap.put("value", value);
        cur3PeriodAutoRateMap.put("valueType", "1");
        cur3PeriodAutoRateMap.put("number", "cur3PeriodAutoRate");

        // The list holds the three-period figures first, then the current-period figures.
        result.add(cur3PeriodVoucherMap);
        result.add(cur3PeriodMesVoucherMap);
        result.add(cur3PeriodAutoRateMap);
        result.add(curPeriodVoucherMap);
        result.add(curPeriodMesVoucherMap);
        result.add(curPeriodAutoRateMap);
        return result;
    }

    /**
     * 通过期间和是否机制凭证筛选凭证数量
     */
    private int getVoucherSizeByFilter(List<Object> currentPeriodIds,boolean ismechanism){
        // An empty or null period list returns 0 without querying, so no statement with an empty
        // IN list is issued.
        if (currentPeriodIds == null || currentPeriodIds.isEmpty()) {
            return 0;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select count(1) from  t_gl_voucher where ",new Object[0]);
        sqlBuilder.appendIn("fperiodid",currentPeriodIds);
        // When set, the count is narrowed to fsourcetype '4', the same condition getTotalCount
        // uses.
        if(ismechanism) {
            //凭证来源为4
            sqlBuilder.append("and fsourcetype = ?",new Object[]{'4'});
       }
        return executeSql(sqlBuilder);
    }

    /**
     *  执行sql、返回一个数
     */
    private int executeSql(SqlBuilder sqlBuilder) {
        // Runs the built statement on the fi route and returns the integer in the first column of
        // the first row, which suits the single-row count(1) queries in this class.
        return DB.<Integer>query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Integer>() {

            @Override
            public Integer handle(ResultSet rs) throws Exception {
                // A count(1) query without grouping returns exactly one row, so the cursor is
                // advanced once before reading.
                rs.next();
                return rs.getInt(1);
            }
        });
    }

}
