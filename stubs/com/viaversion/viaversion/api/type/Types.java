// Stand-in for the protocol library's wire types.
package com.viaversion.viaversion.api.type;

public final class Types {
    /** Seven bits a byte, low bits first, the high bit set on every byte but the last. */
    public static final Type<Integer> VAR_INT = (buffer, value) -> {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.write(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        buffer.write(rest);
    };

    private Types() {
    }
}
