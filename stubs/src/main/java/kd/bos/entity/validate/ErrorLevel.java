// Stand-in for the platform type kd.bos.entity.validate.ErrorLevel: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
