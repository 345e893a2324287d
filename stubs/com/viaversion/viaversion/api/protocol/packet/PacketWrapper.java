// Stand-in for the protocol library's packet wrapper: it encodes what is written and hands the packet
// to the user connection when it is scheduled.
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;

import java.io.ByteArrayOutputStream;

public final class PacketWrapper {
    private final PacketType type;
    private final UserConnection connection;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    private PacketWrapper(final PacketType type, final UserConnection connection) {
        this.type = type;
        this.connection = connection;
    }

    public static PacketWrapper create(final PacketType type, final UserConnection connection) {
        return new PacketWrapper(type, connection);
    }

    public <T> void write(final Type<T> type, final T value) {
        type.write(data, value);
    }

    /** Sends the packet as the given protocol would, so the protocols below it translate it. */
    public void scheduleSendToServer(final Class<?> protocol) {
        connection.sendToServer(type, protocol, data.toByteArray());
    }
}
