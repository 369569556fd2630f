// Stand-in for the platform type kd.bos.service.upgrade.IUpgradeService: not the real platform, only what the general ledger calls.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }
}
