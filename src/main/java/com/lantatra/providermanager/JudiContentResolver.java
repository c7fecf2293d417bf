package com.lantatra.providermanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class JudiContentResolver {
    private static final String TAG = "JudiContentResolver";

    private final Context context;

    public JudiContentResolver(final Context context) {
        this.context = context;
    }

    public String retrieveJudi() {
        final List<ApplicationInfo> installedApplications =
                context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : installedApplications) {
            // The package name is lowercased and then tested for containing any listed entry
            // anywhere, not only at its start.
            if (!isCompanyApp(applicationInfo.packageName)) {
                continue;
            }
            final String judi = searchInProvider(applicationInfo.packageName);
            if (judi != null) {
                return judi;
            }
        }
        // Returns null when no matching app yields an id, including when no app matches at all.
        return null;
    }

    private boolean isCompanyApp(final String packageName) {
        final String lcPackageName = packageName.toLowerCase();
        for (int i = 0; i < JudiProviderConstants.VALID_PACKAGE_PREFIX.length; i++) {
            if (lcPackageName.contains(JudiProviderConstants.VALID_PACKAGE_PREFIX[i])) {
                return true;
            }
        }
        return false;
    }

    private String searchInProvider(final String packageName) {
        Cursor cursor = null;
        try {
            Uri uri = getProviderUri(packageName);
            cursor = context.getContentResolver().query(uri, new String[]{"judi"}, null, null, null);
            // A null cursor or one without a judi column (index -1), as from an app that lacks the
            // provider, is skipped without reading.
            if (cursor != null && cursor.getColumnIndex("judi") != -1) {
                cursor.moveToFirst();
                // Walks the rows from the first and returns the first non-null string in column 0.
                while (!cursor.isAfterLast()) {
                    final String judi = cursor.getString(0);
                    if (judi != null) {
                        return judi;
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private Uri getProviderUri(String packageName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(packageName))
                .path("judi")
                .build();
    }

    private String getAuthority(final String packageName) {
        return String.format("%s.judi", packageName);
    }
}
