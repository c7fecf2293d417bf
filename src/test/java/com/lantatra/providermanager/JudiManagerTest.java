/*
 * Checks JudiManager's install id. A fresh install gets a new lowercase UUID that is stored. An id
 * answered by another installed app whose package carries a company prefix is taken and stored,
 * while other companies' apps are not asked. The app's own provider answers the stored id only for
 * the exact query the resolver makes.
 */
package com.lantatra.providermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class JudiManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> asked = new ArrayList<>();

    /** Installs another app whose provider answers judi, as its own JudiContentProvider would. */
    private void installApp(final String packageName, final String judi) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The fake provider is registered under the package name plus ".judi" and records which
        // package was asked.
        ShadowContentResolver.registerProviderInternal(packageName + ".judi", new JudiContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder) {
                asked.add(packageName);
                return new JudiCursor(judi);
            }
        });
    }

    private Cursor query(String[] projection, String selection) {
        // Queries this app's own provider authority and judi path, passing no selection arguments
        // and no sort order.
        return app.getContentResolver().query(Uri.parse("content://com.lantatra.kittycity.gp.judi/judi"),
                projection, selection, null, null);
    }

    @Test
    public void freshInstallGetsANewLowercaseUuidThatIsKept() {
        String judi = new JudiManager().getID(app);
        // Round-tripping through UUID.fromString shows the id is a standard UUID in lowercase.
        assertEquals(UUID.fromString(judi).toString(), judi);
        // A second manager returns the same id, so it is read from storage and not generated
        // again.
        assertEquals(judi, new JudiManager().getID(app));
    }

    @Test
    public void takesTheIdThatAnotherCompanyAppAnswersAndAsksNoOtherCompany() {
        // Installed first, the foreign app still must not be asked, as the asked list checks.
        installApp("com.othercompany.game", "foreign-id");
        installApp("com.lantatra.puzzle", "shared-id");

        assertEquals("shared-id", new JudiManager().getID(app));
        assertEquals(Arrays.asList("com.lantatra.puzzle"), asked);
        // The id taken from the other app is saved as this app's own.
        assertEquals("shared-id", new JudiPersistence(app).getJudi());
    }

    @Test
    public void providerAnswersTheStoredIdToTheResolversQueryOnly() {
        String judi = new JudiManager().getID(app);
        Cursor cursor = query(new String[] {"judi"}, null);
        cursor.moveToFirst();
        assertEquals(judi, cursor.getString(cursor.getColumnIndex("judi")));
        // A null projection and a non-null selection both get a null cursor.
        assertNull(query(null, null));
        assertNull(query(new String[] {"judi"}, "judi = 1"));
    }
}
