// Stand-in for the platform type kd.bos.servicehelper.basedata.AssistantDataServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Assistant data (bos_assistantdata_detail) of a group that the org may use. */
public class AssistantDataServiceHelper {
    public static final String ENTITY = "bos_assistantdata_detail";

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(orgId == null ? 0L : orgId));
    }

    public static QFilter getAssistantDataFilter(Long groupId, List<Long> orgIds) {
        return new QFilter("group", "=", groupId).and(BaseDataUse.filter(ENTITY, orgIds));
    }
}
