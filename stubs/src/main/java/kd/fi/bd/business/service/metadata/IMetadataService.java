// Stand-in for the platform type kd.fi.bd.business.service.metadata.IMetadataService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service.metadata;

import java.util.List;

public interface IMetadataService {
    /** The entities stored in the table. */
    List<String> findEntityIdTableName(String tableName);
}
