/*
 * A Callable that rebuilds the count-table rows for one organization, book type and period inside
 * a new transaction. It can first delete existing count rows and uncalculated log rows, then group
 * vouchers with queryVoucherForCount and insert one row per key in batches. call returns a success
 * flag with the key "org_booktype_period". A failure rolls back and yields false, and no exception
 * is thrown.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.common.Tuple;

/**
 * 凭证计数升级线程
 */
public class VoucherCountUpgradeEngine implements Callable<Tuple<Boolean, String>> {

    private static final Log logger = LogFactory.getLog(VoucherCountUpgradeEngine.class);

    /**
     * Thirteen columns. fvouchercount and fentrycount take item1 and item2 of the grouped tuple.
     */
    private static final String Insert_VoucherCount = "insert into T_GL_VOUCHERCOUNT" +
            " (fid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fmainstatus,fsuppstatus,fvouchercount,fentrycount)" +
            " Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    //批量插入的行大小
    private static final int Insert_Batch_Size = 999;

    /**
     * Starts TRUE and is only set to FALSE in the catch block. It is never reset, so a later call
     * on the same instance still reports failure.
     */
    private Boolean isSuccess = Boolean.TRUE;

    private long org;
    private long booktype;
    private long period;
    private boolean isDeleteOld;


    public VoucherCountUpgradeEngine(long org, long booktype, long period, boolean isDeleteOld) {
        this.org = org;
        this.booktype = booktype;
        this.period = period;
        this.isDeleteOld = isDeleteOld;
    }


    @Override
    public Tuple<Boolean, String> call() {

        doUpgrade();

        // For org 1, book type 2 and period 3, the second value is "1_2_3".
        return new Tuple<>(this.isSuccess, StringUtils.join(new Long[]{this.org, this.booktype, this.period}, "_"));

    }


    private void doUpgrade() {

        // The deletes and inserts all run under this handle and are rolled back together if any
        // step throws.
        TXHandle requiresNew = TX.requiresNew();
        try {

            logger.info("VoucherCountUpgradeEngine data : " +
                    StringUtils.join(new Long[]{this.org, this.booktype, this.period}, "_")
            );

            //删除之前的数据
            if (isDeleteOld) {
                // The delete runs before the new counts are inserted, so a rebuild does not leave
                // the old rows for the same key in place.
                deleteOldData(org, booktype, period);
            }

            Map<VoucherCount, Tuple<Integer, Integer>> map = VoucherCountHelper.queryVoucherForCount(this.org, this.booktype, this.period);

            List<Object[]> dataList = new ArrayList<>(8);
            // Ids are fetched in blocks of 999 and refilled when the list empties. 1500 keys need
            // two genLongIds calls.
            List<Long> ids = new ArrayList<>(Insert_Batch_Size);

            for (Map.Entry<VoucherCount, Tuple<Integer, Integer>> entry : map.entrySet()) {
                if (CollectionUtils.isEmpty(ids)) {
                    ids = Arrays.stream(DB.genLongIds("t_gl_vouchercount", Insert_Batch_Size)).boxed().collect(Collectors.toList());
                }

                VoucherCount voucherCount = entry.getKey();
                // Vouchers grouped under such a key are left out of the counts entirely and use no
                // id.
                if(voucherCount.getOrg()==null ||
                        voucherCount.getBooktype() == null ||
                        voucherCount.getPeriod() ==null ||
                        voucherCount.getBookedDate()==null){
                    //防止数据不干净，不参与计算
                    continue;
                }


                Tuple<Integer, Integer> value = entry.getValue();

                dataList.add(new Object[]{ids.remove(0),
                        voucherCount.getOrg(),
                        voucherCount.getBooktype(),
                        voucherCount.getPeriod(),
                        voucherCount.getBookedDate(),
                        voucherCount.getBillSatus(),
                        voucherCount.getIsCheck(),
                        voucherCount.getIsPost(),
                        voucherCount.getSourceType(),
                        voucherCount.getMainStatus(),
                        voucherCount.getSuppStatus(),
                        value.item1,
                        value.item2
                });

                //插入批量操作
                if (dataList.size() > Insert_Batch_Size) {
                    // Flushes when the batch reaches 1000 rows.
                    DB.executeBatch(new DBRoute("fi"), Insert_VoucherCount, dataList);
                    dataList.clear();
                }
            }
            //批量插入剩下的
            if (!CollectionUtils.isEmpty(dataList)) {
                DB.executeBatch(new DBRoute("fi"), Insert_VoucherCount, dataList);
                dataList.clear();
            }

        } catch (Exception ex) {
            // The error is logged and the transaction marked for rollback, but the exception is
            // not rethrown. Callers learn of the failure only through the returned flag.
            this.isSuccess = Boolean.FALSE;
            logger.error("voucher_count_upgrade_failed on " + ex.getMessage(), ex);
            requiresNew.markRollback();
        } finally {
            // Closes the handle on every path, ending the transaction.
            requiresNew.close();
        }
    }


    /**
     * Removes the count rows for the triple and only the log rows with fcalculated '0'. The
     * rebuilt counts come straight from the vouchers and already include those logged changes, so
     * keeping the rows would make the query methods add them twice.
     */
    private void deleteOldData(long org, long booktype, long period) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" delete from T_GL_VOUCHERCOUNT where ", new Object[0])
                .append(" forgid = " + org, new Object[0])
                .append(" and fbooktypeid = " + booktype, new Object[0])
                .append(" and fperiodid = " + period, new Object[0]);
        DB.execute(DBRoute.of("gl"), sqlBuilder);


        //删除计数日志表
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" delete from T_GL_VOUCHERCOUNT_LOG where ", new Object[0])
                .append(" forgid = " + org, new Object[0])
                .append(" and fbooktypeid = " + booktype, new Object[0])
                .append(" and fperiodid = " + period, new Object[0])
                .append(" and fcalculated = '0'", new Object[0]);
        DB.execute(DBRoute.of("gl"), sqlBuilder);
    }

}
