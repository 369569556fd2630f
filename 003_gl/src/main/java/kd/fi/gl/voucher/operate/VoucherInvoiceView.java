/*
 * Opens the invoice cloud page for a voucher's expense reimbursement bills. showInvoice finds the
 * voucher's linked bills, keeps those whose entity belongs to the "em" app, and groups their ids
 * by entity. It builds one parameter map per daily or trip reimbursement bill that has an invoice
 * serial number and whose cost company has an enabled invoice cloud configuration with a tax
 * number. It then opens gl_invoicecloudpage once per map in a new tab. Each stage that finds
 * nothing ends with a tip instead.
 */
package kd.fi.gl.voucher.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证查看电子发票的方法
 */
@Deprecated
public class VoucherInvoiceView {
    /**
     * This is the entity holding each company's invoice cloud configuration, read by org and
     * filtered on enable.
     */
    private static final String ER_BD_KDINVOICECLOUDCFG = "er_bd_kdinvoicecloudcfg";
    private static final String EM = "em";

    private static final String ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";
    private static final String ER_TRIPREIMBURSEBILL = "er_tripreimbursebill";

    private static final String GL_INVOICECLOUDPAGE = "gl_invoicecloudpage";

    private static final String ORG = "org";
    private static final String ENABLE = "enable";
    private static final String TAXREGNUM = "taxregnum";


    private static final String ORG_ID = "orgId";
    private static final String ORG_NAME = "orgName";
    private static final String BILL_NUMBER = "billNumber";

    /**
     * These are dotted field paths into the reimbursement bill; the invoiceentry path reaches its
     * invoice entry rows.
     */
    private static final String COSTCOMPANY_ID = "costcompany.id";
    private static final String COSTCOMPANY_NAME = "costcompany.name";

    private static final String INVOICEENTRY_SERIALNO = "invoiceentry.serialno";

    /**
     * These configuration fields are copied into the page parameters next to the tax number.
     */
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";


    public void showInvoice(IFormView view, long voucherId) {
        // Without a view there is nowhere to show results, so the method returns silently.
        if (null == view) {
            return;
        }
        Map<Long, String> billIdEntityMap = GLUtil.getVoucherLinkUpBills(Collections.singletonList(voucherId));
        if (billIdEntityMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到关联单据。", "VoucherInvoiceView_0", "fi-gl-formplugin"));
            return;
        }
        // 按单据类型分组
        Map<String, Set<Long>> entityBillIdSetMap =
                billIdEntityMap.entrySet().stream().filter(x -> {
                    String billEntity = x.getValue();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                    if (null != dataEntityType) {
                        return dataEntityType.getAppId().equalsIgnoreCase(EM);
                    }
                    return false;
                }).collect(Collectors.groupingBy(Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));

        if (entityBillIdSetMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到关联单据。", "VoucherInvoiceView_0", "fi-gl-formplugin"));
            return;
        }
        // 按单据类型收集跳转参数
        List<Map<String, Object>> invoiceCloudParamList = new ArrayList<>(entityBillIdSetMap.size());
        for (Map.Entry<String, Set<Long>> entityBillIdSetMapEntry : entityBillIdSetMap.entrySet()) {
            invoiceCloudParamList.addAll(
                    getInvoiceCloudParamList(entityBillIdSetMapEntry.getKey(), entityBillIdSetMapEntry.getValue()));
        }

        // 跳转发票云
        if (!invoiceCloudParamList.isEmpty()) {
            // Each parameter map opens its own tab, so three qualifying bills open three pages.
            for (Map<String, Object> paramMap : invoiceCloudParamList) {
                showGlInvoiceCouldPage(paramMap, view);
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("未找到电子发票信息。", "VoucherInvoiceView_1", "fi-gl-formplugin"));
        }
    }

