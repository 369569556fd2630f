/*
 * Builds a report that checks an account-table switch: the old accounts' closing balances in the
 * period before the effective period are mapped onto the new accounts and compared with the new
 * accounts' opening balances in the effective period. query first calls init, which fills the
 * shared fields qParam, accountTableRef and effectiveDate that every later step reads. It then
 * fetches both balance sets and hands them to buildAccountRefRst. That method chains mapping,
 * joining, grouping, difference and total steps, each returning a new DataSet. When assist
 * dimensions are shown, the mapping also carries dimension groups, and new groups are derived from
 * old dimension values or the new accounts' defaults through FlexSaveService.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accountref.constant.AccountDetails;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.FlexSaveService;
import kd.fi.gl.util.GLUtil;

public class AccountRefBalanceRptPlugin extends AbstractReportListDataPlugin {
    private static final String ROWTYPE = "rowtype";
    private static final String ENABLEDATE = "enabledate";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String OLDACCTTAB = "oldaccttab";
    /**
     * Capacity hints only; they presize column lists and row collections and do not limit sizes.
     */
    private static final int INIT_FIELD_CAPACITY = 8;
    private static final int INIT_CAPACITY = 1024;
    private static final String SUM = "sum";
    /**
     * Column list for the balance query; %s takes the account name field chosen by system
     * parameter, aliased name, which queryBalance later drops or renames to oldaccountname.
     */
    private static final String SELECT_FIELDS = "account, account.%s name, currency currencyfor, beginfor, beginlocal, endfor, endlocal";
    private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    private static final String GL_ASSIST_TXT = "gl_assist_txt";
    private static final String GL = "gl";
    private static final String T_GL_ASSIST = "T_GL_ASSIST";
    /**
     * Assigned only by init at the start of each query and read by every later step; getColumns
     * reads it too, so a call before any query would meet a null.
     */
    private MulOrgQPRpt qParam;
    /**
     * Old-to-new account mapping of the effective book version; init throws when it stays null.
     */
    private AccountTableRef accountTableRef;
    /**
     * Enable date of the effective version, passed to ReportUtils.getAccountInfos when the new
     * accounts' names and numbers are looked up.
     */
    private Date effectiveDate;

    /**
     * One old balance row in the dimension case: its old account and group, the mapped new
     * account, and the concatenated new dimension value that buildNewFlexEntireDatas fills in and
     * getAccountAssistRefSet resolves to a group id.
     */
    private static class BalInfo {
        private Long oldAcctId;
        private Long oldAssgrpId;
        private Long newAcctId;
        private String newAssval;

        public Long getOldAcctId(){
            return this.oldAcctId;
        }
        public void setOldAcctId(Long oldAcctId){
            this.oldAcctId = oldAcctId;
        }

        public Long getOldAssgrpId(){
            return this.oldAssgrpId;
        }
        public void setOldAssgrpId(Long oldAssgrpId){
            this.oldAssgrpId = oldAssgrpId;
        }

        public Long getNewAcctId(){
            return this.newAcctId;
        }
        public void setNewAcctId(Long newAcctId){
            this.newAcctId = newAcctId;
        }

        public String getNewAssval(){
            return this.newAssval;
        }
        public void setNewAssval(String newAssval){
            this.newAssval = newAssval;
        }
    }

    /**
     * Hides the old and new dimension group columns unless assist dimensions are shown; entries
     * that are not ReportColumn are left as they are.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn rptColumn = (ReportColumn)column;
            String fieldKey = rptColumn.getFieldKey();
            if ("oldassgrpid".equals(fieldKey) || "newassgrpid".equals(fieldKey)){
                rptColumn.setHide(!qParam.isShowAssist());
            }
        }
        return columns;
    }

    /**
     * init must run first because queryBalance and every join read the fields it sets; the first
     * set holds the previous period's closing balances, the second the effective period's opening
     * balances.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object args) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();

        init(filterInfo);

        DataSet oldBalanceSet = queryBalance(queryParam, true);
        DataSet newBalanceSet = queryBalance(queryParam, false);

        return buildAccountRefRst(oldBalanceSet, newBalanceSet);
    }

    /**
     * Resolves the account mapping from the book version effective for the chosen org, book type
     * and period; when no version is found or no mapping comes back, a KDBizException stops the
     * query.
     */
    private void init(FilterInfo filterInfo){
        qParam = new MulOrgQPRpt(filterInfo, "gl_rpt_balance_accountref");
        Long periodId = filterInfo.getLong("effectiveperiod");
        Long orgId = filterInfo.getLong("org");
        DynamicObject bookVersion = BalanceTransferUtils.queryEffectiveVersionInfo(orgId,qParam.getBookType(),periodId);
        if(null != bookVersion){
            accountTableRef = AccountRefUtils.getAccountTableRef(orgId,bookVersion.getLong("oldaccttab.id"),bookVersion.getLong("accounttable.id"));
            effectiveDate = bookVersion.getDate(ENABLEDATE);
        }
        if(null == accountTableRef){
            throw new KDBizException(ResManager.loadKDString("科目对照关系查找失败。", AccountRefBalanceRptPlugin.class.getSimpleName() + "_0", "fi-gl-report"));
        }
    }

    /**
     * 从旧科目余额中获取返回校验数据。
     *
     * @param oldBalanceSet
     * @param newBalanceSet
     *
     * @return rst
     *
     * */
    private DataSet buildAccountRefRst(DataSet oldBalanceSet, DataSet newBalanceSet){

        // 获取科目对照关系。
        DataSet accountRefSet = queryAccountRefSet(oldBalanceSet);
        // 将科目对照关系数据集关联老科目余额数据集。
        DataSet resultSet = joinAccountRefSet(oldBalanceSet,accountRefSet);
        // 按科目对照关系对老科目数据汇总。
        DataSet sumSet = sumOldBalByRef(resultSet);
        // 将新科目期初余额数据集关联结果数据集。
        resultSet = joinNewBalanceSet(newBalanceSet, resultSet);
        // 将汇总数据集关联结果数据集计算差额。
        resultSet = diffBalanceSet(resultSet,sumSet);
        // 合计数据
        return sumTotalRow(resultSet);
    }
    /**
     * 根据明细数据计算合计数据。
     *
     * @param resultSet 明细数据
     *
     * @return 包含合计数据的明细数据
     *
     * */
    private DataSet sumTotalRow(DataSet resultSet){
        // With no group fields the five local amount columns are summed over all detail rows into
        // a total; the copy keeps resultSet readable for the union below.
        DataSet totalRowSet = MulOrgQPRpt.gainSumSet(resultSet.copy(), new String[0], new String[]{"olddebitlocal","oldcreditlocal","newdebitlocal","newcreditlocal","diffamountlocal"});
        List<String> totalCols = GLUtil.getDataSetCols(totalRowSet);
        // Each replaced column is removed and re-added as an expression with the same alias,
        // giving the total row its label, rowtype '1', local currency and its own direction.
        totalCols.remove("newaccountname");
        totalCols.add(String.format("'%s' %s", ResManager.loadKDString("合计", AccountRefBalanceRptPlugin.class.getSimpleName() + "_1", "fi-gl-report"), "newaccountname"));
        totalCols.remove(ROWTYPE);
        totalCols.add("'1' " + ROWTYPE);
        totalCols.remove("currencylocal");
        totalCols.add(qParam.getCurLocal() + " " + "currencylocal");
        totalCols.remove("dc");
        // Detail diffamountlocal values are already absolute, so this yields '1' when any
        // difference exists and '0' when all are zero.
        totalCols.add(String.format("case when %s>0 then '1' when %s<0 then '-1' else '0' end %s","diffamountlocal","diffamountlocal","dc"));
        totalRowSet = totalRowSet.select(totalCols.toArray(new String[0]));

        // Selecting the detail columns in detail order lines the total row up with resultSet for
        // the union.
        List<String> cols = GLUtil.getDataSetCols(resultSet);
        resultSet = resultSet.union(totalRowSet.select(cols.toArray(new String[0])));

        List<String> orderBys = new ArrayList<>(INIT_FIELD_CAPACITY);
        // rowtype first puts detail rows ('0') before the total row ('1'); within details rows go
        // by new account number and currency, then group when shown.
        orderBys.add(ROWTYPE);
        orderBys.add("number");
        orderBys.add("currencyfor");
        if(qParam.isShowAssist()){
            orderBys.add("newassgrpid");
        }
        return resultSet.orderBy(orderBys.toArray(new String[0]));
    }

    /**
     * 根据是否显示辅助核算，获取科目对应关系数据集。
     *
     * @param oldBalanceSet 老科目余额数据集
     *
     * @return 结果数据集 包含：旧科目ID，新科目ID，显示辅助核算时另含旧核算维度ID，新核算维度ID
     *
     * */
    private DataSet queryAccountRefSet(DataSet oldBalanceSet){
        // 根据是否显示辅助核算，获取科目对照关系数据集。
        DataSet accountRefSet = null;
        // 显示辅助核算，重新生成对照关系。
        if(qParam.isShowAssist()){
            // With dimensions, mapping rows are built from the actual old balance rows so each can
            // receive its own new dimension group.
            accountRefSet = getAccountAssistRefSet(oldBalanceSet);
        }// 不显示辅助核算，直接用科目对照生成对照关系。
        else {
            // Without dimensions, every old account mapped to a new one yields one row, whether or
            // not it has a balance.
            accountRefSet = getAccountRefSet();
        }
        return accountRefSet;
    }

    /**
     * The difference is the new net opening minus the summed old net closing for the same new
     * account, currency and, when shown, group. Example: new debit 100 with old sums debit 80,
     * credit 0 gives 20; old sum debit 130 gives -30.
     */
    private DataSet diffBalanceSet(DataSet resultSet, DataSet sumSet) {
        List<String> cols = GLUtil.getDataSetCols(resultSet);
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "newdebitfor", "newcreditfor", "olddebitforsum", "oldcreditforsum", "diffamountfor"));
        cols.add(String.format("(%s-%s)-(%s-%s) %s", "newdebitlocal", "newcreditlocal", "olddebitlocalsum", "oldcreditlocalsum", "diffamountlocal"));

        JoinDataSet rJoinDataSet = resultSet.join(sumSet, JoinType.INNER)
                .on("newaccountid", "newaccountid")
                .on("currencyfor", "currencyfor");
        // The group key joins only in the dimension case, matching the grouping used in
        // sumOldBalByRef.
        if(qParam.isShowAssist()){
            rJoinDataSet = rJoinDataSet.on("newassgrpid","newassgrpid");
        }
        DataSet rstSet = rJoinDataSet.select(cols.toArray(new String[0])).finish();

        List<String> rstCols = GLUtil.getDataSetCols(rstSet);
        rstCols.add(qParam.getCurLocal() + " " + "currencylocal");
        // Direction is computed from the signed differences in the same select that replaces them;
        // positive is tested before negative, so a positive foreign and negative local difference
        // gives '1'.
        rstCols.add(String.format("case when %s>0 or %s>0 then '1' when %s<0 or %s<0 then '-1' else '0' end %s", "diffamountfor", "diffamountlocal", "diffamountfor", "diffamountlocal", "dc"));
        // The signed differences are swapped for their absolute values, e.g. -30 becomes 30 with
        // dc '-1'.
        rstCols.remove("diffamountfor");
        rstCols.remove("diffamountlocal");
        rstCols.add(String.format("case when %s<0 then -1*%s else %s end %s", "diffamountfor", "diffamountfor", "diffamountfor", "diffamountfor"));
        rstCols.add(String.format("case when %s<0 then -1*%s else %s end %s", "diffamountlocal", "diffamountlocal", "diffamountlocal", "diffamountlocal"));
        // Marks detail rows so sumTotalRow can order them before the total.
        rstCols.add("'0' " + ROWTYPE);
        return rstSet.select(rstCols.toArray(new String[0]));
    }

    /**
     * 将结果数据集关联到新科目期初数据集返回数据集，用于查找新科目期初，计算差值。
     *
     * @param newBalanceSet 新科目期初数据集
     * @param resultSet 关联结果数据集
     *
     * @return rstSet 关联结果数据集
     *
     * */
    private DataSet joinNewBalanceSet(DataSet newBalanceSet, DataSet resultSet) {
        List<String> leftCols = GLUtil.getDataSetCols(resultSet);
        List<String> rightCols = new ArrayList<>(INIT_FIELD_CAPACITY);
        rightCols.add("newdebitfor");
        rightCols.add("newcreditfor");
        rightCols.add("newdebitlocal");
        rightCols.add("newcreditlocal");

        // Left join keeps every mapped old row even when the new account has no opening balance
        // for that currency or group.
        JoinDataSet nJoinDataSet = resultSet.join(newBalanceSet, JoinType.LEFT)
                .on("newaccountid", "account")
                .on("currencyfor", "currencyfor");
        if(qParam.isShowAssist()){
            nJoinDataSet = nJoinDataSet.on("newassgrpid","assgrp");
        }
        DataSet rstSet = nJoinDataSet.select(leftCols.toArray(new String[0]), rightCols.toArray(new String[0])).finish();

        List<String> rstCols = GLUtil.getDataSetCols(rstSet);
        // Unmatched rows carry null new amounts; they become 0 so the difference computed in
        // diffBalanceSet is not null.
        replaceNullCol(rstCols, "newdebitfor");
        replaceNullCol(rstCols, "newcreditfor");
        replaceNullCol(rstCols, "newdebitlocal");
        replaceNullCol(rstCols, "newcreditlocal");

        // 获取新科目名称。
        DataSet accSet = ReportUtils.getAccountInfos(qParam.getPorg(), accountTableRef.getNewAccountTableId(),effectiveDate);

        // Inner join against the new table's account info adds newaccountname and number; rows
        // whose new account has no entry there drop out.
        return rstSet.join(accSet, JoinType.INNER)
                .on("newaccountid", "account")
                .select(rstCols.toArray(new String[0]),new String[]{"name newaccountname", "number"})
                .finish();
    }

    /**
     * The column keeps its alias but moves to the end of the list.
     */
    private void replaceNullCol(List<String> rstCols, String field) {
        rstCols.remove(field);
        rstCols.add(String.format("case when %s is null then 0 else %s end %s", field, field, field));
    }

    /**
     * Totals the old debit and credit amounts per new account and currency, plus new group when
     * shown, so several old accounts mapped to one new account are compared as one figure. The
     * sums get a sum suffix so they do not clash with the per-row old amounts in the join in
     * diffBalanceSet.
     */
    private DataSet sumOldBalByRef(DataSet resultSet){
        List<String> groupFields = new ArrayList<>(INIT_FIELD_CAPACITY);
        groupFields.add("newaccountid");
        groupFields.add("currencyfor");
        if(qParam.isShowAssist()){
            groupFields.add("newassgrpid");
        }

        // Works on a copy because resultSet is joined again afterwards in joinNewBalanceSet.
        DataSet sumSet = MulOrgQPRpt.gainSumSet(resultSet.copy(), groupFields.toArray(new String[0])
                , new String[]{"olddebitfor","oldcreditfor","olddebitlocal","oldcreditlocal"});
        List<String> cols = GLUtil.getDataSetCols(sumSet);
        cols.remove("olddebitfor");
        cols.add("olddebitfor olddebitforsum");
        cols.remove("oldcreditfor");
        cols.add("oldcreditfor oldcreditforsum");
        cols.remove("olddebitlocal");
        cols.add("olddebitlocal olddebitlocalsum");
        cols.remove("oldcreditlocal");
        cols.add("oldcreditlocal oldcreditlocalsum");
        return sumSet.select(cols.toArray(new String[0]));
    }

    /**
     * Inner join attaches new account ids to old balance rows; old balances whose account has no
     * mapping are dropped. account and assgrp are removed because oldaccountid and oldassgrpid
     * carry the same values.
     */
    private DataSet joinAccountRefSet(DataSet oldBalanceSet, DataSet accountRefSet) {
        List<String> balCols = GLUtil.getDataSetCols(oldBalanceSet);
        balCols.remove("account");
        balCols.remove("assgrp");

        List<String> refCols = new ArrayList<>(INIT_FIELD_CAPACITY);
        refCols.add("newaccountid");
        refCols.add("oldaccountid");
        JoinDataSet oJoinDataSet = oldBalanceSet.join(accountRefSet, JoinType.INNER)
                .on("account","oldaccountid");
        if(qParam.isShowAssist()){
            // With dimensions the old group must match too, so each balance row pairs with the
            // mapping row built from it.
            oJoinDataSet = oJoinDataSet.on("assgrp","oldassgrpid");
            refCols.add("oldassgrpid");
            refCols.add("newassgrpid");
        }
        return oJoinDataSet.select(balCols.toArray(new String[0]), refCols.toArray(new String[0])).finish();
    }

    /**
     * 获取新旧科目的对应关系。
     *
     * @param oldBalanceSet 旧科目余额数据。
     *
     * @return 新旧科目对应关系。
     *
     * */
    private DataSet getAccountAssistRefSet(DataSet oldBalanceSet){
        Set<Long> assgrpIds = new HashSet<>(INIT_CAPACITY);
        // 构建余额对照信息并收集旧核算维度ID。
        List<BalInfo> balInfos = buildBalInfos(oldBalanceSet, assgrpIds);

        // 查询旧科目核算维度数据。
        Map<Long,Map<String,Object>> oldAssgrpAndValMap = queryAssgrpAndValMap(assgrpIds);

        // 查询新科目数据。
        Map<Long, AccountDetails> newAccountInfoMap = queryNewAccountInfo();
        // 构建新科目核算维度数据。
        List<FlexEntireData> flexEntireDatas = buildNewFlexEntireDatas(balInfos, newAccountInfoMap, oldAssgrpAndValMap);
        // 获取核算维度ID。
        Map<String,Long> valAndAssgrpIdMap = queryAssgrpIds(flexEntireDatas);

        // 根据核算维度值确定核算维度ID。
        List<Object[]> refDatas = new ArrayList<>(INIT_CAPACITY);

        RowMeta meta = new RowMeta(new String[]{"oldaccountid","newaccountid","oldassgrpid","newassgrpid"}
                ,new DataType[]{DataType.LongType,DataType.LongType,DataType.LongType,DataType.LongType});

        Set<String> balKeys = new HashSet<>(balInfos.size());
        // 构建结果数据集。
        for(BalInfo balInfo : balInfos){
            String newAssval = balInfo.getNewAssval();
            // Zero stands for no group when the new account received no dimension value.
            Long newAssgrpId = 0L;
            if(!StringUtils.isEmpty(newAssval)){
                newAssgrpId = valAndAssgrpIdMap.get(newAssval);
            }
            // Rows that differ only in currency give the same pairing; the key keeps one mapping
            // row each, since duplicates would multiply rows in the inner join.
            String key = balInfo.getOldAcctId() + "-" + balInfo.getNewAcctId() + "-" + balInfo.getOldAssgrpId() + "-" + newAssgrpId;
            if(!balKeys.add(key)){
                continue;
            }
            refDatas.add(new Object[]{balInfo.getOldAcctId(),balInfo.getNewAcctId(),balInfo.getOldAssgrpId(),newAssgrpId});
        }

        // The mapping lives only in memory, built from the collected rows with the four long
        // columns above.
        return Algo.create(this.getClass().getName()).createDataSet(refDatas.iterator(),meta);
    }

    /**
     * Adds one BalInfo per old balance row and collects each row's old group id into assgrpIds for
     * the dimension lookup.
     */
    private List<BalInfo> buildBalInfos(DataSet oldBalanceSet, Set<Long> assgrpIds) {
        List<BalInfo> balInfos = new ArrayList<>(INIT_CAPACITY);
        // The copy is closed by try-with-resources, leaving oldBalanceSet available for the later
        // joins.
        try(DataSet tmpSet = oldBalanceSet.copy()){
            for(Row row : tmpSet){
                Long oldAssgrpId = row.getLong("assgrp");
                assgrpIds.add(oldAssgrpId);
                Long oldAccountId = row.getLong("account");
                Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
                BalInfo balInfo = new BalInfo();
                balInfo.setOldAcctId(oldAccountId);
                balInfo.setOldAssgrpId(oldAssgrpId);
                balInfo.setNewAcctId(newAccountId);
                balInfos.add(balInfo);
            }
        }
        return balInfos;
    }

    /**
     * Rows whose new account was not loaded, or for which no dimension value was found, keep a
     * null newAssval and so end up with group 0.
     */
    private List<FlexEntireData> buildNewFlexEntireDatas(List<BalInfo> balInfos, Map<Long, AccountDetails> newAccountInfoMap, Map<Long, Map<String, Object>> oldAssgrpAndValMap){
        List<FlexEntireData> flexEntireDatas = new ArrayList<>(INIT_CAPACITY);
        for(BalInfo balInfo : balInfos){
            FlexEntireData flexEntireData = new FlexEntireData();
            List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(4*INIT_FIELD_CAPACITY);
            Long oldAccountId = balInfo.getOldAcctId();
            Long oldAssgrpId = balInfo.getOldAssgrpId();
            // Defaults come from the mapping for the old account and fill fields the old group
            // does not supply.
            AssGrpDefaultVal newAssgrpVals = accountTableRef.getNewDefaultAssgrp(oldAccountId);
            Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
            AccountDetails accountDetails = newAccountInfoMap.get(newAccountId);

            if(accountDetails == null) continue;

            Set<String> newFlexFields = accountDetails.getFlexFields();

            // Group 0 means the old row had no dimensions, so only the new account's defaults can
            // be used.
            if(oldAssgrpId.equals(0L)){
                // 旧科目核算维度为0，使用新科目默认核算维度。
                buildAssvalWithZeorAssgrp(flexEntireData, newAssgrpVals, newFlexFields, flexDatas);
            }else{
                Map<String, Object> oldAssgrpVals = oldAssgrpAndValMap.get(oldAssgrpId);
                buildAssvalWithNoZeorAssgrp(flexEntireData, newAssgrpVals, newFlexFields, oldAssgrpVals, flexDatas);
            }

            // Only rows with at least one value get a concatenated key and are sent on to
            // FlexSaveService.
            if(!flexDatas.isEmpty()){
                flexEntireData.setFlexDatas(flexDatas);
                String newAssval = flexEntireData.concatFlexData();
                balInfo.setNewAssval(newAssval);
                flexEntireDatas.add(flexEntireData);
            }
        }
        return flexEntireDatas;
    }

    /**
     * Passes the built dimension sets to FlexSaveService for the T_GL_ASSIST table on the gl
     * route; the returned map is looked up with the concatenated values stored in each BalInfo.
     */
    private Map<String,Long> queryAssgrpIds(List<FlexEntireData> flexEntireDatas){
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias(T_GL_ASSIST);
        mainEntity.setDBRouteKey(GL);
        return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
    }

    /**
     * Reads the old groups' dimension values from both the base-data and text dimension tables
     * into group id to (dimension type to value); a text entry overwrites a base-data one with the
     * same group and type because it is read second.
     */
    private Map<Long,Map<String,Object>> queryAssgrpAndValMap(Set<Long> assgrpIds){
        Map<Long,Map<String,Object>> oldAssgrpAndValMap = new HashMap<>(INIT_CAPACITY);
        try(DataSet bdAssistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle",GL_ASSIST_BD,"hg, asstype, assval",new QFilter[]{new QFilter("hg","in",assgrpIds)},null)){
            for(Row row : bdAssistSet){
                Map<String, Object> map = oldAssgrpAndValMap.computeIfAbsent(row.getLong("hg"), k -> new HashMap<>(4*INIT_FIELD_CAPACITY));
                map.put(row.getString("asstype"),row.get("assval"));
            }
        }
        try(DataSet txtAssistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle",GL_ASSIST_TXT,"hg, asstype, assval",new QFilter[]{new QFilter("hg","in",assgrpIds)},null)){
            for(Row row : txtAssistSet){
                Map<String, Object> map = oldAssgrpAndValMap.computeIfAbsent(row.getLong("hg"), k -> new HashMap<>(4*INIT_FIELD_CAPACITY));
                map.put(row.getString("asstype"),row.get("assval"));
            }
        }
        return oldAssgrpAndValMap;
    }

    /**
     * Loads every mapped new account and records its flex field names from the check item entry,
     * keyed by account id; buildNewFlexEntireDatas builds values only for these fields.
     */
    private Map<Long,AccountDetails> queryNewAccountInfo(){
        // 获取辅助核算维度字段
        Map<Long, AccountDetails> idAndDetailsMap = new HashMap<>(INIT_CAPACITY);
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountTableRef.getNewAccountIdSet().toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        for(DynamicObject account : accounts){
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            Set<String> lstFields = new HashSet<>(INIT_FIELD_CAPACITY * 2);
            for(DynamicObject assistRow : assistEntry){
                String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
                lstFields.add(fieldName);
            }
            AccountDetails accountDetails = new AccountDetails();
            Long masterId = account.getLong("masterid");
            accountDetails.setMasterId(masterId);
            accountDetails.setFlexFields(lstFields);
            Long id = account.getLong("id");
            idAndDetailsMap.put(id, accountDetails);
        }
        return idAndDetailsMap;
    }

    /**
     * Emits one (old, new) row for each old account mapped to each new account, so several old
     * accounts may share one new account.
     */
    private DataSet getAccountRefSet(){
        RowMeta meta = new RowMeta(new String[]{"oldaccountid","newaccountid"}
                ,new DataType[]{DataType.LongType,DataType.LongType});
        List<Object[]> datas = new ArrayList<>(INIT_CAPACITY);
        for(Long newAcctId : accountTableRef.getNewAccountIdSet()){
            Set<Long> oldAcctIds = accountTableRef.getOldAccountIds(newAcctId);
            for(Long oldAcctId : oldAcctIds){
                datas.add(new Object[]{oldAcctId, newAcctId});
            }
        }
        return Algo.create(this.getClass().getName()).createDataSet(datas.iterator(),meta);
    }

    /**
     * Old balances come from the period before the effective period on the old table, new ones
     * from the effective period on the new table; both are limited to leaf accounts in the mapping
     * and the filtered child orgs.
     */
    private DataSet queryBalance(ReportQueryParam queryParam,boolean isQueryOldBal){
        FilterInfo filterInfo = queryParam.getFilter();
        QueryParam param = new QueryParam();
        String currencyId = filterInfo.getString("currency");
        // The two keywords mean no currency restriction; any other value must parse as a currency
        // id.
        if (!"basecurrency".equals(currencyId) && !"allcurrency".equals(currencyId)) {
            param.setCurrencyIds(new Long[]{Long.valueOf(currencyId)});
        }
        param.setOnlyLeafAcctBal(true);
        Long acctTblId = 0L;
        Long periodId = filterInfo.getLong("effectiveperiod");
        if(isQueryOldBal){
            DynamicObject prePeriod = GLUtil.getPreviousPeriod(periodId);
            // The old side needs a previous period; without one the report cannot compare and
            // stops with a KDBizException.
            if(prePeriod==null){
                throw new KDBizException(String.format(ResManager.loadKDString("当前期间%s的上一个期间不存在。",
                        AccountRefBalanceRptPlugin.class.getSimpleName() + "_2", "fi-gl-report"),periodId));
            }
            periodId = prePeriod.getLong("id");
            acctTblId = accountTableRef.getOldAccountTableId();
            param.setAccountFilter(new QFilter("id", "in", accountTableRef.getOldAccountIdSet()));
        }else{
            acctTblId = accountTableRef.getNewAccountTableId();
            param.setAccountFilter(new QFilter("id", "in", accountTableRef.getNewAccountIdSet()));
        }

        String accountNameField = GLUtil.getAcctNameBySysParam(qParam.getPorg());
        String selectFields = String.format(SELECT_FIELDS, accountNameField);
        // assgrp is selected only when dimensions are shown, and every join on group keys depends
        // on it being present.
        if (qParam.isShowAssist()) {
            selectFields = selectFields + ",assgrp";
        }

        // 查询余额表。
        DataSet dSet = BalanceQueryExecutor.getInstance().getBalance(selectFields
        		, qParam.getFilteredChildOrg().toArray(new Long[0])
        		, qParam.getBookType(), acctTblId, periodId, periodId, param);

        List<String> list = GLUtil.getDataSetCols(dSet);

        // Only the old side keeps the name, as oldaccountname; new names are taken later from the
        // account info join.
        list.remove("name");
        if(isQueryOldBal){
            list.remove("endfor");
            list.remove("endlocal");
            // The closing balance is split by sign: endfor 50 gives debit 50 and credit 0, endfor
            // -50 gives debit 0 and credit 50, and 0 gives both 0.
            list.add("case when endfor>0 then endfor else 0.0 end as olddebitfor");
            list.add("case when endfor>0 then 0.0 else -1*endfor end as oldcreditfor");
            list.add("case when endlocal>0 then endlocal else 0.0 end as olddebitlocal");
            list.add("case when endlocal>0 then 0.0 else -1*endlocal end as oldcreditlocal");
            list.add("name oldaccountname");
        }else{
            list.remove("beginfor");
            list.remove("beginlocal");
            // The new side splits its opening balance by sign the same way.
            list.add("case when beginfor>0 then beginfor else 0.0 end as newdebitfor");
            list.add("case when beginfor>0 then 0.0 else -1*beginfor end as newcreditfor");
            list.add("case when beginlocal>0 then beginlocal else 0.0 end as newdebitlocal");
            list.add("case when beginlocal>0 then 0.0 else -1*beginlocal end as newcreditlocal");
        }

        return dSet.select(list.toArray(new String[0]));
    }

    /**
     * Adds one value per new flex field that has a default; fields without a default are left out.
     */
    private void buildAssvalWithZeorAssgrp(FlexEntireData flexEntireData, AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields, List<FlexEntireData.FlexData> flexDatas){
        for (String flexField : newFlexFields) {
            FlexEntireData.FlexData flexData = null;
            Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
            if(defaultAssval != null){
                flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
            }
            if(flexData != null){
                flexDatas.add(flexData);
            }
        }
    }
    private void buildAssvalWithNoZeorAssgrp(FlexEntireData flexEntireData, AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields, Map<String, Object> oldAssgrpVals, List<FlexEntireData.FlexData> flexDatas){
        // An old group with no stored values adds nothing, so the row gets group 0.
        if(oldAssgrpVals == null) return;
        FlexEntireData.FlexData flexData = null;
        for (String flexField : newFlexFields) {
            flexData = null;
            // Old values are keyed by dimension type and looked up by the new account's flex field
            // name, so a value carries over only where these keys match; otherwise the new
            // account's default fills in.
            Object assval = oldAssgrpVals.get(flexField);
            if(assval != null){
                flexData = buildFlexData(flexField, assval, flexEntireData);
            }else{
                // 旧核算维度中无该维度值，使用新科目默认值。
                Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
                if(defaultAssval != null){
                    flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
                }
            }
            if(flexData != null){
                flexDatas.add(flexData);
            }
        }
    }
    /**
     * The db type follows the value's runtime type and stays unset for values that are neither
     * Long nor String; FlexData is an inner class, so it is created through its FlexEntireData.
     */
    private FlexEntireData.FlexData buildFlexData(String flexField, Object assval, FlexEntireData flexEntireData){
        FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
        if(assval instanceof Long){
            flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
        }else if(assval instanceof String){
            flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
        }
        flexData.setPropId(flexField);
        flexData.setValue(assval);
        return flexData;
    }

}
