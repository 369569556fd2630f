// Stand-in for the platform type kd.bos.org.event.AbstractOrgChangeEventServicePlugin: not the real platform, only what the general ledger calls.
package kd.bos.org.event;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.model.OrgChangeCheckReport;

public abstract class AbstractOrgChangeEventServicePlugin {
    protected abstract OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt);

    public Object handleEvent(KDBizEvent evt) {
        return handleEventAndReturnCheckReport(evt);
    }
}
