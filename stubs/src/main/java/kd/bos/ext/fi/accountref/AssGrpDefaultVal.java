// Stand-in for the platform type kd.bos.ext.fi.accountref.AssGrpDefaultVal: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.util.*;
import java.math.BigDecimal;

public class AssGrpDefaultVal implements java.io.Serializable {
    private Map<String, Object> assgrpRef = new HashMap<>();

    public Map<String, Object> getAssgrpRef() {
        return assgrpRef;
    }

    public void setAssgrpRef(Map<String, Object> assgrpRef) {
        this.assgrpRef = assgrpRef;
    }

    public Object getDefaultAssgrpId(String flexField) {
        return assgrpRef.get(flexField);
    }

    public void putDefaultAssgrpId(String flexField, Object value) {
        assgrpRef.put(flexField, value);
    }
}
