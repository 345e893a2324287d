// Stand-in for the protocol library's packet type.
package com.viaversion.viaversion.api.protocol.packet;

public interface PacketType {
    String name();
}
