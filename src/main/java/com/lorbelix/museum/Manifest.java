/*
 * Holds the custom push-message permission name as a string constant under a nested permission
 * class.
 */
package com.lorbelix.museum;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lorbelix.museum.permission.JPUSH_MESSAGE";
    }
}
