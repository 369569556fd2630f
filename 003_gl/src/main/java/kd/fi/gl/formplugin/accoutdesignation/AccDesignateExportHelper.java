/*
 * Exports the form model's debit and credit entry grids to a spreadsheet file and delivers the
 * resulting URL to the client. getExportEntryFile builds captions for the account and amount
 * columns of each side. It then walks both grids in parallel up to the longer one's row count,
 * padding the shorter side with nulls so the two sides stay aligned. createRowData formats each
 * cell before MainDesignateListExporter writes the line. The two exportEntry overloads either
 * start a download, or cache permission data under the temp file id and open the URL.
 */
package kd.fi.gl.formplugin.accoutdesignation;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.flex.FlexValueFormatUtils;

public class AccDesignateExportHelper {

    /**
     * Form whose model supplies the entries and which receives tip notifications, downloads and
     * client actions.
     */
    private IFormView view;

    public AccDesignateExportHelper(IFormView view) {
        this.view = view;
    }

    private IFormView getView() {
        return this.view;
    }

    private IDataModel getModel() {
        return this.view.getModel();
    }

    public String getExportEntryFile() {

        IDataModel model = this.getModel();

        // 分录行数
        int dEntryRowCount = this.getModel().getEntryRowCount("debitentry");
        int cEentryRowCount = this.getModel().getEntryRowCount("creditentry");
        // With both grids empty, a tip is shown for 2000 ms and null is returned; both exportEntry
        // overloads treat null as nothing to export and stop.
        if (dEntryRowCount == 0 && cEentryRowCount == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要导出的数据。", "AccDesignateExportHelper_0", "fi-gl-formplugin", new Object[0]), 2000);
            return null;
        }

        // 分录动态对象集合
        DynamicObjectCollection dynDColl = model.getEntryEntity("debitentry");
        DynamicObjectCollection dynCColl = model.getEntryEntity("creditentry");
        // 分录动态对象类型
        EntityType entryDType = (EntityType)dynDColl.getDynamicObjectType();
        EntityType entryCType = (EntityType)dynCColl.getDynamicObjectType();

        // 需要导出的列
        List<String> columnNamesD = new ArrayList<>(2);
        columnNamesD.add("debitaccount");
        columnNamesD.add("debitamount");
        List<String> columnNamesC = new ArrayList<>(2);
        columnNamesC.add("creditaccount");
        columnNamesC.add("creditamount");

        // 准备头
        List<KeyValue> captionsD = prepareCaptions(entryDType, columnNamesD);
        List<KeyValue> captionsC = prepareCaptions(entryCType, columnNamesC);

        MainDesignateListExporter exporter = new MainDesignateListExporter("debitentry", "creditentry", captionsD, captionsC);
        // Line index passed to writeLine, starting at 2 and increased once per written line, so
        // three lines go to 2, 3 and 4.
        int i = 2;
        List<Object> rowdata = new ArrayList<>();
        // 当前最大行数
        int rowCount = (dEntryRowCount > cEentryRowCount ? dEntryRowCount : cEentryRowCount);
        for (int j = 0; j < rowCount; j++) {

            if (dEntryRowCount > j) {
                DynamicObject rowd = dynDColl.get(j);
                createRowData(columnNamesD, model, entryDType, rowdata, rowd);
            } else {
                rowdata.add(null);
                rowdata.add(null);
            }
            if (cEentryRowCount > j) {
                DynamicObject rowc = dynCColl.get(j);
                createRowData(columnNamesC, model, entryCType, rowdata, rowc);
            } else {
                rowdata.add(null);
                rowdata.add(null);
            }

            // 写入一行
            exporter.writeLine(rowdata, i++, 0);
            // rowdata is reused for every line, so it is emptied after each write; otherwise the
            // next line's cells would be appended after the previous ones.
            rowdata.clear();
        }

        LocalDate now = LocalDate.now();
        // The file name format is filled with the current month and day.
        return exporter.flush(ResManager.loadKDString("T型账户指定分录数据_%1$s%2$s", "AccDesignateExportHelper_1", "fi-gl-formplugin",
            new Object[] {now.getMonthValue(), now.getDayOfMonth()}), 7200);
    }

