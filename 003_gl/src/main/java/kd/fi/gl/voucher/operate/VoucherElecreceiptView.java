/*
 * Finds the electronic bank receipts behind a voucher and opens them. showElecReceipt gets the
 * voucher's direct upstream bills, keeps those whose entity belongs to the "cas" app, and asks the
 * tmc/bei "viewreceipt" service for the receipt ids of each bill group. It then asks the same
 * service for a single PDF URL and opens it in a print-preview tab. The view given to the
 * constructor receives every notification and opened form. Two static helpers check whether a
 * voucher's upstream bills come from given apps.
 */
package kd.fi.gl.voucher.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.relation.VoucherRelationHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证查看电子回单的方法
 */
@SdkDeprecated
public class VoucherElecreceiptView {

    private static final Log logger = LogFactory.getLog(VoucherElecreceiptView.class);

    /**
     * All tips, messages and opened forms go to this view, so an instance is tied to one page.
     */
    private final IFormView view;

    /**
     * Upstream bills are kept only when their entity metadata reports this app id.
     */
    private static final String CAS_APPID = "cas";

    public VoucherElecreceiptView(IFormView view) {
        this.view = view;
    }

    public void showElecReceipt(long voucherID) {
        Map<String, HashSet<Long>> directRelationBillMap = VoucherRelationHelper.getDirectRelationBill(voucherID);
        logger.info("[viewElec]relationMap:{}", directRelationBillMap);
        // With no direct upstream bills the user gets a tip and no service is called.
        if (directRelationBillMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前凭证无关联上游单据。",
                    "VoucherElecreceiptView_0", "fi-gl-formplugin"));
            return;
        }
        // Each entity's bill-id set goes to the receipt service separately and the results are
        // concatenated in order. For example, cas bills {1,2} yielding receipts [10,11] and [11]
        // give [10,11,11], because duplicates are kept.
        List<Long> receiptIds = directRelationBillMap.entrySet().stream().filter(e -> CAS_APPID.equals(EntityMetadataCache.getDataEntityType(e.getKey()).getAppId()))
                .flatMap(e -> fetchReceiptIds(e.getKey(), e.getValue()).stream()).collect(Collectors.toList());
        if (receiptIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该凭证的上游单据没有关联的电子回单。",
                    "VoucherElecreceiptView_1", "fi-gl-formplugin"));
            return;
        }
        // All receipt ids are sent together, so the service returns one URL covering every
        // receipt.
        viewReceipts(receiptIds.toArray());
    }

    /**
     * <查询上游单据关联的电子回单id>
     *
     * @param entityId
     * @param billIds
     */
    public List<Long> fetchReceiptIds(String entityId, Set<Long> billIds) {
        logger.info("[viewElec]:invoke getReceiptIdByIds mservice, params, params:entityId={},billIds={}", entityId,
                billIds);
        // 上游单据与回单关系映射集合 <单据id，回单id>
        Map<Long, Set<Long>> billIdReceiptIdsMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService(
                "tmc", "bei", "viewreceipt", "getReceiptIdByIds", new Object[]{entityId, billIds});
        logger.info("[viewElec]:invoke getReceiptIdByIds mservice, result:billIdReceiptIdsMap={}", billIdReceiptIdsMap);
        // The per-bill grouping is dropped and all receipt ids are flattened into one list, e.g.
        // {1:{10,11},2:{12}} becomes [10,11,12].
        return billIdReceiptIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * The page id is sent along with the ids, and the service's answer is cast to a String URL and
     * opened in the print preview.
     */
    public void viewReceipts(Object[] receiptIds) {
        logger.info("[viewElec]:invoke getReceiptPdfUrl mservice, params:receiptIds={}", Arrays.toString(receiptIds));
        String url = (String) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt",
                "getReceiptPdfUrl", new Object[]{view.getPageId(), receiptIds});
        logger.info("[viewElec]:invoke getReceiptPdfUrl mservice, result:url={}", url);
        openForm(url);
    }

    /**
     * A single message is shown as a tip. Two or more become one message whose title carries the
     * count and whose detail lists each text on its own line. An empty list shows nothing.
     */
    private void showErrorResult(List<String> result) {
        if (result.size() == 1) {
            view.showTipNotification(result.get(0));
        } else if (result.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("该凭证的上游单据联查不到的回单数据共有:%s条",
                    "VoucherElecreceiptView_2", "fi-gl-formplugin", result.size()));
            StringBuilder errorSb = new StringBuilder();
            for (String msg : result) {
                errorSb.append(msg);
                errorSb.append('\n');
            }
            view.showMessage(sb.toString(), errorSb.toString(), MessageTypes.Default);
        }
    }

    /**
     * The openType code chooses the action: 0 opens the returned URL, 1 reads a form parameter,
     * and 2 adds the message to the result list for later display. Any other code shows a
     * service-unavailable error. A null result does nothing.
     */
    private void dealReceiptResult(JSONObject resultRpc, List<String> result) {
        if (resultRpc != null) {
            int openType = resultRpc.getInteger(ElecReceiptParamOfRPC.RESULT_CODE);
            switch (openType) {
                case 0:
                    // 单张回单打开
                    openForm(resultRpc.getString(ElecReceiptParamOfRPC.URL));
                    break;
                case 1:
                    // 页面打开
                    openFormWithFormParam(resultRpc.getObject(ElecReceiptParamOfRPC.FORM_SHOW_PARAMETER, FormShowParameter.class));
                    break;
                case 2:
                    // 返回提示消息
                    result.add(resultRpc.getString(ElecReceiptParamOfRPC.MESSAGE));
                    break;
                default:
                    view.showErrorNotification(ResManager.loadKDString(
                            "出纳服务不可用，获取电子回档失败，请稍后再试。",
                            "VoucherElecreceiptView_4", "fi-gl-formplugin"));
            }
        }
    }

    private void openForm(String url) {
        FormShowParameter parameter = buildParameter(url);
        view.showForm(parameter);
    }

    private void openFormWithFormParam(FormShowParameter param) {

    }

    /**
     * The PDF URL reaches bos_printpreview through the custom parameter "src", and the form opens
     * in a new main tab.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        para.setCaption(ResManager.loadKDString("联查回单", "VoucherElecreceiptView_5",
                "fi-gl-formplugin"));
        return para;
    }

    /**
     * <来源判断，判断凭证是否来源于指定的系统>
     *
     * @param voucherID
     * @param sysKeySet
     * @return boolean 是否来源, true 来源于指定的系统
     */
    @Deprecated
    public static boolean isTheVoucherComeFromSomeSystem(Long voucherID, Set<String> sysKeySet) {
        List<Long> voucherIds = new ArrayList<>();
        voucherIds.add(voucherID);
        // The map runs from linked bill id to its entity key. A voucher with no linked bills
        // yields false at once.
        Map<Long, String> sourceInfos = GLUtil.getVoucherLinkUpBillsInFast(voucherIds);
        if (sourceInfos.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, String> entry : sourceInfos.entrySet()) {
            Long id = entry.getKey();
            // This lookup returns the same value as entry.getValue().
            String sourceBillType = sourceInfos.get(id);
            MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBillType);
            // The loop returns true on the first bill whose entity metadata exists and whose app
            // id is in the set. Bills with unknown entities are passed over.
            if (type != null && sysKeySet.contains(type.getAppId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * <来源判断，判断凭证是否来源于指定的单个系统>
     *
     * @param voucherID
     * @return boolean 是否来源, true 来源于指定的系统
     */
    @Deprecated
    public static boolean isTheVoucherComeFromTheSystem(Long voucherID, String sysKey) {
        // The single key is wrapped in a one-element set so the multi-system check does the work.
        HashSet<String> set = new HashSet<>();
        set.add(sysKey);
        return isTheVoucherComeFromSomeSystem(voucherID, set);
    }

    /**
     * These are the field names of the JSON result that dealReceiptResult reads.
     */
    static class ElecReceiptParamOfRPC {
        protected static final String MESSAGE = "msg";
        protected static final String RESULT_CODE = "openType";
        protected static final String URL = "url";
        protected static final String FORM_SHOW_PARAMETER = "spStr";
    }
}
