// Stand-in for the platform type kd.bos.bec.model.KDBizEvent: not the real platform, only what the general ledger calls.
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private long eventId;
    private String eventNumber;
    private String variables;

    public KDBizEvent() {
    }

    public KDBizEvent(long eventId, String eventNumber, String variables) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.variables = variables;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
