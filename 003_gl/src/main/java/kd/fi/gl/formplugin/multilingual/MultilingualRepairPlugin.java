/*
 * Backs a multilingual repair form: toolbar buttons export or back up data for the selected type,
 * the attachment panel collects uploaded file URLs, and the import operation hands the file to a
 * type-specific plugin. The "type" field picks, through MultilingualTypeEnum, a file name, a table
 * and a MultilingualRepairPlugin subclass instance, and that instance's getOutputData or doImport
 * supplies the data. Export lays headers and rows into an .xlsx sheet, stores it in the temp file
 * cache and opens its URL. Backup truncates the type's "_copy" table and then copies every column
 * of the table into it.
 */
package kd.fi.gl.formplugin.multilingual;

import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.FormExportUtil;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MultilingualRepairPlugin extends AbstractFormPlugin implements UploadListener {

    private static Log log = LogFactory.getLog(MultilingualRepairPlugin.class);

    /**
     * Keys of the form's file-name field, attachment panel and toolbar or operation items.
     */
    private static final String Key_FileName = "filename";
    private static final String Key_FilePanel = "filepanel";
    private static final String IMPORTDATA = "importdata";
    private static final String OUTPUTDATA = "outputdata";
    private static final String BACHUPDATA = "backupdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to the toolbar and to uploads in the attachment panel, so itemClick and
        // afterUpload fire.
        addItemClickListeners(new String[]{"toolbarap"});
        AttachmentPanel filePanel = (AttachmentPanel) this.getControl(Key_FilePanel);
        filePanel.addUploadListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The type check runs for every toolbar item, not just the two handled here.
        String type = (String) this.getModel().getValue("type");
        if (StringUtils.isEmpty(type)) {
            throw new KDBizException(ResManager.loadKDString("请选择多语言类型。", "AccMultilingualPlugin_6", "fi-gl-formplugin", new Object[0]));
        }
        String fileName = MultilingualTypeEnum.getFileNameByType(type);
        // The delegate gets no view here, because export only calls its getOutputData.
        MultilingualRepairPlugin clazz = (MultilingualRepairPlugin) MultilingualTypeEnum.getMultilingualTypeClassByType(type);
        if (OUTPUTDATA.equals(key)) {
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("org");
            long accoutTable = (long) this.getModel().getValue("accounttable_id");
            List<Long> orgs = new ArrayList<>(orgCol.size());
            for (DynamicObject org : orgCol) {
                orgs.add(org.getDynamicObject("fbasedataid").getLong("id"));
            }
            String filter = "";
            // With no org or no account table, an empty filter goes to getOutputData. What that
            // returns depends on the subclass.
            if (orgs.isEmpty() || accoutTable == 0) {

            } else {
                // For example, orgs 1 and 2 with table 7 give "forg in (1,2) and faccounttable =
                // 7".
                filter =  "forg in (" + Joiner.on(",").join(orgs) + ") and faccounttable = " + accoutTable;
            }
            MultilingualResultBean resultBean = clazz.getOutputData(filter);
            String url = outputData(fileName, resultBean.getHeadNameList(), resultBean.getDataMap(), resultBean.getLocaleList());
            FormExportUtil util = new FormExportUtil();
            util.openUrl(url, this.getView());
        } else if (BACHUPDATA.equals(key)) {
            String table = MultilingualTypeEnum.getTableByType(type);
            // The backup goes into the table name plus "_copy", e.g. "t_x" gives "t_x_copy". That
            // table must have the same columns.
            String copyTable = table + "_copy";
            List<String> columns = DB.getColumnNames(DBRoute.of("gl"), table);
            // %2$s appears twice, so the insert and select column lists always match, in the
            // source table's column order.
            String copeDataSql = String.format("insert into %1$s (%2$s) select %2$s from %3$s",
                    copyTable, Joiner.on(",").join(columns), table);

            // The truncate runs before the copy, so the backup holds a single snapshot. The two
            // statements run separately, so if the insert fails the copy table stays empty.
            DB.execute(DBRoute.of("gl"), String.format("truncate table %s", copyTable));
            DB.execute(DBRoute.of("gl"), copeDataSql);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Merges the new upload URLs with those already stored ";"-joined in the file-name field.
        // The HashSet drops duplicates but does not keep order.
        List<String> uploadFileUrls = this.getUploadFileUrls(evt);
        String fieldValue = (String) this.getModel().getValue(Key_FileName);
        String[] fieldValues = new String[0];
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(fieldValue)) {
            fieldValues = kd.bos.dataentity.utils.StringUtils.split(fieldValue, ";");
        }
        Set<String> fileUrls = new HashSet<>(uploadFileUrls.size() + fieldValues.length);
        for (String fileUrl : uploadFileUrls) {
            fileUrls.add(fileUrl);
        }
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        fieldValue = kd.bos.dataentity.utils.StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(Key_FileName, fieldValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String key = operateInfo.getOperateKey();
        if (IMPORTDATA.equals(key)) {
            String type = (String) this.getModel().getValue("type");
            if (StringUtils.isEmpty(type)) {
                throw new KDBizException(ResManager.loadKDString("请选择多语言类型。", "AccMultilingualPlugin_6", "fi-gl-formplugin", new Object[0]));
            }
            MultilingualRepairPlugin clazz = (MultilingualRepairPlugin) MultilingualTypeEnum.getMultilingualTypeClassByType(type);
            // The delegate needs this form's view before doImport so that its notifications appear
            // on this form.
            clazz.setView(this.getView());
            String fileNames = (String) this.getModel().getValue(Key_FileName);
            clazz.doImport(fileNames);
        }
    }

    /**
     * 获得上传文件的url列表
     */
    private List<String> getUploadFileUrls(UploadEvent evt) {
        // Each entry in the event's URLs is a map, and its "url" value is the file link.
        List<String> fileUrls = new ArrayList<>(evt.getUrls().length);
        for (Object url : evt.getUrls()) {
            fileUrls.add((String) ((Map) url).get("url"));
        }
        return fileUrls;
    }

    protected MultilingualResultBean getOutputData(String filter){
        return null;
    }

    protected void doImport(String fileNames){

    }

    /**
     * Builds one row for each dataMap entry: the key's cells first, then the cells for each locale
     * in localeList order. A missing locale adds two empty cells, so columns stay aligned with the
     * headers. For example, key ["1","1001"], locales [a,b] and value {a:["N","LN"]} give
     * ["1","1001","N","LN","",""].
     */
    private String outputData(String fileName, List<String> headNameList, Map<List<String>, Map<String, List<String>>> dataMap, List<String> localeList) {
        List<String> headList = new ArrayList<>(headNameList.size());
        for (String name : headNameList) {
            headList.add(name);
        }
        List<List<String>> rowDatas = new ArrayList<>(dataMap.size());
        Iterator<Map.Entry<List<String>, Map<String, List<String>>>> it = dataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<List<String>, Map<String, List<String>>> entry = it.next();
            List<String> dataList = new ArrayList<>(headNameList.size());
            dataList.addAll(entry.getKey());
            Map<String, List<String>> value = entry.getValue();
            for (String localId : localeList) {
                if (value.containsKey(localId)) {
                    dataList.addAll(value.get(localId));
                } else {
                    dataList.add("");
                    dataList.add("");
                }
            }
            rowDatas.add(dataList);
        }
        return export(headList, rowDatas, fileName);
    }

    /**
     * Writes the header at row 0 and the data from row 1, with every cell a centered string. An
     * IOException from writing is rethrown wrapped in BOSException.
     */
    private String export(List<String> header, List<List<String>> rowDatas, String fileName) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        XSSFCellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        int index = 0;
        index = setHeader(header, sheet, index, style);
        index = setRowData(rowDatas, sheet, index, style);
        try {
            return writeFile(wb, fileName, ".xlsx");
        } catch (IOException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Returns the next free row index, which setRowData starts from.
     */
    private int setHeader(List<String> header, XSSFSheet sheet, int index, XSSFCellStyle style) {
        XSSFRow headerRow = sheet.createRow(index);
        for (int i = 0; i < header.size(); i++) {
            XSSFCell cell = headerRow.createCell(i);
            cell.setCellValue(header.get(i));
            cell.setCellStyle(style);
        }
        index++;
        return index;
    }

    private int setRowData(List<List<String>> rowDatas, XSSFSheet sheet, int index, XSSFCellStyle style) {
        for (List<String> rowData : rowDatas) {
            XSSFRow row = sheet.createRow(index);
            for (int i = 0; i < rowData.size(); i++) {
                XSSFCell cell = row.createCell(i);
                cell.setCellValue(rowData.get(i));
                cell.setCellStyle(style);
            }
            index++;
        }
        return index;
    }

    /**
     * Serializes the workbook to bytes and saves it in the temp file cache under a dated name with
     * a timeout argument of 10000. It returns the download URL, and both streams are closed in
     * finally.
     */
    private String writeFile(final XSSFWorkbook wb, String formName, String fileType) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName, fileType), inStream, 10000);
        } finally {

            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private String getTempFilename(String formName, String fileType) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
        String currDateTime = dateFormat.format(new Date());
        return formName + "_" + currDateTime + fileType;
    }

    /**
     * Holds the column positions of one locale taken from the import header. An index that is
     * never set stays 0.
     */
    public static class Local {
        private String localId;
        private int nameIndex;
        private int fullNameIndex;
        public String getLocalId() {
            return localId;
        }

        public void setLocalId(String localId) {
            this.localId = localId;
        }

        public int getNameIndex() {
            return nameIndex;
        }

        public void setNameIndex(int nameIndex) {
            this.nameIndex = nameIndex;
        }

        public int getFullNameIndex() {
            return fullNameIndex;
        }

        public void setFullNameIndex(int fullNameIndex) {
            this.fullNameIndex = fullNameIndex;
        }

    }

}
