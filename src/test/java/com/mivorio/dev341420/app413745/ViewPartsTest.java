/*
 * Robolectric tests of three view-level parts: the app-wide Glide setup, the scrim that
 * ScrimInsetsFrameLayout paints over window insets, and DetachingRecyclerView dropping its adapter
 * once it leaves the window.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest
{
    @Test
    public void glideForTheAppUsesTheConfiguredDecodeFormat() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Read by reflection from a private field; if the library renames that field, this throws
        // NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        layout.layout(0, 0, 100, 200);
        final List<Rect> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawRect(Rect rect, Paint paint)
            {
                // Copied because the caller may reuse one Rect for every strip. Only this drawRect
                // overload is recorded.
                drawn.add(new Rect(rect));
            }
        };

        layout.draw(canvas);
        // No insets have been received yet, so nothing is painted.
        assertEquals(0, drawn.size());

        // Insets of left 5, top 10, right 0 and bottom 20 on a layout 100 wide and 200 high.
        layout.fitSystemWindows(new Rect(5, 10, 0, 20));
        layout.draw(canvas);

        // The order is top, bottom, left, right. The bottom strip starts at 200 - 20 = 180, the
        // side strips span 10 to 180, and the right strip is still drawn even though it is 0 wide
        // at x = 100.
        assertEquals(new Rect(0, 0, 100, 10), drawn.get(0));
        assertEquals(new Rect(0, 180, 100, 200), drawn.get(1));
        assertEquals(new Rect(0, 10, 5, 180), drawn.get(2));
        assertEquals(new Rect(100, 10, 100, 180), drawn.get(3));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The root is attached first, so adding the list attaches it to the window and removing it
        // detaches it.
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);

        assertNull(list.getAdapter());
    }
}
