// Stand-in for the platform type kd.bos.orm.query.QEmptyValue: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

import java.io.Serializable;

/** The value of a filter that compares with nothing (is null / exists checks). */
public class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "";
    }
}
