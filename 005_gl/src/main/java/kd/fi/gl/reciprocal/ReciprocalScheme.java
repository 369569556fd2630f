/*
 * Holds the settings of one write-off scheme as plain properties that the write-off, aging and
 * simulation code read. Most setters store the given object as is, and getters hand back that same
 * object, so a caller that changes a returned list or map changes the scheme itself. Only the
 * account and currency setters build a fresh list of Long ids, through toLongList.
 * getBookedDatePeriod is the one member that queries the database, and compareTo gives a fixed
 * order by org, book type and number.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.Tuple;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.simulate.SimulateRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

/**
 * One write-off (reciprocal) scheme as the write-off, aging and simulation runs use it: the book, the
 * accounts, currencies and assist values in scope, the period or date range and the matching options.
 */
public class ReciprocalScheme implements Comparable<ReciprocalScheme> {

    private Long id;
    private String number;
    private Long org;
    private Long bookType;
    private Long periodType;
    private Long accountTableId;
    /**
     * Starts empty rather than null, but setChildOrgs may replace it with null; the simulation's
     * task loader checks for both and then falls back to filtering on the single org.
     */
    private Set<Long> childOrgs = new HashSet<>(8);
    /**
     * Always an ArrayList of Long, because setAccountList converts through toLongList; an empty
     * list means no account filter in the simulation's task loader.
     */
    private List<Long> accountList = new ArrayList<>(16);
    /**
     * Unlike accountList, it has no initial value and its setter keeps the given list unconverted,
     * so it stays null until set.
     */
    private List<Long> accountListFromPage;
    private List<Long> currencyList = new ArrayList<>(4);
    /**
     * Null until set, as is reciprocalIdList; readers must allow for null, as the simulation's
     * task loader does for this set.
     */
    private Set<Long> assgrpIdList;
    private Set<Long> reciprocalIdList;
    /**
     * Keyed by flex field name; the simulation adds one output column per key, in this map's
     * iteration order.
     */
    private Map<String, AssistVO> assistVOMap = new HashMap<>(8);
    /**
     * Maps a query field name to the ids that field must be one of; the simulation's loader adds
     * an "in" filter for each entry with a non-empty set and skips the others.
     */
    private Map<String, Set<Long>> comAssistFilterMap = new HashMap<>(4);
    /**
     * Linked maps, so ranges come back in the order they were put; a map passed to the setter
     * brings its own iteration order instead.
     */
    private Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap<>(8);
    private Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap<>(8);
    /**
     * Keyed by a Long id; each value holds reserved amounts in the original and the local
     * currency, both defaulting to zero.
     */
    private Map<Long, SimulateRecord> simulateMap = new HashMap<>(16);
    private Long startPeriod;
    private Long endPeriod;
    private Date bookedDate;
    private Date expiredate;
    private QFilter vchQFilterFromPage;
    private String voucherFilterJson;
    private String verifiOrder;
    private int writeOffType;
    private String timeService;
    private String userService;
    private boolean equaCanVerfi;
    private boolean equalamountpriority;
    private boolean exculdeUnPostVoucher;
    private boolean manualWriteoff;
    private boolean noVerifiBusiNoEmpty;
    private boolean reverOrderSameDire;
    private boolean showByExpireDate;
    private boolean showByamount;
    private boolean synCurrency;
    private boolean verifiDiffBusiNo;

    /** write-off by balance or in voucher order */
    private WriteOffMode writeOffMode = WriteOffMode.BALANCE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Set<Long> getChildOrgs() {
        return childOrgs;
    }

    public void setChildOrgs(Set<Long> childOrgs) {
        this.childOrgs = childOrgs;
    }

    public List<Long> getAccountList() {
        return accountList;
    }

    /**
     * Replaces the list with a converted copy: null gives an empty list, null elements are dropped
     * and strings are parsed, so ["1001", 2002, null] becomes [1001, 2002]; a non-numeric string
     * throws NumberFormatException.
     */
    public void setAccountList(Collection<?> accountList) {
        this.accountList = toLongList(accountList);
    }

