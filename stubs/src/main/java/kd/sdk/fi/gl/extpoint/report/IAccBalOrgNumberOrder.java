// Stand-in for the platform type kd.sdk.fi.gl.extpoint.report.IAccBalOrgNumberOrder: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.report;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;

public interface IAccBalOrgNumberOrder {
    DataSet process(DataSet standardDataSet, FilterInfo filterInfo, Set<Long> orgs);
}
