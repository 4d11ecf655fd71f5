package com.syviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.activity.MXRARActivity;
import com.syviria.mil.libmil;
import com.syviria.mtl.libmtl;
import com.syviria.mtl.mtlConst;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Java side of the engine's helper libraries, called as the engine calls them (its natives can't run here). */
@RunWith(RobolectricTestRunner.class)
public class NativeHelpersTest {

    static Location fix(String provider, double lat, double lon, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(time);
        return l;
    }

    /** The engine starts GPS from its own thread, reads the device's fix as its text, and stops it. */
    @Test
    public void engineReadsTheGpsFixUntilItStops() throws Exception {
        final MXRARActivity reader = AppRun.openBook(AppRun.startToMain().get(), AppRun.placeBook(
                "5F2A9C31D7E84B06A1C3E5F7092B4D6E", "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        final libmil gps = new libmil(reader);
        Thread engine = new Thread(gps::GPSStart);
        engine.start();
        assertTrue(AppRun.runUntil(() -> !engine.isAlive(), 5000));
        assertTrue(gps.GPSIsRunning());
        assertEquals("0|0|0|0|0|0", gps.GPSGetLocation());

        LocationManager lm = (LocationManager) reader.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.25, 121.5, 1700000000000L));
        AppRun.runFor(300);
        assertEquals("31.25|121.5|5.0|1.7E12|2|0", gps.GPSGetLocation()); // available, from GPS

        gps.GPSStop();
        assertFalse(gps.GPSIsRunning());
        String last = gps.GPSGetLocation();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1, 2, 1700000001000L));
        AppRun.runFor(300);
        assertEquals(last, gps.GPSGetLocation());
    }

    /** With network location off, the GPS start opens the location settings, where the reader can turn it on. */
    @Test
    public void gpsStartWithNetworkLocationOffOpensLocationSettings() throws Exception {
        final android.app.Activity unity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LocationManager lm = (LocationManager) unity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final libmil gps = new libmil(unity);
        Thread engine = new Thread(gps::GPSStart);
        engine.start();
        assertTrue(AppRun.runUntil(() -> !engine.isAlive(), 5000));
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(unity).getNextStartedActivity().getAction());
        gps.GPSStop();
    }

    /** Assets the engine asks for are copied out once and stamped (a stamped copy is kept unless forced); photos go to the album. */
    @Test
    public void engineCopiesItsAssetsOutOnceAndPhotosToTheAlbum() throws Exception {
        final MXRARActivity reader = AppRun.openBook(AppRun.startToMain().get(), AppRun.placeBook(
                "5F2A9C31D7E84B06A1C3E5F7092B4D6E", "The Lighthouse Cat", "0", 2, ""), MXRARActivity.class).get();
        libmtl files = new libmtl(reader);
        String asset = "75B044222E3E45C899D215F53BDFBC0A.zip";
        File out = new File(reader.getExternalFilesDir(null), asset);
        out.delete();
        assertTrue(files.CopyAssetsToExternalFilesDir(asset, false));
        long size = out.length();
        assertTrue(size > 0);
        assertEquals(mtlConst.DATE, out.lastModified());
        java.nio.file.Files.write(out.toPath(), "old".getBytes("UTF-8"));
        out.setLastModified(mtlConst.DATE);
        assertTrue(files.CopyAssetsToExternalFilesDir(asset, false));
        assertEquals(3, out.length());
        assertTrue(files.CopyAssetsToExternalFilesDir(asset, true));
        assertEquals(size, out.length());
        assertFalse(files.CopyAssetsToExternalFilesDir("no-such-asset.bin", false));

        File photo = new File(files.GetCacheDir(), "scene.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
        assertTrue(files.CopyImageToAlbum(photo.getPath()));
        assertEquals(4, new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "MXR/scene.jpg").length());
        assertFalse(files.CopyImageToAlbum(new File(files.GetCacheDir(), "none.jpg").getPath()));
    }
}
