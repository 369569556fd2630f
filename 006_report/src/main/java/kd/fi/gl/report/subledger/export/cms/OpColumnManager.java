/*
 * Adds opposite-account columns and a worker that expands each voucher row (rowtype "2") into one
 * row per opposite entry. The worker queries all vouchers of the batch once, indexes their entries
 * by voucher id and entry id, then for every voucher row asks the voucher entity for the opposite
 * entries, sorts them by sequence, copies the row for each and sets the opposite account, its
 * number and name, its assist group and its local amounts. Foreign amounts, when both foreign
 * columns exist, are split by the ratio of opposite to own local amount, with the last entry
 * taking the remainder. Other rows pass through unchanged, and a batch judged too large is
 * returned untouched.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.subledger.OpAccountUtil;
import kd.fi.gl.report.subledger.SubLedgerCollector;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;
import kd.fi.gl.util.MulCurReportUtil;

public class OpColumnManager extends SubLedgerColumnManager
{
    @Override
    public List<Field> getFields()
    {
        List<Field> res = new LinkedList<>();
        res.add( new Field("opaccount", DataType.LongType) );
        res.add( new Field("opacctname", DataType.StringType) );
        res.add( new Field("opassgrp", DataType.LongType) );
        return res;
    }

    @Override
    public void addDimensionFields( List<String> theirs )
    {}

    @Override
    public boolean enable( FilterInfo filterInfo )
    {
        // Same switch as the worker's isEnable.
        return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
    }

    public static class OpVoucherWorker extends AbstractWorker<SubLedgerRow,SubLedgerRow>
    {
        /**
         * Instance fields that are not cleared between process calls, so entries from earlier
         * batches stay indexed.
         */
        private final Map<Long, SubLedgerCollector.VoucherEntity> vchIDIndexMap = new HashMap<>();
        private final Map<Long, SubLedgerCollector.VoucherEntry> entryIDIndexMap = new HashMap<>();

        private final SubLedgerQueryContext context;
        private final RowMeta rowMeta;
        private final int dcIndex;

        private final int orgIndex;
        private final int opAccountNameIndex;
        private final int opAccountIndex;
        private final int opAssgrpIndex;

        private final int creditLocalIndex;
        private final int debitLocalIndex;
        private final int creditForIndex;
        private final int debitForIndex;

        /**
         * Indices are resolved once against the context row meta; lookups passed false yield -1
         * when the column is absent, and the foreign-amount split below is skipped if either
         * foreign index is -1.
         */
        public OpVoucherWorker()
        {
            context  = SubLedgerQueryContext.getCurrent();
            rowMeta = context.getRowMeta();
            dcIndex = rowMeta.getFieldIndex("dc");
            orgIndex = rowMeta.getFieldIndex("org");
            opAccountNameIndex = rowMeta.getFieldIndex("opacctname", false);
            opAccountIndex = rowMeta.getFieldIndex("opaccount", false);
            opAssgrpIndex = rowMeta.getFieldIndex("opassgrp", false);
            creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
            debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
            creditForIndex = rowMeta.getFieldIndex("creditfor", false);
            debitForIndex = rowMeta.getFieldIndex("debitfor", false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public List<SubLedgerRow> process(List<SubLedgerRow> dataEntry) {
            super.process(dataEntry);
            // Voucher ids of voucher rows only; a voucher with several entries appears once per
            // row.
            List<Long> vchIDs = dataEntry.stream()
                .filter( dataRow -> "2".equals(dataRow.getString("rowtype")) )
                .map(dataRow -> dataRow.getLong("voucherid"))
                .collect( Collectors.toList());

            // Above the size limit the rows are returned without opposite-account expansion.
            if( OpAccountUtil.checkIsLargeVoucher( vchIDs ) )
                //凭证数太多时，不进行对方科目过滤
                return dataEntry;

            String mulCurType = context.getFilterInfo().getString("mulcur");
            // The loop reads columns by position (0 id, 1 account master id, 2 seq, 3 assist
            // group, 4 direction, 5 debit local, 6 credit local), so this field order must be kept
            // after the multi-currency replacement.
            try (DataSet vouSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher",
                    MulCurReportUtil.replaceVchLocalAmountFields("id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.id fentryid",
                            mulCurType),
                    new QFilter("id", "in", vchIDs).toArray(), null)) {
                for (Row row : vouSet) {
                    Long vouId = row.getLong(0);
                    Long accId = row.getLong(1);
                    Integer seq = row.getInteger(2);
                    Long assgrpId = row.getLong(3);
                    String dc = row.getString(4);
                    Long entryID = row.getLong( "fentryid" );
                    // Signed entry amount, debit minus credit, e.g. debit 0 and credit 80 give
                    // -80.
                    BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
                    SubLedgerCollector.VoucherEntry entry = new SubLedgerCollector.VoucherEntry(seq, accId, assgrpId, dc, value);

                    // Entries are grouped under their voucher so getOpAccountList can see every
                    // other entry of the same voucher.
                    vchIDIndexMap.computeIfAbsent( vouId, k -> new SubLedgerCollector.VoucherEntity( vouId ) ).add(
                        entry );
                    entryIDIndexMap.put( entryID, entry );
                }
            }

            List<SubLedgerRow> res = new LinkedList<>();
            dataEntry.forEach( dataRow -> {
                // Rows other than voucher rows are kept as they are.
                if( !"2".equals(dataRow.getString("rowtype")) )
                {
                    res.add( dataRow );
                }
                else
                {
                    Long vchID = dataRow.getLong( "voucherid" );
                    Long vchEntryID = dataRow.getLong( "fentryid" );
                    SubLedgerCollector.VoucherEntity voucherEntity = vchIDIndexMap.get( vchID );
                    SubLedgerCollector.VoucherEntry vchEntry = entryIDIndexMap.get( vchEntryID );

                    // Sorting by sequence puts the highest-sequence entry last; that entry absorbs
                    // the foreign rounding remainder. An empty list adds no row, so the voucher
                    // row is dropped from the result.
                    List<SubLedgerCollector.VoucherEntry> opAccountList = voucherEntity.getOpAccountList( vchEntry );
                    opAccountList.sort( Comparator.comparingInt(
                        SubLedgerCollector.VoucherEntry::getSeq ) );

                    SubLedgerCollector.VoucherEntry lastEntry = opAccountList.size() > 0 ? opAccountList.get(
                        opAccountList.size() - 1 ) : null;

                    //多币别对方金额
                    BigDecimal forAmountSummary = BigDecimal.ZERO;
                    for( SubLedgerCollector.VoucherEntry opAccountEntry : opAccountList )
                    {
                        boolean isLastOne = opAccountEntry.equals( lastEntry );

                        // Each opposite entry gets its own copy of the original row, which keeps
                        // its direction and foreign amounts for the split.
                        SubLedgerRow opAccountRow = dataRow.copy();

                        Long orgID = dataRow.getLong( orgIndex );
                        Long acctMID = opAccountEntry.getAccountId();
                        opAccountRow.setValue( opAccountIndex, acctMID );
                        opAccountRow.setValue( opAccountNameIndex,
                            context.getAccountNumberFromCache( orgID, acctMID ) + " "
                                + context.getAccountNameFromCache( orgID, acctMID ) );
                        opAccountRow.setValue( opAssgrpIndex, opAccountEntry.getAssgrpId() );

                        // Local amounts on the copy are replaced by the opposite entry's local
                        // amounts.
                        opAccountRow.setValue(creditLocalIndex, opAccountEntry.getOpCreditLocal() );
                        opAccountRow.setValue(debitLocalIndex, opAccountEntry.getOpDebitLocal() );

                        if( creditForIndex != -1 && debitForIndex != -1 )
                        {
                            // Direction "1" splits the debit foreign amount; any other value
                            // splits the credit foreign amount.
                            if( "1".equals( dataRow.get( "dc" )) )
                            {
                                BigDecimal forAmount = dataRow.getBigDecimal( "debitfor" );
                                BigDecimal opFor = null;
                                if( isLastOne )
                                {
                                    // The last entry takes what is left, e.g. debitfor 100 split
                                    // over opposite locals 150.00 and 50.00 of a 200.00 total: the
                                    // first gets 100 x 0.75 = 75, the last gets 100 - 75 = 25.
                                    opFor = forAmount.subtract( forAmountSummary );
                                }
                                else
                                {
                                    BigDecimal local = dataRow.getBigDecimal("debitlocal");
                                    BigDecimal opLocal = opAccountEntry.getOpDebitLocal();
                                    //按对方本位币金额占比分摊原币金额，最后一条取剩余金额，保证合计等于原币金额
                                    BigDecimal rate =
                                        local.compareTo( BigDecimal.ZERO ) == 0 ? null : opLocal.divide( local, RoundingMode.CEILING);
                                    opFor = rate == null ? BigDecimal.ZERO : forAmount.multiply(rate);
                                    // Running total of shares handed out so far, subtracted by the
                                    // last entry.
                                    forAmountSummary = forAmountSummary.add( opFor );
                                }

                                opAccountRow.setValue(debitForIndex, opFor );
                                opAccountRow.setValue(creditForIndex, BigDecimal.ZERO );
                            }
                            else
                            {
                                BigDecimal forAmount = dataRow.getBigDecimal( "creditfor" );
                                //末尾分录减少精度损耗
                                BigDecimal opFor = null;
                                if( isLastOne )
                                {
                                    // Same remainder rule as the debit side, using creditfor.
                                    opFor = forAmount.subtract( forAmountSummary );
                                }
                                else
                                {
                                    BigDecimal local = dataRow.getBigDecimal("creditlocal");
                                    BigDecimal opLocal = opAccountEntry.getOpCreditLocal();

                                    // Same ratio as the debit side, using creditlocal and the
                                    // opposite credit local amount.
                                    BigDecimal rate =
                                        local.compareTo( BigDecimal.ZERO ) == 0 ? null : opLocal.divide( local, RoundingMode.CEILING);
                                    opFor = rate == null ? BigDecimal.ZERO : forAmount.multiply(rate);
                                    forAmountSummary = forAmountSummary.add( opFor );
                                }

                                opAccountRow.setValue(debitForIndex, BigDecimal.ZERO );
                                opAccountRow.setValue(creditForIndex, opFor );
                            }
                        }

                        res.add( opAccountRow );
                    }
                }
            } );

            return res;
        }

        @Override
        public boolean isEnable()
        {
            // Runs only when the state chart asks to show opposite accounts.
            return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
        }
    }

}