    public List<Long> getAccountListFromPage() {
        return accountListFromPage;
    }

    /**
     * Stored as given, with no copy or conversion.
     */
    public void setAccountListFromPage(List<Long> accountListFromPage) {
        this.accountListFromPage = accountListFromPage;
    }

    public List<Long> getCurrencyList() {
        return currencyList;
    }

    public void setCurrencyList(Collection<?> currencyList) {
        this.currencyList = toLongList(currencyList);
    }

    public Set<Long> getAssgrpIdList() {
        return assgrpIdList;
    }

    public void setAssgrpIdList(Set<Long> assgrpIdList) {
        this.assgrpIdList = assgrpIdList;
    }

    public Set<Long> getReciprocalIdList() {
        return reciprocalIdList;
    }

    public void setReciprocalIdList(Set<Long> reciprocalIdList) {
        this.reciprocalIdList = reciprocalIdList;
    }

    public Map<String, AssistVO> getAssistVOMap() {
        return assistVOMap;
    }

    public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
        this.assistVOMap = assistVOMap;
    }

    public Map<String, Set<Long>> getComAssistFilterMap() {
        return comAssistFilterMap;
    }

    public void setComAssistFilterMap(Map<String, Set<Long>> comAssistFilterMap) {
        this.comAssistFilterMap = comAssistFilterMap;
    }

    public Map<String, Tuple<Integer, Integer>> getOverDueRangeMap() {
        return overDueRangeMap;
    }

    public void setOverDueRangeMap(Map<String, Tuple<Integer, Integer>> overDueRangeMap) {
        this.overDueRangeMap = overDueRangeMap;
    }

    public Map<String, Tuple<Integer, Integer>> getUnDueRangeMap() {
        return unDueRangeMap;
    }

    public void setUnDueRangeMap(Map<String, Tuple<Integer, Integer>> unDueRangeMap) {
        this.unDueRangeMap = unDueRangeMap;
    }

    public Map<Long, SimulateRecord> getSimulateMap() {
        return simulateMap;
    }

    public void setSimulateMap(Map<Long, SimulateRecord> simulateMap) {
        this.simulateMap = simulateMap;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    public QFilter getVchQFilterFromPage() {
        return vchQFilterFromPage;
    }

    public void setVchQFilterFromPage(QFilter vchQFilterFromPage) {
        this.vchQFilterFromPage = vchQFilterFromPage;
    }

    public String getVoucherFilterJson() {
        return voucherFilterJson;
    }

    public void setVoucherFilterJson(String voucherFilterJson) {
        this.voucherFilterJson = voucherFilterJson;
    }

    public String getVerifiOrder() {
        return verifiOrder;
    }

    public void setVerifiOrder(String verifiOrder) {
        this.verifiOrder = verifiOrder;
    }

    public int getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(int writeOffType) {
        this.writeOffType = writeOffType;
    }

    public String getTimeService() {
        return timeService;
    }

    public void setTimeService(String timeService) {
        this.timeService = timeService;
    }

    public String getUserService() {
        return userService;
    }

    public void setUserService(String userService) {
        this.userService = userService;
    }

    public boolean isEquaCanVerfi() {
        return equaCanVerfi;
    }

    public void setEquaCanVerfi(boolean equaCanVerfi) {
        this.equaCanVerfi = equaCanVerfi;
    }

    public boolean isEqualamountpriority() {
        return equalamountpriority;
    }

    public void setEqualamountpriority(boolean equalamountpriority) {
        this.equalamountpriority = equalamountpriority;
    }

    public boolean isExculdeUnPostVoucher() {
        return exculdeUnPostVoucher;
    }

    public void setExculdeUnPostVoucher(boolean exculdeUnPostVoucher) {
        this.exculdeUnPostVoucher = exculdeUnPostVoucher;
    }

    public boolean isManualWriteoff() {
        return manualWriteoff;
    }

    public void setManualWriteoff(boolean manualWriteoff) {
        this.manualWriteoff = manualWriteoff;
    }

    public boolean isNoVerifiBusiNoEmpty() {
        return noVerifiBusiNoEmpty;
    }

    public void setNoVerifiBusiNoEmpty(boolean noVerifiBusiNoEmpty) {
        this.noVerifiBusiNoEmpty = noVerifiBusiNoEmpty;
    }

    public boolean isReverOrderSameDire() {
        return reverOrderSameDire;
    }

    public void setReverOrderSameDire(boolean reverOrderSameDire) {
        this.reverOrderSameDire = reverOrderSameDire;
    }

    public boolean isShowByExpireDate() {
        return showByExpireDate;
    }

    public void setShowByExpireDate(boolean showByExpireDate) {
        this.showByExpireDate = showByExpireDate;
    }

    public boolean isShowByamount() {
        return showByamount;
    }

    public void setShowByamount(boolean showByamount) {
        this.showByamount = showByamount;
    }

    public boolean isSynCurrency() {
        return synCurrency;
    }

    public void setSynCurrency(boolean synCurrency) {
        this.synCurrency = synCurrency;
    }

    public boolean isVerifiDiffBusiNo() {
        return verifiDiffBusiNo;
    }

    public void setVerifiDiffBusiNo(boolean verifiDiffBusiNo) {
        this.verifiDiffBusiNo = verifiDiffBusiNo;
    }

    public WriteOffMode getWriteOffMode() {
        return writeOffMode;
    }

    /**
     * Takes the mode by its name, e.g. "ORDER"; anything else means write-off by balance.
     */
    public void setWriteOffMode(String writeOffMode) {
        // The match ignores case, so "order" and "Order" both select ORDER; null, an empty string
        // or any other text gives BALANCE.
        this.writeOffMode = WriteOffMode.ORDER.name().equalsIgnoreCase(writeOffMode) ? WriteOffMode.ORDER : WriteOffMode.BALANCE;
    }

    /**
     * The period of the scheme's period type that holds the booked date; null without a booked date or period type.
     */
    public Long getBookedDatePeriod() {
        // The query needs both values, so if either is missing the method returns null without
        // touching the database.
        if (bookedDate == null || periodType == null) {
            return null;
        }
        // The bounds are inclusive, so a date equal to a period's begin or end date matches it;
        // adjustment periods are excluded, so a date that lies in both a normal and an adjustment
        // period resolves to the normal one.
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodType), new QFilter("begindate", "<=", bookedDate),
                new QFilter("enddate", ">=", bookedDate), new QFilter("isadjustperiod", "=", Boolean.FALSE)};
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", filters);
        // If no period matches, the result is null rather than an exception.
        return period == null ? null : period.getLong("id");
    }

    private static List<Long> toLongList(Collection<?> values) {
        // Presized to the input size; a null input gives an empty list, never null.
        List<Long> res = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    // A Number is cut to its long value, so 3.9 becomes 3; any other object goes
                    // through its text, so the string "42" becomes 42.
                    res.add(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
                }
            }
        }
        return res;
    }

    /**
     * Orders by org, then book type, then scheme number, so locks on org and book type are always
     * taken in the same order.
     */
    @Override
    public int compareTo(ReciprocalScheme other) {
        // A null org or book type counts as 0, so a scheme without an org sorts before any scheme
        // with a positive org id.
        int res = Long.compare(org == null ? 0L : org, other.org == null ? 0L : other.org);
        if (res == 0) {
            res = Long.compare(bookType == null ? 0L : bookType, other.bookType == null ? 0L : other.bookType);
        }
        if (res == 0) {
            // String.valueOf turns a null number into the text "null", which is then compared like
            // any other number text.
            res = String.valueOf(number).compareTo(String.valueOf(other.number));
        }
        return res;
    }
}
