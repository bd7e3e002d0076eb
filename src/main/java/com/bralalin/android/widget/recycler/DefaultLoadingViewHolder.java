/*
 * Placeholder row for the loading state that shows a string resource in a chosen color, defaulting
 * to the Loading string.
 */
package com.bralalin.android.widget.recycler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalin.android.Resources2;

public class DefaultLoadingViewHolder extends BaseViewHolder {
    private TextView loadingText;
    private int textColor;
    private int textResId;

    public DefaultLoadingViewHolder(ViewGroup parent, int textColor) {
        this(parent, textColor, Resources2.Strings.Loading);
    }

    /**
     * initViews runs inside super before textColor and textResId are assigned. That works because
     * they are only read later, in bindItem.
     */
    public DefaultLoadingViewHolder(ViewGroup parent, int textColor, int resId) {
        super(parent, Resources2.Layout2.view_loading);
        this.textColor = textColor;
        this.textResId = resId;
    }

    @Override
    public void initViews(View itemView) {
        loadingText = (TextView) itemView.findViewById(Resources2.Id.loading_tv);
    }

    @Override
    public void bindItem(int position, Object item) {
        loadingText.setTextColor(textColor);
        loadingText.setText(textResId);
    }
}
