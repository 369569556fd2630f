/*
 * Holds the parameters for one write-off or aging query: organization, book type, account table,
 * booked date range, account-to-dimension pair, debit/credit direction, currencies and dimension
 * filters. The constructor fills the core keys and looks up the book. Every other field is set
 * later through plain setters, and getters return the stored references themselves.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.DateUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Mutable parameter holder. assistVOMap starts as an empty insertion-ordered map, so dimensions
 * come back in the order they were put; currencys, accountDc and acctToAssit stay null until set.
 */
public class WriteOffParam {

    /**
     * 核算主体
     */
    private long orgId;

    /**
     * 核算账簿
     */
    private long bookTypeId;

    /**
     * 账簿信息
     */
    private AccountBookInfo bookInfo;

    /**
     * 科目表ID
     */
    private long acctTableId;

    /**
     * 记账日期
     */
    private Date bookeddate;

    /**
     * 开始记账日期
     */
    private Date startBookedDate;

    /**
     * 结束记账日期
     */
    private Date endBookedDate;

    /**
     * 会计科目对应的核算维度
     */
    private Pair<Long, Set<String>> acctToAssit;

    /**
     * 借贷方向
     */
    private Integer accountDc;

    // 自定义核算字段及核算项过滤值集合
    private Map<String, Set<Long>> comAssistFilterMap;

    /**
     * 账龄分析核算维度
     */
    private Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);

    /**
     * 币别
     */
    private Set<Long> currencys;

    public WriteOffParam(long orgId, long bookTypeId, long acctTableId, Date bookeddate, Map<String, Set<Long>> comAssistFilterMap) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
        // Reassigns the parameter so that the result of DateUtil.makeDateOnDayStrart, not the
        // caller's date, seeds the booked, start and end dates below.
        bookeddate = DateUtil.makeDateOnDayStrart(bookeddate);
        this.bookeddate = bookeddate;
        // Start and end begin equal to the booked date, which gives a single-date range until
        // setStartBookedDate or setEndBookedDate change it; all three fields share one Date
        // instance.
        this.startBookedDate = bookeddate;
        this.endBookedDate = bookeddate;
        // The book is looked up from the organization and book type. If none is found, bookInfo
        // stays null and the given account table id is kept.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        this.bookInfo = bookInfo;
        // An account table id of 0 falls back to the book's own table. For example, orgId 1,
        // bookTypeId 2 and acctTableId 0, with a book whose table is 7, ends with acctTableId 7; a
        // non-zero id is kept as passed.
        if (Objects.nonNull(bookInfo) && acctTableId == 0) {
            this.acctTableId = bookInfo.getAccountTableId();
        }
        // The filter map is stored as given, so later changes by the caller show through
        // getComAssistFilterMap.
        this.comAssistFilterMap = comAssistFilterMap;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public AccountBookInfo getBookInfo() {
        return bookInfo;
    }

    public void setBookInfo(AccountBookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Date getBookeddate() {
        return bookeddate;
    }

    public void setBookeddate(Date bookeddate) {
        this.bookeddate = bookeddate;
    }

    public Date getStartBookedDate() {
        return startBookedDate;
    }

    public void setStartBookedDate(Date startBookedDate) {
        this.startBookedDate = startBookedDate;
    }

    public Date getEndBookedDate() {
        return endBookedDate;
    }

    public void setEndBookedDate(Date endBookedDate) {
        this.endBookedDate = endBookedDate;
    }

    public Pair<Long, Set<String>> getAcctToAssit() {
        return acctToAssit;
    }

    /**
     * Sets the pair read back by getAcctToAssit.
     */
    public void setAcctToAssitp(Pair<Long, Set<String>> acctToAssit) {
        this.acctToAssit = acctToAssit;
    }

    public Integer getAccountDc() {
        return accountDc;
    }

    public void setAccountDc(Integer accountDc) {
        this.accountDc = accountDc;
    }

    public Map<String, AssistVO> getAssistVOMap() {
        return assistVOMap;
    }

    /**
     * Replaces the default ordered map, so the map passed in decides the iteration order of
     * dimensions.
     */
    public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
        this.assistVOMap = assistVOMap;
    }

    public Set<Long> getCurrencys() {
        return currencys;
    }

    public void setCurrencys(Set<Long> currencys) {
        this.currencys = currencys;
    }

    public Map<String, Set<Long>> getComAssistFilterMap() {
        return comAssistFilterMap;
    }

    public void setComAssistFilterMap(Map<String, Set<Long>> comAssistFilterMap) {
        this.comAssistFilterMap = comAssistFilterMap;
    }

    @Override
    public String toString() {
        // Prints every field, including the nested book info and maps.
        return "WriteOffParam{" +
            "orgId=" + orgId +
            ", bookTypeId=" + bookTypeId +
            ", bookInfo=" + bookInfo +
            ", acctTableId=" + acctTableId +
            ", bookeddate=" + bookeddate +
            ", startBookedDate=" + startBookedDate +
            ", endBookedDate=" + endBookedDate +
            ", acctToAssit=" + acctToAssit +
            ", accountDc=" + accountDc +
            ", comAssistFilterMap=" + comAssistFilterMap +
            ", assistVOMap=" + assistVOMap +
            ", currencys=" + currencys +
            '}';
    }
}
