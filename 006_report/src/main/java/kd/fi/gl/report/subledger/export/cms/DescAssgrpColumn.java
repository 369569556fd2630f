/*
 * Adds the voucher entry's description assist-group id and description flex id as two long
 * columns, active only when the state chart reports the description assist group as bound. The
 * voucher selectors and the voucher row fill both extend the parent's versions with these two
 * fields.
 */
package kd.fi.gl.report.subledger.export.cms;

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

public class DescAssgrpColumn extends SubLedgerColumnManager
{
    @Override
    public List<Field> getFields()
    {
        List<Field> res = new LinkedList<>();
        res.add( new Field("descassgrp", DataType.LongType) );
        res.add( new Field("descflexes", DataType.LongType) );
        return res;
    }

    @Override
    public void addDimensionFields( List<String> theirs )
    {}

    @Override
    public Set<String> getVoucherSelectors()
    {
        // Starts from the parent's selector set and adds to it, so the parent's fields stay in the
        // query.
        Set<String> res = super.getVoucherSelectors();
        res.add(String.join("", "entries", ".", "descassgrp", " ", "descassgrp"));
        res.add(String.join("", "entries", ".", "descflexes", " ", "descflexes"));
        return res;
    }

    @Override
    protected void fillVoucherRow( Row sourceRow, SubLedgerRow newRowToFill )
    {
        // The parent fills first; only the two extra columns are written here, under the same
        // aliases the selectors added.
        super.fillVoucherRow( sourceRow, newRowToFill );

        RowMeta rowMeta = newRowToFill.getRowMeta();

        newRowToFill.setValue(rowMeta.getFieldIndex("descassgrp"), sourceRow.getLong("descassgrp"));
        newRowToFill.setValue(rowMeta.getFieldIndex("descflexes"), sourceRow.getLong("descflexes"));
    }

    @Override
    public boolean enable( FilterInfo filterInfo )
    {
        // Active only when the state chart says the description assist group is bound.
        return SubLedgerQueryContext.getCurrent().getStateChart().isBindDescAssgrp();
    }
}
