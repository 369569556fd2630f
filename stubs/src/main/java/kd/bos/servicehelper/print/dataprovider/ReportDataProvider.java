// Stand-in for the platform type kd.bos.servicehelper.print.dataprovider.ReportDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.print.dataprovider;

public class ReportDataProvider {
}
