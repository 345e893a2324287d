// Stand-in for the protocol library's versions: a release name and an ordering number.
package com.viaversion.viaversion.api.protocol.version;

public record ProtocolVersion(int order, String name) {
    public static final ProtocolVersion v26_2 = new ProtocolVersion(2602, "26.2");

    public boolean newerThan(final ProtocolVersion other) {
        return order > other.order;
    }

    public boolean olderThanOrEqualTo(final ProtocolVersion other) {
        return order <= other.order;
    }
}
