/*
 * Holds one account balance row's closing local, original and quantity amounts, plus a list of
 * extension specs that are themselves IBalanceDTO objects. init reads the row and then hands the
 * same row to each extension. needGenVchEntry, getSumKey and getSumMap each combine this object's
 * own result with the extensions' results, in list order. fillVchEntry writes the account,
 * currency, rate, direction and amounts into a voucher entry, then sets the measure unit, and
 * calls the extensions last so they can read the direction and local amount already written.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.finalprocessing.info.ExchangeRateType;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.util.GenVchUtil;

/**
 * 科目余额数据
 *
 */
public class BalanceDTO implements IBalanceDTO {

    // 科目ID
    private Long acctId;

    //科目编码
    private String accountnumber;

    // 币别ID
    private Long curId;

    // 核算组ID
    private Long grpId;

    // 借贷方向
    private String acctDC;

    // 本位币余额
    private BigDecimal loc;

    // 原币余额
    private BigDecimal org;

    // 数量
    private BigDecimal qty;

    //计量单位
    private Long measureunitId;

    // 损益类型
    private String pltype;

    //包含部分扩展信息
    private List<IBalanceDTO> extBalanceSpec;


    @Override
    public void init(Row balanceRow, List<IBalanceDTO> extBalanceSpec) {
        // 获取科目余额表数据
        this.acctId = balanceRow.getLong("accountid");
        this.accountnumber = balanceRow.getString("accountnumber");
        this.curId = balanceRow.getLong("currencyid");
        this.grpId = balanceRow.getLong("assistGrpID");
        this.acctDC = balanceRow.getString("accountdc");
        // Null closing amounts become zero, so the signum and multiply calls in needGenVchEntry
        // and fillVchEntry never see null.
        this.loc = Optional.ofNullable(balanceRow.getBigDecimal("endlocal")).orElse(BigDecimal.ZERO);
        this.org = Optional.ofNullable(balanceRow.getBigDecimal("endfor")).orElse(BigDecimal.ZERO);
        this.qty = Optional.ofNullable(balanceRow.getBigDecimal("endqty")).orElse(BigDecimal.ZERO);
        this.measureunitId = balanceRow.getLong("measureunitid");
        this.pltype = balanceRow.getString("pltype");
        // A null extension list becomes an empty one, so every loop over extensions still works;
        // init(Row) relies on this by passing null, which gives a DTO with no extensions.
        this.extBalanceSpec = extBalanceSpec == null ? new ArrayList<>() : extBalanceSpec;
        for (IBalanceDTO iBalanceDTO : this.extBalanceSpec) {
            iBalanceDTO.init(balanceRow);
        }
    }

    @Override
    public void init(Row balanceRow) {
        init(balanceRow, null);
    }

