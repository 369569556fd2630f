// Stand-in for the platform type kd.bos.entity.datamodel.IListModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    IListDataProvider getProvider();

    void setProvider(IListDataProvider provider);

    String getEntityId();
}
