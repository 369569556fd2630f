/*
 * Mutable parameter bean for an assist-value existence query. It holds organization, book, period,
 * account and cash flow selectors as plain fields, each with a getter and a setter. There is no
 * validation, and no defaults beyond Java's own: an unset comFy reads 0 and an unset adjustment
 * flag reads false. toString renders every field on one line.
 */
package kd.fi.gl.service;

import java.util.List;

public class AssistValueExistParam {

    /**
     * 组织编码（集合）。
     */
    private List<String> orgNumbers;

    /**
     * 账套编码
     */
    private String bookTypeNumber;

    /**
     * 会计年度编码
     */
    private String yearNumber;

    /**
     * 会计期间编码
     */
    private String periodNumber;

    /**
     * 科目编码(集合)
     */
    private List<String> accountNumbers;

    /**
     * 现金流量项目编码(集合)
     */
    private List<String> cfitemNumbers;

    /**
     * 辅助核算编码
     */
    private String assistNumber;

    /**
     * 会计年度
     */
    private int comFy;

    /**
     * 会计期间
     */
    private String comPeriod;

    /**
     * 是否调整期间
     */
    private boolean isAdjustPeriod;

    /**
     * 取数范围
     */
    private List<String> scopePeriods;


    /**
     * Lists print through their own toString, and a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "AssistValueExistParam{" +
                "orgNumbers=" + orgNumbers +
                ", bookTypeNumber='" + bookTypeNumber + '\'' +
                ", yearNumber='" + yearNumber + '\'' +
                ", periodNumber='" + periodNumber + '\'' +
                ", accountNumbers=" + accountNumbers +
                ", cfitemNumbers=" + cfitemNumbers +
                ", assistNumber='" + assistNumber + '\'' +
                ", comFy=" + comFy +
                ", comPeriod=" + comPeriod +
                ", isAdjustPeriod=" + isAdjustPeriod +
                ", scopePeriods=" + scopePeriods +
                '}';
    }

    public List<String> getOrgNumbers() {
        return orgNumbers;
    }

    /**
     * Setters store the list passed in, not a copy, so later changes the caller makes to that list
     * show through the getter.
     */
    public void setOrgNumbers(List<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public List<String> getCfitemNumbers() {
        return cfitemNumbers;
    }

    public void setCfitemNumbers(List<String> cfitemNumbers) {
        this.cfitemNumbers = cfitemNumbers;
    }

    public String getAssistNumber() {
        return assistNumber;
    }

    public void setAssistNumber(String assistNumber) {
        this.assistNumber = assistNumber;
    }

    public int getComFy() {
        return comFy;
    }

    /**
     * comFy is an int while yearNumber is a String; the two are set independently, and nothing
     * here keeps them in agreement.
     */
    public void setComFy(int comFy) {
        this.comFy = comFy;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    public void setComPeriod(String comPeriod) {
        this.comPeriod = comPeriod;
    }

    /**
     * Returns the primitive field boxed, so the result is never null despite the Boolean return
     * type.
     */
    public Boolean isAdjustPeriod() {
        return isAdjustPeriod;
    }

    public void setAdjustPeriod(boolean adjustPeriod) {
        isAdjustPeriod = adjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }
}
