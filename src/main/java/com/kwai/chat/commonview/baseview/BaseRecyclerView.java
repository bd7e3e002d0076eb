/*
 * A RecyclerView with only the two constructors, so it can be made in code or inflated from layout
 * XML.
 */
package com.kwai.chat.commonview.baseview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class BaseRecyclerView extends RecyclerView {

    public BaseRecyclerView(Context context) {
        super(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
