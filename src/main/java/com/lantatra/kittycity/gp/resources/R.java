package com.lantatra.kittycity.gp.resources;

/**
 * Partial copy of the game's resource ids.
 */
public final class R {
    public static final class drawable {
        // R.drawable.small_icon
        public final static int small_icon = 0x7f020086;
    }

    public static final class xml {
        // R.xml.network_security_config
        public final static int network_security_config = 0x7f050000;
    }
}
