// Stand-in for the platform type kd.sdk.fi.bd.service.balance.RecalLogParam: not the real platform, only what the general ledger calls.
package kd.sdk.fi.bd.service.balance;

import java.io.Serializable;

public class RecalLogParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long[] orgIds;
    private Long[] bookTypeIds;

    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public Long[] getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(Long[] bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }
}
