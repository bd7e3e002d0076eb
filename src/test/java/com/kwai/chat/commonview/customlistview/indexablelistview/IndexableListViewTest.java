/*
 * Checks that an IndexableListView whose section indexer is set only after layout still draws its
 * index bar and takes a touch on it. The list is laid out at 400x800, given three sections, drawn
 * into a bitmap-backed canvas, and then offered a down event near its right edge.
 */
package com.kwai.chat.commonview.customlistview.indexablelistview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IndexableListViewTest {

    /**
     * The sections arrive once the list is on screen: the bar is drawn and takes a touch on it.
     */
    @Test
    public void sectionsSetAfterLayoutAreDrawnAndTouched() {
        IndexableListView list = new IndexableListView(RuntimeEnvironment.getApplication(), null);
        // Layout happens before setSectionIndexer, the order this test is about.
        list.layout(0, 0, 400, 800);
        list.setSectionIndexer(new Sections());
        list.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));

        // x 395 is 5 px inside the right edge of the 400 px wide list and y 400 is halfway down;
        // the test expects this point to lie on the bar.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 395, 400, 0);
        assertTrue(list.onInterceptTouchEvent(down));
        // Returns the event to MotionEvent's pool once the check is done.
        down.recycle();
    }

    /**
     * Three fixed sections whose positions are all 0; the test only draws and touches the bar.
     */
    private static class Sections implements SectionIndexer {
        @Override
        public Object[] getSections() {
            return new String[]{"A", "B", "C"};
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }
}
