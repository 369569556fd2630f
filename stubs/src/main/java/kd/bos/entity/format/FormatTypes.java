// Stand-in for the platform type kd.bos.entity.format.FormatTypes: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

public enum FormatTypes {
    Number, Currency, Date, Time;
}
