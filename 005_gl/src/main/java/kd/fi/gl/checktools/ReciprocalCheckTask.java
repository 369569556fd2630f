/*
 * Runs every check-and-repair service listed in ReciprocalDataRepairEnum against one fixed filter.
 * A service whose check query returns any row marks the check as failed, and its class name is
 * added to a single result message.
 */
package kd.fi.gl.checktools;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

/**
 * 核对往来记录问题类型
 *
 */
public class ReciprocalCheckTask implements FIDataCheckTask {
    @Override
    public boolean execute() {
        // When the framework asks the check to stop, it returns failure before any service runs.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        // All three filter items are set to 0, and every service gets this same parameter object.
        filter.addFilterItem("org", 0);
        filter.addFilterItem("booktype", 0);
        filter.addFilterItem("accounttable", 0);
        queryParam.setFilter(filter);

        boolean isPass = true;
        StringBuilder builder = new StringBuilder();

        // Every constant is checked. A failure does not stop the loop, so all failing types end up
        // in the message.
        for (ReciprocalDataRepairEnum repairEnum : ReciprocalDataRepairEnum.values()) {
            IDataCheckAndRepairService checkAndRepairService = repairEnum.getRepairObj();
            DataSet dataSet = checkAndRepairService.queryCheckDataSet(queryParam);
            if (!dataSet.isEmpty()) {
                isPass = false;
                // Each name is followed by a comma, so the list ends with one, for example "A,B,".
                builder.append(repairEnum.getClassName()).append(",");
            }

        }

        // 生成检查结果
        if (!isPass) {
            // A single failed result holds the whole list. Nothing is saved when every service
            // returns an empty set.
            FIDataCheckUtil.saveResult("reciprocalcheck", "gl",
                    false, String.format(ResManager.loadKDString("往来账出现问题，问题类型为：%s。", "ReciprocalCheckTask_0",
                            "fi-gl-common"), builder.toString()), "kd.fi.gl.checktools.ReciprocalCheckTask");
        }
        return isPass;
    }
}
