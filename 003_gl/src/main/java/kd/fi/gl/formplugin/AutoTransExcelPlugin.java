/*
 * Edits how an account's assist items and amount are read from an uploaded Excel file. The form
 * holds one entry row per assist item of the account plus one row without an assist item, and
 * every row has a page and a position. afterCreateNewData builds these rows for a new record, and
 * afterLoadData inserts rows for assist items added to the account since the record was saved.
 * upload and the reset button switch between the upload panel and the file panel, and the toolbar
 * fill and copy actions carry a cell value down the rows. beforeClick checks a save and sets the
 * page-cache key indatabase, and beforeClosed reports that key to the parent form.
 */
package kd.fi.gl.formplugin;

import java.math.BigInteger;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.util.StringUtils;

/**
 * @description : 设置excel映射
 */

public class AutoTransExcelPlugin extends AbstractBillPlugIn implements UploadListener, ClickListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnresetfile", "btnsave"});
        addItemClickListeners(new String[]{"checkitemtoolbarap"});
        Image label = getControl("btnupload");
        label.addUploadListener(this);

    }

    public void beforeClick(BeforeClickEvent evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnsave":
                // Saving needs an uploaded file path and at least one row without an assist item
                // whose page and position are both filled. If either check fails, a tip is shown
                // and the click is cancelled.
                String url = (String) getModel().getValue("filepath");
                IFormView view = getView();
                if (StringUtils.isEmpty(url)) {
                    view.showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6587\u4ef6", "AutoTransExcelPlugin_0",
                            "fi-gl-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
                boolean isMoneyEmpty = true;
                for (DynamicObject row : entry) {
                    // Only rows with an empty assgrp count here, so filled assist-item rows do not
                    // satisfy the check.
                    if ((row.get("assgrp") == null) &&
                            StringUtils.isNotEmpty(row.getString("page")) && StringUtils.isNotEmpty(row.getString("position"))) {
                        isMoneyEmpty = false;
                    }
                }
                if (isMoneyEmpty) {
                    view.showTipNotification(ResManager.loadKDString("\u91d1\u989d\u884c\u7684\u53d6\u503c\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AutoTransExcelPlugin_1",
                            "fi-gl-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Set only after both checks pass.
                getPageCache().put("indatabase", "1");
                break;
            case "btnresetfile":
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnresetfile":
                // Clearing the path makes the save check fail until a new file is uploaded. The
                // upload panel is shown again.
                getModel().setValue("filename", "");
                getModel().setValue("filepath", "");
                getView().setVisible(false, new String[]{"filepanel"});//控制控件是否可见
                getView().setVisible(true, new String[]{"uploadpanel"});
                break;
            case "btnsave":
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // indatabase is set by a passing save check or by loading an existing record. In either
        // case, closing skips the data-change check and returns the string indatabase to the
        // parent.
        if (getPageCache().get("indatabase") != null) {
            e.setCheckDataChange(false);
            getView().returnDataToParent("indatabase");
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 获取表单参数中的自定义参数
        FormShowParameter params = view.getFormShowParameter();
        String autorowid = (String) params.getCustomParam("autorowid");
        model.setValue("account", params.getCustomParam("accountid"));
        model.setValue("autorowid", autorowid);
        //设置辅助项行和金额行
        DynamicObject account = (DynamicObject) model.getValue("account");
        DynamicObjectCollection entry = account.getDynamicObjectCollection("checkitementry");
        model.beginInit();
        // Creates one row more than there are assist items. With 2 items, rows 0 and 1 get the
        // items, and row 2 has no assgrp and gets only the localized value-type label; the save
        // check looks for that row.
        model.batchCreateNewEntryRow("entryentity", entry.size() + 1);
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            DynamicObject item = row.getDynamicObject("asstactitem");
            model.setValue("assgrp", item.getLong("id"), i);
            model.setValue("valuetype", item.getString("name"), i);
        }
        model.setValue("valuetype", ResManager.loadKDString("\u91d1\u989d", "AutoTransExcelPlugin_2",
                "fi-gl-formplugin", new Object[0]), entry.size());
        model.endInit();
        view.updateView("entryentity");

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        IFormView view = getView();
        String url = (String) model.getValue("filepath");
        FormShowParameter params = view.getFormShowParameter();
        model.setValue("account", params.getCustomParam("accountid"));
        DynamicObject account = (DynamicObject) model.getValue("account");
        DynamicObjectCollection acctEntry = account.getDynamicObjectCollection("checkitementry");
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        //补充科目中新增的辅助项
        for (int i = 0; i < acctEntry.size(); i++) {
            // Aligns saved rows with the account's current assist items by position. If row i has
            // no item or an item with a different number, a new row is inserted at i. Example:
            // saved rows [A, amount] and account items [A, B] produce a new row B at index 1,
            // which moves the amount row to index 2. Items that are null are skipped.
            DynamicObject row = acctEntry.get(i);
            DynamicObject item = row.getDynamicObject("asstactitem");
            if (!(item == null)) {
                String number = item.getString("number");
                DynamicObject dbItem = (DynamicObject) model.getValue("assgrp", i);
                if ((dbItem == null) || !(number.equals(dbItem.getString("number")))) {
                    model.createNewEntryRow("entryentity", i, null);
                    model.setValue("assgrp", item.getLong("id"), i);
                    model.setValue("valuetype", item.getString("name"), i);
                }
            }
        }
        model.beginInit();
        // The shown name is the text after the last slash of the stored path, e.g.
        // ".../files/book.xlsx" gives "book.xlsx".
        model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        //设置各行的取值类型
        for (int i = 0; i < entry.size(); i++) {
            // Each row shows its assist item's name, or the localized amount label when assgrp is
            // empty.
            DynamicObject row = entry.get(i);
            DynamicObject item = row.getDynamicObject("assgrp");
            if (item == null) {
                model.setValue("valuetype", ResManager.loadKDString("\u91d1\u989d", "AutoTransExcelPlugin_2",
                        "fi-gl-formplugin", new Object[0]), i);
            } else {
                model.setValue("valuetype", item.getString("name"), i);
            }

        }

        // Clears the changed flag after the load-time setValue calls.
        model.setDataChanged(false);//重置模型的DataChanged属性
        model.endInit();
        // An existing record has been loaded, so closing will report indatabase to the parent.
        getPageCache().put("indatabase", "1");
        view.updateView("filename");
    }

    @Override
    public void afterBindData(EventObject e) {
        int row = this.getModel().getEntryRowCount("entryentity");
        // With a single row there is no row below the current one, so fill and copy are disabled.
        if (row == 1) {
            this.getView().setEnable(false, new String[]{"btnfill", "btncopy"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();// 获取单击事件属性名称
        switch (key) {
            case "btnfill":
            case "btncopy":
                IDataModel model = this.getModel();
                IFormView view = this.getView();
                // Both actions start from the current cell and write into every row below it in
                // the same column.
                int index = model.getEntryCurrentRowIndex("entryentity");
                String field = model.getEntryCurrentFieldKey("entryentity");
                if (StringUtils.isBlank(field)) {
                    view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u5143\u683c\u3002", "AutoTransExcelPlugin_3",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The value-type column is excluded from both actions.
                if ("valuetype".equals(field)) {
                    if ("btnfill".equals(key)) {
                        view.showTipNotification(ResManager.loadKDString("\u53d6\u503c\u7c7b\u578b\u4e0d\u652f\u6301\u6279\u91cf\u586b\u5145\u3002", "AutoTransExcelPlugin_4",
                                "fi-gl-formplugin", new Object[0]));
                    } else {
                        view.showTipNotification(ResManager.loadKDString("\u53d6\u503c\u7c7b\u578b\u4e0d\u652f\u6301\u6279\u91cf\u590d\u5236\u3002", "AutoTransExcelPlugin_5",
                                "fi-gl-formplugin", new Object[0]));
                    }
                    return;
                }
                DynamicObjectCollection entry = model.getEntryEntity("entryentity");
                String defvalue = entry.get(index).getString(field);
                // A blank value or "0" counts as empty and stops the action.
                if (StringUtils.isBlank(defvalue) || "0".equals(defvalue)) {
                    if ("btnfill".equals(key)) {
                        view.showTipNotification(ResManager.loadKDString("\u8981\u586b\u5145\u7684\u5185\u5bb9\u4e3a\u7a7a\u3002", "AutoTransExcelPlugin_6",
                                "fi-gl-formplugin", new Object[0]));
                    } else {
                        view.showTipNotification(ResManager.loadKDString("\u8981\u590d\u5236\u7684\u5185\u5bb9\u4e3a\u7a7a\u3002", "AutoTransExcelPlugin_7",
                                "fi-gl-formplugin", new Object[0]));
                    }
                    return;
                }
                // Fill derives each value from the row's distance to the source row, and copy
                // repeats the source value. From row 1 with position "B3", fill writes "C3" and
                // "D3" to rows 2 and 3, while copy writes "B3" to both.
                for (int i = index + 1; i < entry.size(); i++) {
                    String fillvalue;
                    if ("btnfill".equals(key)) {
                        fillvalue = getFillValue(defvalue, field, i - index);
                    } else {
                        fillvalue = defvalue;
                    }
                    model.setValue(field, fillvalue, i);
                }
                break;
            default:
                break;
        }

    }

    /**
     * For a page made of digits the number is increased by count, for any other page every
     * character is shifted by count; for other fields only ASCII letters are
     * shifted and other characters are kept. Example: position "B3" with count 2 gives "D3"; page
     * "1" with count 2 gives "3".
     */
    private String getFillValue(String fieldValue, String key, int count) {
        if ("page".equals(key) && fieldValue.matches("\\d+")) {
            // BigInteger keeps digit strings of any length exact, but leading zeros are lost, e.g.
            // "09" with count 3 gives "12".
            return new BigInteger(fieldValue).add(BigInteger.valueOf(count)).toString();
        }
        StringBuilder s = new StringBuilder();
        String nextfill = fieldValue;
        for (int i = 0; i < nextfill.length(); i++) {
            char c = nextfill.charAt(i);
            if ("page".equals(key)) {
                s.append((char) (c + count));
            } else {
                if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                    s.append((char) (c + count));
                } else {
                    s.append(c);
                }
            }
        }
        return s.toString();
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is used. With no URL, nothing changes.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = getView();
            String url = (String) urls[0];
            view.setVisible(true, new String[]{"filepanel"});
            view.setVisible(false, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
        }
    }
}
