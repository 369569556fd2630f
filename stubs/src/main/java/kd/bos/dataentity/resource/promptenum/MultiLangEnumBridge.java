// Stand-in for the platform type kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/** A localized text given by its default text, resource id and project. */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge() {
        this("", null, null);
    }

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceId;
    }

    public String getSystemType() {
        return systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
