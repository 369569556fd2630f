/*
 * Fills a reconciliation difference form when it is first created. It reads the account, period,
 * currency, account book and an optional JSON assist-group value from the form's custom
 * parameters. It then sums the account's opening balance and its reciprocal initialization amounts
 * for the same scope, and writes both totals and their difference to the model. sumBalance and
 * sumReciprocalInit each return a grouped DataSet, which afterCreateNewData closes through
 * try-with-resources. The assist filter list built first is passed to both queries, so both totals
 * cover the same flex dimensions.
 */
package kd.fi.gl.init;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.TransBalToReciUtil;

/**
 * 对账差异登记表插件
 */
public class ReciprocalInitDiffPlugin extends AbstractFormPlugin {
    /**
     * Model field keys for the difference and initialization amounts; the two difference keys also
     * serve as control keys when setColorRedIfNotZero recolors a field.
     */
    private static final String DIFFAMOUNTLOCAL="diffamountlocal";
    private static final String DIFFAMOUNTFOR="diffamountfor";
    private static final String INITLOCAL="initlocal";
    private static final String INITFOR="initfor";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        FormShowParameter formShowParam = getView().getFormShowParameter();
        //参数
        Long accountId = (Long)formShowParam.getCustomParam("account");
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
        String assgrpValue = (String) formShowParam.getCustomParam("assgrp");
        List<AssistFilterEntry> assistFilterEntries = null;
        // Each assist entry becomes a one-element set keyed by its flex field. If the parameter is
        // absent or every entry is skipped, assistFilterEntries stays null and neither query
        // filters on assist dimensions.
        if(assgrpValue!=null){
            Map<String, Set<Object>> flexMap = new HashMap<String, Set<Object>>(8);
            Map<String, Object> assistMap = JSON.parseObject(assgrpValue);
            Set<Map.Entry<String, Object>> entrySet = assistMap.entrySet();
            for(Map.Entry<String, Object> entry : entrySet){
                String flexField = entry.getKey();
                Object value = entry.getValue();
                // Only an Integer zero is dropped; a Long zero or the string "0" still passes
                // through as a filter value.
                if (value instanceof Integer && value.equals(0)) {
                    continue;
                }
                Set<Object> values = new HashSet<Object>(8);
                values.add(value);
                flexMap.put(flexField,  values);
            }
            //辅助过滤器
            if(!flexMap.isEmpty()){
                assistFilterEntries = FlexUtils.loadAssistFilterInfo(flexMap);
            }
        }
        // Period and currency arrive as strings and are parsed, so a non-numeric value throws
        // NumberFormatException, while account and book are cast straight to Long. currencyIds has
        // one element, and both queries read only index 0.
        Long periodId = Long.valueOf((String)formShowParam.getCustomParam("period"));
        Long[] currencyIds = new Long[]{Long.valueOf((String)formShowParam.getCustomParam("currency"))};
        Long accountBookId = (Long) formShowParam.getCustomParam("book");
        AccountBookInfo accountBookInfo = new AccountBookInfo(accountBookId);

