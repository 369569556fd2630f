// Stand-in for the platform type kd.bos.dataentity.metadata.IDataEntityType: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);

    Object createInstance();

    String getDBRouteKey();
}
