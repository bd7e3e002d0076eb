/*
 * Gathers the app's resource ids into nested holders by kind (view ids, layouts, drawables and
 * strings), so this package's screens and widgets refer to them through one class. Each constant
 * only copies the matching field of R's id, layout, drawable or string class.
 */
package com.bralalin.android;

import com.kwai.buff.R;

/**
 * The app's resource ids used by this library's screens and widgets, grouped by kind.
 */
public final class Resources2 {

    /**
     * View ids looked up in inflated layouts; each name matches its R.id field one for one.
     */
    public static final class Id {
        public static final int navi_bar = R.id.navi_bar;
        public static final int left_tv = R.id.left_tv;
        public static final int center_tv = R.id.center_tv;
        public static final int right_tv = R.id.right_tv;
        public static final int left_img = R.id.left_img;
        public static final int center_img = R.id.center_img;
        public static final int right_img = R.id.right_img;
        public static final int divider = R.id.divider;
        public static final int left_layout = R.id.left_layout;
        public static final int center_layout = R.id.center_layout;
        public static final int right_layout = R.id.right_layout;
        public static final int iv_toast_icon = R.id.iv_toast_icon;
        public static final int tv_toast_message = R.id.tv_toast_message;
        public static final int editText = R.id.editText;
        public static final int textView = R.id.textView;
        public static final int img_tv = R.id.img_tv;
        public static final int loading_tv = R.id.loading_tv;
    }

    /**
     * Layout ids; navi_bar here is a layout and is distinct from the view id of the same name in
     * Id.
     */
    public static final class Layout2 {
        public static final int navi_bar = R.layout.navi_bar;
        public static final int item_toast = R.layout.item_toast;
        public static final int text_sticker = R.layout.text_sticker;
        public static final int view_loading = R.layout.view_loading;
        public static final int item_default = R.layout.item_default;
        public static final int item_error = R.layout.item_error;
    }

    /**
     * Icons for the success and failure forms of the toast layout.
     */
    public static final class Drawables {
        public static final int toast_success = R.drawable.toast_success;
        public static final int toast_fail = R.drawable.toast_fail;
    }

    public static final class Strings {
        /**
         * The constant is named Loading while the string field it copies is loading, so callers
         * use the capitalized name.
         */
        public static final int Loading = R.string.loading;
    }
}
