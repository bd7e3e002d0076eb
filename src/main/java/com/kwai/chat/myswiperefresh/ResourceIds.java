/*
 * Copies the layout and view ids this list component uses from the app's R class into constants,
 * so the component's classes refer to them in one place and only this file depends on R.
 */
package com.kwai.chat.myswiperefresh;

import com.kwai.buff.R;

public final class ResourceIds {

    public static final class LayoutIds {
        public static final int recycler_foot_view = R.layout.recycler_foot_view;
        public static final int swipe_refresh_list_view = R.layout.swipe_refresh_list_view;
    }

    public static final class ViewIds {
        public static final int recycler_view = R.id.recycler_view;
        public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;

        public static final int loading_area = R.id.loading_area;
        public static final int loading_pb = R.id.loading_pb;
        public static final int loading_tv = R.id.loading_tv;

    }
}
