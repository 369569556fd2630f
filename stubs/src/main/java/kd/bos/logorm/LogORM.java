// Stand-in for the platform type kd.bos.logorm.LogORM: not the real platform, only what the general ledger calls.
package kd.bos.logorm;

public class LogORM {
}
