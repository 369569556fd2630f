/*
 * Records a change to debit and credit movements in foreign currency, local currency and quantity,
 * together with a map of extra local-currency amounts keyed by metaId, an assgrp id, a business
 * date and an acccalculated flag. add and subtract combine another log into this one and negate
 * flips the signs, each passing the inherited part to Log. Amounts start at zero and the map
 * starts empty, so a new instance can collect a running total, and isZero tells whether every
 * amount has cancelled out.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.business.vo.MetaField;

public class BalanceLog extends Log{
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;
    private Long accassgrp  = 0L;
    private Date bizDate;
    private String acccalculated = "1";
    /**
     * add, subtract and negate walk only the keys already present in this map; keys found only in
     * another log's map are never copied in.
     */
    private Map<String,BigDecimal> mulLocalCurAmt = new HashMap<>();

    public BalanceLog(){

    }

    @Override
    public void add(Log log){
        // Unlike subtract, the inherited add is also skipped when log is not a BalanceLog, so such
        // an argument leaves this log entirely unchanged.
        if (log instanceof BalanceLog){
            super.add(log);
            BalanceLog data = (BalanceLog) log;
            // Each amount adds on its own: debitFor 100 here plus 25 in data gives 125.
            debitFor = debitFor.add(data.debitFor);
            debitLocal = debitLocal.add(data.debitLocal);
            creditFor = creditFor.add(data.creditFor);
            creditLocal = creditLocal.add(data.creditLocal);
            debitQty = debitQty.add(data.debitQty);
            creditQty = creditQty.add(data.creditQty);
            // Each key present here must also exist in the argument's map, since a missing key
            // hands null to BigDecimal.add. Replacing the value of an existing key does not change
            // the map's structure, so the loop does not fail with a
            // ConcurrentModificationException.
            for(Map.Entry<String, BigDecimal> entry: mulLocalCurAmt.entrySet()){
                mulLocalCurAmt.put(entry.getKey(), mulLocalCurAmt.get(entry.getKey()).add(data.getMulLocalCurAmt().get(entry.getKey())));
            }
            // bizDate is taken from the argument rather than combined, so after a series of adds
            // it holds the last added log's date, null included.
            bizDate = data.bizDate;
        }
    }

    @Override
    public void subtract(Log log){
        // The inherited subtract runs before the type check; bizDate is left as it is.
        super.subtract(log);
        if (log instanceof BalanceLog) {
            BalanceLog data = (BalanceLog) log;
            debitFor = debitFor.subtract(data.debitFor);
            debitLocal = debitLocal.subtract(data.debitLocal);
            creditFor = creditFor.subtract(data.creditFor);
            creditLocal = creditLocal.subtract(data.creditLocal);
            debitQty = debitQty.subtract(data.debitQty);
            creditQty = creditQty.subtract(data.creditQty);
            for(Map.Entry<String, BigDecimal> entry: mulLocalCurAmt.entrySet()){
                mulLocalCurAmt.put(entry.getKey(), mulLocalCurAmt.get(entry.getKey()).subtract(data.getMulLocalCurAmt().get(entry.getKey())));
            }
        }
    }

    @Override
    public void negate(){
        super.negate();
        debitFor = debitFor.negate();
        debitLocal = debitLocal.negate();
        creditFor = creditFor.negate();
        creditLocal = creditLocal.negate();
        debitQty = debitQty.negate();
        creditQty = creditQty.negate();
        // Only values are replaced, so the key set and the iteration stay intact.
        for(Map.Entry<String, BigDecimal> entry: mulLocalCurAmt.entrySet()){
            mulLocalCurAmt.put(entry.getKey(), entry.getValue().negate());
        }
    }

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
	}

	public BigDecimal getDebitQty() {
		return debitQty;
	}

	public void setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
	}

	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public void setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
	}

    public Long getAccassgrp() {
        return accassgrp;
    }

    public void setAccassgrp(Long accassgrp) {
        this.accassgrp = accassgrp;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getAcccalculated() {
        return acccalculated;
    }

    public void setAcccalculated(String acccalculated) {
        this.acccalculated = acccalculated;
    }

    /**
     * Returns the live map, so puts made through it affect later add, subtract, negate and isZero
     * calls.
     */
    public Map<String, BigDecimal> getMulLocalCurAmt() {
        return mulLocalCurAmt;
    }

    /**
     * Replaces the map reference; the given map is used as is and shared with the caller.
     */
    public void setMulLocalCurAmt(Map<String, BigDecimal> mulLocalCurAmt) {
        this.mulLocalCurAmt = mulLocalCurAmt;
    }
    public BigDecimal getMulLocalAmt(MetaField field){
        return mulLocalCurAmt.get(field.getMetaId());
    }

    public void putMulLocalAmt(MetaField field, BigDecimal amt){
        mulLocalCurAmt.put(field.getMetaId(), amt == null ? BigDecimal.ZERO: amt);
    }


    public boolean isZero(){
        // Any non-zero extra amount makes the log non-zero before the inherited and six debit and
        // credit checks run; an empty map passes this step.
        boolean isMatch = mulLocalCurAmt.values().stream().anyMatch(x->x.compareTo(BigDecimal.ZERO) != 0);
        if(isMatch){
            return false;
        }
        return  super.isZero() &&
                BigDecimal.ZERO.compareTo(debitFor) == 0 &&
                BigDecimal.ZERO.compareTo(debitLocal) == 0 &&
                BigDecimal.ZERO.compareTo(debitQty) == 0 &&
                BigDecimal.ZERO.compareTo(creditFor) == 0 &&
                BigDecimal.ZERO.compareTo(creditLocal) == 0 &&
                BigDecimal.ZERO.compareTo(creditQty) == 0 ;
    }

    public String toString() {
        String temp = "debitFor:" + debitFor + ",creditFor:" + creditFor + ",debitLocal:" + debitLocal + ",creditLocal:" + creditLocal + ",debitQty:" + debitQty + ",creditQty:" + creditQty + "," + super.toString();
        StringBuilder sb = new StringBuilder(temp);

        // Extra amounts follow the fixed fields in HashMap iteration order, which is unspecified.
        for(Map.Entry<String, BigDecimal> entry : mulLocalCurAmt.entrySet()) {
            sb.append(",").append(entry.getKey()).append(":").append(entry.getValue());
        }

        return sb.toString();
    }
}
