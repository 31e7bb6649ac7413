/*
 * Holds the permission name constant exposed to the rest of the app.
 */
package com.obdania.player;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.shallbe.app.permission.MAPS_RECEIVE";
    }
}
