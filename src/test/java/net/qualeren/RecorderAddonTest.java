package net.qualeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.activity.MXRARActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.qualeren.addon.Dispatcher;
import net.qualeren.addon.ToolbarActivity;
import net.qualeren.sdk.ContainerActivity;
import net.qualeren.sdk.Invoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkClassLoader.class)
public class RecorderAddonTest {

    /** Installs the add-on where the SDK keeps it: aapt packs the add-on's manifest, its classes go in beside it. */
    static void installAddon() throws Exception {
        File manifest = new File(Files.createTempDirectory("addon").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"net.qualeren.addon\" android:versionCode=\"1\"><application/></manifest>").getBytes("UTF-8"));
        File apk = new File(RuntimeEnvironment.getApplication().getDir("shareplus", 0), "addon.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        try (FileSystem zip = FileSystems.newFileSystem(apk.toPath(), (ClassLoader) null)) {
            for (Class<?> c : new Class<?>[] {Dispatcher.class, ToolbarActivity.class}) {
                String entry = c.getName().replace('.', '/') + ".class";
                Path to = zip.getPath(entry);
                Files.createDirectories(to.getParent());
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    Files.copy(in, to);
                }
            }
        }
        // The platform parses the apk; its signature check (GET_SIGNATURES) needs native code Robolectric lacks.
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), pm.getPackageArchiveInfo(apk.getPath(), 0));
    }

    static Intent started(Class<?> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * On a 64-bit ARM device the reader starts the recorder SDK; its host loads the installed add-on, SharePlus
     * is set up (its native recorder stays off) and shows the add-on's toolbar, hosted in ContainerActivity.
     */
    @Test
    public void readerStartsTheAddonWhoseToolbarRunsInTheContainer() throws Exception {
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        installAddon();
        MXRARActivity reader = AppRun.openBook(AppRun.startToMain().get(), AppRun.placeBook(
                "5F2A9C31D7E84B06A1C3E5F7092B4D6E", "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        reader.MsgRemoveGameLoadingView();
        final Intent[] toolbar = new Intent[1];
        assertTrue(AppRun.runUntil(() -> (toolbar[0] = started(ContainerActivity.class)) != null, 10000));

        ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class, toolbar[0]).setup();
        assertFalse(container.get().isFinishing());
        assertEquals("Recorder toolbar, function 65\n", AppRun.texts(container.get().findViewById(android.R.id.content)));
        // The hosted class came from the add-on's apk, not from the app's class path.
        assertNotSame(ToolbarActivity.class, Invoker.getInstance().getPackageContext().getClassLoader()
                .loadClass(ToolbarActivity.class.getName()));
        container.pause().stop().destroy();

        // A container asked for an activity that no loaded add-on has closes.
        assertTrue(Robolectric.buildActivity(ContainerActivity.class, new Intent(reader, ContainerActivity.class)
                .putExtra("__target_activity_class__", "net.qualeren.addon.Missing")).setup().get().isFinishing());
    }
}
