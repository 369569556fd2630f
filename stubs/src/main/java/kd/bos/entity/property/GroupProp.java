// Stand-in for the platform type kd.bos.entity.property.GroupProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class GroupProp extends ParentBasedataProp {
}
