// Stand-in for the platform type kd.bos.entity.operate.Save: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
