/*
 * Exercises PluginLoader.checkPluginVersion against three plugin copies: the one in the app's
 * files folder, a leftover host download and a copy on external storage. Their contents are the
 * bundled assets apk or a version-2 package. Each test writes files, registers what the package
 * manager reports for a path, runs one check and compares bytes. The version and signature a path
 * reports come from archiveInfo, not from the bytes written there.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File plugin = new File(app.getFilesDir(), "BmPlugin.apk");
    private final File hostTemp = new File(app.getFilesDir(), "hostTemp.apk");
    private final File sdCopy = new File(Environment.getExternalStorageDirectory(), "bmsdk/.bmsdk/Bm292Plugin.apk");
    private byte[] assets;
    private byte[] newer;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantPermissions();
        // The plugin the app ships in its assets, read anew for each test so comparisons use its
        // exact bytes.
        assets = app.getAssets().open("pluginpaysdk.apk").readAllBytes();
        // stub.dir must be set as a system property; this is the same packages folder StubServer
        // serves from, where the name pluginpaysdk-2.apk marks version 2.
        newer = Files.readAllBytes(new File(System.getProperty("stub.dir"), "packages/pluginpaysdk-2.apk").toPath());
    }

    private void check() {
        final Integer[] result = new Integer[1];
        // The result is read right after the call, so this passes only if the callback runs before
        // checkPluginVersion returns; a later callback would leave null and fail the assertion.
        PluginLoader.checkPluginVersion(app, r -> result[0] = r);
        assertEquals(Integer.valueOf(1), result[0]);
    }

    /** The host's answer for the apk at path, signature included (see BUILD.md: Robolectric has none). */
    private void archiveInfo(File apk, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = BMApi.pluginPkg;
        info.versionCode = versionCode;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates missing folders, which sdCopy's nested bmsdk/.bmsdk path needs on fresh external
        // storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void newerAssetsPluginReplacesOlderFilesOne() throws Exception {
        write(plugin, newer);
        // The files plugin holds the newer bytes but is reported as version 0, so the reported
        // version decides: the assets copy replaces it.
        archiveInfo(plugin, 0, "a1");
        check();
        assertArrayEquals(assets, read(plugin));
    }

    @Test
    public void leftoverDownloadAndSdcardCopyReconcileWithFilesPlugin() throws Exception {
        write(plugin, assets);
        // hostTemp gets no registered version; after one check its content is in the files plugin,
        // the file itself is gone and the same bytes sit in the sdcard copy.
        write(hostTemp, newer);
        check();
        assertArrayEquals(newer, read(plugin));
        assertFalse(hostTemp.exists());
        assertArrayEquals(newer, read(sdCopy));

        // a newer sdcard copy replaces the files plugin only when the signatures match
        write(plugin, assets);
        // With no versions registered, the files plugin keeps the assets bytes even though the
        // sdcard copy still holds the newer ones.
        check();
        assertArrayEquals(assets, read(plugin));
        File temp = new File(app.getFilesDir(), "bmtemp.apk");
        // Files plugin at 1 and bmtemp.apk at 2, both signed a1: with these, the next check puts
        // the sdcard copy's newer bytes into the files plugin.
        archiveInfo(plugin, 1, "a1");
        archiveInfo(temp, 2, "a1");
        check();
        assertArrayEquals(newer, read(plugin));
    }

    @Test
    public void withoutFilesPluginNewerSdcardCopyIsTakenOnlyWhenSigned() throws Exception {
        write(sdCopy, newer);
        check();
        // With nothing registered, a sdcard copy alone does not produce a files plugin.
        assertFalse(plugin.exists());

        // Registrations last for the rest of this test, so the final check still sees 2 for the
        // files plugin path and 1 for bmtemp.apk.
        archiveInfo(plugin, 2, "a1");
        archiveInfo(new File(app.getFilesDir(), "bmtemp.apk"), 1, "a1");
        check();
        assertArrayEquals(newer, read(plugin));

        // an older sdcard copy is brought up to the assets one
        write(sdCopy, assets);
        // The sdcard copy now reports version 0 and the files plugin is deleted again, so the last
        // check starts from the sdcard copy alone.
        archiveInfo(sdCopy, 0, "a1");
        plugin.delete();
        check();
        assertArrayEquals(assets, read(sdCopy));
    }
}
