package com.solvito.wantiku;

/**
 * Permission name is prefixed with the application ID "com.solvito.WNKkuaijicy".
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.solvito.WNKkuaijicy.permission.JPUSH_MESSAGE";
    }
}
