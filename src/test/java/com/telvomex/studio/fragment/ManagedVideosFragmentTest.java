package com.telvomex.studio.fragment;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvomex.stub.server.State;
import com.telvomex.studio.R;
import com.telvomex.studio.TelvoMex;
import com.telvomex.studio.TestHost;
import com.telvomex.studio.activity.TabsActivity;
import com.telvomex.studio.model.ManagedVideo;
import com.telvomex.studio.model.ProcessingVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManagedVideosFragmentTest {

    /** J16: the manager's videos in pages of 20, a processing video polled until ready, pull-to-refresh. */
    @Test
    public void myVideosListsManagedAndProcessingVideos() throws Exception {
        State s = TestHost.server().state();
        long now = System.currentTimeMillis();
        long processingMs = s.processingMs;
        List<String> ids = new ArrayList<>();
        State.Video processing;
        synchronized (s) {
            // old videos enough for a second page; one video half processed
            for (int i = 0; i < 21; i++) ids.add(add(s, "paged" + i, "Old " + i, now - (900 + i) * 86_400_000L).id);
            processing = add(s, "proc" + now, "Processed " + now, now);
            processing.status = "PROCESSING";
            processing.processingSince = now - 500_000_000;
            s.processingMs = 1_000_000_000;
        }
        ids.add(processing.id);
        try {
            TabsActivity tabs = TestHost.signIn("manager");
            tabs.getActionBar().setSelectedNavigationItem(1);
            ListView list = tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.listview);
            TestHost.waitUntil(() -> count(list, ManagedVideo.class) >= 20 && position(list, processing.id) >= 0);
            View row = rowView(list, position(list, processing.id));
            assertEquals(processing.title, ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(50, ((ProgressBar) row.findViewById(R.id.progress)).getProgress());

            // the server finishes processing; the fragment's timer notices and the list follows
            synchronized (s) {
                processing.processingSince = 0;
            }
            TestHost.waitUntil(() -> count(list, ProcessingVideo.class) == 0 && list.getItemAtPosition(0) instanceof ManagedVideo
                    && processing.id.equals(((ManagedVideo) list.getItemAtPosition(0)).getId()));
            assertNull(((TelvoMex) tabs.getApplication()).getProcessingResourcesTimer());

            // a video that arrived meanwhile shows after a pull-to-refresh
            synchronized (s) {
                ids.add(add(s, "fresh" + now, "Fresh " + now, now + 1).id);
            }
            pull(tabs.getSupportFragmentManager().findFragmentByTag("myvideos").getView().findViewById(R.id.swipeRefresh));
            TestHost.waitUntil(() -> position(list, "fresh" + now) == 0);

            // scrolling to the end loads the next pages
            list.setSelection(list.getCount() - 1);
            TestHost.waitUntil(() -> count(list, ManagedVideo.class) == ready(s));
            assertEquals(list.getCount() - 2, position(list, "paged20"));
        } finally {
            synchronized (s) {
                s.videos.keySet().removeAll(ids);
                s.processingMs = processingMs;
            }
        }
    }

    static State.Video add(State s, String id, String title, long created) {
        State.Video v = new State.Video();
        v.id = id;
        v.owner = "manager";
        v.kind = "VIDEO";
        v.status = "READY";
        v.title = title;
        v.description = "";
        v.created = v.lastModified = created;
        v.length = 61_000;
        v.image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        s.videos.put(id, v);
        return v;
    }

    private static long ready(State s) {
        synchronized (s) {
            return s.videos.values().stream().filter(v -> v.owner.equals("manager") && v.kind.equals("VIDEO") && v.status.equals("READY")).count();
        }
    }

    private static int count(ListView list, Class<?> type) {
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (type.isInstance(list.getItemAtPosition(i))) n++;
        }
        return n;
    }

    private static int position(ListView list, String id) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ManagedVideo && id.equals(((ManagedVideo) item).getId())
                    || item instanceof ProcessingVideo && id.equals(((ProcessingVideo) item).getId())) return i;
        }
        return -1;
    }

    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The user pulls the list down; the spinner's animation ends as a rendered frame would end it. */
    private static void pull(ViewGroup view) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) end.invoke(view.getChildAt(i));
        }
    }
}
