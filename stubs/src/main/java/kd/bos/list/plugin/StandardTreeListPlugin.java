// Stand-in for the platform type kd.bos.list.plugin.StandardTreeListPlugin: not the real platform, only what the general ledger calls.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
