/*
 * Maps every org and account pair to the one id given at construction, ignoring both transfer
 * arguments.
 */
package kd.fi.gl.report.subledger;

/**
 * 返回默认科目映射关系
 *
 */
public class DefaultAccountLevelTransfer implements IAccountLevelTransfer {

    private final Long defaultId;

    public DefaultAccountLevelTransfer(Long defaultId) {
        this.defaultId = defaultId;
    }

    @Override
    public Long transfer(Long org, Long mid) {
        return defaultId;
    }
}
