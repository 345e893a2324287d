// Stand-in for the protocol library's serverbound packet types of 26.1: the one the mod sends.
package com.viaversion.viaversion.protocols.v1_21_11to26_1.packet;

import com.viaversion.viaversion.api.protocol.packet.PacketType;

public enum ServerboundPackets26_1 implements PacketType {
    SWING
}