    /**
     * Always returns null; the download starts only when a file URL was produced.
     */
    public OperationResult exportEntry() {
        String url = this.getExportEntryFile();
        if (url == null) {
            return null;
        }
        this.getView().download(url);
        return null;
    }

    public void exportEntry(String permissionItemId) {
        String url = this.getExportEntryFile();
        if (url == null) {
            return;
        }
        FormShowParameter showParameter = this.view.getFormShowParameter();
        // 缓存
        DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        Map<String, Object> refEntiryMap = new HashMap<>(2);

        // 从url截取文件id
        String tempFileId = url.split("id=")[1];
        // 存储表单标识、应用id、权限项id
        refEntiryMap.put("entityNum", showParameter.getFormId());
        refEntiryMap.put("appId", showParameter.getServiceAppId());
        refEntiryMap.put("permissionItemId", permissionItemId);
        // Stores the form id, app id and permission item id as JSON under "ReportTempFileCheckId:"
        // plus the file id, with a timeout of 7200.
        distributeCache.put("ReportTempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntiryMap), 7200);

        // Opens the URL through a client action instead of calling download as the other overload
        // does.
        this.getView().getService(IClientViewProxy.class).addAction("openUrl", url);
    }

    /**
     * Appends one cell per field of entryType that is named in columnNames and is not an entry
     * property. Cells follow the entity's field order, not the list order, which matches
     * prepareCaptions. Blank values are appended unchanged.
     */
    private void createRowData(List<String> columnNames, IDataModel model, EntityType entryType, List<Object> rowdata, DynamicObject row) {
        for (IDataEntityProperty prop : entryType.getFields().values()) {
            if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
                continue;
            }
            Object val = row.get(prop);
            if (!StringUtils.isBlank(val)) {
                // 辅助项
                if (prop instanceof FlexProp) {
                    List<Map<String, Object>> flexValues =
                        (List<Map<String, Object>>)FlexValueFormatUtils.getListDisplayValue(row, (FlexProp)prop, ((FlexProp)prop).getBasePropertyKey());
                    List<String> displayValues = new ArrayList<>();
                    for (Map<String, Object> item : flexValues) {
                        String alias = (String)item.get("alias");
                        if (StringUtils.isNotBlank(alias)) {
                            displayValues.add(alias);
                        }
                    }
                    // Only non-blank aliases are kept, so aliases "A", "" and "B" become "A; B".
                    val = String.join("; ", displayValues);
                } else if (prop instanceof DecimalProp) {
                    // 数值
                    if (!((DecimalProp)prop).isZeroShow()
                        && BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0) {
                        val = null;
                    } else if (prop instanceof AmountProp) {
                        // 数组形式的值取第一个
                        if (val.getClass().isArray() && ((Object[])val).length >= 2) {
                            val = ((Object[])val)[0];
                        }
                        // Amounts use the precision and sign of the model's currency, and the
                        // NumberPrecision object itself becomes the cell, while other decimals are
                        // stored as strings.
                        DynamicObject currency = (DynamicObject)model.getValue("currency");
                        NumberPrecision number =
                            new NumberPrecision(currency.getInt("amtprecision"), currency.getString("sign"), false, new BigDecimal(val.toString()));
                        val = number;
                    } else {
                        // Non-amount decimals are formatted to the property's own scale.
                        NumberPrecision number = new NumberPrecision(((DecimalProp)prop).getScale(), null, false, new BigDecimal(val.toString()));
                        val = number.toString();
                    }
                }
            }
            rowdata.add(val);
        }
    }

    /**
     * Applies the same field filter and order as createRowData, so each caption lines up with its
     * cell. Amount columns get a caption with the extra array {2, 100, "right"}, and other columns
     * get a nested KeyValue with an empty list.
     */
    private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {

        // 头
        List<KeyValue> captions = new ArrayList<>(columnNames.size());
        for (IDataEntityProperty prop : entryType.getFields().values()) {
            if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
                continue;
            }
            if (prop instanceof AmountProp) {
                captions.add(new KeyValue(prop.getName(), prop.getDisplayName().toString(), new Object[] {2, 100, "right"}));
            } else {
                captions.add(new KeyValue(prop.getName(), new KeyValue(prop.getDisplayName().toString(), new ArrayList<>())));
            }
        }
        return captions;
    }

}
