package com.garririx.client;

/**
 * Holds the app's custom permission names.
 */
public final class Manifest {
    /**
     * Lets code refer to Manifest.permission.C2D_MESSAGE the way it refers to platform permission
     * constants.
     */
    public static final class permission {
        /**
         * The package name + .permission.C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "com.garririx.client.permission.C2D_MESSAGE";
    }
}
