/*
 * Builds and runs the initial cash-flow item report for one accounting organization. query asks
 * getCFParam for a parameter set and hands it to CashFlowParallelQuery. When no account book
 * matches, it returns an empty data set with the item columns instead. getCFParam reads the
 * organization, book type and common-assist values from the report filter. It then fills the rest
 * from the matching account book. getColumns reads the same organization and book type to insert
 * one column per common-assist source, so the comassistN keys line up with the filter keys read in
 * getCFParam.
 */
package kd.fi.gl.report.init;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.InitCashFlowQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

public class InitCFItemQueryRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // A null result means no gl_accountbook row exists for the organization and book type.
        CashFlowQueryParam queryParam = getCFParam(reportQueryParam);
        if(queryParam!=null){
            return new CashFlowParallelQuery(queryParam).execute();
        }else{
            String select = "id,number,name,level,isleaf,type,parent,direction,isdealactivity,isexchangerate,isprefit";
            // The condition 1 != 1 matches no row, so the report still gets these column names but
            // has zero rows.
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", select, new QFilter[]{new QFilter("1", "!=", "1", true)}, null);
        }
    }

    private CashFlowQueryParam getCFParam(ReportQueryParam param){
        InitCashFlowQueryParam qParam = new InitCashFlowQueryParam();
        FilterInfo filter = param.getFilter();

        //核算组织
        long  orgId = filter.getLong("org.id");
        // The child-organization set holds only the chosen organization, so child organizations
        // are not rolled into the result.
        Set<Long> orgIdSet = new HashSet<>();
        orgIdSet.add(orgId);
        qParam.setPorg(orgId);
        qParam.setFilteredChildOrg(orgIdSet);
        //账簿类型
        long bookTypeId = filter.getLong("booktype.id");
        // A book type of 0 means none was chosen. It is replaced by the default book of the
        // accounting system, and stays 0 if there is none.
        if(bookTypeId==0){
            //读取默认账簿
            AccountBookInfo defaultBookFromAccSys = AccSysUtil.getDefaultBookFromAccSys(orgId);
            if(defaultBookFromAccSys!=null){
                bookTypeId = defaultBookFromAccSys.getBookTypeId();
            }
        }
        qParam.setBookType(bookTypeId);
        //读取账簿
        QFilter[] qf = {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", qParam.getBookType())};
        // This uses the book type stored back in qParam, so the defaulted value is used when the
        // filter had 0.
        DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "accounttable,basecurrency,curperiod,startperiod,cashinitperiod", qf);
        if(book!=null){
            //科目表ID
            qParam.setAccountTable(AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId,book.getLong("cashinitperiod.id")));
            //币种
            qParam.setCurrency(book.getLong("basecurrency.id"));
            //读取现金流量项目的最大层级
            int itemMaxLevel = GLUtil.getCFItemMaxLevel(orgId);
            qParam.setItemLevel(itemMaxLevel);
            //读取当期
            long curperiod = book.getLong("curperiod.id");
            long cashinitperiod = book.getLong("cashinitperiod.id");
            // A book with no cash initial period falls back to its current period.
            if(cashinitperiod==0L) cashinitperiod = curperiod;
            qParam.setQueryByPeriod(true);
            // Start and end are the same period, so the query covers exactly one period.
            qParam.setStartPeriod(cashinitperiod);
            qParam.setEndPeriod(cashinitperiod);
            //其他
            qParam.setOrgType(OrgType.ENTITY);
            qParam.setEntityId("gl_initcashflow");
            qParam.setShowAssist(true);
            qParam.setQueryFromInit(true);
            qParam.setShowComassist(true);
            qParam.setOrgViewId(AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId));
            List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource(orgId, qParam.getBookType());
            //会计辅助核算
            for (int i = 1; i <= comAssistValSource.size(); i++) {
                String comassistKey = "comassist"+i;
                Set<Long> ids = new HashSet<>();
                ids.add(filter.getLong(comassistKey+".id"));
                qParam.getComAssistValsList().add(new Tuple2<>(comassistKey,ids));
            }

            return qParam;
        }
        return null;
    }

    /**
     * 报表列，在默认列后增加会计辅助核算列
     *
     * @param columns
     * @return
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        // 增加会计辅助核算列
        Long org = null;
        Long booksType = null;
        FilterInfo filterInfo = getQueryParam().getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            if ("org.id".equals(propName)) {
                org = (Long) item.getValue();
            } else if ("booktype.id".equals(propName)) {
                booksType = (Long) item.getValue();
            }
        }
        // Unlike getCFParam, this uses the filter's book type as given, without the default-book
        // fallback.
        List<String> comassist = CommonAssistUtil.getComAssistValSource(org, booksType);
        int i = 1;
        // New columns are inserted from position 2 onward, after the first two default columns, in
        // the order the sources are returned.
        int index = 2;
        for (String field : comassist) {
            String entity = "";
            // field若为辅助资料则为entityid + "-" + 辅助项id; 若为自定义资料则为entityid
            if (field.startsWith("bos_assistantdata_detail")) {
                String[] parts = field.split("-");
                entity = parts[0];
            } else {
                entity = field;
            }
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(CommonAssistUtil.getComAssistEntityName(org, booksType, field)));
            column.setEntityId(entity);
            // i starts at 1 and rises with each source, matching the comassistN numbering used by
            // getCFParam.
            column.setFieldKey(CommonAssistUtil.getComassistField(i++));
            column.setFieldType("basedata");
            cols.add(index++, column);
        }
        return cols;
    }
}
