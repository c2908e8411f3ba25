/*
 * Resizes an activity's content view so it follows the soft keyboard. assistActivity attaches a
 * global-layout listener to the first child of the content FrameLayout. On each layout pass the
 * listener compares the window's visible height with the last one seen. When it has changed, the
 * child's layout height becomes either the visible height (keyboard shown) or the full root height
 * (keyboard hidden), and a new layout is requested.
 */
package com.renribex.dhz2.bamen.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 监听软键盘弹出关闭
 * 监听软键盘的弹出和收起使用AndroidBug5497Workaround.assistActivity（activity），并在manifest中设置
 * <activity
 * attributes
 * android:windowSoftInputMode="adjustResize" />
 */

public class AndroidBug5497Workaround {

        public static void assistActivity (Activity activity) {
            // The new instance stays reachable through the listener its constructor registers, so
            // nothing needs to keep the returned object.
            new AndroidBug5497Workaround(activity);
        }

        private View mChildOfContent;
        /**
         * Starts at 0, so the first layout pass with a nonzero visible height always counts as a
         * change.
         */
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // The keyboard counts as shown when more than a quarter of the root height is
                // hidden. With a root height of 2000, a visible height of 1200 leaves 800, which
                // is more than 500, so the height becomes 1200. A visible height of 1900 leaves
                // 100, so the height goes back to 2000.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // 键盘弹出
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // 键盘收起
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                // Saving the height means the layout pass triggered by requestLayout finds no
                // change and does not resize again.
                usableHeightPrevious = usableHeightNow;
            }
        }

        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }
    }
