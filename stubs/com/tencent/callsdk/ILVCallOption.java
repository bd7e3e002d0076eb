/*
 * Stand-in for the Tencent call SDK's call option (com.tencent.callsdk.ILVCallOption): names the
 * user who enters the room. Call type and role are accepted; the stand-in's rooms have one kind.
 */
package com.tencent.callsdk;

public class ILVCallOption {
    private final String id;

    public ILVCallOption(String id) {
        this.id = id;
    }

    public void setCallType(int callType) {
    }

    public void controlRole(String role) {
    }

    /**
     * The user entering the room with this option (read by the stand-in's ContextEngine).
     */
    public String getId() {
        return id;
    }
}
