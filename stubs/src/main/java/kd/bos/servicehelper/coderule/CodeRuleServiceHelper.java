// Stand-in for the platform type kd.bos.servicehelper.coderule.CodeRuleServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
