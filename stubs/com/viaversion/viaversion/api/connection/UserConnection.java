// Stand-in for the protocol library's connection of one user: it keeps what was sent to the server,
// in order, in place of a network channel.
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.PacketType;

import java.util.ArrayList;
import java.util.List;

public final class UserConnection {
    private final List<Sent> sent = new ArrayList<>();

    public void sendToServer(final PacketType type, final Class<?> protocol, final byte[] data) {
        sent.add(new Sent(type, protocol, data.clone()));
    }

    public List<Sent> sent() {
        return List.copyOf(sent);
    }

    /** One packet as it left: its type, the protocol it was scheduled from, and its encoded body. */
    public record Sent(PacketType type, Class<?> protocol, byte[] data) {
    }
}
