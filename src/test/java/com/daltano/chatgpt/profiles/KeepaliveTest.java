/*
 * Checks the background-task switch reached from the diagnostics menu. With notification
 * permission granted, turning it on sets the enabled flag and asks to start KeepaliveService. The
 * service posts an ongoing notification, and that notification's stop action disables and stops
 * the service. With permission denied, the switch stays off and no service starts. A stored
 * enabled flag is also cleared after a denial on launch, without a second permission request on
 * resume.
 */
package com.daltano.chatgpt.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class KeepaliveTest extends AppTest {
    /**
     * The diagnostics dialog must report the background task as off before it is closed and the 开启
     * control is tapped.
     */
    private void openDiagnostics(MainActivity activity) {
        tapDescribed(activity, "更多功能");
        tap(activity, "保活与诊断");
        assertTrue(shows(activity, "后台任务：未开启"));
        button(AlertDialog.BUTTON_POSITIVE);
        tap(activity, "开启");
    }

    @Test
    public void backgroundModeStartsWithItsNotificationAndStopsFromIt() {
        shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        openDiagnostics(activity);
        assertTrue(KeepaliveService.enabled(activity));
        // The system starts the service that the app asked for.
        Intent started = shadowOf(application()).getNextStartedService();
        assertEquals(KeepaliveService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; running() is checked only after startCommand, once the service
        // has handled the start.
        ServiceController<KeepaliveService> service = Robolectric.buildService(KeepaliveService.class, started).create().startCommand(0, 1);
        assertTrue(KeepaliveService.running());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("后台任务模式已开启", shadowOf(notification).getContentTitle().toString());
        // FLAG_ONGOING_EVENT marks a notification the user cannot swipe away while the mode is on.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("停止", notification.actions[0].title.toString());

        // The stop action's saved intent is replayed into the same service instance with start id
        // 2, as if the user had pressed 停止.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(KeepaliveService.enabled(activity));
        assertTrue(shadowOf(application()).getNextStoppedService() != null);
        // running() turns false only after destroy, not on the stop request alone.
        service.destroy();
        assertFalse(KeepaliveService.running());
    }

    @Test
    public void deniedNotificationsLeaveItOff() {
        MainActivity activity = launch();
        openDiagnostics(activity);
        // Without a grant, turning the mode on first requests POST_NOTIFICATIONS instead of
        // starting the service.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight back under request code 30.
        activity.onRequestPermissionsResult(30, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未开启通知，后台任务模式未启动", ShadowToast.getTextOfLatestToast());
        assertFalse(KeepaliveService.enabled(activity));
        assertNull(shadowOf(application()).getNextStartedService());
    }

    @Test
    public void aDeniedRequestOnResumeTurnsItOffInsteadOfAskingAgain() {
        // Presets the enabled flag in the keepalive preferences, so launch finds the mode on and
        // asks for the permission.
        application().getSharedPreferences("keepalive", 0).edit().putBoolean("enabled", true).commit();
        MainActivity activity = launch();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(30, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertFalse(KeepaliveService.enabled(activity));
        // The same request object after pause and resume proves that no new permission request was
        // made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    private static android.app.Application application() { return org.robolectric.RuntimeEnvironment.getApplication(); }
}
