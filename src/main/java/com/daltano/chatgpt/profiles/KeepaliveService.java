/*
 * Turns background mode on and off. enable and disable store the flag in private preferences and
 * start or stop the service. onStartCommand posts an ongoing, low-importance notification with
 * open and stop actions and makes the service a foreground service. The static running flag is set
 * on the first start and cleared in onDestroy, and each change logs an event and asks
 * BrowserMemory to refresh its execution policy.
 */
package com.daltano.chatgpt.profiles;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * The background mode ("后台任务模式"): a foreground service with an ongoing notification. While it
 * runs, retained pages keep executing (BrowserMemory.retainsExecution).
 */
public final class KeepaliveService extends Service {
    private static final String PREFERENCES = "keepalive";
    private static final String ENABLED = "enabled";
    private static final String CHANNEL = "keepalive";
    private static final String STOP = "com.daltano.chatgpt.profiles.keepalive.STOP";
    /**
     * Volatile so that running() sees the current value from any thread.
     */
    private static volatile boolean running;

    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(ENABLED, false);
    }

    static boolean running() { return running; }

    static void enable(Context context) {
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(ENABLED, true).apply();
        // A service started this way must call startForeground soon after starting; onStartCommand
        // always does so unless it is handling the stop action.
        context.startForegroundService(new Intent(context, KeepaliveService.class));
    }

    static void disable(Context context) {
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(ENABLED, false).apply();
        context.stopService(new Intent(context, KeepaliveService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here. disable clears the flag and stops this same
        // service.
        if (intent != null && STOP.equals(intent.getAction())) {
            disable(this);
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not create a second one, so running this on
        // every start command is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "后台任务模式",
                NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, KeepaliveService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("后台任务模式已开启")
                .setContentText("网页在后台保持运行，可随时停止")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "停止", stop).build())
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // Repeated start commands post the notification again, but the event is logged and the
        // policy refreshed only once.
        if (!running) {
            running = true;
            BrowserMemory memory = BrowserMemory.get(this);
            memory.diagnostics.event("background-start", null, null, null);
            memory.refreshExecutionPolicy();
        }
        // If the system kills and restarts the service, the intent may be null, which the null
        // check above allows for.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Guards against a destroy with no matching start, which would otherwise log a stop event.
        if (running) {
            running = false;
            BrowserMemory memory = BrowserMemory.get(this);
            memory.diagnostics.event("background-stop", null, null, null);
            memory.refreshExecutionPolicy();
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
