/*
 * First stage of the export chain. It passes each batch of rows through as it is, and on the last
 * batch it appends one grand-total row. The total is built from the subtotal, assist filter
 * entries, assist count, query parameter and name-control date that are read from the chain
 * context.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.AssistBalanceDSMeta;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;

public class AssistBalRowTransformer extends AbstractBatchTransformer<Row, Row> {
    public AssistBalRowTransformer(int batchSize) {
        super(batchSize);
    }

    @Override
    protected List<Row> process(List<Row> batchEntries) {
        // Only the last batch gets the total row, so it appears once, at the end of the export.
        if(isLastBatchFlag()) {
            AssistBalanceSubtotal totalSubtotal = (AssistBalanceSubtotal) getOwnedChain().getContext().query("totalSubtotal");
            List<AssistFilterEntry> afes = (List<AssistFilterEntry>) getOwnedChain().getContext().query("assistFilterEntries");
            int comAssistCount = (Integer) getOwnedChain().getContext().query("comAssistCount");
            MulOrgQPRpt qParam = (MulOrgQPRpt) getOwnedChain().getContext().query("qParam");
            Date nameCtrlDate = (Date) getOwnedChain().getContext().query("nameCtrlDate");
            DataSet totalDataSet = DataSetHelper.buildDataSet(Collections.singletonList(totalSubtotal), new AssistBalanceDSMeta(afes, qParam, comAssistCount)
                    .build(), Integer.MAX_VALUE, x -> SubtotalType.Total != x.getType());
            // Adds a namectrldate column holding the name-control date as a year-month-day
            // expression.
            totalDataSet = totalDataSet.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
            // Takes the single built row and appends it to the incoming list, which is changed in
            // place and returned.
            batchEntries.add(totalDataSet.next());
        }
        return batchEntries;
    }
}
