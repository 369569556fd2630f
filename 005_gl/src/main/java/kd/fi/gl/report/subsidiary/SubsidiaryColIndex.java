/*
 * Holds the column positions of a subsidiary-ledger row layout, so that rows can be read by int
 * index instead of by column name. The three overloads of `of` build on each other. The
 * two-argument form resolves the fixed columns and the flex columns. The three-argument form adds
 * a name-to-index map for custom voucher fields. The four-argument form also adds a list for
 * `comAssistKeys`. `ofAux` resolves a different set of column names into the same fields. Each
 * fluent setter stores one index and returns the instance, so a factory fills it in one chain, and
 * the getters hand the positions back to row readers.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SubsidiaryColIndex {

    private int accountId;      //科目
    private int accountName;    //科目名称
    private int accountNumber;  //科目编码
    private int accountDc;      //余额方向
    private int orgId;          //公司
    private int orgName;        //公司名称
    private int bizDate;        //业务日期
    private int dateField;      //列过滤日期
    private int voucherDesc;    //摘要
    private int voucherId;      //凭证id
    private int fentryId;       //分录id
    private int voucherNumber;  //凭证号
    private int billNo;         //业务单据编号
    private int vtNumber;       //单据类型
    private int bookedDateStr;  // 记账日期
    private int nameCtrlDate;   // 过账日期
    private int period;         //会计期间(时间戳)
    private int localRate;      //本位币汇率
    private int measureUnit;    //计量单位
    private int currencyColumn; //原币
    private int baseCurrency;   //本位币

    private int dc;             //借贷方向
    /**
     * Set only by `ofAux`, from the "accountseq" column. An instance built by `of` keeps Java's
     * default of 0 here.
     */
    private int accountSeq;     
    /**
     * Set only by `ofAux`, from the "rowtype" column. Otherwise it stays 0.
     */
    private int rowType;        //行类型

    private int endFor;         //期末余额____________（1）
    private int endLocal;       //期末余额____________（2）
    private int endQty;         //期末余额____________（3）
    /**
     * This field and `creditPrice` and `debitPrice` are set only by `of`. `ofAux` leaves all three
     * at 0, which cannot be told apart from a real index of the first column.
     */
    private int endPrice;       //期末余额____________（4）

    private int creditFor;      //本期发生额（贷方）____（5）
    private int creditLocal;    //本期发生额（贷方）____（6）
    private int creditQty;      //本期发生额（贷方）____（7）
    private int creditPrice;    //本期发生额（贷方）____（8）

    private int debitFor;       //本期发生额（借方）____（9）
    private int debitLocal;     //本期发生额（借方）____（10）
    private int debitQty;       //本期发生额（借方）____（11）
    private int debitPrice;     //本期发生额（借方）____（12）

    private int descAssgrp;  //辅助核算描述
    private int descFlexes;  //描述性动态列
    /**
     * Column positions of the flex fields, in the same order as the `flexFieldNames` passed to the
     * factory.
     */
    private List<Integer> flexIndexes;
    /**
     * Keyed by custom voucher field name. It is null unless the instance came from the three- or
     * four-argument `of`.
     */
    private Map<String, Integer> cusVoucherFieldIndexes;
    /**
     * Positions for the `comAssistKeys`, in key order. It is null unless the four-argument `of`
     * received keys that pass the non-empty check.
     */
    private List<Integer> comAssistIndexes;
    
    /**
     * A private constructor, so instances come only from the static factories, which set the
     * indexes in one chain.
     */
    private SubsidiaryColIndex(){}

    //增加自定义凭证字段索引
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames, List<String> cusVoucherFieldNames) {
        // Delegates to the two-argument factory first, so every fixed and flex index is set before
        // the custom map is attached.
        SubsidiaryColIndex index = of(rowMeta, flexFieldNames);
        // `cusVoucherFieldNames` must be non-null, because its size is read here to presize the
        // map.
        Map<String, Integer> cusVoucherFieldIndexes = new HashMap<>(cusVoucherFieldNames.size());
        // Looks up one index per name. A repeated name overwrites the same key with the same
        // index, so the map can hold fewer entries than the list. For example, [a, b, a] gives two
        // entries.
        cusVoucherFieldNames.forEach(x -> cusVoucherFieldIndexes.put(x, rowMeta.getFieldIndex(x)));
        index.cusVoucherFieldIndexes(cusVoucherFieldIndexes);
        return index;
    }

    /**
     * Adds the assist-column positions on top of everything the three-argument factory already
     * resolved.
     */
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames,
                                        List<String> cusVoucherFieldNames, List<String> comAssistKeys) {
        SubsidiaryColIndex subsidiaryColIndex = of(rowMeta, flexFieldNames, cusVoucherFieldNames);
        // When the check fails, `comAssistIndexes` is left unset and its getter returns null, not
        // an empty list.
        if (CollectionUtils.isNotEmpty(comAssistKeys)) {
            // Keeps the key order and any duplicates. For example, keys [x, y, x] in columns 4, 6
            // and 4 give [4, 6, 4].
            List<Integer> comAssistIndexes = comAssistKeys.stream().map(x -> rowMeta.getFieldIndex(x))
                .collect(Collectors.toList());
            subsidiaryColIndex.comAssistIndexes(comAssistIndexes);
        }
        return subsidiaryColIndex;
    }

    /**
     * Resolves the column names used by the main layout. These are "accountid", "orgid",
     * "datefield" and "vouchernumber", plus the name, rate and price columns that `ofAux` does not
     * read.
     */
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames) {
        SubsidiaryColIndex index = new SubsidiaryColIndex();
        int accountId = rowMeta.getFieldIndex("accountid");
        int accountName = rowMeta.getFieldIndex("accountname");
        int accountNumber = rowMeta.getFieldIndex("accountnumber");
        int accountDc = rowMeta.getFieldIndex("accountdc");
        int orgName = rowMeta.getFieldIndex("orgname");
        int orgId = rowMeta.getFieldIndex("orgid");
        int bizDate = rowMeta.getFieldIndex("bizdate");
        int dateField = rowMeta.getFieldIndex("datefield");
        int voucherDesc = rowMeta.getFieldIndex("desc");
        int voucherId = rowMeta.getFieldIndex("voucherid");
        int fentryId = rowMeta.getFieldIndex("fentryid");
        int voucherNumber = rowMeta.getFieldIndex("vouchernumber");
        int period = rowMeta.getFieldIndex("period");
        int localRate = rowMeta.getFieldIndex("localrate");
        int measureUnit = rowMeta.getFieldIndex("measureunit");
        int currencyColumn = rowMeta.getFieldIndex("currencycolumn");
        int baseCurrency = rowMeta.getFieldIndex("basecurrency");
        int dc = rowMeta.getFieldIndex("dc");
        int endFor = rowMeta.getFieldIndex("endfor");
        int endLocal = rowMeta.getFieldIndex("endlocal");
        int endQty = rowMeta.getFieldIndex("endqty");
        int endPrice = rowMeta.getFieldIndex("endprice");
        int creditFor = rowMeta.getFieldIndex("creditfor");
        int creditLocal = rowMeta.getFieldIndex("creditlocal");
        int creditQty = rowMeta.getFieldIndex("creditqty");
        int creditPrice = rowMeta.getFieldIndex("creditprice");
        int debitFor = rowMeta.getFieldIndex("debitfor");
        int debitLocal = rowMeta.getFieldIndex("debitlocal");
        int debitQty = rowMeta.getFieldIndex("debitqty");
        int debitPrice = rowMeta.getFieldIndex("debitprice");
        // Only these lookups use the two-argument `getFieldIndex` overload with false. Every other
        // column in this factory goes through the one-argument form.
        int descFlexes = rowMeta.getFieldIndex("descflexes", false);
        int descAssgrp = rowMeta.getFieldIndex("descassgrp", false);
        rowMeta.getFieldIndex("ebizdate", false);
        // The 8 is only a starting capacity. The list grows to hold one entry per flex field name.
        List<Integer> flexIndexes = new ArrayList<>(8);
        // Each index is appended in the order of `flexFieldNames`, so position i of the result
        // belongs to name i. For example, names [f1, f2] in columns 9 and 11 give [9, 11].
        flexFieldNames.forEach(x ->
            flexIndexes.add(rowMeta.getFieldIndex(x))
                );
        // The chain sets every field except `billNo`, `vtNumber`, `bookedDateStr`, `nameCtrlDate`,
        // `accountSeq` and `rowType`, which keep 0.
        index.accountId(accountId)
            .accountName(accountName)
            .accountNumber(accountNumber)
            .accountDc(accountDc)
            .orgName(orgName)
            .orgId(orgId)
            .bizDate(bizDate)
            .dateField(dateField)
            .voucherDesc(voucherDesc)
            .voucherId(voucherId)
            .fentryId(fentryId)
            .voucherNumber(voucherNumber)
            .period(period)
            .localRate(localRate)
            .measureUnit(measureUnit)
            .currencyColumn(currencyColumn)
            .baseCurrency(baseCurrency)
            .dc(dc)
            .endFor(endFor)
            .endLocal(endLocal)
            .endQty(endQty)
            .endPrice(endPrice)
            .creditFor(creditFor)
            .creditLocal(creditLocal)
            .creditQty(creditQty)
            .creditPrice(creditPrice)
            .debitFor(debitFor)
            .debitLocal(debitLocal)
            .debitQty(debitQty)
            .debitPrice(debitPrice)
            .flexIndexes(flexIndexes)
            .descFlexes(descFlexes)
            .descAssgrp(descAssgrp);
        return index;
    }

    /**
     * Maps a layout with different column names onto the same fields. "account" goes to
     * `accountId`, "org" to `orgId`, "bookeddate" to `dateField`, "voucherno" to `voucherNumber`,
     * "currency" to `currencyColumn` and "currencylocalid" to `baseCurrency`.
     */
    @SdkDeprecated
    public static SubsidiaryColIndex ofAux(RowMeta rowMeta, List<String> flexFieldNames) {
        SubsidiaryColIndex index = new SubsidiaryColIndex();
        int accountId = rowMeta.getFieldIndex("account");
        int accountName = rowMeta.getFieldIndex("accountname");
        int accountNumber = rowMeta.getFieldIndex("accountnumber");
        int orgId = rowMeta.getFieldIndex("org");
        int bizDate = rowMeta.getFieldIndex("bizdate");
        // Two date columns are kept here. "bookeddate" fills `dateField`, and "bookeddatestr"
        // fills its own field.
        int dateField = rowMeta.getFieldIndex("bookeddate");
        int bookedDateStr = rowMeta.getFieldIndex("bookeddatestr");
        int nameCtrlDate = rowMeta.getFieldIndex("namectrldate");
        int voucherDesc = rowMeta.getFieldIndex("desc");
        int voucherId = rowMeta.getFieldIndex("voucherid");
        int fentryId = rowMeta.getFieldIndex("fentryid");
        int voucherNumber = rowMeta.getFieldIndex("voucherno");
        int vtNumber = rowMeta.getFieldIndex("vtnumber");
        int billNo = rowMeta.getFieldIndex("billno");
        int period = rowMeta.getFieldIndex("period");
        // Unlike `of`, this factory also uses the false overload for the measure unit, the
        // currency, and the foreign and quantity amounts. The local amounts "creditlocal" and
        // "debitlocal" still use the one-argument form.
        int measureUnit = rowMeta.getFieldIndex("measureunit", false);
        int currencyColumn = rowMeta.getFieldIndex("currency", false);
        int baseCurrency = rowMeta.getFieldIndex("currencylocalid");
        int dc = rowMeta.getFieldIndex("dc");
        int rowType = rowMeta.getFieldIndex("rowtype");
        int accountSeq = rowMeta.getFieldIndex("accountseq");
        int endFor = rowMeta.getFieldIndex("endfor");
        int endLocal = rowMeta.getFieldIndex("endlocal");
        int endQty = rowMeta.getFieldIndex("endqty");
        int creditFor = rowMeta.getFieldIndex("creditfor", false);
        int creditLocal = rowMeta.getFieldIndex("creditlocal");
        int creditQty = rowMeta.getFieldIndex("creditqty", false);
        int debitFor = rowMeta.getFieldIndex("debitfor", false);
        int debitLocal = rowMeta.getFieldIndex("debitlocal");
        int debitQty = rowMeta.getFieldIndex("debitqty", false);
        int descFlexes = rowMeta.getFieldIndex("descflexes", false);
        int descAssgrp = rowMeta.getFieldIndex("descassgrp", false);
        rowMeta.getFieldIndex("ebizdate", false);
        // The flex indexes are built exactly as in `of`: one entry per name, in list order.
        List<Integer> flexIndexes = new ArrayList<>(8);
        flexFieldNames.forEach(x ->
                flexIndexes.add(rowMeta.getFieldIndex(x))
        );
        // The chain leaves `accountDc`, `orgName`, `localRate`, `endPrice`, `creditPrice` and
        // `debitPrice` at 0. `cusVoucherFieldIndexes` and `comAssistIndexes` stay null.
        index.accountId(accountId)
                .accountName(accountName)
                .accountNumber(accountNumber)
                .orgId(orgId)
                .bizDate(bizDate)
                .dateField(dateField)
                .voucherDesc(voucherDesc)
                .voucherId(voucherId)
                .fentryId(fentryId)
                .period(period)
                .voucherNumber(voucherNumber)
                .measureUnit(measureUnit)
                .currencyColumn(currencyColumn)
                .baseCurrency(baseCurrency)
                .dc(dc)
                .endFor(endFor)
                .endLocal(endLocal)
                .endQty(endQty)
                .creditFor(creditFor)
                .creditLocal(creditLocal)
                .creditQty(creditQty)
                .debitFor(debitFor)
                .debitLocal(debitLocal)
                .debitQty(debitQty)
                .nameCtrlDate(nameCtrlDate)
                .billNo(billNo)
                .bookedDateStr(bookedDateStr)
                .vtNumber(vtNumber)
                .accountSeq(accountSeq)
                .rowType(rowType)
                .flexIndexes(flexIndexes)
                .descFlexes(descFlexes)
                .descAssgrp(descAssgrp);
        return index;
    }

    /**
     * Each getter returns the stored position as it is. A field that the building factory never
     * set reads as 0.
     */
    @SdkDeprecated
    public int getAccountId() {
        return accountId;
    }

    /**
     * Each setter overwrites one field and returns this, which lets the factories set all indexes
     * in a single chained expression.
     */
    public SubsidiaryColIndex accountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    @SdkDeprecated
    public int getAccountName() {
        return accountName;
    }

    public SubsidiaryColIndex accountName(int accountName) {
        this.accountName = accountName;
        return this;
    }

    @SdkDeprecated
    public int getAccountNumber() {
        return accountNumber;
    }

    public SubsidiaryColIndex accountNumber(int accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    @SdkDeprecated
    public int getAccountDc() {
        return accountDc;
    }

    public SubsidiaryColIndex accountDc(int accountDc) {
        this.accountDc = accountDc;
        return this;
    }

    @SdkDeprecated
    public int getOrgId() {
        return orgId;
    }

    public SubsidiaryColIndex orgId(int orgId) {
        this.orgId = orgId;
        return this;
    }

    @SdkDeprecated
    public int getOrgName() {
        return orgName;
    }

    public SubsidiaryColIndex orgName(int orgName) {
        this.orgName = orgName;
        return this;
    }

    @SdkDeprecated
    public int getBizDate() {
        return bizDate;
    }

    public SubsidiaryColIndex bizDate(int bizDate) {
        this.bizDate = bizDate;
        return this;
    }

    @SdkDeprecated
    public int getDateField() {
        return dateField;
    }

    public SubsidiaryColIndex dateField(int dateField) {
        this.dateField = dateField;
        return this;
    }

    @SdkDeprecated
    public int getVoucherDesc() {
        return voucherDesc;
    }

    public SubsidiaryColIndex voucherDesc(int voucherDesc) {
        this.voucherDesc = voucherDesc;
        return this;
    }

    @SdkDeprecated
    public int getVoucherId() {
        return voucherId;
    }

    public SubsidiaryColIndex voucherId(int voucherId) {
        this.voucherId = voucherId;
        return this;
    }

    @SdkDeprecated
    public int getFentryId() {
        return fentryId;
    }

    public SubsidiaryColIndex fentryId(int fentryId) {
        this.fentryId = fentryId;
        return this;
    }

    @SdkDeprecated
    public int getVoucherNumber() {
        return voucherNumber;
    }

    public SubsidiaryColIndex voucherNumber(int voucherNumber) {
        this.voucherNumber = voucherNumber;
        return this;
    }

    /**
     * Filled only by `ofAux`, from "billno". Instances from `of` return 0.
     */
    @SdkDeprecated
    public int getBillNo() {
        return billNo;
    }

    public SubsidiaryColIndex billNo(int billNo) {
        this.billNo = billNo;
        return this;
    }

    @SdkDeprecated
    public int getVtNumber() {
        return vtNumber;
    }

    public SubsidiaryColIndex vtNumber(int vtNumber) {
        this.vtNumber = vtNumber;
        return this;
    }

    /**
     * Filled only by `ofAux`, from "bookeddatestr".
     */
    @SdkDeprecated
    public int getBookedDateStr() {
        return bookedDateStr;
    }

    public SubsidiaryColIndex bookedDateStr(int bookedDateStr) {
        this.bookedDateStr = bookedDateStr;
        return this;
    }

    @SdkDeprecated
    public int getNameCtrlDate() {
        return nameCtrlDate;
    }

    public SubsidiaryColIndex nameCtrlDate(int nameCtrlDate) {
        this.nameCtrlDate = nameCtrlDate;
        return this;
    }

    @SdkDeprecated
    public int getPeriod() { return period; }

    public SubsidiaryColIndex period(int period) {
        this.period = period;
        return this;
    }

    /**
     * Filled only by `of`, from "localrate". Instances from `ofAux` return 0.
     */
    @SdkDeprecated
    public int getLocalRate() {
        return localRate;
    }

    public SubsidiaryColIndex localRate(int localRate) {
        this.localRate = localRate;
        return this;
    }

    @SdkDeprecated
    public int getMeasureUnit() {
        return measureUnit;
    }

    public SubsidiaryColIndex measureUnit(int measureUnit) {
        this.measureUnit = measureUnit;
        return this;
    }

    @SdkDeprecated
    public int getCurrencyColumn() {
        return currencyColumn;
    }

    public SubsidiaryColIndex currencyColumn(int currencyColumn) {
        this.currencyColumn = currencyColumn;
        return this;
    }

    @SdkDeprecated
    public int getBaseCurrency() {
        return baseCurrency;
    }

    public SubsidiaryColIndex baseCurrency(int baseCurrency) {
        this.baseCurrency = baseCurrency;
        return this;
    }

    @SdkDeprecated
    public int getDc() {
        return dc;
    }

    public SubsidiaryColIndex dc(int dc) {
        this.dc = dc;
        return this;
    }

    /**
     * Returns 0 for instances built by `of`, since only `ofAux` sets this field.
     */
    public int getAccountSeq() {
        return accountSeq;
    }

    public SubsidiaryColIndex accountSeq(int accountSeq) {
        this.accountSeq = accountSeq;
        return this;
    }

    @SdkDeprecated
    public int getRowType() {
        return rowType;
    }

    public SubsidiaryColIndex rowType(int rowType) {
        this.rowType = rowType;
        return this;
    }

    @SdkDeprecated
    public int getEndFor() {
        return endFor;
    }

    public SubsidiaryColIndex endFor(int endFor) {
        this.endFor = endFor;
        return this;
    }

    @SdkDeprecated
    public int getEndLocal() {
        return endLocal;
    }

    public SubsidiaryColIndex endLocal(int endLocal) {
        this.endLocal = endLocal;
        return this;
    }

    @SdkDeprecated
    public int getEndQty() {
        return endQty;
    }

    public SubsidiaryColIndex endQty(int endQty) {
        this.endQty = endQty;
        return this;
    }

    @SdkDeprecated
    public int getEndPrice() {
        return endPrice;
    }

    public SubsidiaryColIndex endPrice(int endPrice) {
        this.endPrice = endPrice;
        return this;
    }

    @SdkDeprecated
    public int getCreditFor() {
        return creditFor;
    }

    public SubsidiaryColIndex creditFor(int creditFor) {
        this.creditFor = creditFor;
        return this;
    }

    @SdkDeprecated
    public int getCreditLocal() {
        return creditLocal;
    }

    public SubsidiaryColIndex creditLocal(int creditLocal) {
        this.creditLocal = creditLocal;
        return this;
    }

    @SdkDeprecated
    public int getCreditQty() {
        return creditQty;
    }

    public SubsidiaryColIndex creditQty(int creditQty) {
        this.creditQty = creditQty;
        return this;
    }

    /**
     * Returns 0 for instances built by `ofAux`, since only `of` reads "creditprice".
     */
    public int getCreditPrice() {
        return creditPrice;
    }

    public SubsidiaryColIndex creditPrice(int creditPrice) {
        this.creditPrice = creditPrice;
        return this;
    }

    @SdkDeprecated
    public int getDebitFor() {
        return debitFor;
    }

    public SubsidiaryColIndex debitFor(int debitFor) {
        this.debitFor = debitFor;
        return this;
    }

    @SdkDeprecated
    public int getDebitLocal() {
        return debitLocal;
    }

    public SubsidiaryColIndex debitLocal(int debitLocal) {
        this.debitLocal = debitLocal;
        return this;
    }

    @SdkDeprecated
    public int getDebitQty() {
        return debitQty;
    }

    public SubsidiaryColIndex debitQty(int debitQty) {
        this.debitQty = debitQty;
        return this;
    }

    /**
     * Returns 0 for instances built by `ofAux`, since only `of` reads "debitprice".
     */
    public int getDebitPrice() {
        return debitPrice;
    }

    public SubsidiaryColIndex debitPrice(int debitPrice) {
        this.debitPrice = debitPrice;
        return this;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every later
     * reader of this instance.
     */
    @SdkDeprecated
    public List<Integer> getFlexIndexes() {
        return flexIndexes;
    }

    /**
     * Stores the given list reference without copying it.
     */
    public SubsidiaryColIndex flexIndexes(List<Integer> flexIndexes) {
        this.flexIndexes = flexIndexes;
        return this;
    }

    /**
     * Returns null for instances from the two-argument `of` and from `ofAux`, because only the
     * wider factories attach this map.
     */
    public Map<String, Integer> getCusVoucherFieldIndexes() {
        return cusVoucherFieldIndexes;
    }

    public SubsidiaryColIndex cusVoucherFieldIndexes(Map<String, Integer> cusVoucherFieldIndexes) {
        this.cusVoucherFieldIndexes = cusVoucherFieldIndexes;
        return this;
    }

    /**
     * Holds the position of "descassgrp", which both factories look up through the false overload.
     */
    public int getDescAssgrp() {
        return descAssgrp;
    }

    public SubsidiaryColIndex descAssgrp(int descAssgrp) {
        this.descAssgrp = descAssgrp;
        return this;
    }

    public int getDescFlexes() {
        return descFlexes;
    }
    
    public SubsidiaryColIndex descFlexes(int descFlexes) {
        this.descFlexes = descFlexes;
        return this;
    }

    /**
     * Returns null unless the four-argument `of` received keys that pass its non-empty check.
     */
    public List<Integer> getComAssistIndexes() {
        return comAssistIndexes;
    }

    /**
     * Replaces the whole list. It is called only by the four-argument factory.
     */
    public SubsidiaryColIndex comAssistIndexes(List<Integer> comAssistIndexes) {
        this.comAssistIndexes = comAssistIndexes;
        return this;
    }

}
