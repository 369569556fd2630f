// Stand-in for the platform type kd.bos.ext.fi.entity.property.AccountProp: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

/** The account field: a base-data property referring to bd_accountview. */
public class AccountProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
