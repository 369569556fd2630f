// Stand-in for the platform type kd.bos.entity.datamodel.events.BizDataEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() { return dataEntity; }
    public void setDataEntity(Object dataEntity) { this.dataEntity = dataEntity; }

    public BizDataEventArgs() {
    }
}
