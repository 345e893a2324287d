package com.viaversion.viafabricplus;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/**
 * The mod's main class. The host's connection code tells it the version that the server speaks and
 * the connection that translates to it when it connects.
 */
public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();
    private ProtocolVersion targetVersion;
    private UserConnection userConnection;

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    public void connect(final ProtocolVersion targetVersion, final UserConnection userConnection) {
        this.targetVersion = targetVersion;
        this.userConnection = userConnection;
    }

    public ProtocolVersion targetVersion() {
        return targetVersion;
    }

    public UserConnection userConnection() {
        return userConnection;
    }
}
