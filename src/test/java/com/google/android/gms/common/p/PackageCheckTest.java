/*
 * Each test sets state through Robolectric's shadows of the application and its package manager,
 * then asserts what a b built on that application answers. The expected values rest on the app's
 * manifest and the shadows' starting state: the package name, the label and which permissions
 * count as granted.
 */
package com.google.android.gms.common.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageCheckTest {

    /**
     * Must match the package the tests run as, since every lookup below names it.
     */
    private static final String PACKAGE = "com.belsarix.scanginebarcodesdk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance, on the fresh application Robolectric gives each test method.
     */
    private final b checks = new b(app);

    @Test
    public void permissionChecksAnswerFromThePackageManager() {
        assertEquals(PackageManager.PERMISSION_DENIED, checks.a(Manifest.permission.CAMERA));
        // The grant is made on the application shadow; the per-package check of CAMERA below still
        // expects denied, so the two kinds of check are asserted to read different state.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PackageManager.PERMISSION_GRANTED, checks.a(Manifest.permission.CAMERA));
        assertEquals(PackageManager.PERMISSION_GRANTED, checks.a(Manifest.permission.WRITE_EXTERNAL_STORAGE, PACKAGE));
        assertEquals(PackageManager.PERMISSION_DENIED, checks.a(Manifest.permission.CAMERA, PACKAGE));
    }

    @Test
    public void packageLookupsAnswerFromThePackageManager() throws Exception {
        assertEquals(PACKAGE, checks.a(PACKAGE, 0).packageName);
        assertEquals(PACKAGE, checks.b(PACKAGE, 0).packageName);
        // Inventory Scanner is the application label the test expects from the manifest.
        assertEquals("Inventory Scanner", checks.b(PACKAGE).toString());
        Pair<CharSequence, android.graphics.drawable.Drawable> labelAndIcon = checks.c(PACKAGE);
        assertEquals("Inventory Scanner", labelAndIcon.first.toString());
        assertNotNull(labelAndIcon.second);
        // An unknown package has to reach the caller as NameNotFoundException; fail() catches a
        // call that returns normally instead.
        try {
            checks.c("no.such.package");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }

    @Test
    public void callerInThisProcessIsAnsweredByThisAppsInstantState() {
        // Expected false first, since nothing has marked the package as instant yet.
        assertFalse(checks.a());
        // Sets PRIVATE_FLAG_INSTANT on the package info the shadow keeps internally, so later
        // calls in this test see the app as an instant app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.privateFlags
                |= android.content.pm.ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertTrue(checks.a());
    }
}
