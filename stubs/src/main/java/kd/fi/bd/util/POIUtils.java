// Stand-in for the platform type kd.fi.bd.util.POIUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.fi.bd.vo.CashflowItemOrgVo;

/** Excel result files; a download url is a file url of the saved workbook. */
public class POIUtils {
    private static void row(Sheet sheet, int index, List<String> values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.size(); i++) {
            row.createCell(i).setCellValue(values.get(i) == null ? "" : values.get(i));
        }
    }

    public static Workbook fillCashflowItemResultWorkbook(List<TaskExecutionResult<CashflowItemOrgVo>> results) {
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("result");
        row(sheet, 0, java.util.Arrays.asList("org", "item", "status", "message"));
        int i = 1;
        for (TaskExecutionResult<CashflowItemOrgVo> r : results) {
            CashflowItemOrgVo d = r.getData();
            List<String> values = new ArrayList<>();
            values.add(d == null ? null : (d.getOrgName() != null ? d.getOrgName() : String.valueOf(d.getOrgId())));
            values.add(d == null ? null : d.getItemNumber());
            values.add(String.valueOf(r.getStatus()));
            values.add(r.getFailedMsg() != null ? r.getFailedMsg() : r.getMsg());
            row(sheet, i++, values);
        }
        return wb;
    }

    public static Workbook fillMulCurVerifyResultWorkbook(List<Map<String, String>> details) {
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("result");
        List<String> header = new ArrayList<>();
        details.forEach(d -> d.keySet().stream().filter(k -> !header.contains(k)).forEach(header::add));
        row(sheet, 0, header);
        int i = 1;
        for (Map<String, String> d : details) {
            List<String> values = new ArrayList<>();
            header.forEach(h -> values.add(d.get(h)));
            row(sheet, i++, values);
        }
        return wb;
    }

    public static String generateFileName(String baseName) {
        return baseName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }

    private static String save(Workbook wb, String fileName, String path) {
        try {
            File tmp = new File(System.getProperty("java.io.tmpdir"));
            File file = path == null ? new File(new File(tmp, "fi-bd-export"), fileName) : new File(tmp, path); // a path names the file
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            return file.toURI().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getDownloadUrl(Workbook wb, String fileName) {
        return save(wb, fileName, null);
    }

    public static String getAttachmentDownloadUrl(SXSSFWorkbook wb, String fileName, String path) {
        return save(wb, fileName, path);
    }
}
