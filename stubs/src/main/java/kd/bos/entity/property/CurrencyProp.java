// Stand-in for the platform type kd.bos.entity.property.CurrencyProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
