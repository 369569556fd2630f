/*
 * Carries one amount line for a generated voucher entry: account, dimension group, currency, unit,
 * local and original amounts, rate, direction, quantity, price, custom assist ids, and the
 * currency type the amounts belong to. Instances come from the no-arg constructor, the
 * seven-argument constructor or the nested Builder, and fields left unset keep their declared
 * defaults. Mutators flip or scale the amounts in place, and displayInfos joins the string forms
 * of many lines.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @ClassName: AmountInfo
 * @Description: 金额信息
 */
public class AmountInfo {
    // 科目ID
    private Long accountId;
    // 核算维度
    private Long assgrpId;
    // 币别
    private Long crrencyId;
    // 计量单位ID
    private Long unitId;
    // 本位币金额
    private BigDecimal locAmount = BigDecimal.ZERO;
    // 原币金额
    private BigDecimal oriAmount = BigDecimal.ZERO;
    // 汇率
    private BigDecimal rate = BigDecimal.ONE;
    // 方向
    private String dc;
    // 数量
    private BigDecimal qty = BigDecimal.ZERO;
    // 本年损益&本年预估类型
    private String plType;
    // 单价
    private BigDecimal price = BigDecimal.ZERO;
    // 默认单位
    private Long measureUnitID = 0L;
    // 个人辅助
    private Map<Integer,Long> comAssistIdMap = new HashMap<>();
    // 金额所属币别，默认 "BaseCurrency"
    private String mulCurType;

    /**
     * All fields keep their declared defaults: zero amounts, quantity and price, rate one, unit 0,
     * an empty assist map and a null mulCurType.
     */
    public AmountInfo() {

    }

    /**
     * Copies the builder field by field. The assist map is the same reference, so later changes
     * through the builder's map show here.
     */
    public AmountInfo(Builder builder) {
        this.accountId = builder.accountId;
        this.assgrpId = builder.assgrpId;
        this.crrencyId = builder.crrencyId;
        this.unitId = builder.unitId;
        this.locAmount = builder.locAmount;
        this.oriAmount = builder.oriAmount;
        this.rate = builder.rate;
        this.dc = builder.dc;
        this.qty = builder.qty;
        this.plType = builder.plType;
        this.price = builder.price;
        this.measureUnitID = builder.measureUnitID;
        this.comAssistIdMap = builder.comAssistIdMap;
        this.mulCurType = builder.mulCurType;
    }

