// Stand-in for the platform type kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.syncbookvch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountAssgrpMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private String srcAccNum;
    private Long srcAssgrpId;
    private String tarAccNum;
    private Map<String, Object> tarAssgrpMap = new HashMap<>();

    public AccountAssgrpMapping() {
    }

    public AccountAssgrpMapping(String srcAccNum, Long srcAssgrpId, String tarAccNum, Map<String, Object> tarAssgrpMap) {
        this.srcAccNum = srcAccNum;
        this.srcAssgrpId = srcAssgrpId;
        this.tarAccNum = tarAccNum;
        this.tarAssgrpMap = tarAssgrpMap;
    }

    public String getSrcAccNum() {
        return srcAccNum;
    }

    public void setSrcAccNum(String srcAccNum) {
        this.srcAccNum = srcAccNum;
    }

    public Long getSrcAssgrpId() {
        return srcAssgrpId;
    }

    public void setSrcAssgrpId(Long srcAssgrpId) {
        this.srcAssgrpId = srcAssgrpId;
    }

    public String getTarAccNum() {
        return tarAccNum;
    }

    public void setTarAccNum(String tarAccNum) {
        this.tarAccNum = tarAccNum;
    }

    public Map<String, Object> getTarAssgrpMap() {
        return tarAssgrpMap;
    }

    public void setTarAssgrpMap(Map<String, Object> tarAssgrpMap) {
        this.tarAssgrpMap = tarAssgrpMap;
    }
}
