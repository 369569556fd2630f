package kd.fi.gl.service.updatevoucher;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 替换科目 (json bean): the new account id and master id, its begin date, whether it is a
 * receivable/payable account, and the default value of each of its assist dimensions.
 */
public class AccountReplace {
    /**
     * The boxed ids stay null when the json lacks them.
     */
    private Long id;
    private Long masterId;
    private Date begindate;
    /**
     * This defaults to false when the json does not set it.
     */
    private boolean reci;
    /**
     * Starts empty and is never null unless a setter passes null; keys and values are kept exactly
     * as given.
     */
    private Map<String, Object> assgrps = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Date getBegindate() {
        return begindate;
    }

    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }

    public boolean isReci() {
        return reci;
    }

    public void setReci(boolean reci) {
        this.reci = reci;
    }

    public Map<String, Object> getAssgrps() {
        return assgrps;
    }

    public void setAssgrps(Map<String, Object> assgrps) {
        this.assgrps = assgrps;
    }
}
