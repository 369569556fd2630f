/*
 * Wraps one imported voucher row, held as a map of nested maps, behind typed fields. The
 * constructor reads org, book type, book, booked and business dates, period and the entry list
 * from that map, turning missing parts into empty strings, zero ids or placeholder objects. The id
 * setters and setBookInfo/setPeriodInfo write the value into the same source map first, creating
 * the nested map when its key is absent, and only then update the field, so later stages that read
 * the map see resolved ids. Setters for the org number, dates, period number and account table id
 * only change the field. The "inited" flag lives in the map, not in a field.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.format.DateFormatter;

public class VoucherImportInfo {
    private String orgNumber;
    private long orgId;
    private String bookTypeNumber;
    private long bookTypeId;
    private long bookId;
    private Date bookedDate;
    private Date bizDate;
    private String periodNumber;
    private long periodId;
    private long baseCurrencyId;

    /**
     * Set only through setBookInfo; getBaseCurrcncyNumber and getPeriodTypeId read from it and
     * fall back to "" or 0 while it is null.
     */
    private VoucherImportBookInfo bookInfo;
    private VoucherImportPeriodInfo periodInfo;
    /**
     * Kept only in this field and never written to the source map.
     */
    private long accountTableId;

    /**
     * Built once in the constructor from the "entries" list; a missing list yields a collection
     * over a new empty ArrayList.
     */
    private final VoucherImportEntryInfoCollection voucherImportEntryInfoCollection;
    /**
     * Held by reference, so every write-through setter changes the caller's map as well.
     */
    private final Map<String, Object> sourceDataInfoMap;

    public VoucherImportInfo(Map<String, Object> sourceDataInfoMap) {
        Map<String, Object> orgInfoMap = (Map<String, Object>) sourceDataInfoMap.get("org");
        // A missing "org" map gives number "" and id 0; the same defaults apply to a missing
        // "number" or "id" key.
        this.orgNumber = orgInfoMap == null ? "" : (String) orgInfoMap.getOrDefault("number", "");
        this.orgId = orgInfoMap == null ? 0 : (Long) orgInfoMap.getOrDefault("id", 0L);
        // "booktype" may hold a Map or a String; an absent or empty string is treated as no map,
        // giving number "" and id 0.
        Map<String, Object> bookTypeInfoMap = sourceDataInfoMap.get("booktype") instanceof Map ? (Map<String, Object>) sourceDataInfoMap.get("booktype") : StringUtils.isEmpty((String) sourceDataInfoMap.get("booktype")) ? null: (Map<String, Object>) sourceDataInfoMap.get("booktype");
        this.bookTypeNumber = bookTypeInfoMap == null ? "" : (String) bookTypeInfoMap.getOrDefault("number", "");
        this.bookTypeId = bookTypeInfoMap == null ? 0 : (Long) bookTypeInfoMap.getOrDefault("id", 0L);
        Map<String, Object> bookInfoMap = (Map<String, Object>) sourceDataInfoMap.get("book");
        this.bookId = bookInfoMap == null ? 0 : (Long) bookInfoMap.getOrDefault("id", 0L);

        // A Timestamp is used as-is because it is a Date subclass, and a String is parsed as
        // year-month-day; any other type, or no value, leaves the date null.
        Object bookDateInfo = sourceDataInfoMap.get("bookeddate");
        // Excel 读取后的值的 Java 类型
        if (bookDateInfo instanceof Timestamp) {
            this.bookedDate = (Date) bookDateInfo;
        } else if (bookDateInfo instanceof String) {
            this.bookedDate = DateFormatter.yearMonthDayParse((String) bookDateInfo);
        }
        Object bizDateInfo = sourceDataInfoMap.get("bizdate");
        if (bizDateInfo instanceof Timestamp) {
            this.bizDate = (Date) bizDateInfo;
        } else if (bizDateInfo instanceof String) {
            this.bizDate = DateFormatter.yearMonthDayParse((String) bizDateInfo);
        }

        // Without a period map a placeholder with zero ids, "" number and null dates is used, so
        // getPeriodInfo is non-null after construction; periodId is not filled here and stays 0
        // until setPeriodInfo runs.
        Map<String, Object> periodInfoMap = (Map<String, Object>) sourceDataInfoMap.get("period");
        if (periodInfoMap == null) {
            this.periodNumber = "";
            this.periodInfo = new VoucherImportPeriodInfo(0L, 0L, "", null, null);
        } else {
            this.periodNumber = (String) periodInfoMap.getOrDefault("number", "");
            this.periodInfo = new VoucherImportPeriodInfo((Long) periodInfoMap.getOrDefault("id", 0L),
                (Long) periodInfoMap.getOrDefault("periodtype", 0L),
                (String) periodInfoMap.getOrDefault("number", ""),
                (Date) periodInfoMap.get("begindate"),
                (Date) periodInfoMap.get("enddate"));
        }

        this.voucherImportEntryInfoCollection = new VoucherImportEntryInfoCollection((List<Map<String, Object>>) sourceDataInfoMap.getOrDefault("entries", new ArrayList<>()));

        // The map is stored as-is and becomes the target of every later write-through.
        this.sourceDataInfoMap = sourceDataInfoMap;
    }

    public int getExcelRowNum() {
        // The value may be any type: toString then parse, so Integer 5 or "5" both give 5, and a
        // missing key gives 0.
        return Integer.parseInt(this.sourceDataInfoMap.getOrDefault("rowNum", 0).toString());
    }

    protected String getOrgNumber() {
        return orgNumber;
    }

    protected void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    protected String getBookTypeNumber() {
        return bookTypeNumber;
    }

    protected void setBookTypeNumber(String bookTypeNumber) {
        // An existing Map "booktype" is reused; a String (or absent) "booktype" is replaced by a
        // fresh map.
        Map<String, Object> bookTypeInfoMap = this.sourceDataInfoMap.get("booktype") instanceof Map ? (Map<String, Object>) this.getSourceDataInfoMap().get("booktype") : new HashMap(1);
        bookTypeInfoMap.put("number", bookTypeNumber);
        this.getSourceDataInfoMap().put("booktype", bookTypeInfoMap);

        this.bookTypeNumber = bookTypeNumber;
    }

    protected Date getBookedDate() {
        return bookedDate;
    }

    protected void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    protected Date getBizDate() {
        return bizDate;
    }

    protected void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    protected String getPeriodNumber() {
        return periodNumber;
    }

    protected void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Map<String, Object> getSourceDataInfoMap() {
        return sourceDataInfoMap;
    }

    public long getOrgId() {
        return orgId;
    }

    protected void setOrgId(long orgId) {
        // If "org" is absent a new one-slot map is created and put back, so the id is never
        // written to a detached map.
        Map<String, Object> orgInfoMap = (Map<String, Object>) this.getSourceDataInfoMap().getOrDefault("org", new HashMap<>(1));
        orgInfoMap.put("id", orgId);
        this.getSourceDataInfoMap().put("org", orgInfoMap);

        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    protected void setBookTypeId(long bookTypeId) {
        // Same Map-or-replace rule as setBookTypeNumber: a String "booktype" is overwritten by a
        // new map holding only the id.
        Map<String, Object> bookTypeInfoMap = this.getSourceDataInfoMap().get("booktype") instanceof Map ? (Map<String, Object>) this.getSourceDataInfoMap().get("booktype") : new HashMap<>(1);
        bookTypeInfoMap.put("id", bookTypeId);
        this.getSourceDataInfoMap().put("booktype", bookTypeInfoMap);

        this.bookTypeId = bookTypeId;
    }

    protected VoucherImportBookInfo getBookInfo() {
        return bookInfo;
    }

    protected void setBookInfo(VoucherImportBookInfo bookInfo) {
        // Both ids are written into the source map before the object is stored; a null book resets
        // the book id and base currency id to 0.
        this.setBookId(bookInfo != null ? bookInfo.getId() : 0L);
        this.setBaseCurrencyId(bookInfo != null ? bookInfo.getBaseCurrencyId() : 0L);
        this.bookInfo = bookInfo;
    }

    protected long getBookId() {
        return bookId;
    }

    protected void setBookId(long bookId) {
        Map<String, Object> bookInfoMap = (Map<String, Object>)this.getSourceDataInfoMap().getOrDefault("book", new HashMap<>(1));
        bookInfoMap.put("id", bookId);
        this.getSourceDataInfoMap().put("book", bookInfoMap);

        this.bookId = bookId;
    }

    protected long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    protected String getBaseCurrcncyNumber() {
        return getBookInfo() == null ? "" : getBookInfo().getBaseCurrencyNumber();
    }

    protected void setBaseCurrencyId(long baseCurrencyId) {
        // The base currency id is stored under the "localcur" key, not under "book".
        Map<String, Object> localCurrencyInfoMap = (Map<String, Object>) this.getSourceDataInfoMap().getOrDefault("localcur", new HashMap<>(1));
        localCurrencyInfoMap.put("id", baseCurrencyId);
        this.getSourceDataInfoMap().put("localcur", localCurrencyInfoMap);

        this.baseCurrencyId = baseCurrencyId;
    }

    protected void setPeriodInfo(VoucherImportPeriodInfo periodInfo) {
        // A null period writes zero ids and null dates but leaves any "number" entry and the
        // periodNumber field unchanged.
        Map<String, Object> periodInfoMap = (Map<String, Object>) this.getSourceDataInfoMap().getOrDefault("period", new HashMap<>(3));
        if (periodInfo == null) {
            this.periodId = 0L;
            periodInfoMap.put("id", 0L);
            periodInfoMap.put("periodtype", 0L);
            periodInfoMap.put("begindate", null);
            periodInfoMap.put("enddate", null);
        } else {
            this.periodId = periodInfo.getId();
            periodInfoMap.put("id", periodInfo.getId());
            periodInfoMap.put("periodtype", periodInfo.getPeriodTypeId());
            periodInfoMap.put("begindate", periodInfo.getBeginDate());
            periodInfoMap.put("enddate", periodInfo.getEndDate());
        }
        this.getSourceDataInfoMap().put("period", periodInfoMap);

        // Unlike after construction, periodInfo can become null here.
        this.periodInfo = periodInfo;
    }

    protected VoucherImportPeriodInfo getPeriodInfo() {
        return periodInfo;
    }

    protected long getPeriodId() {
        return periodId;
    }

    protected long getPeriodTypeId() {
        // The period type comes from the book, not from periodInfo; it is 0 while no book is set.
        return getBookInfo() == null ? 0 : getBookInfo().getPeriodTypeId();
    }

    protected long getAccountTableId() {
        return accountTableId;
    }

    protected void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public VoucherImportEntryInfoCollection getVoucherImportEntryInfoCollection() {
        return voucherImportEntryInfoCollection;
    }

    protected List<Map<String, Object>> getEntryInfoMapList() {
        // Reads the raw list straight from the map, so it is null when "entries" was never
        // supplied, while the entry collection is empty.
        return (List<Map<String, Object>>) this.getSourceDataInfoMap().get("entries");
    }

    protected void setInited() {
        // Stored in the shared map, so anything holding the map sees the flag.
        this.sourceDataInfoMap.put("inited", true);
    }

    protected Boolean isInited() {
        // An absent flag reads as false.
        return (Boolean)this.sourceDataInfoMap.getOrDefault("inited", false);
    }
}