    /**
     * Fields not passed keep their defaults, and mulCurType stays null. Passing null amounts
     * replaces the zero defaults with null.
     */
    public AmountInfo(Long accountId, Long assgrpId, Long crrencyId, BigDecimal locAmount, BigDecimal oriAmount,
                      BigDecimal rate, String dc) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.crrencyId = crrencyId;
        this.locAmount = locAmount;
        this.oriAmount = oriAmount;
        this.rate = rate;
        this.dc = dc;
    }

    /**
     * The direction must be a numeric string. For example "1" becomes "-1" and "-1" becomes "1",
     * and the amounts and quantity flip sign too, so a line moved to the other side keeps its net
     * effect. A null or non-numeric dc throws before anything changes.
     */
    public void switchDcAndNegate() {
        dc = new BigDecimal(dc).negate().toString();
        this.negate();
    }

    /**
     * Flips original amount, local amount and quantity only. Rate, price and direction are left as
     * they are.
     */
    public void negate() {
        oriAmount = oriAmount.negate();
        locAmount = locAmount.negate();
        qty = qty.negate();
    }

    /**
     * The percent is a plain multiplier, for example 0.5 for half. With locScale 2, a local amount
     * of 100.00 times 0.333 gives 33.300, which rounds HALF_UP to 33.30. A negative qtyScale
     * leaves the quantity unscaled.
     */
    public void multiplyPercent(BigDecimal percent, int locScale, int oriScale, int qtyScale) {
        this.setLocAmount(this.getLocAmount().multiply(percent).setScale(locScale, RoundingMode.HALF_UP));
        this.setOriAmount(this.getOriAmount().multiply(percent).setScale(oriScale, RoundingMode.HALF_UP));
        if (qtyScale >= 0) {
            this.setQty(this.getQty().multiply(percent).setScale(qtyScale, RoundingMode.HALF_UP));
        }
    }

    @SdkDeprecated
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    @SdkDeprecated
    public Long getAssgrpId() {
        return assgrpId;
    }

    @SdkDeprecated
    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    @SdkDeprecated
    public Long getCrrencyId() {
        return crrencyId;
    }

    @SdkDeprecated
    public void setCrrencyId(Long crrencyId) {
        this.crrencyId = crrencyId;
    }

    @SdkDeprecated
    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    @SdkDeprecated
    public BigDecimal getLocAmount() {
        return locAmount;
    }

    @SdkDeprecated
    public void setLocAmount(BigDecimal locAmount) {
        this.locAmount = locAmount;
    }

    @SdkDeprecated
    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    @SdkDeprecated
    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    @SdkDeprecated
    public BigDecimal getRate() {
        return rate;
    }

    @SdkDeprecated
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @SdkDeprecated
    public String getDc() {
        return dc;
    }

    @SdkDeprecated
    public void setDc(String dc) {
        this.dc = dc;
    }

    @SdkDeprecated
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getPlType() {
        return plType;
    }

    public void setPlType(String plType) {
        this.plType = plType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getMeasureUnitID() {
        return measureUnitID;
    }

    /**
     * A null unit is stored as 0, so the field never holds null through this setter. The builder's
     * measureUnitId does not apply this rule.
     */
    public void setMeasureUnitID(Long measureUnitID) {
        if (measureUnitID == null) {
            this.measureUnitID = 0L;
        } else {
            this.measureUnitID = measureUnitID;
        }
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    public void setComAssistIdMap(Map<Integer, Long> comAssistIdMap) {
        this.comAssistIdMap = comAssistIdMap;
    }

    public String getMulCurType() {
        return mulCurType;
    }

    @Override
    public String toString() {
        return "AmountInfo{" +
                "accountId=" + accountId +
                ", assgrpId=" + assgrpId +
                ", crrencyId=" + crrencyId +
                ", unitId=" + unitId +
                ", locAmount=" + locAmount +
                ", oriAmount=" + oriAmount +
                ", rate=" + rate +
                ", dc='" + dc + '\'' +
                ", qty=" + qty +
                ", plType='" + plType + '\'' +
                ", price=" + price +
                ", measureUnitID=" + measureUnitID +
                ", comAssistIdMap = " + comAssistIdMap +
                '}';
    }

    /**
     * Appends each line's string form followed by a newline. An empty iterable gives an empty
     * string.
     */
    public static String displayInfos(Iterable<AmountInfo> itr) {
        StringBuilder res = new StringBuilder();
        for (AmountInfo amount : itr) {
            res.append(amount.toString()).append("\n");
        }
        return res.toString();
    }

    /**
     * Same fields and defaults as AmountInfo. Each setter returns the builder so calls can chain,
     * and build copies the values into a new AmountInfo.
     */
    public static class Builder {
        // 科目ID
        private Long accountId;
        // 核算维度
        private Long assgrpId;
        // 币别
        private Long crrencyId;
        // 计量单位ID
        private Long unitId;
        // 本位币金额
        private BigDecimal locAmount = BigDecimal.ZERO;
        // 原币金额
        private BigDecimal oriAmount = BigDecimal.ZERO;
        // 汇率
        private BigDecimal rate = BigDecimal.ONE;
        // 方向
        private String dc;
        // 数量
        private BigDecimal qty = BigDecimal.ZERO;
        // 本年损益&本年预估类型
        private String plType;
        // 单价
        private BigDecimal price = BigDecimal.ZERO;
        // 默认单位
        private Long measureUnitID = 0L;
        // 个人辅助
        private Map<Integer,Long> comAssistIdMap = new HashMap<>();
        // 金额所属币别，默认 "BaseCurrency"
        private String mulCurType;

        public Builder accountId(Long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder assgrpId(Long assgrpId) {
            this.assgrpId = assgrpId;
            return this;
        }

        public Builder currencyId(Long currencyId) {
            this.crrencyId = currencyId;
            return this;
        }

        public Builder unitId(Long unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder locAmount(BigDecimal locAmount) {
            this.locAmount = locAmount;
            return this;
        }

        public Builder oriAmount(BigDecimal oriAmount) {
            this.oriAmount = oriAmount;
            return this;
        }

        public Builder rate(BigDecimal rate) {
            this.rate = rate;
            return this;
        }

        public Builder dc(String dc) {
            this.dc = dc;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            this.qty = qty;
            return this;
        }

        public Builder plType(String plType) {
            this.plType = plType;
            return this;
        }

        public Builder price(BigDecimal price) {
            this.price = price;
            return this;
        }

        public Builder measureUnitId(Long measureUnitID) {
            this.measureUnitID = measureUnitID;
            return this;
        }

        public Builder comAssistIdMap(Map<Integer,Long> comAssistIdMap) {
            this.comAssistIdMap = comAssistIdMap;
            return this;
        }

        public Builder mulCurType(String type) {
            // A blank or null type is stored as "BaseCurrency". If this method is never called,
            // mulCurType stays null instead.
            this.mulCurType = StringUtils.isBlank(type) ? "BaseCurrency" : type;
            return this;
        }

        public AmountInfo build() {
            // The builder's assist map is handed over by reference, so reusing one builder for
            // several builds shares that map among them.
            return new AmountInfo(this);
        }
    }
}
