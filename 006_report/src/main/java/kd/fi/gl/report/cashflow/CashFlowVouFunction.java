/*
 * Turns each voucher entry row into cash flow report rows and cash account balance rows. The
 * constructor resolves column positions once in the input row, the cash-flow output row and the
 * account output row, and picks the profit cash flow item. output then emits up to three cash-flow
 * rows per input row through the collector: main item, supplementary item, and profit item for
 * profit-and-loss accounts. For cash, bank or cash-equivalent accounts it also writes one balance
 * row into the collector's account sum schema. Amounts are placed by booking date relative to the
 * query's begin and end dates.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;

public class CashFlowVouFunction implements OutPutFunction {

    private static final Log logger = LogFactory.getLog(CashFlowVouFunction.class);

    /**
     * Positions of voucher columns in the input row; the org position is -1 when the input has no
     * org column.
     */
    private int accountIndex, bookeddateIndex, orgIdex;
    private int debitlocalIndex,creditlocalIndex;
    private int maincfitemIndex,maincfassgrpIndex,maincfamountIndex,suppcfitemIndex,suppcfamountIndex;
    /**
     * Positions in the cash-flow output row; org and assgrp are checked for -1 before they are
     * written.
     */
    private int opAmountIndex,opYearAmountIndex,opCFIndex,opOrgIndex,opAssgrpIndex;
    private Date dateBegin,dateEnd;
    private Map<Object, TreeNode> cfItemIdMap;
    private RowMeta outPutRowMeta;
    /**
     * Master id of the cash flow item flagged isprefit; 0 when none is flagged, which turns off
     * the profit output.
     */
    private long profitCF;
    /**
     * Assist groups allowed for main cash flow items; null means no filtering.
     */
    private Set<Long> assgrpIds;



    /**
     * Positions and width of the account balance row built for cash, bank and cash-equivalent
     * accounts.
     */
    private int opBBeginlocalIndex,opBEndlocalIndex,opBYearlocalIndex;
    private int opBIscashIndex,opBIsbankIndex,opBIscasheqIndex;
    private int opAccCount;

    /**
     * Maps an input column position to an output column position for each common assist key,
     * copied into both kinds of output rows.
     */
    private Map<Integer,Integer> comassistIndex = new HashMap<>(2);

    /**
     * Requires param.getParam() to be a CashFlowQueryParam; the input meta describes voucher rows
     * and the account meta the balance rows.
     */
    public CashFlowVouFunction(RowMeta inputRowMeta, CollectorParam param,
                               Map<Object, TreeNode> cfItemIdMap,
                               Set<Long> assgrpIds,
                               RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        this.assgrpIds = assgrpIds;

        this.dateBegin = qpRpt.getDateBegin();
        this.dateEnd = qpRpt.getDateEnd();
        this.cfItemIdMap = cfItemIdMap;
        this.outPutRowMeta = param.getRowMeta();

        this.opAmountIndex = outPutRowMeta.getFieldIndex("amount", false);
        this.opYearAmountIndex = outPutRowMeta.getFieldIndex("yearamount", false);
        this.opCFIndex = outPutRowMeta.getFieldIndex("cfitem", false);
        this.opOrgIndex = outPutRowMeta.getFieldIndex("orgid", false);
        this.opAssgrpIndex = outPutRowMeta.getFieldIndex("assgrp", false);

        this.accountIndex = inputRowMeta.getFieldIndex("account", false);
        bookeddateIndex = inputRowMeta.getFieldIndex("bookeddate", false);
        orgIdex = inputRowMeta.getFieldIndex("org", false);

        debitlocalIndex = inputRowMeta.getFieldIndex("debitlocal", false);
        creditlocalIndex = inputRowMeta.getFieldIndex("creditlocal", false);


        maincfitemIndex = inputRowMeta.getFieldIndex("maincfitem", false);
        maincfassgrpIndex = inputRowMeta.getFieldIndex("maincfassgrp", false);
        maincfamountIndex = inputRowMeta.getFieldIndex("maincfamount", false);

        suppcfitemIndex = inputRowMeta.getFieldIndex("suppcfitem", false);
        suppcfamountIndex = inputRowMeta.getFieldIndex("suppcfamount", false);

        opBBeginlocalIndex= outPutAccountRowMeta.getFieldIndex("beginlocal");
        opBEndlocalIndex= outPutAccountRowMeta.getFieldIndex("endlocal");
        opBYearlocalIndex= outPutAccountRowMeta.getFieldIndex("yearlocal");

        opBIscashIndex= outPutAccountRowMeta.getFieldIndex("iscash");
        opBIsbankIndex= outPutAccountRowMeta.getFieldIndex("isbank");
        opBIscasheqIndex= outPutAccountRowMeta.getFieldIndex("iscasheq");

        opAccCount = outPutAccountRowMeta.getFieldCount();

        // If several nodes are flagged, map iteration order decides which one is kept; if none is,
        // profitCF stays 0.
        for(TreeNode value : cfItemIdMap.values()){
            if((Boolean)value.getPropValue("isprefit")) {
                this.profitCF = value.getMasterId();
                break;
            }
        }
        List<String> commonAssists = ((CashFlowQueryParam)param.getParam()).getCommonAssistKeys();
        // A key missing from the input maps from -1; several missing keys share that one entry,
        // which is skipped when rows are built.
        for(String comassist: commonAssists){
            comassistIndex.put(inputRowMeta.getFieldIndex(comassist, false), outPutRowMeta.getFieldIndex(comassist,false));
        }

    }

    @Override
    public void output(Row row,ICollector collector) {

        Long maincf = row.getLong(maincfitemIndex);
        Long suppcf = row.getLong(suppcfitemIndex);
        // Org stays null when the input has no org column.
        Long org = orgIdex == -1 ? null : row.getLong(orgIdex);
        Date bookedDate = row.getDate(bookeddateIndex);

        if(maincf != 0) {
            TreeNode treeNode = cfItemIdMap.get(maincf);
            // Items not in the preloaded map are loaded one at a time to get their master id.
            maincf= treeNode != null? treeNode.getMasterId() : CashFlowItemHelper.loadSingle(maincf).getMasterId();
            // Without an assist group column the group counts as 0, so a non-null filter must
            // contain 0 for such rows to pass.
            Long assgrp = maincfassgrpIndex == -1 ? Long.valueOf(0L) : row.getLong(maincfassgrpIndex);
            if(assgrpIds == null || assgrpIds.contains(assgrp))
                outputData(row.getBigDecimal(maincfamountIndex), maincf, org, assgrp, bookedDate, collector, row);

        }
        if(suppcf != 0) {
            // Supplementary items are recorded with assist group 0 and are not checked against
            // assgrpIds.
            suppcf = cfItemIdMap.get(suppcf).getMasterId();
            outputData(row.getBigDecimal(suppcfamountIndex),  suppcf, org, 0L, bookedDate, collector, row);
        }

        // The collector must be a CashFlowCollector. Cash-flow rows above are already collected
        // before this cast and the account check, so a failure here comes after they were emitted.
        CashFlowCollector cashFlowCollector = (CashFlowCollector)collector;
        Long accId = row.getLong(accountIndex);
        TreeNode accNode = cashFlowCollector.getAccIdMap().get(accId);
        if(accNode == null){
            logger.error(String.format("科目数据异常!accountId=%s,ketSet not exist=%s",accId,CollectionUtils.isEmpty(cashFlowCollector.getAccIdMap())?null:cashFlowCollector.getAccIdMap().keySet()));
            throw new KDBizException("accountid not exist: " + accId);
        }
        // A nonzero pltype marks a profit-and-loss account; debit 100 and credit 30 give accValue
        // 70, which reaches the profit item as -70.
        int plType = (Integer)accNode.getPropValue("pltype");
        //借方发生-贷方发生
        BigDecimal accValue = row.getBigDecimal(debitlocalIndex).subtract(row.getBigDecimal(creditlocalIndex));
        //记利润项
        if(plType != 0 && profitCF != 0)
            outputData(accValue.negate(),  profitCF, org, 0L, bookedDate, collector, row);
        //收集期初、期末、本年累计
        boolean isCash = (Boolean)accNode.getPropValue("iscash");
        boolean isBank = (Boolean)accNode.getPropValue("isbank");
        boolean isCashEq = (Boolean)accNode.getPropValue("iscasheq");
        // Only cash, bank or cash-equivalent accounts feed balances. Their row goes into the leaf
        // data schema of the account sum schema, not through collector.collect.
        if(isCash || isBank || isCashEq) {
            SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();
            Object[] accResult = new Object[opAccCount];
            BigDecimal cashValue = accValue.negate();
            accResult[opBIscashIndex] = isCash;
            accResult[opBIsbankIndex] = isBank;
            accResult[opBIscasheqIndex] = isCashEq;
            for (Map.Entry<Integer,Integer> entry: comassistIndex.entrySet()) {
                int inIndex = entry.getKey();
                if(inIndex != -1)
                    accResult[entry.getValue()] = row.get(inIndex);
            }
            // With accValue 70, a date before dateBegin gives beginlocal 70 and zero for the
            // others. A date after dateEnd gives endlocal and yearlocal of -70. A date inside the
            // range writes no balance row.
            if (bookedDate.compareTo(dateBegin) < 0) {//期初
                accResult[opBBeginlocalIndex] = cashValue.negate();
                accResult[opBEndlocalIndex] = BigDecimal.ZERO;
                accResult[opBYearlocalIndex] = BigDecimal.ZERO;
                accountSumSchema.getLeafDataSchema().outPutData(accResult);
            } else if (bookedDate.compareTo(dateEnd) > 0) {//期末
                accResult[opBBeginlocalIndex] = BigDecimal.ZERO;
                accResult[opBEndlocalIndex] = cashValue;
                accResult[opBYearlocalIndex] = cashValue;
                accountSumSchema.getLeafDataSchema().outPutData(accResult);
            }
        }

    }

    /**
     * Builds one cash-flow row from the item, the org and assgrp when the output has those
     * columns, the common assist values, and amounts placed by booking date. A value of -70 booked
     * before dateBegin gives amount 70 and yearamount 0. Booked after dateEnd, it gives 70 for
     * both. A date inside the range leaves both amounts unset.
     */
    private void outputData(BigDecimal value, Long cfItem,
                            Long org, Long assgrp, Date bookedDate,
                            ICollector collector, Row row){
        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        result[opCFIndex] = cfItem;
        if(opOrgIndex != -1)
            result[opOrgIndex] = org;
        if(opAssgrpIndex != -1)
            result[opAssgrpIndex] = assgrp;
        if (bookedDate.compareTo(dateBegin) < 0) {//期初
            result[opAmountIndex] = value.negate();
            result[opYearAmountIndex] = BigDecimal.ZERO;
        } else if (bookedDate.compareTo(dateEnd) > 0) {//期末
            result[opAmountIndex] = value.negate();
            result[opYearAmountIndex] = value.negate();
        }
        for (Map.Entry<Integer,Integer> entry: comassistIndex.entrySet()) {
            int inIndex = entry.getKey();
            if(inIndex != -1)
                result[entry.getValue()] = row.get(inIndex);
        }
        collector.collect(result);
    }
}
