// Stand-in for the platform type kd.bos.formula.FormulaEngine: not the real platform, only what the general ledger calls.
package kd.bos.formula;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FormulaEngine {
    /** Evaluates an Excel formula (with or without a leading '=') with POI's formula evaluator. */
    public static Object execExcelFormula(String formula) {
        String f = formula == null ? "" : formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Cell cell = wb.createSheet().createRow(0).createCell(0);
            cell.setCellFormula(f);
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            CellValue v = evaluator.evaluate(cell);
            switch (v.getCellType()) {
                case NUMERIC:
                    return v.getNumberValue();
                case BOOLEAN:
                    return v.getBooleanValue();
                case STRING:
                    return v.getStringValue();
                case ERROR:
                    throw new ArithmeticException("formula error " + v.formatAsString() + ": " + formula);
                default:
                    return null;
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
