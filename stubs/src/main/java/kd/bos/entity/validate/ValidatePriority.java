// Stand-in for the platform type kd.bos.entity.validate.ValidatePriority: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

public enum ValidatePriority {
    First, Normal, Last
}
