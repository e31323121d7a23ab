/*
 * Plays a list of audio paths one after another inside a foreground service, so playback keeps
 * going with the screen off. onStartCommand reads the paths, a base offset, an optional index list
 * and a loop flag, posts a notification and calls playCurrent. Each completion calls advance,
 * which moves cur forward and, when looping, wraps it to 0 and increments loopRound. After each
 * successful start the notification is refreshed and the sentence's absolute index is broadcast;
 * finish broadcasts ACTION_STOPPED and stops the service, and onDestroy releases the player.
 */
package com.pritara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 前台播放服务 —— 支持【息屏后台连续播放】。
 * 启动 Intent 携带句子路径列表与下标。
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Progress broadcasts carry "index" and "round" extras; ACTION_STOP is what the notification's
     * stop button sends back to this service.
     */
    public static final String ACTION_PROGRESS = "com.pritara.app.BG_PROGRESS";
    public static final String ACTION_STOPPED = "com.pritara.app.BG_STOPPED";
    public static final String ACTION_STOP = "com.pritara.app.BG_CMD_STOP";
    public static final String EXTRA_PATHS = "paths";
    public static final String EXTRA_BASE = "base";
    public static final String EXTRA_IDX = "idx";
    public static final String EXTRA_LOOP = "loop";

    private static final String CHANNEL_ID = "viet_audio";
    private static final int NOTIF_ID = 1;

    private MediaPlayer player;
    private ArrayList<String> paths;
    private boolean loop = true;
    private int loopRound = 0;
    private int base = 0;
    private int cur = 0;
    /**
     * Optional absolute indices parallel to paths; where an entry exists it replaces base + cur in
     * progress broadcasts.
     */
    private ArrayList<Integer> idxList;
    /**
     * Consecutive load failures, reset to 0 on every successful start.
     */
    private int failCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop command ends playback whatever extras it carries.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            finish();
            return START_NOT_STICKY;
        }
        // A null intent or one without paths is ignored, without posting the notification or
        // touching current playback.
        if (intent == null || !intent.hasExtra(EXTRA_PATHS)) {
            return START_NOT_STICKY;
        }
        paths = intent.getStringArrayListExtra(EXTRA_PATHS);
        base = intent.getIntExtra(EXTRA_BASE, 0);
        idxList = intent.getIntegerArrayListExtra(EXTRA_IDX);
        loop = intent.getBooleanExtra(EXTRA_LOOP, true);
        // Each new start replaces the playlist and restarts from its first entry; any player still
        // running is released in playCurrent.
        cur = 0;
        loopRound = 0;
        failCount = 0;
        if (paths == null || paths.isEmpty()) {
            finish();
            return START_NOT_STICKY;
        }

        createChannel();
        startForeground(NOTIF_ID, buildNotification(0));
        playCurrent();
        return START_NOT_STICKY;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "后台播放", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(int idx) {
        Intent stop = new Intent(this, AudioService.class);
        stop.setAction(ACTION_STOP);
        // Distinct request codes (2 here, 1 below) keep the two pending intents separate.
        PendingIntent piStop = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_IMMUTABLE);
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent piOpen = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_IMMUTABLE);

        int total = (paths == null) ? 0 : paths.size();
        // loopRound is zero-based, so the first pass shows round 1.
        String round = loop ? ("，循环第 " + (loopRound + 1) + " 轮") : "";

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("速成越南语 · 后台播放中")
                .setContentText("正在播放 " + (idx + 1) + " / " + total + " 句" + round
                        + "（熄屏也可听）")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(piOpen)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", piStop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId(CHANNEL_ID);
        }
        return b.build();
    }

    private void playCurrent() {
        if (paths == null || cur >= paths.size()) {
            finish();
            return;
        }
        String p = paths.get(cur);
        try {
            if (player != null) {
                player.release();
                player = null;
            }
            player = new MediaPlayer();
            // A partial wake lock held during playback keeps the CPU running with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // The six-character "asset:" prefix is stripped, so "asset:a/1.mp3" opens asset
            // "a/1.mp3"; any other string goes straight to setDataSource.
            if (p.startsWith("asset:")) {
                AssetFileDescriptor afd = getAssets().openFd(p.substring(6));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(p);
            }
            player.setOnCompletionListener(this);
            // prepare is synchronous, so the file is loaded before start is called.
            player.prepare();
            player.start();
            failCount = 0;
            updateNotification();
            broadcastProgress();
        } catch (IOException e) {
            Log.e("PritaRa", "后台播放失败(" + p + "): " + e.getMessage());
            // 连续失败超过一整轮时停止，避免无限重试
            if (++failCount > (paths == null ? 0 : paths.size()) + 1) {
                finish();
                return;
            }
            // A failed entry is skipped by recursing into the next one; the failure limit bounds
            // the recursion depth.
            if (advance()) {
                playCurrent();
            } else {
                finish();
            }
        }
    }

    /**
     * Returns false only for an empty list or on reaching the end without looping.
     */
    private boolean advance() {
        if (paths == null || paths.isEmpty()) return false;
        cur++;
        if (cur >= paths.size()) {
            if (loop) {
                cur = 0;
                loopRound++;
                return true;
            }
            return false;
        }
        return true;
    }

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(cur));
    }

    private void broadcastProgress() {
        int abs;
        // With idxList [4, 9] and cur 1 the index is 9; without idxList, base 10 and cur 1 give
        // 11.
        if (idxList != null && cur < idxList.size()) {
            abs = idxList.get(cur);
        } else {
            abs = base + cur;
        }
        Intent i = new Intent(ACTION_PROGRESS);
        i.putExtra("index", abs);
        i.putExtra("round", loopRound);
        sendBroadcast(i);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // While looping, advance never returns false, so playback only ends through a stop command
        // or repeated failures.
        if (advance()) {
            playCurrent();
        } else {
            finish();
        }
    }

    private void finish() {
        sendBroadcast(new Intent(ACTION_STOPPED));
        // stopSelf leads to onDestroy, which releases the player.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
