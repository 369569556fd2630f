/*
 * Builds Excel exports of report data and returns them as temporary download URLs. The two HSSF
 * export overloads apply a currency's precision and symbol to the current user's format object.
 * They then lay out a title block, one or two header rows and detail rows, write the .xls bytes to
 * the temp file cache, and record the form, app and permission item under the file id in a
 * distributed cache. The XSSF overload writes a plain .xlsx import template from string lists.
 * Header builders fill a typeList with one entry per column, in column order, which
 * createDetailRowCell later reads to decide how each column's value is fetched and written; each
 * layout step returns the next free row index for the following step.
 */
package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.exception.BOSException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FormExportUtil {
    /**
     * Queues an "openUrl" action on the view's client proxy, so the client opens the given URL,
     * such as one returned by export.
     */
    public void openUrl(String url, IFormView formView) {
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.addAction("openUrl", url);
    }

    /**
     * Grouped variant: a fieldMap key with a non-empty list is a caption over those field numbers,
     * while a key with a null or empty list is itself a field number whose header spans both
     * header rows. Column order follows the map's iteration order.
     */
    public String export(List<String> headInfos, DynamicObjectCollection dataRows, Map<String, List<String>> fieldMap,
                         IFormView view, DynamicObject currency, String permissionItemId) {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");

        // Must run before the table is built so the currency precision and symbol are set on the
        // user's format object first.
        initFormat(currency);

        setTableByGroups(wb, sheet, headInfos, dataRows, fieldMap);
        try {
            FormShowParameter showParameter = view.getFormShowParameter();
            String caption = showParameter.getCaption();
            // A form shown without a caption still gets a file name from the localized fallback
            // text.
            if (caption == null) {
                caption = ResManager.loadKDString("税务报表-现金流量表", "FormExportUtil_0", "fi-gl-formplugin", new Object[0]);
            }
            String url = this.writeFile(wb, caption);
            DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache();
            Map<String, Object> refEntiryMap = new HashMap(2);
            // Takes the text after the first "id=" in the URL, so "...?id=abc" gives "abc";
            // writeFile's URL is expected to contain "id=".
            String tempFileId = url.split("id=")[1];
            refEntiryMap.put("entityNum", showParameter.getFormId());
            refEntiryMap.put("appId", showParameter.getServiceAppId());
            refEntiryMap.put("permissionItemId", permissionItemId);
            // Records which form, app and permission item produced the file, keyed by
            // "ReportTempFileCheckId:" plus the file id, with a 7200 timeout.
            distributeCache.put("ReportTempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntiryMap),
                    7200);
            return url;
        } catch (IOException e) {
            // The IOException is wrapped in BOSException, which must be unchecked because export
            // declares no throws clause.
            throw new BOSException(e);
        }
    }

    /**
     * Template rows are written top to bottom: the template marker, the instruction row with
     * common-dimension labels, the fieldHeader row, the header row, then one row per rowDatas
     * entry; each step returns the next free row.
     */
    public String export(List<String> header, List<String> fieldHeader, List<List<String>> rowDatas, String sheetName, List<String> comassist) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        XSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        int index = 0;

        index = createTemplateRow(sheet, index, comassist);
        index = this.setHeader(fieldHeader, sheet, index, style);
        index = this.setHeader(header, sheet, index, style);
        index = this.setRowData(rowDatas, sheet, index, style);
        if (sheetName == null) {
            sheetName = ResManager.loadKDString("导入数据_现金流量初始化标准导入模板", "FormExportUtil_1", "fi-gl-formplugin", new Object[0]);
        }

        ByteArrayInputStream inStream = null;
        try {

            // sheetName becomes the file name, as sheetName_MMdd.xlsx, while the sheet itself
            // keeps its default name.
            return writeFile(wb, sheetName, ".xlsx");
        } catch (IOException e) {

            throw new BOSException(e);
        }
    }

    /**
     * Flat variant: one header row whose columns follow fieldList order; otherwise the same flow
     * as the grouped export.
     */
    public String export(List<String> headInfos, DynamicObjectCollection dataRows, List<String> fieldList,
                         IFormView view, DynamicObject currency, String permissionItemId) {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("sheet1");

        initFormat(currency);

        setTable(wb, sheet, headInfos, dataRows, fieldList);
        try {
            FormShowParameter showParameter = view.getFormShowParameter();
            String caption = showParameter.getCaption();
            if (caption == null) {
                caption = ResManager.loadKDString("税务报表-现金流量表", "FormExportUtil_0", "fi-gl-formplugin", new Object[0]);
            }
            String url = this.writeFile(wb, caption);
            DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache();
            Map<String, Object> refEntiryMap = new HashMap(2);
            String tempFileId = url.split("id=")[1];
            refEntiryMap.put("entityNum", showParameter.getFormId());
            refEntiryMap.put("appId", showParameter.getServiceAppId());
            refEntiryMap.put("permissionItemId", permissionItemId);
            distributeCache.put("ReportTempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntiryMap),
                    7200);
            return url;
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Without a currency the defaults are 2 fraction digits and an empty symbol; with one,
     * amtprecision and sign are read from it and set on the format object looked up for the
     * current user id.
     */
    private void initFormat(DynamicObject currency) {
        int amt = 2;
        String sign = "";
        if (currency != null) {
            amt = currency.getInt("amtprecision");
            sign = currency.getString("sign");
        }
        FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        fobj.getCurrencyFormat().setCurrencySymbols(sign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(amt);
    }


    /**
     * Grouped layout: title rows, then two header rows, then detail rows; typeList starts empty
     * and is filled by the header step before the detail step reads it.
     */
    public void setTableByGroups(HSSFWorkbook wb, HSSFSheet sheet, List<String> headInfos,
                                 DynamicObjectCollection dataRows, Map<String, List<String>> fieldMap) {
        List<Map<String, String>> typeList = new ArrayList();

        HSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        int rowIndex = 0;
        int columnsSize = 0;

        // Each group adds its field count and each single field adds one, so {G:[a,b,c], d:null}
        // gives 4 columns for the title merge.
        for (List<String> fieldList : fieldMap.values()) {
            if (fieldList == null || fieldList.isEmpty()) {
                columnsSize++;
            } else {
                columnsSize += fieldList.size();
            }
        }
        // 创建标题行
        rowIndex = createTitleCell(sheet, headInfos, columnsSize, style, rowIndex);

        rowIndex = createHeadCellByGroups(sheet, dataRows, fieldMap, typeList, style, rowIndex);

        // Detail rows start right after the two header rows, at the index the header step
        // returned.
        createDetailRowCell(sheet, dataRows, typeList, style, rowIndex);
    }

    /**
     * fieldList.size() is both the title merge width and the column count, so title width and data
     * width match.
     */
    public void setTable(HSSFWorkbook wb, HSSFSheet sheet, List<String> headInfos, DynamicObjectCollection dataRows,
                         List<String> fieldList) {
        List<Map<String, String>> typeList = new ArrayList();

        HSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        int rowIndex = 0;
        // 创建标题行
        rowIndex = createTitleCell(sheet, headInfos, fieldList.size(), style, rowIndex);

        rowIndex = createHeadCell(sheet, dataRows, fieldList, typeList, style, rowIndex);

        createDetailRowCell(sheet, dataRows, typeList, style, rowIndex);
    }

    /**
     * Row h goes to sheet row rowIndex+h, and column i uses typeList entry i for its field number
     * and kind. FieldProp values are written as strings, BasedataProp values as the referenced
     * object's "name" or "" when it is absent, and AmountProp values as numbers; any other kind
     * writes "".
     */
    private void createDetailRowCell(HSSFSheet sheet, DynamicObjectCollection dataRows, List<Map<String, String>> typeList, HSSFCellStyle style, int rowIndex) {
        for (int h = 0; h < dataRows.size(); h++) {
            HSSFRow createRow = sheet.createRow(h + rowIndex);
            DynamicObject dyn = dataRows.get(h);

            for (int i = 0; i < typeList.size(); i++) {
                String number = typeList.get(i).get("number");
                String type = typeList.get(i).get("type");
                String value = "";
                HSSFCell cell = createRow.createCell(i);
                if (type.equals("FieldProp")) {
                    value = dyn.getString(number);
                } else if (type.equals("BasedataProp")) {
                    DynamicObject dynamicObject = dyn.getDynamicObject(number);
                    value = dynamicObject == null ? "" : dynamicObject.getString("name");
                } else if (type.equals("AmountProp")) {
                    // A zero amount leaves the cell blank but still styled, so 0.00 shows as an
                    // empty cell while 12.50 is written as the number 12.5.
                    double v = dyn.getBigDecimal(number).doubleValue();
                    if (v != 0.0) {
                        cell.setCellValue(dyn.getBigDecimal(number).doubleValue());
                    }
                    cell.setCellStyle(style);
                    // Skips the shared string write below so the numeric value is not overwritten
                    // with "".
                    continue;
                }
                cell.setCellValue(value);
                cell.setCellStyle(style);
            }
        }
    }


    /**
     * Writes two header rows, rowIndex and rowIndex+1, and returns rowIndex+2. For {G:[a,b,c],
     * d:empty} starting at column 0, "G" is merged over columns 0 to 2 of the top row, the display
     * names of a, b and c go in the lower row, d's display name is merged down both rows in column
     * 3, and typeList becomes a, b, c, d.
     */
    private int createHeadCellByGroups(HSSFSheet sheet, DynamicObjectCollection dataRows,
                                       Map<String, List<String>> fieldMap, List<Map<String, String>> typeList,
                                       HSSFCellStyle style, int rowIndex) {

        HSSFRow row = sheet.createRow(rowIndex);
        HSSFRow childRow = sheet.createRow(rowIndex + 1);

        // Field numbers are looked up in the collection's own entity type, so every number in
        // fieldMap must name one of its properties.
        DataEntityPropertyCollection propetyCol = dataRows.getDynamicObjectType().getProperties();

        int colIndex = 0;
        // 创建标题
        for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
            List<String> fieldList = entry.getValue();
            if (fieldList != null && !fieldList.isEmpty()) {

                HSSFCell cell = row.createCell(colIndex);
                cell.setCellValue(entry.getKey());
                cell.setCellStyle(style);

                // A group of n fields (n of 2 or more) merges columns colIndex to colIndex+n-1. For
                // example, 3 fields starting at column 2 merge columns 2 to 4.
                if (fieldList.size() > 1) {
                    CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex, colIndex,
                            colIndex + fieldList.size() - 1);
                    sheet.addMergedRegion(region);
                }

                for (int i = 0; i < fieldList.size(); i++) {
                    String number = fieldList.get(i);
                    createSingleCell(typeList, style, childRow, propetyCol, colIndex + i, number);
                }
                colIndex += fieldList.size();

            } else {
                String columnGroupKey = entry.getKey();
                createSingleCell(typeList, style, row, propetyCol, colIndex, columnGroupKey);

                CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex + 1, colIndex, colIndex);
                sheet.addMergedRegion(region);
                colIndex++;
            }
        }
        // 递增行
        rowIndex += 2;
        return rowIndex;
    }

    /**
     * Looks up the property by number, appends {type, number} to typeList, and writes the
     * property's localized display name into column i of the given row. Callers must pass columns
     * in increasing order, because typeList position is later used as the column index. The
     * AmountProp test comes first, so a property matching several branches is recorded as
     * AmountProp; one matching none gets only a number entry.
     */
    public static void createSingleCell(List<Map<String, String>> typeList, HSSFCellStyle style, HSSFRow row,
                                        DataEntityPropertyCollection propetyCol, int i, String number) {
        DynamicProperty property = (DynamicProperty) propetyCol.get(number);
        Map<String, String> typeMap = new HashMap();
        if ((Object) property instanceof AmountProp) {
            typeMap.put("type", "AmountProp");
        } else if ((Object) property instanceof FieldProp) {
            typeMap.put("type", "FieldProp");
        } else if ((Object) property instanceof BasedataProp) {
            typeMap.put("type", "BasedataProp");
        }
        typeMap.put("number", number);
        typeList.add(typeMap);

        LocaleString name = property.getDisplayName();

        HSSFCell cell = row.createCell(i);
        cell.setCellValue(name.getLocaleValue());
        cell.setCellStyle(style);
    }

    /**
     * Writes one header row, with column i holding fieldList[i]'s display name, and returns
     * rowIndex+1.
     */
    private int createHeadCell(HSSFSheet sheet, DynamicObjectCollection dataRows, List<String> fieldList,
                               List<Map<String, String>> typeList, HSSFCellStyle style, int rowIndex) {

        HSSFRow row = sheet.createRow(rowIndex);

        DataEntityPropertyCollection propetyCol = dataRows.getDynamicObjectType().getProperties();
        for (int i = 0; i < fieldList.size(); i++) {
            String number = fieldList.get(i);
            createSingleCell(typeList, style, row, propetyCol, i, number);
        }
        // 递增行
        rowIndex += 1;
        return rowIndex;
    }


    /**
     * Writes headInfos[0] in column 0 merged across combineSize columns, then puts any remaining
     * entries in the next row shifted one column left. For ["T","Org","Period"] this gives T on
     * row 0, and Org and Period in columns 0 and 1 of row 1, returning 2. A null or empty list
     * writes nothing and returns rowIndex unchanged.
     */
    public static int createTitleCell(HSSFSheet sheet, List<String> headInfos, int combineSize, HSSFCellStyle style,
                                      int rowIndex) {
        if (headInfos != null && headInfos.size() > 0) {
            // 标题行
            HSSFRow titleRow = sheet.createRow(rowIndex);
            HSSFCell titleCell = titleRow.createCell(0);
            titleCell.setCellValue(headInfos.get(0));
            titleCell.setCellStyle(style);
            // The merge is fixed at sheet row 0, the same row the title uses when callers start at
            // rowIndex 0.
            CellRangeAddress region = new CellRangeAddress(0, 0, 0, combineSize - 1);
            sheet.addMergedRegion(region);
            // 换行
            rowIndex++;

            if (headInfos.size() > 1) {
                HSSFRow headRow = sheet.createRow(rowIndex);
                for (int colIdx = 1; colIdx < headInfos.size(); colIdx++) {
                    HSSFCell cell = headRow.createCell(colIdx - 1);
                    cell.setCellValue(headInfos.get(colIdx));
                    cell.setCellStyle(style);
                }
                // 递增行
                rowIndex++;
            }
        }
        return rowIndex;
    }

    /**
     * Serializes the workbook to memory and saves a copy through the temp file cache under
     * getTempFilename's name with a 10000 timeout, returning the cache URL. Both streams are
     * closed in finally whether saving succeeds or throws.
     */
    public String writeFile(HSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheHelper.getTempFileCache().saveAsUrl(this.getTempFilename(formName), inStream, 10000);
            return url;
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Same flow for .xlsx workbooks, with the file name built from formName and the given
     * extension.
     */
    public String writeFile(XSSFWorkbook wb, String formName, String fileType) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheHelper.getTempFileCache().saveAsUrl(this.getTempFilename(formName, fileType), inStream, 10000);
            return url;
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }



    /**
     * Produces formName-<17-digit timestamp>-<user name>.xls, with the timestamp down to
     * milliseconds, which keeps names from the same user apart.
     */
    protected String getTempFilename(String formName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xls";
    }

    /**
     * Each call adds a new style to the workbook, with thin borders on all four sides, a solid
     * fill pattern and the hidden flag off.
     */
    public HSSFCellStyle getCellStyle(HSSFWorkbook wb) {
        HSSFCellStyle numberStyle = wb.createCellStyle();
        numberStyle.setBorderLeft(BorderStyle.THIN);
        numberStyle.setBorderTop(BorderStyle.THIN);
        numberStyle.setBorderRight(BorderStyle.THIN);
        numberStyle.setBorderBottom(BorderStyle.THIN);
        numberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        numberStyle.setHidden(false);
        return numberStyle;
    }

    /**
     * Returns a new style created in the workbook; the borders, fill and centering below are set
     * only when that call returns null.
     */
    public HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        if (headColumnStyle == null) {
            headColumnStyle = wb.createCellStyle();
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
            headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
            headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headColumnStyle.setHidden(false);
        }
        return headColumnStyle;
    }

    /**
     * Writes the values into one row starting at column 0 and returns index+1; an empty list still
     * uses up one empty row.
     */
    private int setHeader(List<String> header, XSSFSheet sheet, int index, XSSFCellStyle style) {
        XSSFRow headerRow = sheet.createRow(index);
        for (int i = 0; i < header.size(); ++i) {
            XSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(header.get(i));
            cell.setCellStyle(style);
        }
        ++index;
        return index;
    }

    /**
     * Writes one row per inner list, and rows may differ in length. An empty rowDatas returns
     * index unchanged.
     */
    private int setRowData(List<List<String>> rowDatas, XSSFSheet sheet, int index, XSSFCellStyle style) {
        for (List<String> rowData : rowDatas) {
            XSSFRow row = sheet.createRow(index);
            for (int i = 0; i < rowData.size(); ++i) {
                XSSFCell cell = row.createCell(i);
                cell.setCellValue(rowData.get(i));
                cell.setCellStyle(style);
            }
            ++index;
        }
        return index;
    }

    /**
     * Writes the template marker in column 0 of row index. The next row holds the instruction in
     * column 0 plus one label per comassist entry, and the method returns index+2.
     */
    private int createTemplateRow(XSSFSheet sheet, int index, List<String> comassist) {
        sheet.createRow(index).createCell(0).setCellValue(ResManager.loadKDString("现金流量初始化 # gl_initcashflow", "FormExportUtil_2",
                "fi-gl-formplugin", new Object[0]));
        ++index;
        sheet.createRow(index).createCell(0).setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "FormExportUtil_3",
                "fi-gl-formplugin", new Object[0]));
        // Counting from 1 makes the label numbers 1-based and puts label i in column 2+i, so two
        // entries fill columns 3 and 4 with numbers 1 and 2.
        for (int i = 1; i <= comassist.size(); i++) {
            sheet.getRow(index).createCell(2 + i).setCellValue(String.format(ResManager.loadKDString("公共维度%1$s对应科目表的公共维度第%2$s行", "FormExportUtil_4",
                    "fi-gl-formplugin", new Object[0]), Integer.valueOf(i), Integer.valueOf(i)));
        }
        ++index;
        return index;
    }

    /**
     * The name carries only month and day as four digits, for example Report_ plus MMdd plus
     * .xlsx, so files from the same form on the same day get the same name.
     */
    protected String getTempFilename(String formName, String fileType) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
        String currDateTime = dateFormat.format(new Date());
        return formName + "_" + currDateTime + fileType;
    }

}
