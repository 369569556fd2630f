/*
 * Builds the core columns of the subledger export (org, account, voucher, dates, local debit,
 * credit and end amounts, base currency) and fills them from three kinds of source rows: voucher
 * entries, opening balances and year balances. Each get*Selectors method lists query fields as
 * "path alias" strings, and the matching fill*Row method reads those aliases back from the source
 * row and writes into the target SubLedgerRow by field index, so the alias names in both must stay
 * in step. Local amount fields are chosen through MulCurReportUtil from the "mulcur" filter value
 * read once at construction. Base currency is looked up once per org and cached for the manager's
 * lifetime.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MulCurReportUtil;

public class BaseColumnManager extends SubLedgerColumnManager
{
    /**
     * Org id to base currency id, filled lazily by getBaseCurrency and never cleared, so it holds
     * one entry per distinct org seen.
     */
    private final Map<Long, Long> org2BaseCurrency = new HashMap<>( 8 );

    /**
     * Keyed by org only; the book type comes from the current query context at the time an org is
     * first looked up.
     */
    private Long getBaseCurrency( Row sourceRow )
    {
        return org2BaseCurrency.computeIfAbsent(sourceRow.getLong("org"), (org) -> {
            SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
            Long bookTypeId = context.getBookType();
            // A multi-currency config on the context wins: its currency for this org and book type
            // is used, and only when the config is absent is the base currency read from the org's
            // book in the accounting system.
            return context.getMcConfig().map(configVO -> configVO.getCurrencyId( org, bookTypeId ))
                .orElseGet(() -> {
                    return AccSysUtil.getBookFromAccSys( org, bookTypeId ).getBaseCurrencyId();
                });
        });
    }

    private final String mulCurType;

    public BaseColumnManager()
    {
        // Read once here; every selector method passes it to MulCurReportUtil to pick which local
        // amount columns the query returns.
        mulCurType = context.getFilterInfo().getString("mulcur");
    }

    @Override
    public List<Field> getFields()
    {
        // Column names declared here are the ones the fill methods resolve by getFieldIndex, so
        // renaming one means changing every setValue that uses it.
        List<Field> res = new LinkedList<>();
        res.add( new Field("org", DataType.LongType) );
        res.add( new Field("orgname", DataType.StringType) );
        res.add( new Field("account1", DataType.LongType) );
        res.add( new Field("accountmasterid", DataType.LongType) );
        res.add( new Field("accountnumber", DataType.StringType) );
        res.add( new Field("accountname", DataType.StringType) );
        res.add( new Field("voucherid", DataType.LongType) );
        res.add( new Field("voucherno", DataType.StringType) );
        res.add( new Field("period", DataType.LongType) );
        res.add( new Field("bizdate", DataType.DateType) );
        res.add( new Field("bookeddate", DataType.DateType) );
        res.add( new Field("fentryid", DataType.LongType) );
        res.add( new Field("desc", DataType.StringType) );
        res.add( new Field("debitlocal", DataType.BigDecimalType) );
        res.add(new Field("creditlocal", DataType.BigDecimalType));
        res.add( new Field("assgrp", DataType.LongType) );
        res.add(new Field("dc", DataType.StringType));
        res.add( new Field("endlocal", DataType.BigDecimalType) );
        res.add( new Field("basecurrency", DataType.LongType) );
        res.add( new Field("detailcount", DataType.IntegerType) );
        return res;
    }

    @Override
    public void addDimensionFields( List<String> theirs )
    {
        // Appends to the caller's list rather than returning a new one; the base columns
        // contribute org and account number as dimensions.
        theirs.add("org");
        theirs.add("accountnumber");
    }

    @Override
    public boolean enable( FilterInfo filterInfo )
    {
        // Always on; the filter is ignored.
        return true;
    }

    @Override
    public Set<String> getVoucherSelectors()
    {
        Set<String> sel = new HashSet<>();
        // Each entry is a query path, a space, then the alias the fill method reads, e.g.
        // "entries.account.number accountnumber", and voucher "id" comes back as "voucherid".
        sel.add( String.join("", "id", " ", "voucherid") );
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "period", " ", "period"));
        sel.add(String.join("", "bookeddate", " ", "bookeddate"));
        sel.add(String.join("", "bizdate", " ", "bizdate"));
        sel.add(String.join("", "vouchertype", " ", "vouchertype"));
        sel.add(String.join("", "billno", " ", "billno"));
        sel.add(String.join("", "entries", ".", "id", " ", "fentryid"));
        sel.add(String.join("", "entries", ".", "account", " ", "account"));
        sel.add(String.join("", "entries", ".", "account.number", " ", "accountnumber"));
        sel.add(String.join("", "entries", ".", "account.masterid", " ", "accountmasterid"));
        sel.add(String.join("", "entries", ".", "entrydc", " ", "dc"));
        sel.add(String.join("", "entries", ".", "edescription", " ", "desc"));
        sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));
        // fillVoucherRow reads "debitlocal" and "creditlocal" from the source row, so these must
        // be among the aliases this expression yields.
        sel.add(MulCurReportUtil.getVoucherLocalAmountFields2(mulCurType));
        return sel;
    }

    @Override
    protected void fillVoucherRow( Row sourceRow, SubLedgerRow newRowToFill )
    {
        RowMeta rowMeta = newRowToFill.getRowMeta();

        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"), context.getOrgNameCache().get( org ));

        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        // Number and name come from the context caches keyed by org and account master id, not
        // from the selected accountnumber field.
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"), context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"), context.getAccountNameFromCache(org, acctMID));
        // account1 holds the entry's own account id, while accountmasterid holds the master id
        // used for the lookups above.
        newRowToFill.setValue(rowMeta.getFieldIndex("account1"), sourceRow.getLong("account"));

        newRowToFill.setValue(rowMeta.getFieldIndex("voucherid"), sourceRow.getLong("voucherid"));
        // Voucher number is the voucher type name followed directly by the bill number, e.g. type
        // name "PZ" and bill "0005" give "PZ0005".
        newRowToFill.setValue(rowMeta.getFieldIndex("voucherno"), context.getVchTypeFromCache(sourceRow.getLong("vouchertype")).getString("name") + sourceRow.getString("billno"));
        newRowToFill.setValue(rowMeta.getFieldIndex("period"), sourceRow.getLong("period"));
        newRowToFill.setValue(rowMeta.getFieldIndex("bookeddate"), sourceRow.getDate("bookeddate"));
        newRowToFill.setValue(rowMeta.getFieldIndex("bizdate"), sourceRow.getDate("bizdate"));
        newRowToFill.setValue(rowMeta.getFieldIndex("fentryid"), sourceRow.getLong("fentryid"));
        newRowToFill.setValue(rowMeta.getFieldIndex("desc"), sourceRow.getString("desc"));
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"), sourceRow.getString("dc"));
        newRowToFill.setValue(rowMeta.getFieldIndex("assgrp"), sourceRow.getLong("assgrp"));
        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency( sourceRow ));
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"), sourceRow.getBigDecimal("debitlocal"));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"), sourceRow.getBigDecimal("creditlocal"));
        // Voucher rows carry no running balance here; endlocal starts at zero.
        newRowToFill.setValue(rowMeta.getFieldIndex("endlocal"), BigDecimal.ZERO);
    }

    @Override
    public Set<String> getBeginBalSelectors()
    {
        Set<String> sel = new HashSet<>();
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "account.masterid", " ", "accountmasterid"));
        // Opening balance is selected under the alias "beginlocal", which fillBeginBalanceRow
        // reads when the source has no voucherid column.
        sel.add(MulCurReportUtil.getSingleBalanceLocalField(mulCurType, MCT.BEGIN, "beginlocal","beginlocal"));
        return sel;
    }

    @Override
    protected void fillBeginBalanceRow( Row sourceRow, SubLedgerRow newRowToFill )
    {
        RowMeta rowMeta = newRowToFill.getRowMeta();

        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"), context.getOrgNameCache().get( org ));

        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"), context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"), context.getAccountNameFromCache(org, acctMID));
        // Opening rows take the debit/credit direction from the account's cached setting, since
        // there is no entry to read it from.
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"), context.getAccountDcFromCache(org, acctMID));

        // "period" is not among the opening-balance selectors, so the source row must already
        // carry it.
        Long periodID = sourceRow.getLong("period");
        newRowToFill.setValue(rowMeta.getFieldIndex("period"), periodID);
        // The description is the localized "opening balance" label.
        newRowToFill.setValue(rowMeta.getFieldIndex("desc"), ResManager.loadKDString("期初余额", "AbstractSummaryWorker_0", GLApp.instance.reportModule()));
        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency( sourceRow ));

        // Opening rows put the balance only in endlocal; debit and credit are zero.
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"), BigDecimal.ZERO);

        BigDecimal endLocal;
        // The cast gives access to the source row's meta; passing false makes a missing column
        // return -1 instead of failing, so a voucherid column marks a source built from voucher
        // rows.
        if( ((AbstractRow)sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1)
        {
            // Voucher-derived source: balance is debit minus credit, e.g. debitlocal 500 and
            // creditlocal 200 give 300.
            endLocal = sourceRow.getBigDecimal("debitlocal").subtract(sourceRow.getBigDecimal("creditlocal"));
        }
        else
        {
            // Balance-table source: the opening balance is taken as selected.
            endLocal = sourceRow.getBigDecimal("beginlocal");
        }

        newRowToFill.setValue(rowMeta.getFieldIndex("endlocal"), endLocal);
    }

    @Override
    public Set<String> getYearBalSelectors()
    {
        Set<String> sel = new HashSet<>();
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "account.masterid", " ", "accountmasterid"));
        // Year-to-date totals and the period's own amounts are both selected so fillYearBalanceRow
        // can subtract one from the other.
        sel.add(MulCurReportUtil.getSingleBalanceLocalField(mulCurType, MCT.YEAR_CREDIT, "yearcreditlocal","yearcreditlocal"));
        sel.add(MulCurReportUtil.getSingleBalanceLocalField(mulCurType, MCT.YEAR_DEBIT, "yeardebitlocal","yeardebitlocal"));
        sel.add(MulCurReportUtil.getSingleBalanceLocalField(mulCurType, MCT.CREDIT, "creditlocal","creditlocal"));
        sel.add(MulCurReportUtil.getSingleBalanceLocalField(mulCurType, MCT.DEBIT, "debitlocal","debitlocal"));
        return sel;
    }

    @Override
    protected void fillYearBalanceRow( Row sourceRow, SubLedgerRow newRowToFill )
    {
        RowMeta rowMeta = newRowToFill.getRowMeta();

        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"), context.getOrgNameCache().get( org ));

        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"), context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"), context.getAccountNameFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"), context.getAccountDcFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency( sourceRow ));

        newRowToFill.setValue(rowMeta.getFieldIndex("period"), sourceRow.getLong("period"));

        // Year-to-date minus the period amount gives the amount before this period, e.g.
        // yeardebitlocal 1000 and debitlocal 300 give 700; endlocal is not set on this row.
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"), sourceRow.getBigDecimal("yeardebitlocal").subtract(sourceRow.getBigDecimal("debitlocal")));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"), sourceRow.getBigDecimal("yearcreditlocal").subtract(sourceRow.getBigDecimal("creditlocal")));
    }
}
