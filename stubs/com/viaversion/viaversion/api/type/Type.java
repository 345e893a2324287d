// Stand-in for the protocol library's wire types: each writes its value to a packet body.
package com.viaversion.viaversion.api.type;

import java.io.ByteArrayOutputStream;

public interface Type<T> {
    void write(ByteArrayOutputStream buffer, T value);
}
