// Stand-in for the platform type kd.bos.ext.fi.accountref.AccountBookInfo: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** An account book (gl_accountbook) of an org and book type, read from the store. */
public class AccountBookInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "gl_accountbook";
    private long id;
    private long orgId;
    private long bookTypeId;
    private long accountTableId;
    private long baseCurrencyId;
    private long curPeriodId;
    private long startPeriodId;
    private long periodTypeId;
    private boolean isendinit;

    public AccountBookInfo(long bookId) {
        this(ORM.storeGet(ENTITY, bookId));
        this.id = bookId;
    }

    public AccountBookInfo(long orgId, long bookTypeId) {
        this(find(orgId, bookTypeId));
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public AccountBookInfo(DynamicObject book) {
        if (book != null) {
            id = book.getLong("id");
            orgId = book.getLong("org.id");
            bookTypeId = book.getLong("bookstype.id");
            accountTableId = book.getLong("accounttable.id");
            baseCurrencyId = book.getLong("basecurrency.id");
            curPeriodId = book.getLong("curperiod.id");
            startPeriodId = book.getLong("startperiod.id");
            periodTypeId = book.getLong("periodtype.id");
            isendinit = book.getBoolean("isendinit");
        }
    }

    private static DynamicObject find(long orgId, long bookTypeId) {
        java.util.List<DynamicObject> books = ORM.storeLoad(ENTITY,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return books.isEmpty() ? null : books.get(0);
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public boolean isIsendinit() {
        return isendinit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountBookInfo && ((AccountBookInfo) o).orgId == orgId && ((AccountBookInfo) o).bookTypeId == bookTypeId
                && ((AccountBookInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, orgId, bookTypeId);
    }
}
