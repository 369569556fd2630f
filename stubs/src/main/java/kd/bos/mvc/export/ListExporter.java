// Stand-in for the platform type kd.bos.mvc.export.ListExporter: not the real platform, only what the general ledger calls.
package kd.bos.mvc.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.KeyValue;

/** Writes an entry's rows to an Excel file; flush keeps it in the temp-file cache and gives its download url. */
public class ListExporter {
    private final String entryKey;
    private final List<KeyValue> captions;
    private final List<Object[]> lines = new ArrayList<>();

    public ListExporter(String entryKey, List<KeyValue> captions) {
        this.entryKey = entryKey;
        this.captions = captions == null ? new ArrayList<>() : captions;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void writeLine(List<Object> values, int rowIndex) {
        lines.add(new Object[] {rowIndex, new ArrayList<>(values)});
    }

    public int getLineCount() {
        return lines.size();
    }

    @SuppressWarnings("unchecked")
    public String flush(Object entityType, String fileName) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(entryKey == null ? "sheet1" : entryKey);
            Row head = sheet.createRow(0);
            for (int i = 0; i < captions.size(); i++) {
                Object caption = captions.get(i).getValue(); // a caption, or a KeyValue of the caption and its format
                head.createCell(i).setCellValue(caption instanceof KeyValue ? ((KeyValue) caption).getKey() : String.valueOf(caption));
            }
            int r = 1;
            for (Object[] line : lines) {
                Row row = sheet.createRow(r++);
                List<Object> values = (List<Object>) line[1];
                for (int i = 0; i < values.size(); i++) {
                    Object v = values.get(i);
                    if (v instanceof Number) {
                        row.createCell(i).setCellValue(((Number) v).doubleValue());
                    } else if (v instanceof java.util.Date) {
                        row.createCell(i).setCellValue(new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v));
                    } else {
                        row.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl((fileName == null ? "export" : fileName) + ".xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            throw new IllegalStateException("export failed: " + e.getMessage(), e);
        }
    }
}
