// Stand-in for the platform type kd.bos.list.LinkQueryPkId: not the real platform, only what the general ledger calls.
package kd.bos.list;

public class LinkQueryPkId {
    private Object pkId;
    private Object entryPkId;

    public LinkQueryPkId(Object pkId) {
        this.pkId = pkId;
    }

    public LinkQueryPkId(Object pkId, Object entryPkId) {
        this.pkId = pkId;
        this.entryPkId = entryPkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public Object getEntryPkId() {
        return entryPkId;
    }
}
