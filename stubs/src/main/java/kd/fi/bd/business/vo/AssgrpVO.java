// Stand-in for the platform type kd.fi.bd.business.vo.AssgrpVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;

/** An assist group ('gl_assist'): its id and the JSON map of flex field to value. */
public class AssgrpVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String value;

    public AssgrpVO(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
