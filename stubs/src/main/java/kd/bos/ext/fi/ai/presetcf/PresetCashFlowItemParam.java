// Stand-in for the platform type kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.presetcf;

import java.util.*;
import java.math.BigDecimal;

public class PresetCashFlowItemParam implements java.io.Serializable {
    private long acctId;
    private String acctLongnumber;
    private long assgrp;
    private String dc;
    private String itemType;

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return acctId == p.acctId && assgrp == p.assgrp && Objects.equals(acctLongnumber, p.acctLongnumber)
                && Objects.equals(dc, p.dc) && Objects.equals(itemType, p.itemType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctId, acctLongnumber, assgrp, dc, itemType);
    }
}
