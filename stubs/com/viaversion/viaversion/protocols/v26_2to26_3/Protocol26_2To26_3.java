// Stand-in for the protocol library's translation between 26.2 and 26.3: the mod names it as the
// protocol that a packet is sent from.
package com.viaversion.viaversion.protocols.v26_2to26_3;

public final class Protocol26_2To26_3 {
}
