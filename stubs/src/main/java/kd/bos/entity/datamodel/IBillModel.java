// Stand-in for the platform type kd.bos.entity.datamodel.IBillModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
