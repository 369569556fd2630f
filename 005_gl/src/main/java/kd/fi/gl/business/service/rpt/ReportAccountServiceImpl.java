/*
 * Queries chart-of-account rows for reports. It can return the accounts valid on the end date of a
 * period, optionally narrowed by long-number prefixes or by required assistant items, and it can
 * return historical account versions found by master id. The history queries first run the
 * current-account query to collect master ids, then query history in chunks of 1000 ids and union
 * the chunks. When more than 30 long numbers are given, the long-number condition is applied in
 * memory after the query rather than in the database filter.
 */
package kd.fi.gl.business.service.rpt;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.interfaces.service.rpt.IReportAccountService;
import kd.fi.gl.util.GLUtil;

/**
 * 报表科目，检查科目服务类，提供所需的科目数据的获取
 */

public class ReportAccountServiceImpl implements IReportAccountService {

    /**
     * Alias under which every account query selects the long number, so the in-memory child filter
     * can read it whatever fields the caller asked for.
     */
    private static final String ALIA_LONG_NUM = "lnum";


    @Override
    public DataSet queryAccountData(List<Long> org,
                                    long acctTable,
                                    long endPeriod,
                                    String selectFields,
                                    Set<String> acctLongNumRange,
                                    QFilter extFilter) {
        // A null or empty org list returns an empty data set before any period is read.
        if (CollectionUtils.isEmpty(org)) {
            return GLUtil.getEmptyDS(ReportAccountServiceImpl.class);
        }
        //查账日期
        Date useDate = PeriodService.getEndDate(endPeriod);
        // An account version counts only if its startdate to enddate range contains the end date
        // of endPeriod.
        QFilter dateF = new QFilter("startdate", "<=", useDate)
                .and(new QFilter("enddate", ">=", useDate));
        //科目过滤
        boolean largeNumSelected = (acctLongNumRange != null) && (acctLongNumRange.size() > 30);
        // Up to 30 long numbers become an OR of prefix matches; for example {"1001", "1002"} gives
        // longnumber like '1001%' or longnumber like '1002%'. A null or empty set adds no account
        // condition.
        if (acctLongNumRange != null && acctLongNumRange.size() > 0 && !largeNumSelected) {
            QFilter numF = acctLongNumRange
                    .stream()
                    .map(num -> new QFilter("longnumber", "like", num + "%"))
                    .reduce(QFilter::or)
                    .get();
            dateF.and(numF);
        }
        dateF.and(extFilter);
        // The select string is always "longnumber lnum, " followed by selectFields, so the long
        // number sits ahead of the caller's fields.
        DataSet acctDs = AccountUtils.queryAccountDataSet(new HashSet<>(org),
                acctTable,
                String.format("longnumber %s, %s", ALIA_LONG_NUM, selectFields),
                Lists.newArrayList(dateF),
                null);
        // With more than 30 numbers, a row is kept only when the account itself or one of its
        // parent long numbers equals one of the given numbers.
        if (largeNumSelected) { //当选择数量较多时候，直接过滤其父级
            acctDs = filterChildAccount(acctDs, acctLongNumRange);
        }
        return acctDs;
    }

    @Override
    public DataSet queryHistoryAccount(List<Long> org, long acctTable,
                                       long beginPeriod,
                                       long endPeriod,
                                       String selectFields,
                                       Set<String> acctLongNumRange,
                                       SqlBuilder extFilter) {
        // Only masterid is selected and no extra filter is passed, so history covers every account
        // valid at endPeriod within the long-number range.
        DataSet acctDs = queryAccountData(org, acctTable, endPeriod, "masterid", acctLongNumRange, null);
        Set<Long> acctMIds = getLongs(acctDs, "masterid");

        return this.queryHistoryAccount(org, acctTable, beginPeriod, endPeriod, selectFields, extFilter, acctMIds);
    }

    /**
     * Builds one IN clause of at most 1000 master ids per chunk, adds the caller's SQL condition
     * to each, and unions the per-chunk data sets; 2500 ids give three queries. With no ids, the
     * never-true condition " 1 != 1 " still returns a data set with the requested fields.
     */
    DataSet queryHistoryAccount(List<Long> org, long acctTable,
                                long beginPeriod,
                                long endPeriod,
                                String selectFields,
                                SqlBuilder extFilter, Set<Long> acctMIds) {
        return Lists.partition(new ArrayList<>(acctMIds), 1000).stream().map(mids -> {
            SqlBuilder mIdFilter = new SqlBuilder().appendIn(" a.fmasterid ", mids.toArray());
            if (extFilter != null && !extFilter.isEmpty()) {
                mIdFilter.append(" and ").appendSqlBuilder(extFilter);
            }
            return queryHistoryAccount(org, acctTable,
                    beginPeriod, endPeriod, selectFields, mIdFilter);
        }).reduce(DataSet::union).orElseGet(
                () -> queryHistoryAccount(org, acctTable,
                        beginPeriod, endPeriod, selectFields, new SqlBuilder().append(" 1 != 1 "))
        );

    }

