package com.viaversion.viabackwards.utils;

public final class VersionInfo {

    /**
     * Compile-time constant, so other classes copy this value when compiled; getVersion() reads it
     * at runtime.
     */
    public static final String VERSION = "5.4.0-SNAPSHOT";
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-5.4.0-SNAPSHOT:5070e51b";

    public static String getVersion() {
        return VERSION;
    }

    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
