package com.lantatra.providermanager;

import android.content.Context;

import java.util.UUID;

/**
 * Obtains an id from the providers of other installed company apps.
 * If no id is found, this creates a new one. Either way, the id is persisted.
 */
public class JudiManager implements IIdProviderManager {
    private String judi;

    @Override
    public String getID(final Context context) {
        // Caches the id for the life of this instance, so storage and other apps are consulted at
        // most once per successful call.
        if (judi != null) {
            return judi;
        }
        final JudiPersistence judiPersistence = new JudiPersistence(context);
        final String persistedJudi = judiPersistence.getJudi();
        // Order of lookup: locally stored id, then other company apps, then a new random lowercase
        // UUID.
        if (persistedJudi == null) {
            final JudiContentResolver judiContentResolver = new JudiContentResolver(context);
            judi = judiContentResolver.retrieveJudi();
            if (judi == null) {
                judi = UUID.randomUUID().toString().toLowerCase();
            }
            // Saved even when the id came from another app. Later calls, and this app's own
            // provider, then return it without searching again.
            judiPersistence.saveJudi(judi);
        } else {
            judi = persistedJudi;
        }
        return judi;
    }


}
