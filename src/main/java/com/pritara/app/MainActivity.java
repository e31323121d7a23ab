/*
 * Lists the clip files found under the assets audio folder as a scrollable column of text rows.
 * Tapping a row starts AudioService as a foreground service with every clip from that row to the
 * end, plus the row's index as a base. While the activity is visible, a receiver takes the
 * service's progress and stopped broadcasts and recolors the rows: the reported row turns red and
 * all others go back to the default color. Rows are built once in onCreate, so their child
 * positions match the indices of names.
 */
package com.pritara.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 主界面：列出 assets/audio 中的句子，点击后交给 AudioService 从该句起后台连续播放。
 */
public class MainActivity extends Activity {

    private String[] names;
    private LinearLayout list;
    /**
     * Read from a freshly built row, so the receiver can restore the default text color after a
     * highlight.
     */
    private int normalColor;

    // 接收播放进度：标出正在播放的句子；停止时清除标记
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stopped broadcast, or a progress broadcast without an index, gives -1, which
            // matches no row, so every row is reset.
            int index = AudioService.ACTION_PROGRESS.equals(intent.getAction())
                    ? intent.getIntExtra("index", -1) : -1;
            for (int i = 0; i < list.getChildCount(); i++) {
                ((TextView) list.getChildAt(i)).setTextColor(i == index
                        ? getColor(R.color.brand_red) : normalColor);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            names = getAssets().list("audio");
        } catch (IOException e) {
            // If the folder can't be read, the screen shows no rows and play is never reachable.
            names = new String[0];
        }
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < names.length; i++) {
            // A per-row copy of i for the click lambda.
            final int start = i;
            TextView row = new TextView(this);
            row.setText(names[i]);
            row.setTextSize(20);
            row.setOnClickListener(v -> play(start));
            normalColor = row.getCurrentTextColor();
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);

        // Android 13 起需授权才能显示播放通知（含“停止”按钮）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /**
     * With three clips and start 1, the service gets the paths of names[1] and names[2] and base
     * 1, so the indices it reports line up with row positions.
     */
    private void play(int start) {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = start; i < names.length; i++) {
            paths.add("asset:audio/" + names[i]);
        }
        Intent intent = new Intent(this, AudioService.class);
        intent.putStringArrayListExtra(AudioService.EXTRA_PATHS, paths);
        intent.putExtra(AudioService.EXTRA_BASE, start);
        startForegroundService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(AudioService.ACTION_PROGRESS);
        filter.addAction(AudioService.ACTION_STOPPED);
        // Registering in onStart and unregistering in onStop means only a visible activity
        // repaints rows, and being not exported keeps out broadcasts from other apps.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }
}
