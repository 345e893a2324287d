package com.viaversion.viabackwards.utils;

public final class VersionInfo {

    /**
     * Compile-time constant: other classes reading VERSION directly embed its value and see
     * changes only after recompiling.
     */
    public static final String VERSION = "5.9.1-SNAPSHOT";
    private static final String IMPLEMENTATION_VERSION = "git-ViaBackwards-5.9.1-SNAPSHOT:c4ac1b05";

    /**
     * Returns the ViaBackwards version.
     *
     * @return ViaBackwards version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns the ViaBackwards implementation version, which includes the git commit.
     *
     * @return ViaBackwards implementation version
     */
    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }
}
