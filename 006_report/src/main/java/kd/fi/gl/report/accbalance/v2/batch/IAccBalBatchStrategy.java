/*
 * Lets a batching approach say whether it applies to a query and produce its batch rows.
 */
package kd.fi.gl.report.accbalance.v2.batch;

import java.util.List;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;

public interface IAccBalBatchStrategy {

    List<AccBalBatchRow> getBatches(MulOrgQPRpt param);

    boolean enable(MulOrgQPRpt param);
}
