// Stand-in for the platform type kd.fi.bd.business.vo.MetaField: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Objects;

public class MetaField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String metaId;
    private final String dbId;

    public MetaField(String metaId, String dbId) {
        this.metaId = metaId;
        this.dbId = dbId;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getDbId() {
        return dbId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetaField && Objects.equals(metaId, ((MetaField) o).metaId)
                && Objects.equals(dbId, ((MetaField) o).dbId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metaId, dbId);
    }

    @Override
    public String toString() {
        return metaId;
    }
}