        model.setValue("currency",currencyIds[0]);
        model.setValue("curlocal",accountBookInfo.getBaseCurrencyId());
        String accountName = account.getString("name");
        String accountNumber=account.getString("number");
        // Joins number and name with a fixed run of spaces, e.g. "1122" and "Receivables" give
        // "1122             Receivables".
        String acctname=accountNumber+"             "+accountName;
        model.setValue("acctname",acctname);
        //余额表
        BigDecimal amountFor = BigDecimal.ZERO;
        BigDecimal amountLocal = BigDecimal.ZERO;
        // The balance sums are multiplied by this value, so a negative value flips their sign;
        // e.g. a beginfor of -500 with a dc of -1 gives 500.
        BigDecimal dc = new BigDecimal(account.getString("dc"));
        try (DataSet sumBalanceDs = sumBalance(account, assistFilterEntries, periodId, currencyIds, accountBookInfo)) {
            if (sumBalanceDs != null) {
                // With no rows, amountFor and amountLocal stay zero and the model's amount fields
                // are left unset. If several rows come back, the last row's values are the ones
                // kept.
                for (Row row : sumBalanceDs) {
                    amountFor = row.getBigDecimal("beginfor").multiply(dc);
                    amountLocal = row.getBigDecimal("beginlocal").multiply(dc);
                    model.setValue("amountfor",amountFor);
                    model.setValue("amountlocal",amountLocal);
                }
            }
        }
        //参照初始化表-对账科目初始化变量
        BigDecimal initFor = BigDecimal.ZERO;
        BigDecimal initLocal = BigDecimal.ZERO;
        try (DataSet sumReciprocalInit = sumReciprocalInit(account, currencyIds, assistFilterEntries, accountBookInfo)) {
            if (sumReciprocalInit != null){
                // Rows are grouped by account and currency under a single-currency filter; as
                // above, the last row overwrites and an empty result leaves both values at zero.
                for (Row row : sumReciprocalInit) {
                    initFor = row.getBigDecimal("amountfor");
                    initLocal = row.getBigDecimal("amountlocal");
                    model.setValue(INITFOR,initFor);
                    model.setValue(INITLOCAL,initLocal);
                }
            }
        }
        //差异金额计算
        BigDecimal diffAmountFor=amountFor.subtract(initFor);
        BigDecimal diffAmountLocal=amountLocal.subtract(initLocal);
        model.setValue(DIFFAMOUNTFOR,diffAmountFor);
        model.setValue(DIFFAMOUNTLOCAL,diffAmountLocal);
        //非零红字处理
        setColorRedIfNotZero(DIFFAMOUNTFOR,diffAmountFor);
        setColorRedIfNotZero(DIFFAMOUNTLOCAL,diffAmountLocal);
    }

    /**
     * 非零时设置字段为红字
     * @param controlKey
     * @param value
     */
    private void setColorRedIfNotZero(String controlKey, BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero and the field keeps its current color; a
        // nonzero value gets a red foreground applied through new control metadata.
        if(value.signum()!=0){
            FieldAp field=new FieldAp();
            field.setForeColor("#ff0000");
            field.setKey(controlKey);
            getView().updateControlMetadata(controlKey,field.createControl());
        }
    }

    /**
     * 查询对账科目初始化表的数据
     * @param account
     * @param currencyIds
     * @param assistFilterEntries
     * @param accountBookInfo
     */
    private DataSet sumReciprocalInit(DynamicObject account, Long[] currencyIds, List<AssistFilterEntry> assistFilterEntries, AccountBookInfo accountBookInfo) {
        String selectFields="account, currency , amountfor, amountlocal";
        List<QFilter> filters = new ArrayList<QFilter>(8);
        // Matches on the master id rather than the id, so any account row carrying the same master
        // id is included; org and book type come from the account book.
        filters.add(new QFilter("account.masterid", "=", account.getLong("masterid")));
        filters.add(new QFilter("currency", "=", currencyIds[0]));
        filters.add(new QFilter("org", "=", accountBookInfo.getOrgId()));
        filters.add(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
        if (assistFilterEntries != null) {
            // With assist filters, flex ORM metadata is built with a forced inner join and set on
            // a new ORM instance, and its filters are appended so that only rows matching the
            // assist values remain.
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_initacccurrent", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_initacccurrent", flexDynamicOrmVO.getMainEntityType());
            List<QFilter> middle = flexDynamicOrmVO.getFilters();
            filters.addAll(middle);
            // The grouped result is built from ds; the rows are read from the returned DataSet,
            // which the caller closes.
            DataSet ds = orm.queryDataSet(this.getClass().getName(), "gl_initacccurrent", selectFields, filters.toArray(new QFilter[0]));
            GroupbyDataSet groupByDs = ds.groupBy(new String[]{"account", "currency"});
            return groupByDs.sum("amountfor").sum("amountlocal").finish().select("amountfor, amountlocal");
        } else {
            DataSet ds = QueryServiceHelper.queryDataSet((this.getClass().getName() + "sumReciprocalInit"), "gl_initacccurrent", selectFields,
                    filters.toArray(new QFilter[]{}), null);
            GroupbyDataSet groupByDs = ds.groupBy(new String[]{"account", "currency"});
            // Sums both amounts per account and currency and keeps only the two sum columns, which
            // the caller reads by name.
            return groupByDs.sum("amountfor").sum("amountlocal").finish().select("amountfor, amountlocal");
        }
    }

    /**
     *  查询对账余额数据
     * @param account
     * @param assistFilterEntries
     * @param periodId
     * @param currencyIds
     * @param accountBookInfo
     */
    private DataSet sumBalance(DynamicObject account, List<AssistFilterEntry> assistFilterEntries, Long periodId, Long[] currencyIds, AccountBookInfo accountBookInfo) {
        // The account is reloaded from the cache by its id before being handed to the balance
        // query.
        account = BusinessDataServiceHelper.loadSingleFromCache(account.get("id"), "bd_accountview");
        TransBalToReciUtil transUtil = new TransBalToReciUtil();
        DataSet ds = transUtil.queryValidateBalDataSet(account, assistFilterEntries, periodId, currencyIds, accountBookInfo);
        // A null balance DataSet is returned as null; the caller checks for it, and
        // try-with-resources skips closing a null resource.
        if (ds != null) {
            GroupbyDataSet dsGroupBy = ds.groupBy(new String[]{"account"});
            // Sums the opening balances per account; the unselected result keeps the account
            // column alongside beginfor and beginlocal.
            return dsGroupBy.sum("beginfor").sum("beginlocal").finish();
        } else {
            return null;
        }
    }
}
