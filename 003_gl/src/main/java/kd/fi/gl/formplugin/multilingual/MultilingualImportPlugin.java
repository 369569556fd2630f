/*
 * Imports one uploaded .xlsx file by reading the first sheet of the workbook and turning its rows
 * into per-locale name records, which go to insertInfoToDB. The header row is read first: the
 * subclass predicates isFiledIndex and isFiledNumIndex pick the ID and number columns, and headers
 * containing "&" are grouped by their suffix into Local entries that hold a name column and a
 * long-name column. Each data row then yields one setInfo result for each locale that has a
 * non-blank name or long name. The four hooks at the end are empty or return false or null here,
 * so subclasses supply the real behavior.
 */
package kd.fi.gl.formplugin.multilingual;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.GLUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class MultilingualImportPlugin extends MultilingualRepairPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(MultilingualImportPlugin.class);

    /**
     * 导入实现
     */
    @Override
    protected void doImport(String fileNames) {
        if (StringUtils.isEmpty(fileNames)) {
            getView().showTipNotification(ResManager.loadKDString("请先上传需要导入的模板文件(*.xlsx)。", "AccMultilingualImortPlugin_3", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // afterUpload joins file URLs with ";", so a second upload makes this check reject the
        // import.
        if (fileNames.split(";").length > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能操作一份文件。", "AccMultilingualImortPlugin_4", "fi-gl-formplugin", new Object[0]));
            return;
        }
        List<Object> list = new ArrayList<>();
        // 解析資料
        log.info("MultilingualRepairPlugin import begin:");
        try {
            Workbook wb = getWorkbook(fileNames);
            if (wb == null) {
                getView().showTipNotification(ResManager.loadKDString("文件格式不正确。", "AccMultilingualImortPlugin_5", "fi-gl-formplugin", new Object[0]));
                return;
            }
            Sheet sheet = wb.getSheetAt(0);
            //数据行
            int firstRowIndex = sheet.getFirstRowNum() + 1;
            int lastRowIndex = sheet.getLastRowNum();
            Map<String, Local> localeMap = new HashMap<>();
            Row firstRow = sheet.getRow(sheet.getFirstRowNum());
            // Both indexes default to 0. If no header matches the predicates, column 0 is read for
            // both the ID and the number.
            int accIndex = 0;
            int accNumberIndex = 0;
            if (firstRow != null) {
                int firstCell = firstRow.getFirstCellNum();
                int lastCell = firstRow.getLastCellNum();
                for (int i = firstCell; i < lastCell; i++) {
                    //标题
                    String value = getCell(firstRow.getCell(i));
                    if (isFiledIndex(value)) {
                        accIndex = i;
                    } else if (isFiledNumIndex(value)) {
                        accNumberIndex = i;
                    }
                    // A header such as "Name&xx" maps to the locale key "xx". Only the first "&"
                    // splits, so any later "&" stays in the key.
                    if (value.contains("&")) {
                        int localeIndex = value.indexOf("&");
                        String localeValue = value.substring(localeIndex + 1);
                        // A repeated header of the same kind for one locale overwrites the earlier
                        // column index.
                        if (localeMap.containsKey(localeValue)) {
                            if (value.contains(ResManager.loadKDString("长名称", "AccMultilingualImortPlugin_2", "fi-gl-formplugin", new Object[0]))) {
                                localeMap.get(localeValue).setFullNameIndex(i);
                            } else {
                                localeMap.get(localeValue).setNameIndex(i);
                            }
                        } else {
                            Local local = new Local();
                            local.setLocalId(localeValue);
                            if (value.contains(ResManager.loadKDString("长名称", "AccMultilingualImortPlugin_2", "fi-gl-formplugin", new Object[0]))) {
                                local.setFullNameIndex(i);
                            } else {
                                local.setNameIndex(i);
                            }
                            localeMap.put(localeValue, local);
                        }
                    }
                }
            }

            log.info("MultilingualRepairPlugin import begin localeMap:{}", localeMap);

            // getLastRowNum is a zero-based index, so the bound is inclusive.
            for (int rIndex = firstRowIndex; rIndex <= lastRowIndex; rIndex++) {
                Row row = sheet.getRow(rIndex);
                if (row != null) {
                    String id = "";
                    String number = "";
                    // Rows that lack an ID cell or a number cell are skipped silently.
                    if (row.getCell(accIndex) == null || row.getCell(accNumberIndex) == null) {
                        continue;
                    }
                    // getStringCellValue throws on a numeric cell. The catch below then aborts the
                    // whole import.
                    id = row.getCell(accIndex).getStringCellValue();
                    number = row.getCell(accNumberIndex).getStringCellValue();
                    Iterator<Map.Entry<String, Local>> it = localeMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Local> entry = it.next();
                        Local local = entry.getValue();
                        if (local != null) {
                            // When both the name cell and the long-name cell are blank, the locale
                            // adds nothing for this row. Otherwise it adds one record per locale.
                            if (StringUtils.isBlank(row.getCell(local.getNameIndex())) && StringUtils.isBlank(row.getCell(local.getFullNameIndex()))) {
                            } else {
                                // A non-numeric ID throws NumberFormatException. The import is
                                // then reported as a bad format and nothing is inserted.
                                Object info = setInfo(Long.parseLong(id), number, row, local);
                                list.add(info);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and reported to the user; nothing is written.
            log.error(GLUtil.printError(e));
            getView().showTipNotification(ResManager.loadKDString("文件格式不正确。", "AccMultilingualImortPlugin_5", "fi-gl-formplugin", new Object[0]));
            return;
        }
        log.info("MultilingualRepairPlugin insert Data begin,size ：" + list.size());
        // Records reach insertInfoToDB only after the whole sheet has parsed without error.
        insertInfoToDB(list);
    }

    /**
     * Reads the upload URL's query string into key/value pairs and fetches the file content from
     * the temp file cache by its "configKey" and "id". A URL with no query, a parameter without
     * "=", or a failed fetch is logged and returns null.
     */
    public static Workbook getWorkbook(String fileUrl) throws Exception {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content zipContent = null;
        try {
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
            for (String queryParam : queryParams)
            {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            zipContent = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        } catch (Exception exp) {
            log.error(exp);
            return null;
        }
        Workbook workbook;
        try (InputStream inStream = zipContent.getInputStream();
             Workbook wb = WorkbookFactory.create(inStream)) {
            workbook = wb;
        }
        return workbook;
    }

    /**
     * Turns a cell into text. Numbers are formatted with pattern "#", so 1001.0 gives "1001" and
     * 12.6 rounds to "13". A formula cell returns its formula text, not its value. Blank and error
     * cells give "".
     */
    protected String getCell(Cell cell) {
        String cellValue = "";
        DecimalFormat df = new DecimalFormat("#");
        switch (cell.getCellType()) {
            case STRING:
                cellValue = cell.getRichStringCellValue().getString().trim();
                break;
            case NUMERIC:
                cellValue = df.format(cell.getNumericCellValue());
                break;
            case BOOLEAN:
                cellValue = String.valueOf(cell.getBooleanCellValue()).trim();
                break;
            case FORMULA:
                cellValue = cell.getCellFormula();
                break;
            default:
                cellValue = "";
        }
        return cellValue;
    }

    /**
     * Builds the file name as the form name, "_", the month and day as four digits, then the file
     * type, e.g. "acct_MMdd.xlsx".
     */
    protected String getTempFilename(String formName, String fileType) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
        String currDateTime = dateFormat.format(new Date());
        return formName + "_" + currDateTime + fileType;
    }

    /**
     * A no-op here. Subclasses write the parsed records.
     */
    protected void insertInfoToDB(List<Object> list) {
    }

    /**
     * Returns false here, so without an override the ID column stays at index 0.
     */
    protected boolean isFiledIndex(String value) {
        return false;
    }

    protected boolean isFiledNumIndex(String value) {
        return false;
    }

    /**
     * Returns null here. doImport adds whatever the subclass returns, one entry per row and
     * locale.
     */
    protected Object setInfo(Long id, String number, Row row, Local local) {
        return null;
    }

}
