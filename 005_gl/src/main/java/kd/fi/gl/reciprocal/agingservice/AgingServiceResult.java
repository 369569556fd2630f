package kd.fi.gl.reciprocal.agingservice;

import java.io.Serializable;
import java.util.List;

/**
 * Result of an aging query for the aging service and open API: the column names and the rows,
 * each row holding one value per column in that order. Serialized to JSON for the callers.
 */
public class AgingServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> fields;

    private List<Object[]> datas;

    /**
     * The no-argument constructor and the setters let a JSON mapper build the object.
     */
    public AgingServiceResult() {
    }

    /**
     * Rows are not checked against fields, so a row with more or fewer values than there are
     * fields is kept as it is.
     */
    public AgingServiceResult(List<String> fields, List<Object[]> datas) {
        this.fields = fields;
        this.datas = datas;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    public void setDatas(List<Object[]> datas) {
        this.datas = datas;
    }
}
