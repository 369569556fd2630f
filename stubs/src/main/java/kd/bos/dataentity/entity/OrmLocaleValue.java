// Stand-in for the platform type kd.bos.dataentity.entity.OrmLocaleValue: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
