package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** A text of an enum that is loaded through the resource manager by its key and project. */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
