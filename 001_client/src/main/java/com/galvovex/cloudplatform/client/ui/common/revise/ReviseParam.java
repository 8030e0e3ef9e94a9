/*
 * Holds the component id and version number for a revise view, both fixed at construction, plus a
 * parent UIMode that stays null until setParentUIMode is called.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

public class ReviseParam {
    private final int componentId;
    private final String versionNo;
    private UIMode parentUIMode;

    public ReviseParam(int compId, String versionNo) {
        this.componentId = compId;
        this.versionNo = versionNo;
    }

    public int getComponentId() {
        return componentId;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setParentUIMode(UIMode parentUIMode) {
        this.parentUIMode = parentUIMode;
    }

    public UIMode getParentUIMode() {
        return parentUIMode;
    }
}
