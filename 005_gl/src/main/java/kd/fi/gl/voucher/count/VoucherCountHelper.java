/*
 * Records voucher changes as signed entry counts and answers count queries from precomputed tables
 * instead of scanning vouchers. createChangeLog writes one log row per voucher with its grouping
 * fields and a signed entry count. checkFilterOptEnable decides whether a query's filters only
 * touch fields the count tables carry, and optimizeVoucherFilters rewrites them for those tables.
 * queryVoucherCount and queryEntryCount add the count-table totals to the log rows not yet
 * calculated. queryVoucherForCount recomputes counts straight from vouchers for the upgrade
 * engine.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.GLBillParamEnum;

public class VoucherCountHelper {

    /**
     * Fifteen columns and fifteen placeholders. The last value, fcalculated, is always written as
     * '0', which marks the row as not yet folded into the count table.
     */
    private static final String Insert_VoucherCount_Log = "insert into T_GL_VOUCHERCOUNT_LOG" +
            " (fid,fvoucherid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fmainstatus,fsuppstatus,foperation,fcount,fcalculated)" +
            " Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

    //分录前缀
    private static final String ENTRIES_PREFIX = "entries.";
    private static final String E_PREFIX = "e";

    //批量插入的行大小
    private static final int Insert_Batch_Size = 999;

    /**
     * 创建日志
     *
     * @param dataEntities 凭证
     * @param operation    操作
     * @param isOld        是否凭证修改之前的对象
     */
    public static void createChangeLog(DynamicObject[] dataEntities, String operation, boolean isOld) {
        // A null or empty array writes nothing. Each primary key is cast to Long, so a key of
        // another type throws ClassCastException.
        if (dataEntities == null || dataEntities.length == 0) return;

        List<Long> voucherIds = Arrays.stream(dataEntities).map(x -> (Long) x.getPkValue()).collect(Collectors.toList());
        createChangeLog(voucherIds, operation, isOld);
    }

    /**
     * 创建日志
     *
     * @param voucherIds 凭证ids
     * @param operation  操作
     * @param isOld      是否凭证修改之前的对象
     */
    public static void createChangeLog(Collection<Long> voucherIds, String operation, boolean isOld) {
        // A null or empty collection returns before any query or id generation.
        if (voucherIds == null || voucherIds.size() == 0) return;


        SqlBuilder sqlBuilder = new SqlBuilder();

        // Grouping by a.fid and the voucher columns yields one row per voucher, carrying its entry
        // count.
        sqlBuilder.append("select a.fid, a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, a.fmainstatus, a.fsuppstatus, ");
        sqlBuilder.append("count(b.fentryid) entrycount ");
        sqlBuilder.append(" from t_gl_voucher a left join t_gl_voucherentry b on a.fid = b.fid");

        sqlBuilder.append(" where ");
        // Both a.fid and b.fid are limited to the given ids. Because of the b.fid condition, a
        // voucher with no entries returns no row and gets no log row, even with the left join.
        sqlBuilder.appendIn("a.fid", voucherIds.toArray());
        sqlBuilder.append("and", new Object[0]);
        sqlBuilder.appendIn("b.fid", voucherIds.toArray());

        sqlBuilder.append(" group by a.fid, a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, a.fmainstatus, a.fsuppstatus", new Object[0]);


        // The hint restricts the voucher sharding lookup to the given ids. Try-with-resources
        // closes the data set first and the hint context last.
        try (ShardingHintContext context = ShardingHintContext.createAndSet("t_gl_voucher",
                new HintCondition[]{new HintCondition("fid", FilterType.in_range, voucherIds)}).prepareShardingIndex();
             DataSet dataSet = DB.queryDataSet(VoucherCountHelper.class.getName(), DBRoute.of("gl"), sqlBuilder)) {

            List<Object[]> dbParams = new ArrayList<>(Insert_Batch_Size);
            // 分配日志ID
            List<Long> ids = Arrays.stream(DB.genLongIds("t_gl_vouchercount_log", voucherIds.size())).boxed().collect(Collectors.toList());

            for (Row row : dataSet) {

                // The count is negated when isOld is true. A voucher with 3 entries logged before
                // an edit stores -3, and logged after the edit with 5 entries it stores +5, so the
                // net entry change is +2.
                dbParams.add(new Object[]{ids.remove(0), row.getLong("fid"), row.getLong("forgid"), row.getLong("fbooktypeid"), row.getLong("fperiodid"), row.getDate("fbookeddate"), row.getString("fbillstatus"), row.getString("fischeck"), row.getBoolean("fispost"), row.getString("fsourcetype"), row.getString("fmainstatus"), row.getString("fsuppstatus"), operation, isOld ? Integer.valueOf(row.getInteger("entrycount") * -1) : row.getInteger("entrycount"), '0'});
                //List 满了执行数据库插入
                if (dbParams.size() > Insert_Batch_Size) {
                    //批量插入
                    DB.executeBatch(DBRoute.of("gl"), Insert_VoucherCount_Log, dbParams);
                    //清空
                    dbParams.clear();
                }
            }

            //不为空的执行
            if (dbParams.size() > 0) {
                // Writes the final partial batch. If no row came back, nothing is executed.
                DB.executeBatch(DBRoute.of("gl"), Insert_VoucherCount_Log, dbParams);
            }
        }
    }

    /**
     * 判断是否命中查询凭证场景优化条件
     */
    public static boolean checkFilterOptEnable(QFilter[] filters) {
        //不可用
        if (!GLBillParamEnum.VOUCHER_QUERY_COUNT_ENHANCE_ENABLE.getBooleanValue()) return false;


        // Returns false at once when the enhancement parameter is off. Null or empty filters also
        // return false, so unfiltered queries never use the count tables.
        if (ArrayUtils.isNotEmpty(filters)) {
            List<String> propertyList = new ArrayList<>(filters.length);
            for (QFilter filter : filters) {
                // Nested filters are included, so an and or or clause on any other field makes the
                // whole set ineligible.
                List<QFilter.QFilterNest> nests = filter.getNests(true);
                if (!CollectionUtils.isEmpty(nests)) {
                    propertyList.addAll(nests.stream().map(x -> x.getFilter().getProperty()).collect(Collectors.toList()));
                }

                propertyList.add(filter.getProperty());

            }


            // Every property must match one of the listed names, ignoring case. Filters on org.id
            // and period give true, but adding a filter on ischeck, ispost or any other field
            // gives false.
            return propertyList.stream().allMatch(p -> p.equalsIgnoreCase("org") ||
                    p.equalsIgnoreCase("booktype") ||
                    p.equalsIgnoreCase("period") ||
                    p.equalsIgnoreCase("bookeddate") ||
                    p.equalsIgnoreCase("billstatus") ||
                    p.equalsIgnoreCase("sourcetype") ||
                    p.equalsIgnoreCase("mainstatus") ||
                    p.equalsIgnoreCase("suppstatus") ||
                    p.equalsIgnoreCase(ENTRIES_PREFIX + "eorg") ||
                    p.equalsIgnoreCase(ENTRIES_PREFIX + "eperiod") ||
                    p.equalsIgnoreCase("org" + ".id") ||
                    p.equalsIgnoreCase("booktype" + ".id") ||
                    p.equalsIgnoreCase("period" + ".id") ||
                    p.equalsIgnoreCase(ENTRIES_PREFIX + "eorg" + ".id") ||
                    p.equalsIgnoreCase(ENTRIES_PREFIX + "eperiod" + ".id")
            );
        }


        return false;
    }

    /**
     * 优化 凭证的 Filter
     * 主要去掉entries筛选
     */
    public static List<QFilter> optimizeVoucherFilters(QFilter[] filters) {

        // filters must not be null. Only top-level properties are examined here.
        List<QFilter> qFilterList = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            String p = filter.getProperty();
            // Listed properties are copied unchanged. entries.eorg and entries.eperiod pass
            // checkFilterOptEnable but match no branch here, so they are dropped, and the counts
            // ignore them.
            if (p.equalsIgnoreCase("org") ||
                    p.equalsIgnoreCase("booktype") ||
                    p.equalsIgnoreCase("period") ||
                    p.equalsIgnoreCase("bookeddate") ||
                    p.equalsIgnoreCase("billstatus") ||
                    p.equalsIgnoreCase("mainstatus") ||
                    p.equalsIgnoreCase("suppstatus") ||
                    p.equalsIgnoreCase("sourcetype")) {
                qFilterList.add(filter.copy());
            } else if (p.equalsIgnoreCase("org" + ".id") ||
                    p.equalsIgnoreCase("booktype" + ".id") ||
                    p.equalsIgnoreCase("period" + ".id")) {
                //计数表字段不带.id
                QFilter copy = filter.copy();
                // The count entity uses plain names, so org.id becomes org, booktype.id becomes
                // booktype and period.id becomes period.
                copy.__setProperty(copy.getProperty().replace(".id", ""));
                qFilterList.add(copy);
            }
        }

        return qFilterList;
    }

    /**
     * 查询凭证数量
     * 会查询计数表和日志表
     */
    public static int queryVoucherCount(List<QFilter> qFilterList) {
        // Adds vouchercount from every matching count-table row, then adds one for each
        // uncalculated log row with a positive count and subtracts one for each row with a
        // negative count. For example, a table total of 10 plus log rows +4 and -2 gives 10.
        int voucherCount = 0;

        //查询计数表
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount",
                "vouchercount,entrycount",
                qFilterList.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                voucherCount += row.getInteger("vouchercount");
            }
        }

        //查询日志表
        qFilterList.add(new QFilter("calculated", "=", false));
        // The calculated filter is appended to the caller's list, so the list is changed after the
        // call. The same filter properties must also exist on the log entity.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount_log",
                "voucher,count",
                qFilterList.toArray(new QFilter[0]), null)) {

            for (Row row : dataSet) {
                int count = row.getInteger("count");

                // A zero count changes nothing, which happens when a voucher logged with no
                // entries.
                if (count > 0) {
                    voucherCount++;
                } else if (count < 0) {
                    voucherCount--;
                }
            }
        }


        return voucherCount;
    }


    /**
     * 查询明细总条数
     * 通过计数表和日志表
     */
    public static int queryEntryCount(List<QFilter> qFilterList) {
        // Same two-step sum as queryVoucherCount, but it uses entry totals. A table total of 100
        // plus log counts +5 and -3 gives 102.
        int enytryCount = 0;

        //查询计数表

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount",
                "vouchercount,entrycount",
                qFilterList.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                enytryCount += row.getInteger("entrycount");
            }
        }


        //查询日志表
        qFilterList.add(new QFilter("calculated", "=", false));
        // Appends calculated = false to the caller's list, just as queryVoucherCount does. Passing
        // one list to both methods repeats that filter.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount_log",
                "count",
                qFilterList.toArray(new QFilter[0]), null)) {

            for (Row row : dataSet) {
                enytryCount += row.getInteger("count");
            }
        }


        return enytryCount;
    }


    /**
     * map 存储 数据   key :  按什么分组，item1:凭证的数量。item2:分录的数量
     * 查询凭证用来统计数量(用于计数升级)
     * org(财务组织),booktype(账簿类型),period(会计期间)
     */
    public static Map<VoucherCount, Tuple<Integer, Integer>> queryVoucherForCount(long org, long booktype, long period) {
        // The inner join leaves out vouchers without entries. The SQL groups per voucher, and the
        // loop then merges vouchers that share all ten key fields.
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate ,");
        sqlBuilder.append("a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, a.fmainstatus, a.fsuppstatus, ");
        sqlBuilder.append("count(b.fentryid) entrycount ");
        sqlBuilder.append("from t_gl_voucher a inner join t_gl_voucherentry b on a.fid = b.fid ");

        sqlBuilder.append("where ");

        // The three ids are primitive longs, so only digits are concatenated into the SQL text.
        sqlBuilder.append("a.forgid = " + org, new Object[0])
                .append(" and a.fbooktypeid = " + booktype, new Object[0])
                .append(" and a.fperiodid = " + period, new Object[0]);


        sqlBuilder.append(" group by a.fid,a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate ,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, a.fmainstatus, a.fsuppstatus", new Object[0]);


        // Logged under the upgrade engine's class name.
        try (DataSet dataSet = DB.queryDataSet(VoucherCountUpgradeEngine.class.getName(), DBRoute.of("gl"), sqlBuilder)) {


            Map<VoucherCount, Tuple<Integer, Integer>> map = new HashMap<>(1024);

            for (Row row : dataSet) {
                VoucherCount voucherCount = new VoucherCount(
                        row.getLong("forgid"),
                        row.getLong("fbooktypeid"),
                        row.getLong("fperiodid"),
                        row.getDate("fbookeddate"),
                        row.getString("fbillstatus"),
                        row.getString("fischeck"),
                        row.getString("fispost"),
                        row.getString("fsourcetype"),
                        row.getString("fmainstatus"),
                        row.getString("fsuppstatus")
                );

                // The tuple is changed in place. Two vouchers with the same key and 3 and 5
                // entries end as (2, 8).
                Tuple<Integer, Integer> countTuple = map.get(voucherCount);
                if (countTuple == null) {
                    map.put(voucherCount, new Tuple<>(1, row.getInteger("entrycount")));
                } else {
                    //说明相同的统计项有多个
                    countTuple.item1 += 1;
                    countTuple.item2 += row.getInteger("entrycount");
                }

            }


            return map;
        }
    }
}
