// Stand-in for the platform type kd.bos.ext.fi.gl.flexplugin.FilterInfo: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements java.io.Serializable {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public FilterInfo() {
    }

    public FilterInfo(QFilter filter) {
        this.filter = filter;
    }

}
