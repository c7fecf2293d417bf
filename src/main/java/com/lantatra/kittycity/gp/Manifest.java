/*
 * Holds the full C2D_MESSAGE permission name as a constant.
 */
package com.lantatra.kittycity.gp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lantatra.kittycity.gp.permission.C2D_MESSAGE";
    }
}