    /**
     * Both periods are loaded, but only the end date of endPeriod is used, and the history query
     * gets null as its start date; endPeriod must exist in bd_period.
     */
    DataSet queryHistoryAccount(List<Long> org, long acctTable,
                                long beginPeriod,
                                long endPeriod,
                                String selectFields,
                                SqlBuilder extFilter

    ) {
        if (CollectionUtils.isEmpty(org)) {
            return GLUtil.getEmptyDS(ReportAccountServiceImpl.class);
        }
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                "begindate, enddate",
                new QFilter("id", "in", new Object[]{beginPeriod, endPeriod}).toArray());
        Date endDate = periodMap.get(endPeriod).getDate("enddate");
        return AccountUtils.queryHistoryAcct(org, acctTable, null, endDate, selectFields, extFilter);
    }

    @Override
    public DataSet queryHistoryAccountByAssistItems(List<Long> org, long acctTable,
                                                    long beginPeriod, long endPeriod,
                                                    String selectFields,
                                                    Set<String> acctLongNumRange,
                                                    List<String> flexFields,
                                                    SqlBuilder extFilter) {


        // Same flow as queryHistoryAccount, except the master ids come from accounts that carry
        // every listed assistant item.
        DataSet acctDs = queryAccountByAssistItems(org, acctTable, endPeriod,
                "masterid", acctLongNumRange, flexFields, null);
        Set<Long> acctMIds = getLongs(acctDs, "masterid");
        return this.queryHistoryAccount(org, acctTable, beginPeriod, endPeriod,
                selectFields, extFilter, acctMIds);
    }

    @Override
    public DataSet queryAccountByAssistItems(List<Long> org,
                                             long acctTable,
                                             long endPeriod,
                                             String selectFields,
                                             Set<String> acctLongNumRange,
                                             List<String> flexFields,
                                             QFilter extFilter) {
        // 每个辅助项追加一个对科目辅助项表的内连接
        int filterIndex = 0;
        // Each assistant item adds its own inner join under a distinct alias (assist_x0,
        // assist_x1, ...) bound to the item id, so an account passes only if it has all of them.
        for (Long flexItemId : flexField2AssistItemId(flexFields)) {
            String alias = "assist_x" + (filterIndex++);
            QFilter filter = QFilter.joinSQL("bd_accountview",
                    String.format("inner join T_BD_AccountAsstActItem %1$s on %1$s.fid = bd_accountview.fid " +
                            "and %1$s.fasstactitemid=?", alias), flexItemId);
            // With no caller filter the first join becomes the base filter; otherwise the caller's
            // filter object is extended with each join.
            if (extFilter == null) {
                extFilter = filter;
            } else {
                extFilter.and(filter);
            }
        }

        return this.queryAccountData(org, acctTable, endPeriod, selectFields, acctLongNumRange, extFilter);
    }

    /**
     * 辅助项属性转换辅助项Id
     *
     * @param flexFields 辅助项属性
     */
    List<Long> flexField2AssistItemId(List<String> flexFields) {
        String[] arr = new String[flexFields.size()];
        flexFields.toArray(arr);
        // Properties are fetched in one batch; the ids come back in the order of flexFields.
        Map<String, FlexProperty> propMap = FlexUtils.batchGetFlexProperty(arr);
        return flexFields.stream().map(propMap::get).map(FlexProperty::getId).collect(Collectors.toList());
    }

    DataSet filterChildAccount(DataSet acctDs, Set<String> longNums) {
        return acctDs.filter(new FilterFunction() {
            private static final long serialVersionUID = 2500000498865491271L;

            @Override
            public boolean test(Row row) {
                String longNum = row.getString(ALIA_LONG_NUM);
                // Splits on '_', so "1001_01_02" is tested as "1001", "1001_01" and "1001_01_02";
                // any of them in longNums keeps the row.
                return getAllSuperLongNum(longNum, '_').stream().anyMatch(longNums::contains);
            }
        });
    }

    /**
     * 获取当前longNumber 的所有 上级(包括其自己)的长编码
     *
     * @param fullNum   长编码,如LongNumber = 123456.0001.0002
     * @param splitChar 分隔符
     * @return List<String> == [123456, 123456.0001, 123456.0001.0002]
     */
    public static List<String> getAllSuperLongNum(String fullNum, char splitChar) {
        // One pass: each separator position adds the prefix before it, and the full string is
        // added last, so "a.b.c" gives [a, a.b, a.b.c] and a string with no separator gives a
        // single element.
        char[] chars = fullNum.toCharArray();
        //一般层数会小于4
        List<String> fullNums = new ArrayList<>(4);
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == splitChar) {
                fullNums.add(fullNum.substring(0, i));
            }
        }
        fullNums.add(fullNum);
        return fullNums;
    }

    public static Set<Long> getLongs(DataSet ds, String aliaId) {
        // Initial capacity is 2 << 6, that is 128; repeated ids collapse into one entry.
        Set<Long> ids = new HashSet<>(2 << 6);
        ds.forEach(r -> ids.add(r.getLong(aliaId)));
        return ids;
    }
}
