/*
 * Opens a workbook from a stream according to the file extension and reads one column range as
 * display text, using 1-based sheet, column and row numbers throughout.
 */
package kd.fi.gl.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 读取 Excel 取数：页签、列、行号都从 1 开始，列可用字母（A、B…AA）表示
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * .xls 按旧格式读取，其余按 .xlsx 读取
     */
    public static Workbook readExcel(String url, InputStream in) {
        // A null url counts as no extension and is read as .xlsx; the extension check ignores
        // case.
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        try {
            if (lower.endsWith(".xls")) {
                return new HSSFWorkbook(in);
            }
            return new XSSFWorkbook(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 列字母转列号：A → 1，Z → 26，AA → 27
     */
    public static int excelColStrToNum(String column) {
        int num = 0;
        for (char c : column.trim().toUpperCase(Locale.ROOT).toCharArray()) {
            // Base 26 with no zero digit. Example: AB gives 0*26+1 = 1, then 1*26+2 = 28. Input is
            // trimmed and upper-cased first, and an empty string gives 0.
            num = num * 26 + (c - 'A' + 1);
        }
        return num;
    }

    /**
     * 读取某页签某列 startRow 到 endRow 的单元格文本（空单元格为空串）
     */
    public static List<String> getColumnSet(Workbook book, int page, int column, int startRow, int endRow) {
        // Page values below 1 read the first sheet.
        Sheet sheet = book.getSheetAt(Math.max(page, 1) - 1);
        DataFormatter formatter = new DataFormatter();
        List<String> values = new ArrayList<>(Math.max(endRow - startRow + 1, 0));
        // endRow below startRow yields an empty list; otherwise one string per row, in row order.
        for (int r = startRow; r <= endRow; r++) {
            Row row = sheet.getRow(r - 1);
            // Missing rows and missing cells both give an empty string, so each requested row adds
            // exactly one entry.
            Cell cell = row == null ? null : row.getCell(column - 1);
            // DataFormatter returns the text as Excel displays it, so numbers and dates keep their
            // cell formatting.
            values.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
        }
        return values;
    }
}
