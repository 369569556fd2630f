// Stand-in for the platform type kd.bos.print.core.data.datasource.CustomDataSource: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    public CustomDataSource() {
        dsType = DsType.CUSTOM;
    }

    public CustomDataSource(String dsName) {
        super(dsName);
        dsType = DsType.CUSTOM;
    }
}
