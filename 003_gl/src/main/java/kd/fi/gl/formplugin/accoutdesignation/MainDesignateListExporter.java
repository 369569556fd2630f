/*
 * Builds an in-memory XLSX sheet in three steps: the constructor lays out the two-row header,
 * callers add data rows with writeLine, and flush saves the bytes to the temporary file cache.
 * Debit columns start at 0 and credit columns start right after the last debit caption, so callers
 * must pass the matching start column to writeLine.
 */
package kd.fi.gl.formplugin.accoutdesignation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.KDBizException;
import kd.fi.gl.cache.CacheHelper;

/**
 * Writes the debit and credit entries of a T-account designation side by side into a workbook:
 * row 0 names the two entries, row 1 holds the column captions, data rows follow.
 */
public class MainDesignateListExporter {

    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private final Sheet sheet;

    public MainDesignateListExporter(String debitEntry, String creditEntry, List<KeyValue> debitCaptions,
            List<KeyValue> creditCaptions) {
        this.sheet = workbook.createSheet(debitEntry + "_" + creditEntry);
        Row titleRow = sheet.createRow(0);
        Row captionRow = sheet.createRow(1);
        int col = writeHead(titleRow, captionRow, 0,
                ResManager.loadKDString("借方", "MainDesignateListExporter_0", "fi-gl-formplugin"), debitCaptions);
        // The credit heading starts where the debit captions ended: with three debit captions, the
        // credit title sits at column 3.
        writeHead(titleRow, captionRow, col,
                ResManager.loadKDString("贷方", "MainDesignateListExporter_1", "fi-gl-formplugin"), creditCaptions);
    }

    private int writeHead(Row titleRow, Row captionRow, int startCol, String title, List<KeyValue> captions) {
        titleRow.createCell(startCol).setCellValue(title);
        int col = startCol;
        for (KeyValue caption : captions) {
            Object value = caption.getValue();
            // A caption whose value is null falls back to its key as the header text.
            captionRow.createCell(col++).setCellValue(value == null ? caption.getKey() : value.toString());
        }
        // Only a heading spanning two or more captions is merged across row 0; with one caption or
        // none, the title stays in its single cell.
        if (col - startCol > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, startCol, col - 1));
        }
        // The returned column is one past the last caption, which is where the next block starts.
        return col;
    }

    /**
     * Writes the values into row rowIndex from column startCol on; empty values leave their cell
     * empty.
     */
    public void writeLine(List<Object> values, int rowIndex, int startCol) {
        // An existing row is reused, so debit and credit values for the same row index land in one
        // row.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        int col = startCol;
        for (Object value : values) {
            Cell cell = row.createCell(col++);
            // Numbers are stored as doubles, so BigDecimal values with more precision than a
            // double are rounded in the cell.
            if (value instanceof BigDecimal) {
                cell.setCellValue(((BigDecimal) value).doubleValue());
            } else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value != null) {
                cell.setCellValue(value.toString());
            }
        }
    }

    /**
     * Saves the workbook as a temporary file kept for timeoutSeconds and returns its download URL.
     */
    public String flush(String fileName, int timeoutSeconds) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // flush must be the last call, because the workbook is closed once it has been
            // written.
            workbook.close();
            return CacheHelper.getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), timeoutSeconds);
        } catch (IOException e) {
            // An IOException is rethrown as a KDBizException that carries only its message.
            throw new KDBizException(e.getMessage());
        }
    }
}
