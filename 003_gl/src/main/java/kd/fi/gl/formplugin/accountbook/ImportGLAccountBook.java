/*
 * Resolves the reference fields of each imported account book row by number and writes them back
 * into the row's map as ids. The fields are period type, start, current and cash-flow start
 * periods, account table, organization, year-profit account, default voucher type and base
 * currency. Each failed lookup or rule check raises an IllegalStateException. The catch at the end
 * of beforeImportData turns it into a cancel message for the row. Whether the org is a leaf in the
 * accounting system's main view decides if the start period is required or the period fields are
 * removed. After a "new" import, the current period is copied from the start period.
 */
package kd.fi.gl.formplugin.accountbook;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.util.AccountBookUtil;
import kd.fi.gl.util.GLUtil;

public class ImportGLAccountBook extends AbstractBillPlugIn {

    /**
     * Edits the raw source map in place, casting nested references to Map<String,String>. Only
     * IllegalStateException becomes a cancellation; any other exception leaves this method.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // 在这个方法中处理底层上来的map数据
        Map<String, Object> map = e.getSourceData();
        try {
            Map<String, String> periodtypeMap = (Map<String, String>) map.get("periodtype");

            if (null != periodtypeMap) {

                String periodtypeNum = periodtypeMap.get("number");

                QFilter[] filter = {new QFilter("number", QCP.equals, periodtypeNum)};

                // Throws when no bd_period_type has this number; its id then scopes every period
                // lookup below.
                DynamicObject periodBase = queryOneOrThrow("bd_period_type", "periodtype", periodtypeNum, filter);

                Object periodTypeId = periodBase.get("id");

                Map<String, String> startperiodMap = (Map<String, String>) map.get("startperiod");

                List<QFilter> qFilterList = new ArrayList<>();

                QFilter periodtype = new QFilter("periodtype", QCP.equals, periodTypeId);

                qFilterList.add(periodtype);

                // The start period is resolved only when it is given with a non-empty number.
                // Otherwise the else branch sets cashinitperiod to null, so the cash-flow start
                // period is never resolved without a start period.
                if (null != startperiodMap && !startperiodMap.get("number").isEmpty()) {
                    QFilter qFilter = new QFilter("number", QCP.equals, startperiodMap.get("number"));

                    qFilterList.add(qFilter);

                    QFilter[] qFilters = new QFilter[qFilterList.size()];

                    DynamicObject period = queryOneOrThrow("bd_period", "startperiod", startperiodMap.get("number"), qFilterList.toArray(qFilters));

                    // Replaces the number reference with the found id and sets importprop to id
                    // for this field.
                    startperiodMap.put("id", period.get("id").toString());

                    startperiodMap.put("importprop", "id");

                    Map<String, String> curperiodMap = (Map<String, String>) map.get("curperiod");

                    if (null != curperiodMap) {

                        // The current period gets the start period's id, whatever number the row
                        // gave for curperiod.
                        curperiodMap.put("id", period.get("id").toString());

                        curperiodMap.put("importprop", "id");
                    }

                    Map<String, String> cashInitPeriodMap = (Map<String, String>) map.get("cashinitperiod");

                    if (cashInitPeriodMap != null && !cashInitPeriodMap.get("number").isEmpty()) {
                        QFilter numberFilter = new QFilter("number", QCP.equals, cashInitPeriodMap.get("number"));
                        // Matched by its own number within the same period type, not tied to the
                        // start period's number.
                        DynamicObject cashflowPeriod = queryOneOrThrow("bd_period", "cashinitperiod", cashInitPeriodMap.get("number"), periodtype, numberFilter);
                        cashInitPeriodMap.put("id", cashflowPeriod.get("id").toString());
                        cashInitPeriodMap.put("importprop", "id");
                    }
                } else {
                    map.put("cashinitperiod", null);
                }
            }
            // Read before the non-leaf branch removes yearprofitacct from the map, so the check
            // further down still runs on this reference.
            Map<String, String> yearprofitacctMap = (Map<String, String>) map.get("yearprofitacct");
            Map<String, String> accounttableMap = (Map<String, String>) map.get("accounttable");

            String accounttableNum = accounttableMap.get("number");// 科目表
            QFilter[] filter = {new QFilter("number", "=", accounttableNum)};

            DynamicObject accounttable = queryOneOrThrow("bd_accounttable", "accounttable", accounttableNum, filter);

            long acctTableID = accounttable.getLong("id");

            // Throws through queryOneOrThrow when no bos_org has this number. The id feeds the
            // leaf check and the base-data filters for accounts and voucher types.
            long orgId = this.getOrgIdByNumber(((Map<String, String>) map.get("org")).get("number"));// 核算组织id

            Map<String, String> accountingsys = (Map<String, String>) map.get("accountingsys");// 会计体系
            //查询会计体系的主视图方案
            QFilter[] qf1 = {new QFilter("accountingsys.number", QCP.equals, accountingsys.get("number")),
                    new QFilter("ismainview", QCP.equals, "1")};
            // If the accounting system has no main view scheme, the leaf check is skipped and
            // every field stays in the map.
            DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf1);
            if (mainSys != null) {
                String viewIdStr = mainSys.getString("id");
                boolean leaf = OrgServiceHelper.isLeaf(orgId, Long.parseLong(viewIdStr));
                //明细核算组织需导入启用期间
                if (leaf){
                    Map<String, String> startperiodMap = (Map<String, String>) map.get("startperiod");
                    if (startperiodMap == null || startperiodMap.get("id") == null || StringUtils.isEmpty(startperiodMap.get("id"))) {
                        String propName = this.getModel().getDataEntityType().getProperty("startperiod").getDisplayName().getLocaleValue();
                        String orgnumber = ((Map<String, String>) map.get("org")).get("number");
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("%1$s：编码为%2$s的明细组织，启用期间为必填项。",
                                "ImportGLAccountBook_3", "fi-gl-formplugin", new Object[0]), propName, orgnumber));
                    }
                }else {
                    // For a non-leaf org these keys are dropped from the row before saving.
                    map.remove("cashinitperiod");
                    map.remove("defaultvouchertype");
                    map.remove("localsetdate");
                    map.remove("localset");
                    map.remove("startperiod");
                    map.remove("curperiod");
                    map.remove("yearprofitacct");
                    map.remove("o_entry");
                }
            }

            if (null != yearprofitacctMap) {
                String yearprofitacctNum = yearprofitacctMap.get("number");
                // 本年利润科目只能导入科目表下对应的期末调汇=false的末级科目
                QFilter baseDataF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
                // The account must match the number, belong to the resolved account table, be
                // enabled, have an end date no earlier than GLUtil.getEndDate() and pass the org's
                // base-data filter.
                QFilter[] qf = new QFilter[]{
                        new QFilter("number", "=", yearprofitacctNum),
                        new QFilter("accounttable", "=", acctTableID),
                        new QFilter("enable", "=", true),
                        new QFilter("enddate", QCP.large_equals, GLUtil.getEndDate()),
                        baseDataF
                };
                // Loads isleaf and ischangecurrency with the id for the two checks below.
                DynamicObject accounttableBase = BusinessDataServiceHelper.loadSingle("bd_accountview", "id,isleaf,ischangecurrency", qf);
                if (accounttableBase == null) {
                    throw throwNumberMissingException("yearprofitacct", "bd_accountview", yearprofitacctNum);
                } else {
                    String entityName = EntityMetadataCache.getDataEntityType("bd_accountview").getDisplayName().getLocaleValue();
                    String propName = this.getModel().getDataEntityType().getProperty("yearprofitacct").getDisplayName().getLocaleValue();
                    // A found account is still rejected if it is not a leaf or has
                    // ischangecurrency set; each case has its own message.
                    if (!accounttableBase.getBoolean("isleaf")) {
                        throw new IllegalStateException(String.format(ResManager.loadKDString("%1$s：编码为%2$s的%3$s为非明细科目。",
                                "ImportGLAccountBook_1", "fi-gl-formplugin", new Object[0]), propName, yearprofitacctNum, entityName));
                    } else if (accounttableBase.getBoolean("ischangecurrency")) {
                        throw new IllegalStateException(String.format(ResManager.loadKDString("%1$s：编码为%2$s的%3$s勾选了期末调汇。",
                                "ImportGLAccountBook_2", "fi-gl-formplugin", new Object[0]), propName, yearprofitacctNum, entityName));
                    }
                }
                yearprofitacctMap.put("id", accounttableBase.get("id").toString());
                yearprofitacctMap.put("importprop", "id");
            }

            Map<String, String> voucherTypeMap = (Map<String, String>) map.get("defaultvouchertype");

            if (null != voucherTypeMap) {
                String voucherTypeNumber = voucherTypeMap.get("number");
                QFilter numberF = new QFilter("number", QCP.equals, voucherTypeNumber);
                QFilter vchTypeF = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
                // The voucher type must match the number and pass the org's base-data filter for
                // gl_vouchertype.
                DynamicObject vchType = queryOneOrThrow("gl_vouchertype", "defaultvouchertype", voucherTypeNumber, numberF, vchTypeF);

                voucherTypeMap.put("id", vchType.get("id").toString());
                voucherTypeMap.put("importprop", "id");
            }

            Map<String, String> currencyMap = (Map<String, String>) map.get("basecurrency");
            // basecurrency is required; only an enabled currency with this number is accepted.
            String currencyNumber = currencyMap.get("number");
            QFilter currencyF = new QFilter("number", QCP.equals, currencyNumber);
            QFilter enableF = new QFilter("enable", QCP.equals, true);
            DynamicObject currency = queryOneOrThrow("bd_currency", "basecurrency", currencyNumber, currencyF, enableF);

            currencyMap.put("id", currency.get("id").toString());
            currencyMap.put("importprop", "id");
            // 新导入数据默认为单个核算组织
            map.put("multiplechoiceorg", JSONObject.toJSON(map.get("org")));

            List<String> curFields = AccountBookUtil.getCurFields();
            // 若数据包中含有本币字段，则需将启用多本币勾选
            if(curFields.stream().anyMatch(field -> Objects.nonNull(map.get(field)))){
                map.put("enablemullocalcur", true);
            }

        } catch (IllegalStateException ex) {
            // A lookup or rule failure cancels the row with the exception's message.
            e.setCancel(true);
            e.addCancelMessage(-1,-1,ex.getMessage());
        }
    }

    /**
     * Queries only the id. An empty result becomes the missing-number exception, with prop and
     * entity naming the field and entity in the message.
     */
    private DynamicObject queryOneOrThrow(String entity, String prop, String number, QFilter... filters) {
        return Optional.ofNullable(QueryServiceHelper.queryOne(entity, "id", filters))
                .orElseThrow(() -> this.throwNumberMissingException(prop, entity, number));
    }

    private Long getOrgIdByNumber(String orgNumber) {
        QFilter orgFilter = new QFilter("number", QCP.equals, orgNumber);
        DynamicObject org = queryOneOrThrow("bos_org", "org", orgNumber, orgFilter);
        return org.getLong("id");
    }

    /**
     * Builds and returns the exception without throwing it; callers throw it. The message joins
     * the field's display name, the missing number and the entity's display name.
     */
    private IllegalStateException throwNumberMissingException(String prop, String entity, String missingNumber) {
        String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
        String propName = this.getModel().getDataEntityType().getProperty(prop).getDisplayName().getLocaleValue();
        return new IllegalStateException(String.format(ResManager.loadKDString("%1$s：不存在启用的编码为%2$s的%3$s。",
                "ImportGLAccountBook_0", "fi-gl-formplugin", new Object[0]), propName, missingNumber, entityName));
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        String type = "new";
        // Applies only when the importtype option is "new". Comparing from the constant makes a
        // missing option simply false.
        if (type.equals(e.getOption().get("importtype"))) {
            getModel().setValue("curperiod", getModel().getValue("startperiod"));
        }
    }
}
