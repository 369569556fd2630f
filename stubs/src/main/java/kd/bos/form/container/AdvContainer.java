// Stand-in for the platform type kd.bos.form.container.AdvContainer: not the real platform, only what the general ledger calls.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