    /**
     * 按单据类型获取相关参数
     *
     * @param entity
     * @param billIdSet
     * @return
     */
    private List<Map<String, Object>> getInvoiceCloudParamList(String entity, Set<Long> billIdSet) {
        // Only daily and trip reimbursement entities produce parameters. Other em entities
        // contribute an empty list, which can end in the no-invoice tip.
        switch (entity) {
            case ER_DAILYREIMBURSEBILL:
            case ER_TRIPREIMBURSEBILL:
                return getInvoiceCloudParamListFromErBill(entity, billIdSet);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * 差旅，日常报销单据类型获取相关参数
     *
     * @param entity
     * @param billIdSet
     * @return
     */
    private List<Map<String, Object>> getInvoiceCloudParamListFromErBill(String entity, Set<Long> billIdSet) {
        // 跳转的参数列表
        List<Map<String, Object>> invoiceCloudParamList = new ArrayList<>(billIdSet.size());
        // 根据单据id，过滤出含电子发票的单据id，转为报销主体id、单据编号集合
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", billIdSet);

        // 单据id对应参数
        Map<Long, Map<String, Object>> erBillIdInfoMap = new HashMap<>(billIdSet.size());
        // 公司id集合
        List<Long> orgIdList = new ArrayList<>(billIdSet.size());

        try (
                DataSet erBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                        String.join(",", "id", COSTCOMPANY_ID, COSTCOMPANY_NAME, INVOICEENTRY_SERIALNO),
                        qfBuilder.toArray(), null)
        ) {
            // The query joins invoice entries, so one bill can return several rows.
            for (Row row : erBillDataSet) {
                Long billId = row.getLong("id");
                // A bill is skipped only after a row with a serial number has already been stored
                // for it. A first row with a blank serial number does not stop a later row of the
                // same bill from being used.
                if (erBillIdInfoMap.containsKey(billId)) {
                    continue;
                }
                String serialNo = row.getString(INVOICEENTRY_SERIALNO);
                if (StringUtils.isBlank(serialNo)) {
                    continue;
                }
                Map<String, Object> commonParamMap = new HashMap<>(3);
                // 单据参数
                orgIdList.add(row.getLong(COSTCOMPANY_ID));
                commonParamMap.put(ORG_ID, row.getLong(COSTCOMPANY_ID));
                commonParamMap.put(ORG_NAME, row.getString(COSTCOMPANY_NAME));
                // The bill number passed on is the entity key joined to the id, e.g.
                // er_dailyreimbursebill_101.
                commonParamMap.put(BILL_NUMBER, entity + "_" + billId);
                erBillIdInfoMap.put(billId, commonParamMap);
            }
        }
        // 发票配置信息
        Map<Long, Map<String, Object>> orgIdInvoiceConfigInfoMap = getOrgIdInvoiceConfigInfoMap(orgIdList);
        // 组织单据，发票的配置信息
        erBillIdInfoMap.forEach((erBillId, commonParamMap) -> {
            Object orgId = commonParamMap.get(ORG_ID);
            // A bill whose cost company id came back null fails this check and is dropped.
            if (orgId instanceof Long) {
                long orgIdLongValue = (Long) orgId;
                Map<String, Object> invoiceConfigInfoMap = orgIdInvoiceConfigInfoMap.get(orgIdLongValue);
                // Bills whose company has no usable configuration are dropped, so they open no
                // page.
                if (invoiceConfigInfoMap != null) {
                    commonParamMap.putAll(invoiceConfigInfoMap);
                    invoiceCloudParamList.add(commonParamMap);
                }
            }
        });
        return invoiceCloudParamList;
    }

    /**
     * 获取报销主体id对应配置集合
     *
     * @param orgIdList
     * @return
     */
    private Map<Long, Map<String, Object>> getOrgIdInvoiceConfigInfoMap(List<Long> orgIdList) {
        Map<Long, Map<String, Object>> orgIdTaxRegNumMap = new HashMap<>(orgIdList.size());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG, "in", orgIdList);
        // Only enabled configurations are read.
        qfBuilder.add(ENABLE, "=", Boolean.TRUE);
        try (
                DataSet taxRegNumDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ER_BD_KDINVOICECLOUDCFG,
                        String.join(",", ORG, TAXREGNUM, CLIENT_ID, CLIENT_SECRET), qfBuilder.toArray(), null)
        ) {
            for (Row row : taxRegNumDataSet) {
                String taxRegNum = row.getString(TAXREGNUM);
                String clientId = row.getString(CLIENT_ID);
                String clientSecret = row.getString(CLIENT_SECRET);
                // Rows without a tax number are ignored. When one org has several valid rows, the
                // last one read wins.
                if (StringUtils.isNotBlank(taxRegNum)) {
                    Map<String, Object> invoiceConfigInfoMap = new HashMap<>(3);
                    invoiceConfigInfoMap.put(TAXREGNUM, taxRegNum);
                    // The literal keys here match CLIENT_ID and CLIENT_SECRET, so the page sees
                    // the same names as the queried fields.
                    invoiceConfigInfoMap.put("client_id", clientId);
                    invoiceConfigInfoMap.put("client_secret", clientSecret);
                    orgIdTaxRegNumMap.put(row.getLong(ORG), invoiceConfigInfoMap);
                }
            }
        }
        return orgIdTaxRegNumMap;
    }

    /**
     * 界面显示
     *
     * @param paramMap
     * @param view
     */
    private void showGlInvoiceCouldPage(Map<String, Object> paramMap, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GL_INVOICECLOUDPAGE);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The whole map becomes the page's custom parameters: org id and name, bill number, tax
        // number and the two client fields.
        parameter.setCustomParams(paramMap);
        parameter.setShowTitle(true);
        view.showForm(parameter);
    }
}
