/*
 * Holds one account column of a multi-column ledger scheme, read from one scheme entry. It keeps
 * the account's id, number and name, the entry's direction, and a column key built from the
 * direction and the entry index. addChildAccount links instances into a tree, but nothing here
 * checks the numbers of the children it adds.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多栏账方案中的一个科目栏目：方案分录上的科目（id、编码、名称）、方向和列标识，按编码前缀组成科目树
 */
public class MulColAccountInfo {

    private static final String COLKEY_DEBITFIELD = "fd_";
    private static final String COLKEY_CREDITFIELD = "fc_";

    private final Long id;
    private final String number;
    private final String name;
    private final String dc;
    private final String colKey;
    /**
     * Starts empty, and children are kept in the order added. getChildAccounts returns this list
     * itself, so changes made through it change this node.
     */
    private final List<MulColAccountInfo> childAccounts = new ArrayList<>(4);

    /**
     * @param entry 多栏账方案分录（dc 方向，accountnum 科目）
     * @param idx   分录序号，用于生成列标识
     */
    public MulColAccountInfo(DynamicObject entry, int idx) {
        DynamicObject account = entry.getDynamicObject("accountnum");
        // A missing account gives id 0 and an empty number and name rather than nulls.
        this.id = account == null ? 0L : account.getLong("id");
        this.number = account == null ? "" : account.getString("number");
        this.name = account == null ? "" : account.getString("name");
        this.dc = entry.getString("dc");
        // Only dc '1' gives a debit key; any other value, null included, gives a credit key. For
        // example, index 3 with dc '1' becomes fd_3, and with any other dc becomes fc_3.
        this.colKey = ("1".equals(dc) ? COLKEY_DEBITFIELD : COLKEY_CREDITFIELD) + idx;
    }

    public Long getID() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDC() {
        return dc;
    }

    public String getColKey() {
        return colKey;
    }

    public List<MulColAccountInfo> getChildAccounts() {
        return childAccounts;
    }

    public void addChildAccount(MulColAccountInfo child) {
        childAccounts.add(child);
    }

    public boolean hasChild() {
        return !childAccounts.isEmpty();
    }

    @Override
    public String toString() {
        return "MulColAccountInfo{" + colKey + ", " + number + " " + name + ", dc=" + dc + ", children=" + childAccounts.size() + '}';
    }
}
