// Stand-in for the platform type kd.bos.entity.datamodel.ListSelectedRowCollection: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }

    /** The selected rows, one per bill (the first selected row of each bill). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (ListSelectedRow r : this) {
            if (seen.add(r.getPrimaryKeyValue())) {
                bills.add(r);
            }
        }
        return bills;
    }
}
