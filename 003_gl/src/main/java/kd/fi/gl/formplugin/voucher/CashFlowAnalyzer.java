/*
 * Turns the entry rows of an open voucher form into a JSON table and starts an AI side-bar process
 * with it. analyzeVoucherForm shows a tip and stops when the entries grid has more than 20 rows or
 * when the built info is empty. Otherwise, formatEntryInfo builds a header of five field names
 * plus one record per entry, and invokeSideBar sends it through the dispatch service to the main
 * view's page.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bd.business.service.AssgrpService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class CashFlowAnalyzer {

    private static final Log logger = LogFactory.getLog(CashFlowAnalyzer.class);
    private static final String PROCESS_ID_STR = "1981857302625396736";

    /**
     * Tips are shown on this form, but the side bar is started for the main view's page id.
     */
    protected void analyzeVoucherForm(IFormView voucherFormView) {

        IDataModel model = voucherFormView.getModel();

        if (model.getEntryRowCount("entries") > 20) {
            voucherFormView.showTipNotification(
                    ResManager.loadKDString("分录行多于20行时暂不支持使用该功能。", "CashFlowAnalyzer_0", GLApp.instance.formpluginModule()));
            return;
        }
        JSONObject entryInfo = formatEntryInfo(model);
        if (entryInfo.isEmpty()) {
            voucherFormView.showTipNotification(
                    ResManager.loadKDString("没有有效分录行。", "CashFlowAnalyzer_1", GLApp.instance.formpluginModule()));
            return;
        }
        this.invokeSideBar(entryInfo, voucherFormView.getMainView().getPageId());
    }

    protected void invokeSideBar(JSONObject entryInfo, String rootPageId) {
        // The entry table reaches the process as its voucher_info start parameter.
        Map<String, Object> startParams = ImmutableMap.of("voucher_info", entryInfo);

        // The same process id is both selected and started, and the side bar is switched to and
        // locked.
        JSONObject gaiInitConfig = new JSONObject();
        gaiInitConfig.put("switchSide", true);
        gaiInitConfig.put("lockSide", true);
        gaiInitConfig.put("selectedProcessId", PROCESS_ID_STR);
        gaiInitConfig.put("startProcessId", PROCESS_ID_STR);
        gaiInitConfig.put("startParams", startParams);

        // Calls sideBarInit of GaiService in the ai app's gai service, passing the page id and the
        // config as a JSON string.
        DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "sideBarInit",
                new Object[] {rootPageId, gaiInitConfig.toString()});
    }

    /**
     * Each record is a five-value list in the order of fields: description, account number and
     * full name joined by a comma, assist values joined by semicolons, the direction label, and
     * the amount.
     */
    protected JSONObject formatEntryInfo(IDataModel model) {
        final long tick = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        // 写死表头信息
        result.put("fields",
                new JSONArray(Arrays.asList(
                        ResManager.loadKDString("摘要", "CashFlowAnalyzer_2", GLApp.instance.formpluginModule()),
                        ResManager.loadKDString("科目", "CashFlowAnalyzer_3", GLApp.instance.formpluginModule()),
                        ResManager.loadKDString("核算维度", "CashFlowAnalyzer_4", GLApp.instance.formpluginModule()),
                        ResManager.loadKDString("分录方向", "CashFlowAnalyzer_5", GLApp.instance.formpluginModule()),
                        ResManager.loadKDString("金额", "CashFlowAnalyzer_6", GLApp.instance.formpluginModule()))));

        JSONArray records = new JSONArray();
        // Entries with no account are skipped, so records can have fewer items than the grid has
        // rows.
        for (DynamicObject entryDyn : model.getEntryEntity("entries")) {
            DynamicObject accountDyn = entryDyn.getDynamicObject("account");
            if (accountDyn == null) {
                continue;
            }
            // Direction is read by row index seq - 1, so seq 1 reads row 0; entrydc "1" shows as
            // debit, anything else as credit; the amount is debitlocal plus creditlocal, e.g. 0
            // and 300 give 300.
            records.add(Arrays.asList(new Serializable[] {entryDyn.getString("edescription"),
                    String.join(",", accountDyn.getString("number"), accountDyn.getString("fullname")),
                    GLUtil.dealAssgrp(new JSONObject(AssgrpService.fromJsonStr(entryDyn.getString("assgrp.value"))),
                            ";"),
                    "1".equals(model.getValue("entrydc", entryDyn.getInt("seq") -1)) ?
                            ResManager.loadKDString("借", "CashFlowAnalyzer_7", GLApp.instance.formpluginModule()) :
                            ResManager.loadKDString("贷", "CashFlowAnalyzer_8", GLApp.instance.formpluginModule()),
                    entryDyn.getBigDecimal("debitlocal").add(entryDyn.getBigDecimal("creditlocal"))})
            );
        }
        result.put("records", records);
        // Logs the whole result and the milliseconds elapsed since tick.
        logger.info("parse entry info end：{}，cost{}ms", result, System.currentTimeMillis() - tick);
        return result;
    }
}
