// Stand-in for the platform type kd.bos.algo.Row: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/** One row of a data set. */
public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    Date getDate(int index);

    Date getDate(String field);

    Timestamp getTimestamp(int index);

    Timestamp getTimestamp(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    Short getShort(int index);

    Short getShort(String field);

    boolean containsField(String field);
}
