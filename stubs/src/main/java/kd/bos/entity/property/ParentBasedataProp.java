// Stand-in for the platform type kd.bos.entity.property.ParentBasedataProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
