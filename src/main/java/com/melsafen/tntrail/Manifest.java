package com.melsafen.tntrail;

/**
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melsafen.tntrail.permission.C2D_MESSAGE";
    }
}
