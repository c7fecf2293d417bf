package com.lantatra.providermanager;

/**
 * Holds static constants only; final, so it is not subclassed.
 */
public final class JudiProviderConstants {
    /**
     * Lowercase parts of the package names of the company's apps, whose providers share the id.
     */
    public static final String[] VALID_PACKAGE_PREFIX = {"com.lantatra."};
}
