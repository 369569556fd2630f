// Stand-in for the platform type kd.bos.form.operate.NavigationEntry: not the real platform, only what the general ledger calls.
package kd.bos.form.operate;

public class NavigationEntry extends FormOperate {
}
