/*
 * Adds the voucher entry's own business date to the query and, when the state chart says it is
 * bound, lets it replace the voucher-level business date on voucher rows. The entry date is
 * selected as "ebizdate" and written into the "bizdate" column after the parent's fill.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class EntryBizDateColumn extends SubLedgerColumnManager
{
    @Override
    public List<Field> getFields()
    {
        List<Field> res = new LinkedList<>();
        // Declared as a column, but fillVoucherRow writes the entry date into "bizdate" rather
        // than here.
        res.add( new Field("ebizdate", DataType.DateType) );
        return res;
    }

    @Override
    public void addDimensionFields( List<String> theirs )
    {}

    @Override
    public Set<String> getVoucherSelectors()
    {
        Set<String> res = super.getVoucherSelectors();
        res.add(String.join("", "entries", ".", "ebizdate", " ", "ebizdate"));
        return res;
    }

    @Override
    protected void fillVoucherRow( Row sourceRow, SubLedgerRow newRowToFill )
    {
        super.fillVoucherRow( sourceRow, newRowToFill );

        RowMeta rowMeta = newRowToFill.getRowMeta();

        Date date = sourceRow.getDate("ebizdate");
        // When the entry has no date of its own, bizdate keeps whatever the parent's fill wrote.
        if( date != null )
        {
            newRowToFill.setValue(rowMeta.getFieldIndex("bizdate"), date);
        }
    }

    @Override
    public boolean enable( FilterInfo filterInfo )
    {
        return SubLedgerQueryContext.getCurrent().getStateChart().isBindEntryBizDate();
    }
}
