/*
 * Robolectric tests that drive MainActivity and AudioService together. setUp makes every shadow
 * media player report one second of length and makes "/bad.ogg" fail to load. The helpers start
 * the service from an intent, advance the main looper's clock, read the text of notification 1 and
 * collect the app's broadcasts. Progress broadcasts are reduced to "index/round" strings, so the
 * tests can compare the order of sentences and loop rounds. A stop counts only when the service
 * stopped itself and a stopped broadcast was also sent.
 */
package com.pritara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pritara.app.AudioService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PritaRaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created and resumed
     * activity whose onStart has already registered the receiver.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Before
    public void setUp() {
        // 每句 1 秒；bad.ogg 读不出
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/bad.ogg"), new IOException("坏文件"));
    }

    private TextView row(int i) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This walks the tree built in onCreate: content, then the ScrollView, then the
        // LinearLayout, then row i.
        return (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    private Intent play(String... paths) {
        return new Intent(app, AudioService.class).putStringArrayListExtra(
                EXTRA_PATHS, new ArrayList<>(Arrays.asList(paths)));
    }

    private AudioService start(Intent intent) {
        // The service is created and then given the intent with flags 0 and start id 1.
        return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
    }

    private void idle(long ms) {
        // This advances the paused main looper by ms and runs whatever falls due. With one-second
        // clips, idle(1000) lets exactly one clip finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** 进度广播，记为 "index/round" */
    private ArrayList<String> progress() {
        ArrayList<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ACTION_PROGRESS.equals(i.getAction())) {
                out.add(i.getIntExtra("index", -1) + "/" + i.getIntExtra("round", -1));
            }
        }
        return out;
    }

    private boolean stopped(AudioService s) {
        // Both conditions must hold: stopSelf was called and a stopped broadcast was sent.
        return shadowOf(s).isStoppedBySelf() && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ACTION_STOPPED.equals(i.getAction()));
    }

    @Test
    public void launchListsEachClip() {
        assertEquals(R.style.Theme_PritaRa, activity.getThemeResId());
        assertEquals("03_toi_khong_hieu.ogg", row(2).getText().toString());
    }

    @Test
    public void tapPlaysFromThatRowAndMarksIt() {
        row(1).performClick();
        // The click only records the service intent. The test starts the service itself below, and
        // its progress broadcast reaches the activity's receiver.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(Arrays.asList("asset:audio/02_cam_on_ban.ogg", "asset:audio/03_toi_khong_hieu.ogg"),
                started.getStringArrayListExtra(EXTRA_PATHS));
        assertEquals(1, started.getIntExtra(EXTRA_BASE, -1));

        int normal = row(0).getCurrentTextColor();
        start(started);
        assertEquals(activity.getColor(R.color.brand_red), row(1).getCurrentTextColor());

        // A bare stop action with no component is delivered straight to a new command.
        start(new Intent(ACTION_STOP));
        assertEquals(normal, row(1).getCurrentTextColor());
    }

    @Test
    public void playsEachSentenceInTurn() {
        // EXTRA_IDX replaces the reported indices, so progress reads 7 and then 9 instead of
        // positions 0 and 1.
        start(play("asset:audio/01_xin_chao.ogg", "/s2.ogg")
                .putIntegerArrayListExtra(EXTRA_IDX, new ArrayList<>(Arrays.asList(7, 9))));
        assertEquals("正在播放 1 / 2 句，循环第 1 轮（熄屏也可听）", text());
        // After one second, the first clip ends and the second begins, so the notification shows 2
        // / 2.
        idle(1000);
        assertTrue(text().startsWith("正在播放 2 / 2 句"));
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
        assertEquals(Arrays.asList("7/0", "9/0"), progress());
    }

    @Test
    public void loopsAgainUnlessLoopIsOff() {
        // Base 5 with a single clip gives "5/0". After one second the clip repeats as round 1,
        // giving "5/1".
        start(play("/s1.ogg").putExtra(EXTRA_BASE, 5));
        idle(1000);
        assertEquals(Arrays.asList("5/0", "5/1"), progress());

        // With looping turned off, the service stops once its only clip ends.
        AudioService once = start(play("/s1.ogg").putExtra(EXTRA_LOOP, false));
        idle(1000);
        assertTrue(stopped(once));
    }

    @Test
    public void notificationStopsAndOpensApp() throws Exception {
        AudioService s = start(play("/s1.ogg"));
        Notification n = shadowOf(s).getLastForegroundNotification();
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("停止", n.actions[0].title);
        // The saved intent of the "停止" action is passed to onStartCommand by hand, as start id 2.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(stopped(s));
    }

    @Test
    public void skipsUnreadableAndGivesUpWhenAllFail() {
        start(play("/bad.ogg", "/s2.ogg"));
        // The unreadable first clip is skipped without a broadcast, so the first progress is index
        // 1 in round 0.
        assertEquals(Arrays.asList("1/0"), progress());

        AudioService s = start(play("/bad.ogg", "/bad.ogg"));
        assertTrue(stopped(s));
    }
}
