/*
 * Finds reciprocal ledger records whose voucher, voucher entry and period ids are all set but
 * whose voucher entry row no longer exists. It repairs them by reversing any write-off and
 * deleting the records. The check query comes from a shared utility, and both repair entry points
 * pass ids to noVchEntryRecordRepair. That method re-checks every id against the database before
 * touching anything and refuses the whole batch if any one no longer qualifies. Deletion runs in
 * its own transaction, and a repair log entry is written once that transaction starts, whether it
 * commits or fails.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 异常数据-凭证丢失
 */
public class NoVchEntryCheckAndRepairUnit extends AbstractDataCheckAndRepairService {

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds){
        if(CollectionUtils.isEmpty(selectedIds)){
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
                    "fi-gl-common", new Object[0]);
        }
        return noVchEntryRecordRepair(checkType, selectedIds);
    }

    @Override
    public String repairByCondition(ReportQueryParam queryParam){
        //获取当前界面条件下的所有可修复行
        List<Long> acccurrentIds = new ArrayList<>(32);
        try (DataSet accDataSet = this.queryCheckDataSet(queryParam)) {
            for(Row row : accDataSet){
                acccurrentIds.add(row.getLong("id"));
            }
        }
        // Unlike the empty-selection prompt of repairSelected, an empty check result here returns
        // the no-data-to-repair message and nothing is logged.
        if(acccurrentIds.isEmpty()){
            return ResManager.loadKDString("当前条件下无需修复数据。", "ReciprocalDataCheckAndRepairPlugin_2",
                    "fi-gl-common", new Object[0]);
        }
        //获取查询条件中的检查类型
        String checkType = (String)queryParam.getFilter().getValue("checktype");
        return noVchEntryRecordRepair(checkType,acccurrentIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam queryParam){
        FilterInfo filterInfo = queryParam.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        // The org filter is optional, but a chosen org needs a book type. With no org (null or 0),
        // records of every organization are checked.
        if(orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)){
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
                    "fi-gl-common", new Object[0]));
        }
        return ReciprocalDataRepairUtil.queryNoVchEntryRecordByOrgId(orgId,bookTypeId);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

    /**
     * Both callers reject an empty id list, so the in clause built below always holds at least one
     * id. Returns an empty string on success or a localized message when the selection is stale.
     */
    private String noVchEntryRecordRepair(String checkType, List<Long> recordIds){
        List<QFilter> lstFilters = new ArrayList<>(16);
        lstFilters.add(new QFilter("id", QCP.in, recordIds));
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent",
                "id as acctid,voucherentry,voucherid,period,status",lstFilters.toArray(new QFilter[0]),null);

        List<Long> vchEntryIds = new ArrayList<>(16);
        List<Long> voucherIdList = new ArrayList<>(16);
        for(Row record : reciprocalDataSet.copy()){
            Long voucherentry = record.getLong("voucherentry");
            if(voucherentry != null){
                vchEntryIds.add(voucherentry);
            }
            Long voucherId = record.getLong("voucherid");
            if(voucherId != null){
                voucherIdList.add(voucherId);
            }
        }

        //查询凭证分录已丢失的往来记录
        String idString = StringUtils.join(recordIds.toArray(), ",");
        StringBuilder sb = new StringBuilder();
        // A record qualifies only when its voucher entry, period and voucher ids are all non-zero
        // and the left join finds no voucher entry row for it.
        sb.append("select ").append(" acct.fid acctid,acct.fstatus status")
                .append(" from t_gl_acccurrent acct left join t_gl_voucherentry ve on  acct.FVCHENTRYID = ve.FENTRYID where 1 = 1 ")
                .append(" and acct.FVCHENTRYID != 0  and acct.FPERIODID != 0 and acct.FVOUCHERID != 0  and ve.FENTRYID is null ")
                .append(" and acct.fid in( ")
                .append(idString).append(" )");
        DataSet resultDt = DB.queryDataSet("NoVchEntryCheckAndRepairUnit_noVchEntryRecordRepair",DBRoute.of("gl"),sb.toString());
        List<Long> resultReciIds = new ArrayList<>(16);
        List<Long> writeOffedIds = new ArrayList<>(16);
        for(Row row : resultDt){
            Long acctid = row.getLong("acctid");
            resultReciIds.add(acctid);
            // Any status other than "0" queues the record for un-write-off before it is deleted.
            if(!"0".equals(row.getString("status"))){
                writeOffedIds.add(acctid);
            }
        }

        // All or nothing: if ids 1 and 2 are selected but only 1 still lacks its voucher entry,
        // the stale-data message is returned, neither record is changed, and nothing is logged.
        if(!resultReciIds.containsAll(recordIds)){
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择。","ReciprocalDataCheckAndRepairPlugin_3",
                    "fi-gl-common", new Object[0]);
        }
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";
        // Un-write-off runs before deletion inside the same new transaction. An exception marks
        // rollback, keeps its message and status "0" for the log written in finally, and is
        // rethrown.
        try(TXHandle h = TX.requiresNew()) {
            try {
                //反核销已核销的往来记录
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
                //删除往来账数据
                QFilter delFilter = new QFilter("id", QCP.in, resultReciIds);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[]{delFilter});
            } catch (Exception e) {
                h.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        }finally {
            //记录日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType,now,tableName,logMessage,status);
        }
        return "";
    }

}
