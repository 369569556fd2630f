// Stand-in for the platform type kd.bos.schedule.api.JobType: not the real platform, only what the general ledger calls.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
