/*
 * Holds one proof version id, set in the constructor and read only through its getter.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

public class RefreshReviseOverviewEvent {
    private int proofVersionId;

    public RefreshReviseOverviewEvent(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }

    public int getProofVersionId() {
        return proofVersionId;
    }
}
