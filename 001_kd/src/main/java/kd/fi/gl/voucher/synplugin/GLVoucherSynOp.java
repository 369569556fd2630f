/*
 * Operation plug-in for voucher data whose reference fields hold plain numbers. It loads every
 * field of the bill. Its validator checks that the org, book type, voucher type and each entry's
 * account and currency numbers exist in their base data tables, adding at most one error per check
 * stage for each voucher. When the transaction begins, each number is rewritten in place as a JSON
 * object of the form {"number": value}, and assist sub rows are folded into one JSON object keyed
 * by assist type name.
 */
package kd.fi.gl.voucher.synplugin;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLVoucherSynOp extends AbstractOperationServicePlugIn {


    /**
     * Adding every field key ensures that the header and entry fields read by the validator and
     * the transaction step are loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {


            // Header checks stop at the first missing reference and move on to the next voucher,
            // so that voucher gets one header error and its entries are not checked. A voucher
            // whose header passes can still get one entry error.
            @Override
            public void validate() {
                //数据校验
                for (ExtendedDataEntity dataEntry : dataEntities) {
                    DynamicObject voucherView = dataEntry.getDataEntity();
                    //校验组织
                    String orgnum = voucherView.getString("org");
                    // Passes only when a bos_org record has exactly this number; the same pattern
                    // is used for book type, voucher type, account and currency.
                    boolean orgishave = QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("number", "=", orgnum)});
                    if (!orgishave) {
                        addErrorMessage(dataEntry, ResManager.loadKDString("组织为空或者找不到数据。", "GLVoucherSynOp_0", "fi-gl-opplugin", new Object[0]));
                        continue;
                    }

                    String booktypenum = voucherView.getString("booktype");
                    boolean booktypeishave = QueryServiceHelper.exists("bd_accountbookstype", new QFilter[]{new QFilter("number", "=", booktypenum)});
                    if (!booktypeishave) {
                        addErrorMessage(dataEntry, ResManager.loadKDString("账簿类型为空或者找不到数据。", "GLVoucherSynOp_1", "fi-gl-opplugin", new Object[0]));
                        continue;
                    }

                    String vouchertypenum = voucherView.getString("vouchertype");
                    boolean vouchertypeishave = QueryServiceHelper.exists("gl_vouchertype", new QFilter[]{new QFilter("number", "=", vouchertypenum)});
                    if (!vouchertypeishave) {
                        addErrorMessage(dataEntry, ResManager.loadKDString("凭证类型为空或者找不到数据。", "GLVoucherSynOp_2", "fi-gl-opplugin", new Object[0]));
                        continue;
                    }

                    DynamicObjectCollection dynamicObjectCollection = voucherView.getDynamicObjectCollection("entryentity");
                    // Stops at the first entry whose account or currency is missing, so a voucher
                    // with several bad lines gets one message. Currency is checked only after the
                    // account has passed.
                    for (DynamicObject entry : dynamicObjectCollection) {
                        String accountnum = entry.getString("accountinfo");
                        boolean accountishave = QueryServiceHelper.exists("bd_accountview", new QFilter[]{new QFilter("number", "=", accountnum)});
                        if (!accountishave) {
                            addErrorMessage(dataEntry, ResManager.loadKDString("会计科目为空或者找不到数据。", "GLVoucherSynOp_3", "fi-gl-opplugin", new Object[0]));
                            break;
                        }

                        String currencynum = entry.getString("currencyinfo");
                        boolean currencyishave = QueryServiceHelper.exists("bd_currency", new QFilter[]{new QFilter("number", "=", currencynum)});
                        if (!currencyishave) {
                            addErrorMessage(dataEntry, ResManager.loadKDString("币种为空或者找不到数据。", "GLVoucherSynOp_4", "fi-gl-opplugin", new Object[0]));
                            break;
                        }


                    }


                }

            }
        });
    }

    /**
     * Rewrites the fields on the same objects rather than copies. For example, an org of "1001"
     * becomes {"number":"1001"}, and an empty field becomes null.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject voucher : dataEntities) {
            voucher.set("org", parseValueForJson(voucher.getString("org")));
            voucher.set("booktype", parseValueForJson(voucher.getString("booktype")));
            voucher.set("vouchertype", parseValueForJson(voucher.getString("vouchertype")));
            DynamicObjectCollection dynamicObjectCollection = voucher.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : dynamicObjectCollection) {
                entry.set("accountinfo", parseValueForJson(entry.getString("accountinfo")));
                // assgrpinfo is built from the subentryentity rows, not from its own current
                // value.
                entry.set("assgrpinfo", parseAssistForJson(entry.getDynamicObjectCollection("subentryentity")));
                entry.set("currencyinfo", parseValueForJson(entry.getString("currencyinfo")));
                entry.set("measureunitinfo", parseValueForJson(entry.getString("measureunitinfo")));
                entry.set("maincfiteminfo", parseValueForJson(entry.getString("maincfiteminfo")));
                entry.set("maincfassgrpinfo", parseValueForJson(entry.getString("maincfassgrpinfo")));
                entry.set("suppcfiteminfo", parseValueForJson(entry.getString("suppcfiteminfo")));
            }


        }

    }


    /**
     * Example: "A01" yields the JSON object {"number":"A01"}, while null or "" yields null, so the
     * field is cleared instead of holding a blank number.
     */
    private static Object parseValueForJson(String value) {
        if (null == value || value.equals("")) {
            return null;
        }
        Map<String, String> numberToJson = new HashMap<>();
        numberToJson.put("number", value);
        return JSON.toJSON(numberToJson);

    }

    /**
     * An empty collection returns null, but when every row is skipped the result is an empty JSON
     * object, not null.
     */
    private static Object parseAssistForJson(DynamicObjectCollection subentries) {
        if (subentries.isEmpty()) {
            return null;
        }
        Map<String, Map> result = new HashMap<>(subentries.size());
        for (DynamicObject subentry : subentries) {
            String type = subentry.getString("type");
            // Rows of type Company or Account are left out of the assist group.
            if ("Company".equals(type) || "Account".equals(type)) {
                continue;
            }
            String assid = subentry.getString("key");
            // Each row's key is looked up by number as an assist type, with one query per row, and
            // unknown keys are dropped.
            DynamicObject assist = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "id,name", new QFilter("number", "=", assid).toArray());
            if (assist == null) {
                continue;
            }
            Map<String, String> assvalueMap = new HashMap<>(1);
            String assvalue = subentry.getString("value");
            assvalueMap.put("number", assvalue);
            // Keyed by assist type name, so two rows that resolve to the same name keep only the
            // later value. Example: a key whose type is named X with value V01 adds X:
            // {"number":"V01"}.
            result.put(assist.getString("name"), assvalueMap);
        }

        Object json = JSON.toJSON(result);
        return json;
    }
}
