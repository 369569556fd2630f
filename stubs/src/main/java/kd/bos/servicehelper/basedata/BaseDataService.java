// Stand-in for the platform type kd.bos.servicehelper.basedata.BaseDataService: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.basedata;

/** Base data filters are not cached here; clearing reports how many objects the org may use now. */
public class BaseDataService {
    public int clearBaseDataFilterCache(String entity, Long orgId) {
        return BaseDataUse.usableIds(entity, java.util.Collections.singletonList(orgId == null ? 0L : orgId)).size();
    }
}
