// Stand-in for the platform type kd.bos.business.plugin.CodeRuleOp: not the real platform, only what the general ledger calls.
package kd.bos.business.plugin;

public class CodeRuleOp {
}
