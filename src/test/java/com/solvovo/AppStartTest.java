/*
 * Drives the app end to end under Robolectric. Some tests start an AppHost, feed it lines of its
 * start command and check the text lines it records in output(). The others build MainActivity
 * directly through startActivity, which first stores a protocol type in the LPAVSManager instance
 * for the application. Permission, GPS dialog, touch and back-key behaviour are read back through
 * Robolectric shadows. tearDown calls AppHost.resetSdk after every test, including those that
 * never create a host.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.solvovo.host.AppHost;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        AppHost.resetSdk();
    }

    @Test
    public void startedAppAnswersModuleCalls() throws Exception {
        AppHost host = new AppHost(null).start();
        // The empty address sent next must not replace this one, because the getter below is still
        // expected to report 127.0.0.1.
        host.run("LPAutoTestManagerRN.setMqttServerAddress \"127.0.0.1\"");
        host.run("LPAutoTestManagerRN.setMqttServerAddress \"\"");
        host.run("LPAutoTestManagerRN.getMqttServerAddress cb");
        host.run("LPAVSManagerRN.getVersion cb");
        // switchDebug writes no output line, so its effect is checked directly on the LPAVSManager
        // instance.
        host.run("LPAVSManagerRN.switchDebug");
        // Callback lines have the form "callback <module>.<method>: <JSON array of arguments>", so
        // the check matches the whole argument list.
        assertTrue(host.output().contains("callback LPAutoTestManagerRN.getMqttServerAddress: [\"127.0.0.1\"]"));
        assertTrue(host.output().contains("callback LPAVSManagerRN.getVersion: [\"1.0.0\"]"));
        assertTrue(LPAVSManager.getInstance(host.application()).isSwitchDebug());
        host.stop();
    }

    @Test
    public void alexaAppIsFoundOnceInstalledElseItsStorePageOpens() throws Exception {
        AppHost host = new AppHost(null).start();
        // Each "started" line records the activity launched by the skipAlexaApp before it, and
        // "install" makes the package count as installed for the second half.
        for (String line : new String[]{"LPAVSManagerRN.hasInstalledAlexa cb", "LPAVSManagerRN.skipAlexaApp", "started",
                "install com.amazon.dee.app", "LPAVSManagerRN.hasInstalledAlexa cb", "LPAVSManagerRN.skipAlexaApp", "started"}) {
            host.run(line);
        }
        host.stop();
        // subList(1, 4) skips the first output line. It takes the false callback, the store-page
        // intent opened while the app is missing, and the true callback; index 4 then holds the
        // launch of the installed app's main component.
        assertEquals(Arrays.asList("callback LPAVSManagerRN.hasInstalledAlexa: [false]",
                "started https://play.google.com/store/apps/details?id=com.amazon.dee.app#Intent;launchFlags=0x10000000;end",
                "callback LPAVSManagerRN.hasInstalledAlexa: [true]"), host.output().subList(1, 4));
        assertTrue(host.output().get(4), host.output().get(4).contains("component=com.amazon.dee.app/.Main"));
    }

    /**
     * The protocol type is stored before the activity is built, so MainActivity already sees it
     * while setup() drives it through create, start and resume.
     */
    private ActivityController<MainActivity> startActivity(int protocolType) {
        LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).setProtocolType(protocolType);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void permissionRequestAsksForTheMicrophoneOnlyWhenTheProtocolNeedsIt() {
        // Protocol type 1 must ask for RECORD_AUDIO; types 0 and 3 must ask for fine location
        // without it.
        List<String> asked = Arrays.asList(shadowOf(startActivity(1).get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        for (int protocolType : new int[]{0, 3}) {
            asked = Arrays.asList(shadowOf(startActivity(protocolType).get()).getLastRequestedPermission().requestedPermissions);
            assertFalse(asked.contains(Manifest.permission.RECORD_AUDIO));
            assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        }
    }

    @Test
    public void deniedPermissionsFinishTheActivity() {
        MainActivity activity = startActivity(1).get();
        // The request code is read back from the shadow, so the denial answers the same request
        // the activity made.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs whatever the activity posted in response, so isFinishing is
        // checked only after that.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsPromptOpensSettingsReturnsWhileOffAndGoesWhenGpsComesOn() {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With GPS off when the activity starts, a dialog is expected to be showing right after
        // setup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.grantAll();
        MainActivity activity = startActivity(1).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The positive button must start the location-source settings screen for a result, not as
        // a plain start.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        dialog.dismiss();
        // Coming back from settings with GPS still off (request code 1, result code 0 here) must
        // show a new dialog, not the dismissed one.
        activity.onActivityResult(1, 0, null);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, the PROVIDERS_CHANGED broadcast must close the second dialog after the
        // looper runs.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(again.isShowing());
    }

    /**
     * Builds an event whose pointer ids run from 0 to pointers-1, all at y=200 and spaced 20 apart
     * in x; for example, pointers=2 puts them at x=10 and x=30.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 200;
        }
        // Down and event time 0, meta and button state 0, x and y precision 1, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheViewsWithASecondFingerAndCancel() {
        MainActivity activity = startActivity(1).get();
        View view = new View(activity);
        List<Integer> seen = new ArrayList<>();
        // The listener returns the result of add, which is true, so the view consumes each event
        // and keeps receiving the rest of the gesture.
        view.setOnTouchListener((v, event) -> seen.add(event.getActionMasked()));
        activity.setContentView(view);
        shadowOf(activity.getMainLooper()).idle();
        // Puts pointer index 1 into the action's index bits. OR-ed with POINTER_DOWN or POINTER_UP
        // it names the second finger, and getActionMasked strips it again, so the list records
        // plain actions.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP,
                MotionEvent.ACTION_CANCEL), seen);
    }

    @Test
    public void backOpensTheHomeScreen() {
        MainActivity activity = startActivity(1).get();
        // The event passed is null, so the back handling must not read it; it must report the key
        // as handled and start an activity with the HOME category.
        assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
