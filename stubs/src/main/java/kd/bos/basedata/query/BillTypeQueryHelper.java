// Stand-in for the platform type kd.bos.basedata.query.BillTypeQueryHelper: not the real platform, only what the general ledger calls.
package kd.bos.basedata.query;

public class BillTypeQueryHelper {
}
