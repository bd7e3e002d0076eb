/*
 * Title bar built from an inflated layout with left, center and right slots. Each slot holds a
 * text view and an image view, and the setters show one of the two and hide the other. The
 * constructors inflate the layout into this RelativeLayout and look up the slot views before
 * wiring clicks, so every field is set once construction ends. One shared click handler maps the
 * clicked child's id to a left, center or right callback. The setXView methods replace a slot
 * container's whole contents with a caller's view.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralalin.android.Resources2;

public class NavigationBar extends RelativeLayout {
    ImageView leftImage;
    TextView leftText;
    TextView centerText;
    ImageView centerImage;
    ImageView rightImage;
    TextView rightText;

    /**
     * Read at click time, so it may be set or replaced after construction; while it is null,
     * clicks are ignored.
     */
    OnNavigationBarClickListener clickListener;
    View divider;

    public interface OnNavigationBarClickListener {
        void onLeftClick(View view);

        void onCenterClick(View view);

        void onRightClick(View view);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationBar(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // Attaching to this view makes the layout's views children of the bar itself. The lookups
        // below depend on those ids existing in the inflated layout.
        LayoutInflater.from(context).inflate(Resources2.Layout2.navi_bar, this, true);
        leftText = (TextView) findViewById(Resources2.Id.left_tv);
        centerText = (TextView) findViewById(Resources2.Id.center_tv);
        rightText = (TextView) findViewById(Resources2.Id.right_tv);
        leftImage = (ImageView) findViewById(Resources2.Id.left_img);
        centerImage = (ImageView) findViewById(Resources2.Id.center_img);
        rightImage = (ImageView) findViewById(Resources2.Id.right_img);
        divider = findViewById(Resources2.Id.divider);
        // Must follow the lookups, since it registers the handler on the fields found above.
        setupClickListeners();
    }

    void setupClickListeners() {
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    int id = v.getId();
                    // The image and the text of a slot lead to the same callback, which receives
                    // the bar rather than the clicked child.
                    if (id == Resources2.Id.left_img || id == Resources2.Id.left_tv) {
                        clickListener.onLeftClick(NavigationBar.this);
                    } else if (id == Resources2.Id.center_img || id == Resources2.Id.center_tv) {
                        clickListener.onCenterClick(NavigationBar.this);
                    } else if (id == Resources2.Id.right_img || id == Resources2.Id.right_tv) {
                        clickListener.onRightClick(NavigationBar.this);
                    }
                }
            }
        };

        leftImage.setOnClickListener(l);
        leftText.setOnClickListener(l);
        centerImage.setOnClickListener(l);
        centerText.setOnClickListener(l);
        rightText.setOnClickListener(l);
        rightImage.setOnClickListener(l);

    }

    public void setOnNavigationBarClickListener(OnNavigationBarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLeftText(CharSequence string) {
        // Hides the image so the slot shows only the text; the image setters do the reverse.
        leftImage.setVisibility(GONE);
        leftText.setVisibility(VISIBLE);
        leftText.setText(string);
    }

    public void setLeftText(int resId) {
        // Resolves the string resource, keeping any styling, then uses the CharSequence overload.
        setLeftText(getResources().getText(resId));
    }

    public void setLeftImage(Bitmap bitmap) {
        leftImage.setVisibility(VISIBLE);
        leftImage.setImageBitmap(bitmap);
        leftText.setVisibility(GONE);
    }

    public void setLeftImage(int resId) {
        leftImage.setVisibility(VISIBLE);
        leftImage.setImageResource(resId);
        leftText.setVisibility(GONE);
    }

    public TextView getCenterTextView() {
        // Exposes the inner view for styling beyond what the setters offer.
        return centerText;
    }

    public ImageView getCenterImageView() {
        return centerImage;
    }

    public void setCenterText(CharSequence string) {
        centerImage.setVisibility(GONE);
        centerText.setVisibility(VISIBLE);
        centerText.setText(string);
    }

    public void setCenterText(int resId) {
        setCenterText(getResources().getText(resId));
    }

    public void setCenterImage(int resId) {
        centerImage.setVisibility(VISIBLE);
        centerImage.setImageResource(resId);
        centerText.setVisibility(GONE);
    }

    public void setRightText(CharSequence string) {
        rightImage.setVisibility(GONE);
        rightText.setVisibility(VISIBLE);
        rightText.setText(string);
    }

    public TextView getLeftTextView() {
        return leftText;
    }

    public TextView getRightTextView() {
        return rightText;
    }

    public void setRightText(int resId) {
        setRightText(getResources().getText(resId));
    }

    public void setRightImage(int resId) {
        rightImage.setVisibility(VISIBLE);
        rightImage.setImageResource(resId);
        rightText.setVisibility(GONE);
    }

    public void setLeftView(View view) {
        // The container is looked up on each call. Every child it holds is removed first, so the
        // slot ends up showing only the given view.
        ViewGroup leftLayout = (ViewGroup) findViewById(Resources2.Id.left_layout);
        leftLayout.removeAllViews();
        leftLayout.addView(view);
    }

    public void setCenterView(View view) {
        ViewGroup layout = (ViewGroup) findViewById(Resources2.Id.center_layout);
        layout.removeAllViews();
        layout.addView(view);
    }

    public void setRightView(View view) {
        ViewGroup rightLayout = (ViewGroup) findViewById(Resources2.Id.right_layout);
        rightLayout.removeAllViews();
        rightLayout.addView(view);
    }

    public void setDividerVisible(boolean b) {
        // Uses GONE rather than INVISIBLE, so a hidden divider takes no space.
        divider.setVisibility(b ? VISIBLE : GONE);
    }

    public View getDivider() {
        return divider;
    }
}
