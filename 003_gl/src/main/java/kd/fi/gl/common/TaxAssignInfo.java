package kd.fi.gl.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An assignment of a tax report's formulas (gl_taxassigntable) from the creating org to a using org,
 * for one account table, book type and report type.
 */
public class TaxAssignInfo {

    public static final String ENTITY = "gl_taxassigntable";

    /**
     * The four ids read 0 until they are set.
     */
    private long createOrg;
    private long useOrg;
    private long accountTable;
    private long bookType;
    /**
     * The report type; null until it is set.
     */
    private String type;

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A new assignment row, ready to save.
     */
    public DynamicObject toDynamicObject() {
        // Builds a new object on every call and saves nothing. Ids and type go in as they stand,
        // including a zero id or a null type.
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        assign.set("createorg", createOrg);
        assign.set("useorg", useOrg);
        assign.set("accounttable", accountTable);
        assign.set("booktype", bookType);
        assign.set("type", type);
        return assign;
    }
}
