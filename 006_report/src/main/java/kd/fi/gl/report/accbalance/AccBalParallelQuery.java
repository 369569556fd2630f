/*
 * Builds the account balance report by registering selectors on an AccBalCollector and then
 * reshaping the finished DataSet. The balance and log selectors are always added. The voucher and
 * initial-balance selectors are added only when profit/loss carry-forward is subtracted, and the
 * reclassification-voucher selector only when reclassification is subtracted. After finish,
 * repeated account values are blanked unless only detail data is shown, and each common assist
 * column is re-aliased.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 使用单机并发查询数据,非线程安全
 *
 */
public class AccBalParallelQuery {
    /**
     * Holds the query parameters and output layout that every selector built in execute reads.
     */
    private AccBalReportQuery accBalQuery;

    @SdkDeprecated
    public AccBalParallelQuery(MulOrgQPRpt qpRpt) {
        accBalQuery = new AccBalReportQuery(qpRpt);
    }

    @SdkDeprecated
    public DataSet execute() throws Exception{
        //非按币别汇总时,左连汇率;无需额外添加其他分组方式作为PreRowValue条件,键值唯一即可
        AccBalCollector collector = new AccBalCollector(accBalQuery);

        AccBalBalSelector selector = new AccBalBalSelector(accBalQuery);
        AccBalLogSelector logSelectot = new AccBalLogSelector(accBalQuery);
        collector.addSelector(selector);
        collector.addSelector(logSelectot);

        if (accBalQuery.getQueryParam().isSubstractPL()){
            //去掉损益结转凭证
            AccBalVouSelector vouSelector = new AccBalVouSelector(accBalQuery);
            //损益初始结转
            AccBalInitBalSelector initBalSelector = new AccBalInitBalSelector(accBalQuery);

            collector.addSelector(vouSelector);
            collector.addSelector(initBalSelector);
        }

        if (accBalQuery.getQueryParam().isSubstractReClass()){
            //去掉重分类凭证
            AccBalReClassVouSelector reClassVouSelector = new AccBalReClassVouSelector(accBalQuery);
            collector.addSelector(reClassVouSelector);
         }
        // Every selector must be added before finish, since finish produces the combined result.
        DataSet finish = collector.finish();
        if (!accBalQuery.getQueryParam().isOnlyShowDetailData()) {
            // Copies account into accountnumber so the original value can still be compared after
            // the account column is rewritten.
            finish = finish.addField("account", "accountnumber");
            List<String> selList = new ArrayList<>(16);
            List<String> dataSetCols = ReportUtils.getDataSetCols(finish);
            for (String dataSetCol : dataSetCols) {
                if (dataSetCol.equals("account")) {
                    // PreRowValue reads the preceding row, so when two consecutive rows have
                    // accountnumber 1001, the second row's account becomes null and is shown only
                    // once.
                    selList.add("case when PreRowValue(accountnumber) = accountnumber then null else " + dataSetCol + " end as " + dataSetCol);
                } else
                    selList.add(dataSetCol);
            }
            finish = finish.select(selList.toArray(new String[0]));
        }

        // Reads the columns again because the select above may have changed the column list.
        List<String> dataSetCols = ReportUtils.getDataSetCols((finish));

        // Each common assist column, for example dept, is removed from its position and appended
        // as "dept deptid", so it ends up last and aliased with the id suffix.
        accBalQuery.getQueryParam().getComAssistValsList().stream().forEach(x->{
            dataSetCols.remove(x.t1);
            dataSetCols.add(x.t1 + ' ' + comAssist_Suffix(x.t1));
        });
        finish = finish.select(dataSetCols.toArray(new String[dataSetCols.size()]));

        return finish;
    }


    /**
     * Appends "id" to the column name, so dept becomes deptid.
     */
    private String comAssist_Suffix(String comAssist) {
        return comAssist + "id";
    }

}
