/*
 * Tests that AndroidBug5497Workaround sets the content child's height to the visible window height
 * when the keyboard covers more than a quarter of the root, and back to the full root height
 * otherwise. The nested Content view lets the test set the visible frame directly; a dispatched
 * global layout then makes the workaround read it.
 */
package com.renribex.dhz2.bamen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBug5497WorkaroundTest {

    /** A content child whose visible window frame the test sets, as the keyboard would. */
    static class Content extends View {
        /**
         * Bottom of the visible frame the workaround reads; set before each dispatched layout.
         */
        int visibleHeight;

        Content(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            // Width follows the root so only the height differs between cases.
            outRect.set(0, 0, getRootView().getWidth(), visibleHeight);
        }
    }

    @Test
    public void contentHeightFollowsVisibleFrameWhenKeyboardCoversOverAQuarter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Content content = new Content(activity);
        activity.setContentView(content);
        AndroidBug5497Workaround.assistActivity(activity);
        int root = content.getRootView().getHeight();
        assertTrue(root > 0);

        // With a root of 1000 px, 500 visible means 500 covered, over the quarter of 250, so the
        // height becomes 500.
        content.visibleHeight = root / 2;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root / 2, content.getLayoutParams().height);

        // At 800 visible only 200 is covered, under 250, so the height returns to the full 1000.
        content.visibleHeight = root * 4 / 5;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, content.getLayoutParams().height);
    }
}
