/*
 * Declares a single lookup of an id, given a Context.
 */
package com.lantatra.providermanager;

import android.content.Context;

public interface IIdProviderManager {
    String getID(Context context);
}
