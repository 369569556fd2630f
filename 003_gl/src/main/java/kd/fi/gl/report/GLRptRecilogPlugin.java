/*
 * Validates queries for a reconciliation-style report and keeps the assist-dimension entry in line
 * with the selected accounts. verifyQuery first saves the flex selection, then enforces the
 * dimension limit, then requires at least one account. After that it adds an optional acccurrent
 * filter once per page and finishes with beforeQuerySetParam. When the account selection changes,
 * each account's enabled check items are queried, merged by getUnion and written to the entry
 * through setEntryEntity.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.GlFormUtil;

/**
 * 内部往来对账扩展报表
 */
public class GLRptRecilogPlugin extends AssistRptFilterPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A null query parameter or a null filter fails verification without showing any message.
        if ((queryParam != null) && (queryParam.getFilter() != null)) {
            FilterInfo filterInfo = queryParam.getFilter();
            //保存核算项目选框内容,以用于再次编辑时的界面展示
            GlFormUtil.setSelectedFlexItems(this.getModel(), this.<EntryGrid>getControl("entryentity"), filterInfo);
            //核算维度数量限制
            int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
            // For example, with a limit of 3 and four flex filter items, the user sees a tip and
            // the query is rejected.
            if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个，"
                    + "请前往“公共设置-系统参数-应用-总账”修改自定义参数。（参数名称：rpt_intersection_assistlimit）", "SubsiDiaryTreeFormRpt_21",  "fi-gl-formplugin"), assistFilterLimit));
                return false;
            }
            // A missing or empty account collection rejects the query.
            if (filterInfo.getDynamicObjectCollection("account") == null
                    || filterInfo.getDynamicObjectCollection("account").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择科目。", "GLRptRecilogPlugin_0", "fi-gl-formplugin", new Object[0]));
                return false;
            }
            //收敛联查设置
            Object acccurrentId = getView().getFormShowParameter().getCustomParam("acccurrent");
            // The page cache records the acccurrent id, so the filter is added only on the first
            // verified query of this page.
            if (this.getPageCache().get("acccurrent") == null && acccurrentId != null) {
                this.getPageCache().put("acccurrent", String.valueOf(acccurrentId));
                // Keeps records whose buyerentry or writeoffentry equals the passed id.
                queryParam.getFilter().getCommFilter().put("acccurrent", new QFilter("buyerentry", "=", acccurrentId).or(new QFilter("writeoffentry", "=", acccurrentId)));
            }
            beforeQuerySetParam(queryParam);
            return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object value = changeData.getNewValue();
        // Cleared values are ignored, so the entry keeps its current dimensions.
        if (value == null) {
            return;
        }
        switch (propertyName) {
        case "account":
            DynamicObjectCollection accCols = (DynamicObjectCollection)value;
            // An empty account selection leaves the dimension entry untouched.
            if (accCols.size() == 0) {
                return;
            }
            setFlexField(accCols);
            break;
        default:
            break;
        }
    }

    @Override
    protected void setFlexField(DynamicObjectCollection accounts) {
        List<Set<Long>> assList = new ArrayList<>();
        for (DynamicObject account : accounts) {
            long id = account.getLong("fbasedataid_id");
            Set<Long> assistIds = getAssistByAcc(id);
            assList.add(assistIds);
        }
        // The per-account sets are merged by getUnion, one set per selected account in selection
        // order.
        Set<Long> assCom = getUnion(assList);
        setEntryEntity(assCom);
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        Set<Long> result = new LinkedHashSet<>(8);
        QFilter accFilter = new QFilter("id", "=", accId);
        // Returns one row per check-item entry of the account view.
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck",
                new QFilter[] {accFilter});
        for (DynamicObject col : cols) {
            // Only enabled check items count; the LinkedHashSet keeps entry order and drops
            // repeated ids.
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }
}
