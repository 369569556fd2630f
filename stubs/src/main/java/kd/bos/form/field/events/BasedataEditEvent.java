// Stand-in for the platform type kd.bos.form.field.events.BasedataEditEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BasedataEditEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object dataEntity;

    public BasedataEditEvent(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
