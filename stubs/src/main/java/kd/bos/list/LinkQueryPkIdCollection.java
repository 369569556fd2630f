// Stand-in for the platform type kd.bos.list.LinkQueryPkIdCollection: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
    private static final long serialVersionUID = 1L;

    public void addPkId(Object pkId) {
        add(new LinkQueryPkId(pkId));
    }
}
