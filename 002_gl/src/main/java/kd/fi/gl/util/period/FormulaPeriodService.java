/*
 * Resolves formula year and period expressions into bd_period ids for one period type. Both public
 * entry points validate the period text and load every period of the type into a
 * "year,period"-to-id map and a per-year ordered list of period numbers. They then parse the year,
 * either absolute or an offset from the current fiscal year, and the period, which can be
 * explicit, current, relative or a header range. The batch method gathers ids or an error message
 * for each input string into a FormulaPeriodInfo. The single method returns one id, or 0 when the
 * text is invalid or no period matches.
 */
package kd.fi.gl.util.period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.acct.AcctUtil;

/**
 * 公式期间解析服务
 *
 */
public class FormulaPeriodService {

    /**
     * Separates year and period both in formula strings and in the keys of the id map.
     */
    private static final String COMMA = ",";
    private static final Log LOG = ExtLogFactory.getLog(FormulaPeriodService.class, "ACCT FormulaPeriodService: ");


    public FormulaPeriodInfo queryBatchFormualPeriod(FormulaPeriodParam formulaPeriodParam) {
        Set<String> formulaPeriodList = formulaPeriodParam.getFormulaPeriodNumbers();
        String comPeriod = formulaPeriodParam.getComPeriod();
        int comYear = formulaPeriodParam.getComFy();
        boolean isQueryAdjustPeriod = formulaPeriodParam.isQueryAdjustPeriod();
        List<String> scopePeriods = formulaPeriodParam.getScopePeriods();
        long periodTypeId = formulaPeriodParam.getPeriodTypeId();

        /**
         * key：yyyy,p
         * value：periodId
         */
        Map<String, Long> periodKeyToIdMap = new HashMap<>(64);

        // 年度 对应 所有期间
        Map<Integer, List<String>> yearToAllPeriodNumberMap = new HashMap<>(64);
        // The periods are loaded once per call and shared by every entry in the loop.
        queryPeriodInfo(periodTypeId, periodKeyToIdMap, yearToAllPeriodNumberMap);

        Map<String, List<Long>> periodStrToIdsResultMap = new HashMap<>(8);
        Map<String, String> periodToErrorMessageMap = new HashMap<>(8);
        // Each entry ends up with an id list, an error message or nothing. A blank entry, or one
        // that splits into more than two parts such as "2023,3,4", is skipped without a message.
        for (String formulaYearAndPeriodStr : formulaPeriodList) {
            try {
                String[] yearAndPeriods = splitYearAndPeriod(formulaYearAndPeriodStr);
                if (yearAndPeriods == null || yearAndPeriods.length != 2) {
                    continue;
                }
                String formulaYearStr = yearAndPeriods[0];
                String formulaPeriodStr = yearAndPeriods[1];
                // A format error is recorded against the whole entry string, and no ids are
                // produced for it.
                String errorMessage = checkPeriodFormat(formulaPeriodStr, comPeriod, scopePeriods);
                if (StringUtils.isNotEmpty(errorMessage)) {
                    periodToErrorMessageMap.put(formulaYearAndPeriodStr, errorMessage);
                    continue;
                }

                // 设置公式年度如果不输入或0，表示取当前财年，公式年度如果大于1000，则该年度为实际年度，否则为相对当前财年的偏移
                int year = parseFormulaYear(formulaYearStr, comYear);
                // 设置公式期间
                List<String> periodList = parseFormulaPeriod(formulaPeriodStr, scopePeriods, comPeriod);
                if (periodList.isEmpty()) {
                    continue;
                }
                // 多个期间，逐个根据年和期间获取期间id
                if (periodList.size() > 1) {
                    // A header range contributes only its two endpoints, not the periods between
                    // them. For example, a range [1, 3] yields two ids, for period 1 and period 3.
                    List<Long> scopePeriodIds = new ArrayList<>(4);
                    for (String periodNumber : periodList) {
                        String realYearAndPeriodKey;
                        if (isQueryAdjustPeriod) {
                            String quarterPeriod = getQuarterPeriod(periodNumber, year, yearToAllPeriodNumberMap);
                            realYearAndPeriodKey = joinYearAndPeriod(year, quarterPeriod);
                        } else {
                            realYearAndPeriodKey = joinYearAndPeriod(year, periodNumber);
                        }
                        // A key with no match becomes id 0, so an unknown period appears as a 0 in
                        // the list rather than as an error.
                        long periodId =
                                periodKeyToIdMap.get(realYearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(realYearAndPeriodKey);
                        scopePeriodIds.add(periodId);
                    }
                    periodStrToIdsResultMap.put(formulaYearAndPeriodStr, scopePeriodIds);
                } else {
                    // 根据年和期间获取期间id
                    String periodNumber = periodList.get(0);
                    // A single period goes through getFormulaPeriodKey, so 0 and negative values
                    // resolve relative to comPeriod.
                    String yearAndPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, year, yearToAllPeriodNumberMap);
                    Long periodId =
                            periodKeyToIdMap.get(yearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(yearAndPeriodKey);
                    List<Long> periodIds = new ArrayList<>(1);
                    periodIds.add(periodId);
                    periodStrToIdsResultMap.put(formulaYearAndPeriodStr, periodIds);
                }
            } catch (Exception e) {
                // 解析公式期间发生异常
                String errorMessage = e.getMessage();
                // Any exception, such as NumberFormatException from a non-numeric year or
                // KDBizException from a range with an offset, is stored for this entry only, and
                // the loop moves on to the next string.
                periodToErrorMessageMap.put(formulaYearAndPeriodStr, errorMessage);
                LOG.info("exception " + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return new FormulaPeriodInfo(periodStrToIdsResultMap, periodToErrorMessageMap);

    }

    /**
     * Returns null for blank input and pads a missing period with "". For example, "2023" gives
     * ["2023", ""], "2023," gives the same because split drops trailing empty strings, and ",3"
     * gives ["", "3"].
     */
    private String[] splitYearAndPeriod(String yearAndPeriod) {
        if (StringUtils.isBlank(yearAndPeriod)) {
            return null;
        }
        String[] yearAndPeriods = yearAndPeriod.split(COMMA);
        if (yearAndPeriods.length < 2) {
            //没有，或只有一个
            return yearAndPeriods.length == 1 ? new String[] { yearAndPeriods[0], "" } : new String[] { "", "" };
        }
        return yearAndPeriods;
    }

    /**
     * 获取单个公式期间ID
     *
     * @param formulaPeriodParam 入参
     * @return 单个公式期间ID，未找到时为0
     */
    public long querySingleFormualPeriod(FormulaPeriodParam formulaPeriodParam) {
        String formulaPeriodStr = formulaPeriodParam.getFormulaPeriodNumber();
        String formulaYearStr = formulaPeriodParam.getFormulaYearNumber();
        String comPeriod = formulaPeriodParam.getComPeriod();
        int comYear = formulaPeriodParam.getComFy();
        boolean isQueryAdjustPeriod = formulaPeriodParam.isQueryAdjustPeriod();
        List<String> scopePeriods = formulaPeriodParam.getScopePeriods();
        long periodTypeId = formulaPeriodParam.getPeriodTypeId();

        // Validation runs before the periods are loaded, so an invalid period returns 0 without
        // running a query.
        String errorMessage = checkPeriodFormat(formulaPeriodStr, comPeriod, scopePeriods);
        if (StringUtils.isNotEmpty(errorMessage)) {
            return 0;
        }

        /**
         * key：yyyy,p
         * value：periodId
         */
        Map<String, Long> periodKeyToIdMap = new HashMap<>(64);

        // 年度 对应 所有期间
        Map<Integer, List<String>> yearToAllPeriodNumberMap = new HashMap<>(64);
        queryPeriodInfo(periodTypeId, periodKeyToIdMap, yearToAllPeriodNumberMap);

        int year = parseFormulaYear(formulaYearStr, comYear);
        // 设置公式期间
        List<String> periodList = parseFormulaPeriod(formulaPeriodStr, scopePeriods, comPeriod);
        if (periodList.isEmpty()) {
            return 0L;
        }
        // 取最后一个期间
        String periodNumber = periodList.get(periodList.size() - 1);

        String yearAndPeriodKey;
        // 区间取季度
        if (periodList.size() > 1 && isQueryAdjustPeriod) {
            String quarterPeriod = getQuarterPeriod(periodNumber, year, yearToAllPeriodNumberMap);
            yearAndPeriodKey = joinYearAndPeriod(year, quarterPeriod);
        } else {
            yearAndPeriodKey = getFormulaPeriodKey(periodNumber, comPeriod, year, yearToAllPeriodNumberMap);
        }

        Long periodId = periodKeyToIdMap.get(yearAndPeriodKey) == null ? 0 : periodKeyToIdMap.get(yearAndPeriodKey);
        return periodId;
    }

    /**
     * 获取期间之后紧随的最后一个调整期间，本身为调整期间或其后无调整期间时返回本身
     *
     * @param periodNumber 当前期间
     * @param year 当前年
     * @param yearToAllPeriodNumberMap 年度包含全部期间
     */
    private String getQuarterPeriod(String periodNumber, int year, Map<Integer, List<String>> yearToAllPeriodNumberMap) {
        if (periodNumber.endsWith("T")) {
            return periodNumber;
        }
        // A year without periods has an empty list, so the period stays as it is and is not
        // found. If periodNumber is absent, indexOf returns -1 and the scan starts at index 0.
        List<String> yearPeriodList = yearToAllPeriodNumberMap.getOrDefault(year, Collections.emptyList());
        int yearPeriodSize = yearPeriodList.size();
        int periodIndx = yearPeriodList.indexOf(periodNumber);

        // Walks forward while the next entries are adjust periods. For example, with list [11, 12,
        // 12T, 13T], period 12 gives 13T, while period 11 stays 11 because 12 is not an adjust
        // period.
        for (int i = periodIndx + 1; i < yearPeriodSize; i++) {
            String adjustPeriod = yearPeriodList.get(i);
            if (!adjustPeriod.endsWith("T")) {
                break;
            }
            periodNumber = adjustPeriod;
        }
        return periodNumber;
    }


    /**
     * 获取公式中取数期间
     *
     * @param periodNumber 公式期间
     * @param comPeriod 当前期间
     * @param year 解析后的年度
     * @param yearToAllPeriodNumberMap 年度包含全部期间
     */
    private String getFormulaPeriodKey(String periodNumber, String comPeriod, int year,
            Map<Integer, List<String>> yearToAllPeriodNumberMap) {
        if (periodNumber.endsWith("T")) {
            return joinYearAndPeriod(year, periodNumber);
        }

        // Non-numeric text throws NumberFormatException here. The batch method records it as the
        // entry's error, while the single method lets it propagate.
        int period = Integer.parseInt(periodNumber);
        //正数为实际期间
        if (period > 0) {
            return joinYearAndPeriod(year, periodNumber);
        }
        //期间为当前期间
        if (period == 0) {
            return joinYearAndPeriod(year, comPeriod);
        }
        //上期期间，需要处理跨年度取数
        //获取当前期间所在位置
        List<String> curYearPeriodList = yearToAllPeriodNumberMap.get(year);
        if (curYearPeriodList == null) {
            // "0" contains no comma, so it matches no key in the id map and the caller gets id 0.
            return "0";
        }
        int comPeriodIndex = curYearPeriodList.indexOf(comPeriod);
        int curPeriodIndex = comPeriodIndex + period;
        if (curPeriodIndex >= 0) {
            return joinYearAndPeriod(year, curYearPeriodList.get(curPeriodIndex));
        }
        //跨年度，假定公式上期期间只支持跨一个年度
        int lastYear = year - 1;
        List<String> lastYearPeriodList = yearToAllPeriodNumberMap.get(lastYear);
        if (CollectionUtils.isNotEmpty(lastYearPeriodList) && lastYearPeriodList.size() + curPeriodIndex >= 0) {
            return joinYearAndPeriod(lastYear, lastYearPeriodList.get(lastYearPeriodList.size() + curPeriodIndex));
        }
        return "0";
    }

    private void queryPeriodInfo(long periodTypeId, Map<String, Long> periodKeyToIdMap,
            Map<Integer, List<String>> yearToAllPeriodNumberMap) {
        // The DataSet is closed by try-with-resources once both maps are filled.
        try (DataSet periodSet = queryPeriodByPeriodType(periodTypeId)) {
            for (Row row : periodSet) {
                int periodYear = row.getInteger("periodyear");
                int periodNum = row.getInteger("periodnumber");
                String periodNumber = String.valueOf(periodNum);
                long periodId = row.getLong("id");
                // An adjust period gets a "yearT" key such as "2023,8T". It also takes the plain
                // key "2023,8" only while that key is free, and a normal period 8 later overwrites
                // it, so the normal period wins that key whatever the row order.
                if (row.getBoolean("isadjustperiod")) {
                    periodNumber = periodNum + "T";
                    periodKeyToIdMap.put(joinYearAndPeriod(periodYear, periodNumber), periodId);
                    // 翻译公式时候，对于8T来说其实是可能需要8来等价的
                    periodKeyToIdMap.putIfAbsent(joinYearAndPeriod(periodYear, periodNum), periodId);
                } else {
                    periodKeyToIdMap.put(joinYearAndPeriod(periodYear, periodNum), periodId);
                }
                List<String> periodNumberList = yearToAllPeriodNumberMap.computeIfAbsent(periodYear, x -> new ArrayList<>(16));
                // The list keeps adjust periods as their own "8T" entries in query order, so
                // relative offsets and getQuarterPeriod count them as positions.
                periodNumberList.add(periodNumber);
            }
        }
    }

    /**
     * 检测公式期间是否正确
     */
    private String checkPeriodFormat(String formulaPeriod, String comPeriod, List<String> scopePeriods) {
        String errorMessage = "";
        // An explicit non-zero formula period is checked on its own. A blank or "0" period checks
        // the header range when it has exactly two entries, and checks comPeriod otherwise. An
        // empty string means the text is valid.
        if (StringUtils.isNotBlank(formulaPeriod) && !"0".equals(formulaPeriod)) {
            if (!AcctUtil.checkPeriodFormat(formulaPeriod)) {
                // 公式期间设置有误，请检查。
                errorMessage =
                        ResManager.loadKDString("请检查公式期间设置是否正确。", "AcctBalParseAction_4", "fi-gl-mservice", new Object[0]);
            }
        } else if (isScopePeriods(scopePeriods)) {
            // 校验表头设置的期间范围格式
            if (scopePeriods.stream().anyMatch(x -> !AcctUtil.checkPeriodFormat(x))) {
                errorMessage = ResManager.loadKDString("未支持表头的范围期间“%1$s”格式。", "FormulaPeriodService_0", "fi-gl-mservice",
                        new Object[] { scopePeriods });
            }
        } else if (!AcctUtil.checkPeriodFormat(comPeriod)) {
            errorMessage =
                    ResManager.loadKDString("未支持表头的期间“%1$s”格式。", "FormulaPeriodService_1", "fi-gl-mservice", new Object[] { comPeriod });
        }
        return errorMessage;
    }

    /**
     * 设置公式期间，如果不输入、为0或为负数，且设置了期间范围，则按期间范围取数
     */

    private List<String> parseFormulaPeriod(String formulaPeriodStr, List<String> scopePeriods, String comPeriod) {
        String periodNumber = AcctUtil.getPeriodParam(formulaPeriodStr);
        List<String> periodList = new ArrayList<>(4);
        // A positive explicit period is used as it is. A blank, zero or negative one falls back to
        // the header range when one is given, and otherwise keeps its own value for
        // getFormulaPeriodKey.
        if (!isEmptyOrZeroOrNegative(periodNumber)) {
            periodList.add(periodNumber);

        } else if (CollectionUtils.isNotEmpty(scopePeriods)) {
            // 设置了期间范围，则按期间范围取
            periodList.addAll(parseScopePeriods(periodNumber, scopePeriods));
            // A header list whose size is not two yields nothing from parseScopePeriods, so the
            // current period is used instead.
            if (CollectionUtils.isEmpty(periodList)) {
                // 当前期间
                periodList.add(comPeriod);
            }
        } else {
            periodList.add(periodNumber);
        }

        // 期间去掉前置0
        periodList = periodList.stream().map(x -> x.replaceFirst("^0+(?!$)", "")).collect(Collectors.toList());
        return periodList;
    }

    /**
     * 组装范围期间列
     */
    private List<String> parseScopePeriods(String formulaPeriodNumber, List<String> scopePeriods) {
        List<String> scopePeriodResult = new ArrayList<>(4);
        if (isScopePeriods(scopePeriods)) {
            // A negative offset together with a range throws, and the batch method stores the
            // exception as that entry's error.
            if (CollectionUtils.isNotEmpty(scopePeriods) && formulaPeriodNumber.startsWith("-")) {
                // 期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。
                throw new KDBizException(ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3",
                        "fi-gl-mservice", new Object[] {}));
            }
            for (int i = 0; i < scopePeriods.size(); i++) {
                String strPeriod = String.valueOf(scopePeriods.get(i));
                scopePeriodResult.add(strPeriod);
            }
        }
        return scopePeriodResult;
    }

    /**
     * A range counts only when it has exactly two entries, a start and an end.
     */
    public static boolean isScopePeriods(List<String> scopePeriods) {
        return CollectionUtils.isNotEmpty(scopePeriods) && scopePeriods.size() == 2;
    }

    private static boolean isEmptyOrZero(String number) {
        return StringUtils.isBlank(number) || "0".equals(number);
    }

    private static boolean isEmptyOrZeroOrNegative(String number) {
        return isEmptyOrZero(number) || (number.startsWith("-"));
    }

    /**
     * 设置公式年度, 如果公式年度如果不输入或0，表示取当前财年，公式年大于1000，则该年度为实际年度，否则为相对当前财年的偏移。
     */
    private int parseFormulaYear(String formulaYearStr, int comFy) {
        // Blank or "0" resolves to comFy. A value above 1000 is an absolute year, and anything
        // else is added to comFy. For example, with comFy 2024, "2022" gives 2022 and "-1" gives
        // 2023.
        int formulaYear = isEmptyOrZero(formulaYearStr) ? 0 : Integer.parseInt(formulaYearStr);
        int fy = formulaYear > 1000 ? formulaYear : comFy + formulaYear;
        return fy;
    }

    public static <T, Z> String joinYearAndPeriod(T year, Z periodNumber) {
        if (year != null && !(year instanceof Integer) && !(year instanceof String)) {
            throw new IllegalArgumentException("Parameters must be of type Integer or String");
        }
        if (periodNumber != null && !(periodNumber instanceof Integer) && !(periodNumber instanceof String)) {
            throw new IllegalArgumentException("Parameters must be of type Integer or String");
        }
        // A null part becomes "". Both (2023, 8) and (2023, "8") give "2023,8", so Integer and
        // String periods produce the same map key.
        return (year == null ? "" : year) + COMMA + (periodNumber == null ? "" : periodNumber);
    }

    private DataSet queryPeriodByPeriodType(long periodTypeId) {
        String selectFields = StringUtils.join(new String[] { "periodyear", "periodnumber", "id", "isadjustperiod" }, COMMA);
        DataSet periodSet = QueryServiceHelper.queryDataSet("kd.fi.gl.acct.AcctUtil.queryPeriod", "bd_period", selectFields,
                new QFilter[] { new QFilter("periodtype", "=", periodTypeId) }, "id asc");
        return periodSet;
    }

}
