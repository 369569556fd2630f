/*
 * Runs as a close-period check that does real work only when the closing period is an adjustment
 * period and no later adjustment period exists in its year and period type. It collects
 * account-table version reference master ids by the two rules stated below. For each id it
 * requires that an activation record exists for the organisation and that no record has an
 * enablestatus other than 'C'. The first id that breaks either rule returns a failure. Every other
 * path succeeds with a message that no activation is needed. A missing book throws GLException.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.QFBuilder;

public class AccountTableRefCloseChecker implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        // The result starts as a success; only the early returns below turn it into a failure.
        checkResult.setIsSuccess(true);
        Long orgId = context.getOrgId();
        long bookTypeId = Long.parseLong(context.getSubBizAppId());
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (Objects.isNull(accountBookInfo)) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("“账簿”不存在。", "AccountTableRefCloseChecker_0", "fi-gl-common"));
        }
        Long periodId = context.getPeriodId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", QCP.equals, periodId);
        qfBuilder.add("isadjustperiod", QCP.equals, true);
        List<String> errorMsg = new ArrayList<>(1);
        // The adjustment-period query runs first, so the SQL check for the last adjustment period
        // runs only for adjustment periods.
        if (QueryServiceHelper.exists("bd_period",
                qfBuilder.toArray()) && checkIsLastAdjuestPeriod(periodId)) {
            /**
             * 匹配规则1： 版本化中启用期间 = 关账期间
             * 匹配规则2： 1不满足时，取“老科目表”为当期科目表、启用日期在关账期间内的科目表版本化
             */
            qfBuilder.clear();
            qfBuilder.add("org", QCP.equals, orgId);
            qfBuilder.add("booktype", QCP.equals, bookTypeId);
            Map<Object, DynamicObject> versionDOs = BusinessDataServiceHelper.loadFromCache("gl_book_version", qfBuilder.toArray());
            List<DynamicObject> versions = new ArrayList<>(versionDOs.values());
            List<Long> masterIds = null;
            // The first version whose enable period equals the closing period is used; break
            // ignores any later match.
            for (DynamicObject version : versions) {
                long enablePeriod = version.getLong(GLField.id_("enableperiod"));
                if (enablePeriod != periodId)
                    continue;
                qfBuilder.clear();
                qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
                qfBuilder.add("oldacttable", QCP.equals, version.getLong(GLField.id_("oldaccttab")));
                qfBuilder.add("newacttable", QCP.equals, version.getLong(GLField.id_("accounttable")));
                qfBuilder.add("enabledate", QCP.equals, version.getDate("enabledate"));
                // This leaves masterIds non-null even when the list is empty, so the fallback rule
                // below is skipped once a version has matched.
                masterIds = BusinessDataServiceHelper.loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray()).values().stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
                break;
            }
            if (Objects.isNull(masterIds)) {
                qfBuilder.clear();
                qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));
                // The fallback matches refs whose old table is the current period's table and
                // whose enable date lies inclusively within the context's period start and end
                // dates.
                qfBuilder.add("oldacttable", QCP.equals, AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId));
                Date periodStartDate = context.getPeriodStartDate();
                Date periodEndDate = context.getPeriodEndDate();
                qfBuilder.add("enabledate", ">=", periodStartDate);
                qfBuilder.add("enabledate", "<=", periodEndDate);
                masterIds = BusinessDataServiceHelper.loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray()).values().stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
            }
            if (CollectionUtils.isNotEmpty(masterIds)) {
                for (Long masterId : masterIds) {
                    qfBuilder.clear();
                    qfBuilder.add("org", QCP.equals, orgId);
                    qfBuilder.add("accountref.masterid", QCP.equals, masterId);
                    // Having no activation record at all for a ref counts as not activated.
                    if (!QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                        checkResult.setIsSuccess(false);
                        errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1", "fi-gl-common"));
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }
                    // This adds to the org and masterid filter already in the builder, so the
                    // query finds this ref's records with any status other than 'C'.
                    qfBuilder.add("enablestatus", "!=", 'C');
                    if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                        checkResult.setIsSuccess(false);
                        errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1", "fi-gl-common"));
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }
                }
            }
        }
        // This step is also reached after every ref passes, so success goes out with this same
        // message.
        errorMsg.add(ResManager.loadKDString("当期无需启用。", "AccountTableRefCloseChecker_2", "fi-gl-common"));
        checkResult.setMessages(errorMsg);
        return checkResult;
    }

    //判断是否为最后一个调整期
    private Boolean checkIsLastAdjuestPeriod(Long periodId) {
        // Returns false when another adjustment period of the same year and period type has a
        // higher period number. For adjustment periods 13 and 14, period 13 gives false and period
        // 14 gives true. A non-adjustment period finds no row and gives true.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select 1 from t_bd_period a inner join t_bd_period b  ");
        sqlBuilder.append(" on a.fperiodyear = b.fperiodyear and a.ftypeid = b.ftypeid ");
        sqlBuilder.append(" where a.fisadjustperiod = ? ", "1");
        sqlBuilder.append(" and b.fisadjustperiod = ? ", "1");
        sqlBuilder.append(" and b.fperiodnumber > a.fperiodnumber ");
        sqlBuilder.append(" and a.fid = ? ", periodId);

        // The try block closes the DataSet, and one returned row is enough to decide.
        try (DataSet dataSet = DB.queryDataSet(getClass().getName() + "checkIsLastAdjuestPeriod", DBRoute.of("fi"), sqlBuilder)) {
            if (dataSet.hasNext()) {
                return false;
            }
            return true;
        }
    }
}
