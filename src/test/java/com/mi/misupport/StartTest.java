/*
 * Starts MainActivity under Robolectric and checks its first-start agreement dialog: accepting it
 * must dismiss the dialog and bring the MiLink client held by MiLinkClientAdapter to a vuid that
 * CallManager reports as the local user id, with no new dialog on a second start, while declining
 * must finish the activity. start records each controller so tearDown can take every started
 * activity down after each test.
 */
package com.mi.misupport;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mi.milink.sdk.client.MiLinkClient;
import com.mi.milink.sdk.server.SignalServer;
import com.mi.misupport.activity.MainActivity;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.milink.MiLinkClientAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Holds one controller per start() call, and the first test adds two, so tearDown pauses,
     * stops and destroys every activity a test opened.
     */
    private final List<ActivityController<MainActivity>> mStarted = new ArrayList<>();

    private MainActivity start() {
        mStarted.add(Robolectric.buildActivity(MainActivity.class).setup());
        return mStarted.get(mStarted.size() - 1).get();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : mStarted) {
            controller.pause().stop().destroy();
        }
    }

    private static Dialog agreementDialog() {
        // Takes the most recently shown dialog, and the assertion fails if none was shown or it
        // has already been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstStartShowsAgreementAndAgreeingStartsMiLinkAnonymously() throws Exception {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.remote_assistance),
                ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(activity.findViewById(R.id.provide_assistance_tv).isShown());
        assertTrue(activity.findViewById(R.id.seek_assistance_tv).isShown());

        Dialog dialog = agreementDialog();
        ((CheckBox) dialog.findViewById(R.id.custom_dialog_checkbox)).setChecked(true);
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        assertFalse(dialog.isShowing());

        // The client is read from the adapter singleton's private mClient field by reflection, so
        // renaming that field makes getDeclaredField throw NoSuchFieldException.
        Field field = MiLinkClientAdapter.class.getDeclaredField("mClient");
        field.setAccessible(true);
        MiLinkClient client = (MiLinkClient) field.get(MiLinkClientAdapter.getsInstance());
        // Polls for up to 5 s. Each round lets the signal server finish queued work for up to 100
        // ms, runs the main looper, then rereads the local user id, and it stops once the vuid is
        // nonzero and equals that id in decimal (vuid 42 stops when the id is "42"). If the
        // deadline passes first, the assertion below reports the mismatch.
        long end = System.currentTimeMillis() + 5000;
        String wid = "";
        while (System.currentTimeMillis() < end && (client.getVuid() == 0 || !wid.equals(String.valueOf(client.getVuid())))) {
            SignalServer.getInstance().awaitIdle(100);
            shadowOf(Looper.getMainLooper()).idle();
            wid = CallManager.getInstance().getCallStatus().getLocalUserId();
        }
        assertEquals(String.valueOf(client.getVuid()), wid);

        // The count of dialogs shown so far, so equal counts after the second start mean that
        // start showed no dialog at all.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningTheAgreementFinishes() {
        MainActivity activity = start();
        agreementDialog().findViewById(R.id.custom_dialog_negative).performClick();
        // isFinishing is true once the negative click has led to finish().
        assertTrue(activity.isFinishing());
    }
}