    @Override
    public boolean needGenVchEntry() {
        // True as soon as any own amount is non-zero; otherwise the extensions decide, so a zero
        // base balance with a non-zero extra-currency balance still gets an entry.
        boolean needGenVchEntry = loc.signum() != 0 || org.signum() != 0 || qty.signum() != 0;
        if (needGenVchEntry) {
            return true;
        }
        for (IBalanceDTO iBalanceDTO : extBalanceSpec) {
            if (iBalanceDTO.needGenVchEntry()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSumKey() {
        StringBuilder sumKey = new StringBuilder();
        // The key starts with the currency id, and each extension adds "_" plus its own key even
        // when that key is empty. For example, currency 7 with one extension returning "" gives
        // "7_".
        sumKey.append(this.curId);
        for (IBalanceDTO iBalanceDTO : extBalanceSpec) {
            sumKey.append("_").append(iBalanceDTO.getSumKey());
        }
        return sumKey.toString();
    }

    @Override
    public Map<String, BigDecimal> getSumMap() {
        HashMap<String, BigDecimal> sumMap = new HashMap<>();
        sumMap.put("loc", loc);
        sumMap.put("org", org);
        sumMap.put("qty", qty);
        // Extension maps are merged after loc, org and qty, so an extension key with the same name
        // replaces the earlier value.
        for (IBalanceDTO iBalanceDTO : extBalanceSpec) {
            sumMap.putAll(iBalanceDTO.getSumMap());
        }
        return sumMap;
    }

    @Override
    public void fillVchEntry(TransPLProgramInfo info, VoucherEntryInfo preEntry) {
        preEntry.setAssgrp(this.grpId);
        preEntry.setAccount(this.acctId);
        preEntry.setAccNumber(this.accountnumber);
        preEntry.setCurency(this.curId);
        preEntry.setDesc(info.getVoucherDesc());
        ExchangeRateType exchangeRateType = new ExchangeRateType(info.getExchangeTableId(), info.getBaseCurrencyId(), curId, info.getCurPeriodEndDate());
        // The rate comes from TransPLProgramInfo for this currency against the base currency at
        // period end, given the original and local amounts.
        preEntry.setLocRate(info.getLex(exchangeRateType, org, loc));

        // acctDC must be a numeric string such as "1" or "-1"; any other text makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal acctdcBigDecimal = new BigDecimal(acctDC);

        BigDecimal locTemp = loc;
        BigDecimal orgTemp = org;
        BigDecimal qtyTemp = qty;

        // When not transferring by balance direction, local and original amounts are scaled by the
        // account direction here, while quantity is scaled only for "-1" accounts further down.
        if (!info.isTransPLByBalanceDirection()) {
            // 如果按照借贷方向结转,传正数
            // 否则传反向数据
            locTemp = locTemp.multiply(acctdcBigDecimal);
            orgTemp = orgTemp.multiply(acctdcBigDecimal);
        }

        if (info.isTransPLByBalanceDirection()) {
            // By balance direction, a negative local balance goes to the debit side ("1") with
            // every amount negated. For example, loc -100, org -20, qty -3 gives debit local 100,
            // original 20 and quantity 3.
            if (locTemp.compareTo(BigDecimal.ZERO) < 0) {
                // 借方
                setVoucherEntryInfo(preEntry, "1", locTemp.negate(), BigDecimal.ZERO,
                        orgTemp.negate(), BigDecimal.ZERO, qtyTemp.negate());
            } else if (locTemp.signum() == 0) {
                // With a zero local amount the original amount picks the side. For example, org
                // -50 and qty 3 gives debit original 50 with quantity -3.
                if (orgTemp.signum() != 0) {
                    // 本币金额为0时,按外币金额正负确定方向
                    if (orgTemp.signum() < 0) {
                        // 外币金额小于0,取反后记借方
                        qtyTemp = qtyTemp.multiply(new BigDecimal(-1));
                        orgTemp = orgTemp.multiply(new BigDecimal(-1));
                        setVoucherEntryInfo(preEntry, "1", BigDecimal.ZERO, BigDecimal.ZERO,
                                orgTemp, BigDecimal.ZERO, qtyTemp);
                    } else {
                        setVoucherEntryInfo(preEntry, "-1", BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, orgTemp, qtyTemp);
                    }
                } else {
                    // 本币原币都为0
                    if (qtyTemp.signum() != 0) {
                        // 数量不为0,按数量正负确定方向
                        String dc = qtyTemp.signum() < 0 ? "1" : "-1";
                        // Only the quantity is left, so its sign picks the side and its absolute
                        // value is written. When all three amounts are zero, no direction or
                        // amount is set here.
                        setVoucherEntryInfo(preEntry, dc, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, BigDecimal.ZERO, qtyTemp.abs());
                    }
                }
            } else {
                // 贷方
                setVoucherEntryInfo(preEntry, "-1", BigDecimal.ZERO, locTemp,
                        BigDecimal.ZERO, orgTemp, qtyTemp);
            }
        } else {
            // 科目方向为贷方时分录记借方,数量按科目借贷方向取反;否则分录记贷方
            if (this.acctDC.equals("-1")) {
                // For a "-1" account, quantity is flipped like loc and org were above. For
                // example, loc -300 becomes 300 on the debit side.
                qtyTemp = qtyTemp.multiply(acctdcBigDecimal);
                setVoucherEntryInfo(preEntry, "1", locTemp, BigDecimal.ZERO,
                        orgTemp, BigDecimal.ZERO, qtyTemp);
            } else {
                // For any acctDC other than "-1", amounts already scaled by acctDC go to the
                // credit side and quantity keeps its sign.
                setVoucherEntryInfo(preEntry, "-1", BigDecimal.ZERO, locTemp,
                        BigDecimal.ZERO, orgTemp, qtyTemp);
            }

        }
        GenVchUtil.setMunit(preEntry, this.measureunitId);

        // Extensions must run after the direction and local amount are set; MulLocalBalanceDTO
        // reads both from the entry.
        for (IBalanceDTO iBalanceDTO : extBalanceSpec) {
            iBalanceDTO.fillVchEntry(info, preEntry);
        }

    }

    /**
     * Writes direction, the local debit/credit pair, the original debit/credit pair and quantity
     * together, so each branch above sets all four.
     */
    private void setVoucherEntryInfo(VoucherEntryInfo preEntry, String dc, BigDecimal locDr, BigDecimal locCr,
                                     BigDecimal oriDr, BigDecimal oriCr, BigDecimal qty) {
        preEntry.setEntryDC(dc);
        preEntry.setLocAmt(locDr, locCr);
        preEntry.setOriAmt(oriDr, oriCr);
        preEntry.setQty(qty);
    }

    public Long getGrpId() {
        return grpId;
    }

    public String getAcctDC() {
        return acctDC;
    }

    public Long getMeasureunitId() {
        return measureunitId;
    }

    public String getPltype() {
        return pltype;
    }

    public BigDecimal getLoc() {
        return loc;
    }

    public Long getAcctId() {
        return acctId;
    }

    public String getAccountnumber() {
        return accountnumber;
    }

    public Long getCurId() {
        return curId;
    }

    public BigDecimal getOrg() {
        return org;
    }

    public BigDecimal getQty() {
        return qty;
    }
    
}
