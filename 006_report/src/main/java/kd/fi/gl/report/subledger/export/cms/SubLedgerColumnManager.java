/*
 * Base for the column managers. Each subclass declares its output fields, its grouping dimensions,
 * when it applies, and the fields its row sources must select. fillRow then routes each row to the
 * fill method for its row type. The selector getters return a new mutable set on every call, so
 * overrides add their own selectors to what super returns. The query context is captured once,
 * when the manager is constructed.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.IColumnManager;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * 明细账引出的一组列：给出列、取数字段，并按行类型（1 期初余额、2 凭证、5 本年累计余额）从取数行填充输出行
 */
public abstract class SubLedgerColumnManager implements IColumnManager {

    /**
     * Read from the query context that is current when the manager is built, and kept for the
     * manager's whole life.
     */
    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

    @Override
    public abstract List<Field> getFields();

    /**
     * 加入本组列中参与分组（维度）的列
     */
    public abstract void addDimensionFields(List<String> theirs);

    public abstract boolean enable(FilterInfo filterInfo);

    public Set<String> getVoucherSelectors() {
        return new HashSet<>();
    }

    public Set<String> getBeginBalSelectors() {
        return new HashSet<>();
    }

    public Set<String> getYearBalSelectors() {
        return new HashSet<>();
    }

    /**
     * Row types other than "1", "2" and "5" are left untouched. A subclass that must fill every
     * row overrides fillRow itself.
     */
    public void fillRow(Row sourceRow, SubLedgerRow newRowToFill) {
        String rowType = newRowToFill.getRowType();
        if ("1".equals(rowType)) {
            fillBeginBalanceRow(sourceRow, newRowToFill);
        } else if ("2".equals(rowType)) {
            fillVoucherRow(sourceRow, newRowToFill);
        } else if ("5".equals(rowType)) {
            fillYearBalanceRow(sourceRow, newRowToFill);
        }
    }

    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }

    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }

    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }
}
