// Stand-in for the platform type kd.bos.log.utils.LogOperactionListutils: not the real platform, only what the general ledger calls.
package kd.bos.log.utils;

public class LogOperactionListutils {
}
