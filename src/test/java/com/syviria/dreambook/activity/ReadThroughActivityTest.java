package com.syviria.dreambook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.OffLineReadFragmentTest;
import com.syviria.dreambook.model.ReadThroughPlayBack;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReadThroughActivityTest {
    static int button(ReadThroughActivity player) {
        return shadowOf(player.findViewById(R.id.iv_play_pause).getBackground()).getCreatedFromResId();
    }

    /**
     * The course of the page has a read-along recording: it plays with a notification, a phone call pauses
     * it until the call ends, and the notification's stop closes it.
     */
    @Test
    public void courseIsReadAlongAndPausedForACall() throws Exception {
        Intent intent = readAlong();
        assertEquals("course1", intent.getStringExtra("read_name"));
        assertTrue(intent.getStringExtra("audioPath").endsWith("audios/course1.wav"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("audioPath")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        ReadThroughActivity player = Robolectric.buildActivity(ReadThroughActivity.class, intent).setup().get();
        AppRun.runFor(500);
        assertEquals("course1", ((TextView) player.findViewById(R.id.tv_className)).getText().toString());
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(123));
        assertEquals(R.drawable.select_btn_pause, button(player));

        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        AppRun.runFor(400);
        assertEquals(R.drawable.select_btn_continue, button(player));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        AppRun.runFor(400);
        assertEquals(R.drawable.select_btn_pause, button(player));

        player.sendBroadcast(new Intent(ReadThroughPlayBack.ACTION_STOP));
        AppRun.runFor(300);
        assertTrue(player.isFinishing());
    }

    /** The read-along screen that the course button of the Otters' first page opens. */
    static Intent readAlong() throws Exception {
        final MXRARActivity reader = OffLineReadFragmentTest.openOtters(AppRun.startToMain().get());
        final View readAlong = reader.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.iv_read_through);
        assertTrue(AppRun.runUntil(readAlong::isEnabled, 3000));
        ShadowDialog.getLatestDialog().dismiss();
        readAlong.performClick();
        return AppRun.nextStarted(ReadThroughActivity.class);
    }

    /** A call the user makes while the course is read leaves the reading playing when it ends. */
    @Test
    public void outgoingCallLeavesReadingPlaying() throws Exception {
        Intent intent = readAlong();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("audioPath")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ReadThroughActivity player = Robolectric.buildActivity(ReadThroughActivity.class, intent).setup().get();
        AppRun.runFor(500);
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        AppRun.runFor(400);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        AppRun.runFor(400);
        assertEquals(R.drawable.select_btn_pause, button(player));
    }

    /** A course whose recording is missing from the book offers play again instead of showing it playing. */
    @Test
    public void missingRecordingIsNotShownPlaying() throws Exception {
        Intent intent = readAlong();
        String audio = intent.getStringExtra("audioPath");
        assertTrue(new File(audio).delete());
        // the player can't open a file that is not there, as on a device
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new FileNotFoundException(audio));
        ReadThroughActivity player = Robolectric.buildActivity(ReadThroughActivity.class, intent).setup().get();
        AppRun.runFor(500);
        assertEquals(R.drawable.select_btn_continue, button(player));
    }
}
