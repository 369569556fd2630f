/*
 * Holds the settings for showing report data by account with debit and credit columns: the default
 * org, the account table, pairs of debit/credit and balance/direction field names, amount types,
 * the account field, a flag for merging debit and credit columns, and quantity fields. The
 * constructor creates every list empty, so the add methods work straight away. The getters return
 * the live lists, so changes the caller makes to them change this object.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.sdk.annotation.SdkDeprecated;

public class ShowByAccountDCParam {

    private Long defaultOrg;//默认录入账簿所属组织

    private Long accountTableId;//科目表ID

    //[0]:原币借，[1]:原币贷
    private List<Tuple<String, String>> debitAndCreditFields;//原币借贷字段

    private List<Tuple<String, String>> balAndDCFields;//余额字段、借贷方向字段

    private List<String> amountTypes;

    //科目字段
    private String accountField;

    //合并借贷列
    private Boolean isMergeDebitAndCreditCol =  Boolean.FALSE;

    // 数量字段
    private List<String> qtyField;

    @SdkDeprecated
    public ShowByAccountDCParam(Long orgId, Long actTableId) {
        this.defaultOrg = orgId;
        this.accountTableId = actTableId;
        this.debitAndCreditFields = new ArrayList<>();
        this.balAndDCFields = new ArrayList<>();
        this.amountTypes = new ArrayList<>();
        this.qtyField = new ArrayList<>(1);
    }

    public Boolean isMergeDebitAndCreditCol() {
        return this.isMergeDebitAndCreditCol;
    }
    @SdkDeprecated
    public void setMergeDebitAndCreditCol(Boolean isMerge) {
        isMergeDebitAndCreditCol = isMerge;
    }

    public Long getOrg() {
        return this.defaultOrg;
    }

    public Long getAccountTable() {
        return this.accountTableId;
    }

    public List<Tuple<String, String>> getDebitAndCreditFields() {
        return this.debitAndCreditFields;
    }

    public void addBalField(String debitField, String creditField) {
        this.debitAndCreditFields.add(new Tuple(debitField, creditField));
    }

    public List<Tuple<String, String>> getBalAndDCFields() {
        return this.balAndDCFields;
    }

    @SdkDeprecated
    public void addBalAndDCField(String balField, String dcField) {
        this.balAndDCFields.add(new Tuple(balField, dcField));
    }

    public List<String> getAmountTypes() {
        return amountTypes;
    }

    @SdkDeprecated
    public void setAmountTypes(List<String> amountTypes) {
        // Replaces the list with the caller's own list object, so later changes to either list
        // show in both.
        this.amountTypes = amountTypes;
    }

    public String getAccountField() {
        return this.accountField;
    }

    public void setAccountField(String accountField) {
        this.accountField = accountField;
    }

    /**
     * Appends a field on each call rather than replacing, so calling it twice leaves two quantity
     * fields.
     */
    public void setQtyField(String qtyField) {
        this.qtyField.add(qtyField);
    }

    public List<String> getQtyField() {
        return qtyField;
    }
}
