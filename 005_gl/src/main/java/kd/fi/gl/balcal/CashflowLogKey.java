/*
 * Builds a map key that ties a cash-flow amount to one voucher entry. It adds voucher,
 * organization, book type, period, account and entry ids to the cash-flow item, currency and
 * assist-group values held by the parent key. Each constructor reads these values from a query
 * row, from a voucher with its entry, or from a prepared row bean. It fills the common assist list
 * by converting each raw assist id through the supplied model. getKeyValues and getKeyValue
 * flatten the key into positional arrays, while equals and hashCode decide which keys match.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.bean.VchCfRowInfo;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;

public class CashflowLogKey extends CashflowKey {

    private long voucherId;
    private long orgId;
    private long bookTypeId;
    private long periodId;
    private long vchentryId;
    private long accountId;

    /**
     * type and dc start as empty strings rather than null, so equals can call equals on them for
     * keys built without a type.
     */
    private String type = "";
    private String dc = "";
    private Date bookedDate;

    /**
     * count never appears in either key-values array, but it does take part in equals.
     */
    private int count = 0;

    /**
     * Delegates with an assist group of 0; no common assist values are added.
     */
    public CashflowLogKey(Row row, long cfItemId) {
        this(row, cfItemId, 0L);
    }

    /**
     * Reads the ids from the row's voucher and entry columns and takes the currency from its local
     * currency column; type, dc and booked date keep their defaults.
     */
    public CashflowLogKey(Row row, long cfItemId, long assgrpId) {
        super(cfItemId, row.getLong("localcur"), assgrpId, new ArrayList<>(2));
        this.voucherId = row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId = row.getLong("booktype");
        this.periodId = row.getLong("period");
        this.accountId = row.getLong("account");
        this.vchentryId = row.getLong("entries.id");
    }

    public CashflowLogKey(Row row, long cfItemId, long assgrpId, ComassistMidTransterModel table) {
        super(cfItemId, row.getLong("localcur"), assgrpId, new ArrayList<>(2));
        this.voucherId = row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId = row.getLong("booktype");
        this.periodId = row.getLong("period");
        this.accountId = row.getLong("account");
        this.vchentryId = row.getLong("entries.id");

        // Adds one value per configured assist key, in key order 1..size, so list length and
        // positions line up with every other key built the same way.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            this.comassist.add(table.convertMid(i, row.getLong(CommonAssistUtil.getComassistField(i))));
        }
    }

    /**
     * Also records the booked date and type, and fixes dc to "0".
     */
    public CashflowLogKey(Row row, long cfItemId, long assgrpId, ComassistMidTransterModel table, String type) {
        super(cfItemId, row.getLong("localcur"), assgrpId, new ArrayList<>(2));
        this.voucherId = row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId = row.getLong("booktype");
        this.periodId = row.getLong("period");
        this.accountId = row.getLong("account");
        this.vchentryId = row.getLong("entries.id");
        this.bookedDate = row.getDate("bookeddate");
        this.type = type;
        this.dc = "0";

        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            this.comassist.add(table.convertMid(i, row.getLong(CommonAssistUtil.getComassistField(i))));
        }
    }

    /**
     * Takes the currency from the book's base currency and reads each assist id from the entry's
     * matching field; account and entry ids are not read here, so they stay 0.
     */
    public CashflowLogKey(DynamicObject voucher, DynamicObject voucherEntry, long cfItemId, long assgrpId, ComassistMidTransterModel table) {
        super(cfItemId, voucher.getLong("book.basecurrency.id"), assgrpId, new ArrayList<>(2));
        this.voucherId = voucher.getLong("id");
        this.orgId = voucher.getLong("org.id");
        this.bookTypeId = voucher.getLong("booktype.id");
        this.periodId = voucher.getLong("period.id");
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            this.comassist.add(table.convertMid(i, voucherEntry.getLong(GLField.id_(CommonAssistUtil.getComassistField(i)))));
        }
    }

    public CashflowLogKey(VchCfRowInfo row, long cfItemId, long assgrpId, ComassistMidTransterModel table, String type) {
        super(cfItemId, row.getLocalcurId(), assgrpId, new ArrayList<>(2));
        this.voucherId = row.getVoucherId();
        this.orgId = row.getOrgId();
        this.bookTypeId = row.getBookTypeId();
        this.periodId = row.getPeriodId();
        this.accountId = row.getAccountId();
        this.vchentryId = row.getEntryId();
        this.bookedDate = row.getBookedDate();
        this.type = type;

        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        List<Long> comassistIds = row.getComassistIds();
        for (int i = 1; i <= size; i++) {
            // The bean's list is zero-based while assist numbers start at 1, hence i - 1. The list
            // must hold at least as many values as there are configured assist keys, or get
            // throws.
            this.comassist.add(table.convertMid(i, comassistIds.get(i - 1)));
        }
    }

    /**
     * The order is voucher, org, book type, period, entry, cash-flow item, currency, assist group,
     * then the assist values. Account, type, dc and booked date are left out. With two assist keys
     * the array has 10 elements.
     */
    @Override
    public Long[] getKeyValues() {
        List<Long> value = new ArrayList<>(10);
        value.add(this.voucherId);
        value.add(this.orgId);
        value.add(this.bookTypeId);
        value.add(this.periodId);
        value.add(this.vchentryId);
        value.add(this.getCfItemId());
        value.add(this.getCurrencyId());
        value.add(this.getAssgrpId());
        value.addAll(comassist);
        return value.toArray(new Long[0]);
    }

    /**
     * Starts with the same eight values as getKeyValues. Account, type, dc and booked date follow
     * at positions 8 to 11, and the assist values start at position 12, so two assist keys give 14
     * elements.
     */
    public Object[] getKeyValue() {
        List<Object> value = new ArrayList<>(12);
        value.add(this.voucherId);
        value.add(this.orgId);
        value.add(this.bookTypeId);
        value.add(this.periodId);
        value.add(this.vchentryId);
        value.add(this.getCfItemId());
        value.add(this.getCurrencyId());
        value.add(this.getAssgrpId());
        value.add(this.getAccountId());
        value.add(this.getType());
        value.add(this.getDc());
        value.add(this.getBookedDate());
        value.addAll(comassist);
        return value.toArray(new Object[0]);
    }

    public long getVoucherId() {
        return this.voucherId;
    }

    public long getOrgId() {
        return this.orgId;
    }

    public long getBookTypeId() {
        return this.bookTypeId;
    }

    public long getPeriodId() {
        return this.periodId;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getType() {
        return type;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public long getVchentryId() {
        return vchentryId;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public int getCount() {
        return count;
    }

    /**
     * count, dc and accountId have setters but are read by equals, so changing them on a key
     * already stored in a hash map changes which keys it matches.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Hashes only the parent fields and the five voucher and entry ids, and equals checks all of
     * these. Equal keys therefore always hash alike, while keys that differ only in type, dc,
     * account or count share a bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each long is folded to 32 bits by XOR-ing its high and low halves.
        result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
        result = prime * result + (int) (orgId ^ (orgId >>> 32));
        result = prime * result + (int) (periodId ^ (periodId >>> 32));
        result = prime * result + (int) (voucherId ^ (voucherId >>> 32));
        result = prime * result + (int) (vchentryId ^ (vchentryId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        // Two keys match only when the parent comparison succeeds and every id, type, dc, account
        // and count agree.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        CashflowLogKey other = (CashflowLogKey) obj;
        if (bookTypeId != other.bookTypeId) return false;
        if (orgId != other.orgId) return false;
        if (periodId != other.periodId) return false;
        if (voucherId != other.voucherId) return false;
        if (vchentryId != other.vchentryId) return false;
        if (!type.equals(other.type)) return false;
        if (!dc.equals(other.dc)) return false;
        if (accountId != other.accountId) return false;
        if (count != other.count) return false;
        return true;
    }

    @Override
    public String toString() {
        return "voucherId=" + voucherId + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId=" + periodId + "," + super.toString();
    }

}
