// Stand-in for the platform type kd.bos.dataentity.entity.PkSnapshot: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

public class PkSnapshot {
    public String TableName;
    public Object[] Oids;
    public Object[] Opids;
}
