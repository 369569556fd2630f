/*
 * Finds write-off log rows in gl whose buyer record and write-off record disagree, or whose own
 * org, book, account table, account, assist group or local currency differ from the buyer record.
 * It lists these rows in a report and repairs them by undoing the write-off. queryCheckDataSet
 * builds the check query. repairByCondition collects its ids and hands them to repairSelected,
 * which cancels the write-offs in a new transaction and then logs the outcome. getColums lays out
 * report columns whose keys match the query's aliases.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * @Description:回写账户和挂账账户科目属性不一致
 */
public class ReciprocalLogErrorUnit extends AbstractDataCheckAndRepairService {

    /**
     * Repairs the chosen log rows by cancelling their write-offs, and always returns an empty
     * string.
     */
    @Override
    public String repairSelected(String checkType,List<Long> recordIds) {
        Date occurTime = new Date();
        String checkObj = "";
        String resultDetail = "";
        // The result stays "1" for success unless the catch block sets it to "0". On success the
        // logged detail stays empty.
        String result = "1";
        try {
            // requiresNew gives the cancellation its own transaction, separate from any
            // transaction of the caller.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    QFilter[] filters = {new QFilter("id", "in", recordIds)};
                    List<Long> reciLogIds = new ArrayList<>(16);
                    // Reading the ids back from gl_reciprocal_log keeps only ids that still exist
                    // as log rows.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("gl_ReciprocalDataCheckAndRepairPlugin_querylog", "gl_reciprocal_log", "id", filters, null)) {
                        for (Row row : dataSet) {
                            reciLogIds.add(row.getLong("id"));
                        }
                    }

                    // 取消核销
                    if (reciLogIds.isEmpty() == false) {
                        ReciprocalUtils.doUnWriteOff(reciLogIds);
                    }
                } catch (Exception e) {
                    // Rolling back stops a partial cancellation from being committed. The message
                    // is kept for the repair log, and the exception is rethrown so the caller
                    // still sees the failure.
                    tx.markRollback();
                    resultDetail = e.getMessage();
                    result = "0";
                    throw e;
                }
            }
        } finally {
            // This runs on both success and failure, after the inner transaction has already been
            // closed.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, occurTime, checkObj, resultDetail, result);
        }
        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // This DataSet is iterated here and closed once read.
        List<Long> recordIds = new ArrayList<>(8);
        // Re-runs the report's own check query with the same filter, so the repair covers exactly
        // the rows the report currently shows. The id column holds the log's fid.
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
            }
        }
        // The check type is only passed through so that repairSelected can record it in the repair
        // log.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType,recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // The org filter is optional; without it every org is scanned. When an org is given, book
        // type and account table must also be set because all three are added to the WHERE clause.
        // For example, org 100 with book type 0 throws.
        if (orgId != null && orgId != 0) {
            if (bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalLogErrorUnit_0", "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalLogErrorUnit_1", "fi-gl-common"));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ")
                .append(" rin.fid id,rin.forgid org,rin.fbooktypeid booktype,rin.facctableid accounttable,rin.fperiodid period,rin.faccountid account, rin.fassgrpid assgrp,rin.famountfor amountfor,rin.famount amount,rin.fwriteoffentryid writeoffentry,rin.fbuyerentryid buyerentry,rin.fcurrencyid currency")
                .append(" from t_gl_reciprocal_log rin join t_gl_acccurrent acct1 on rin.FBUYERENTRYID = acct1.FID join t_gl_acccurrent acct2 on rin.FWRITEOFFENTRYID = acct2.FID where (acct1.FACCOUNTID != acct2.FACCOUNTID or acct1.FASSGRPID != acct2.FASSGRPID or acct1.FORGID != acct2.FORGID or acct1.FBOOKTYPEID != acct2.FBOOKTYPEID\n" +
                        "or acct1.FCURRENCYID != acct2.FCURRENCYID or acct1.FLOCALCURRENCYID != acct2.FLOCALCURRENCYID or rin.FORGID != acct1.FORGID or rin.FBOOKTYPEID != acct1.FBOOKTYPEID or rin.FACCTABLEID != acct1.FACCTABLEID or rin.FACCOUNTID != acct1.FACCOUNTID or rin.FASSGRPID != acct1.FASSGRPID or rin.FLOCALCURRENCYID != acct1.FLOCALCURRENCYID)");
        // The ids are appended as Long values straight into the SQL text.
        if (orgId != null && orgId != 0) {
            sb.append(" and rin.forgid = ").append(orgId);
            sb.append(" and rin.fbooktypeid = ").append(bookTypeId);
            sb.append(" and rin.facctableid = ").append(accountTableId);
        }

        // The caller must close the returned DataSet; repairByCondition does this with
        // try-with-resources.
        return DB.queryDataSet("ReciprocalLogErrorUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // The resulting order is org, period, then the passed-in columns, then currency, the ids
        // and the amounts.
        List<AbstractReportColumn> customColumns = new ArrayList<>(8);
        LocaleString localeStr = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        ReportColumn column = ReciprocalDataRepairUtil.createColumn(localeStr, "org", "basedata", Boolean.FALSE);
        column.setEntityId("bos_org");
        column.setDisplayProp("name");
        customColumns.add(column);
        localeStr = new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "period", "basedata", Boolean.FALSE);
        column.setEntityId("bd_period");
        customColumns.add(column);
        customColumns.addAll(columns);
        localeStr = new LocaleString(ResManager.loadKDString("币种", "ReciprocalLogErrorUnit_2", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "currency", "basedata", Boolean.FALSE);
        column.setEntityId("bd_currency");
        column.setDisplayProp("name");
        customColumns.add(column);

        // The log id and the two record ids are shown as plain text columns rather than base data.
        localeStr = new LocaleString(ResManager.loadKDString("核销日志id", "ReciprocalLogErrorUnit_3", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "id", "text", Boolean.FALSE);
        customColumns.add(column);

        localeStr = new LocaleString(ResManager.loadKDString("核销记录id", "ReciprocalLogErrorUnit_4", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "writeoffentry", "text", Boolean.FALSE);
        customColumns.add(column);

        localeStr = new LocaleString(ResManager.loadKDString("挂账记录id", "ReciprocalLogErrorUnit_5", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "buyerentry", "text", Boolean.FALSE);
        customColumns.add(column);

        // amountfor is the write-off amount in the original currency; amount, below, is the amount
        // in the local currency.
        localeStr = new LocaleString(ResManager.loadKDString("核销原币金额", "ReciprocalLogErrorUnit_6", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "amountfor", "amount", Boolean.FALSE);
        customColumns.add(column);

        localeStr = new LocaleString(ResManager.loadKDString("核销本位币金额", "ReciprocalLogErrorUnit_7", "fi-gl-common"));
        column = ReciprocalDataRepairUtil.createColumn(localeStr, "amount", "amount", Boolean.FALSE);
        customColumns.add(column);
        return customColumns;
    }
}
