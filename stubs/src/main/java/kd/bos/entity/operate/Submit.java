// Stand-in for the platform type kd.bos.entity.operate.Submit: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

public class Submit extends Save {
}
