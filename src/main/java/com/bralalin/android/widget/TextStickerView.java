/*
 * Hosts a sticker-text widget that switches between an editable EditText and a read-only preview
 * TextView, and scrolls vertically when a drag starts on the preview. A tap that lands on the
 * preview enters edit mode and shows the keyboard. A tap elsewhere either hides the keyboard while
 * editing, or draws the img_tv view into a bitmap and passes it to the GenerateListener.
 * initEditActions builds the two runnables that flip between modes. It must run after inflation
 * because it reads the EditText's current visibility to pick the starting mode.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.bralalin.android.Resources2;

public class TextStickerView extends FrameLayout {
    private EditText editText;
    private TextView previewText;

    private Scroller scroller;

    private CharSequence text;

    private float lastY;

    private static int scrollDuration = 500;

    private boolean pendingEdit = false;
    private Rect hitBounds = new Rect();
    private boolean tapPending = false;
    /**
     * Cleared once the system tap timeout passes after ACTION_DOWN, so a press held longer than
     * that is not treated as a tap on ACTION_UP.
     */
    private Runnable tapTimeoutAction = new Runnable() {
        @Override
        public void run() {
            tapPending = false;
        }
    };
    private boolean touchInside = false;
    private boolean scrolling = false;

    private int editState = 0;
    private Runnable enableEditAction;
    private Runnable disableEditAction;

    private int textColor = 0xFFFF0000;
    /**
     * Never null: setOnGenerateBitmapListener falls back to defaultListener, so handleTap can call
     * it without a check.
     */
    private GenerateListener generateListener = defaultListener;


    public static final GenerateListener defaultListener = new GenerateListener() {
        @Override
        public void onGenerate(Bitmap bitmap) {
            Log.d("drawtest", "on generate");
        }
    };

    public interface GenerateListener{
        void onGenerate(Bitmap bitmap);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(Resources2.Layout2.text_sticker,
                this, true);
        editText = (EditText) findViewById(Resources2.Id.editText);
        previewText = (TextView) findViewById(Resources2.Id.textView);

        scroller = new Scroller(getContext());

        initEditActions();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else {
            if (pendingEdit) {
                runEnableEdit();
            }
            Log.d("drawtest", "compute finish:"+pendingEdit);
            pendingEdit = false;
            scrolling = false;
        }
    }

    public void setText(CharSequence text) {
        editText.setText(text);
        previewText.setText(text);
        this.text = text;
    }

    private void runEnableEdit() {
        enableEditAction.run();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapPending = true;
                postDelayed(tapTimeoutAction, ViewConfiguration.getTapTimeout());
                lastY = event.getY();
                // getHitRect gives the preview's box in this layout's coordinates, ignoring our
                // own scroll. Touch coordinates are view-local, so the box is shifted up by
                // scrollY. For example, a top of 200 with scrollY 50 is drawn at 150.
                previewText.getHitRect(hitBounds);
                hitBounds.top += -getScrollY();
                hitBounds.bottom += -getScrollY();
                touchInside = hitBounds.contains((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(tapTimeoutAction);
                if (tapPending) {
                    Log.d("drawtest", "bound:" + hitBounds);
                    handleTap();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchInside) {
                    // Dragging the finger up 30 px makes lastY minus y equal 30, so the content
                    // scrolls up 30 and follows the finger. Drags that start outside the preview
                    // are ignored.
                    scrollBy(0, (int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                break;
        }
        // Consumes every event so that ACTION_MOVE and ACTION_UP keep arriving after ACTION_DOWN.
        return true;
    }

    private void handleTap() {
        if (touchInside) {
            beginEditing();
        } else {
            // A visible preview means we are not editing, so an outside tap produces the bitmap.
            // While editing, an outside tap only hides the keyboard and stays in edit mode.
            if (previewText.getVisibility() == VISIBLE) {
                generateListener.onGenerate(captureBitmap());
            } else {
                hideKeyboard();
            }
        }
        Log.d("drawtest", "tap");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void beginEditing() {
        runEnableEdit();
        showKeyboard();
        // Starts a zero-distance scroll from the current offset, so the following computeScroll
        // calls keep scrollTo at the same position until the Scroller finishes.
        scroller.startScroll(getScrollX(), getScrollY(), 0, 0);
    }

    /**
     * Renders img_tv at its current laid-out size into a new ARGB_8888 bitmap. The view must
     * already be measured, because a zero width or height makes createBitmap throw.
     */
    public Bitmap captureBitmap() {
        TextView text = (TextView) findViewById(Resources2.Id.img_tv);
        // create a bitmap object
        Bitmap image = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
        // create a canvas object using the bitmap
        Canvas c = new Canvas(image);
        // Now call the draw function with the canvas object we just instantiated
        text.buildDrawingCache();
        text.draw(c);
        return image;
    }

    public void setOnGenerateBitmapListener(GenerateListener generateListener) {
        this.generateListener = generateListener;
        if (this.generateListener == null) {
            this.generateListener = defaultListener;
        }
    }

    /**
     * Only disableEditAction copies the edited text into the preview and img_tv, so captureBitmap
     * reflects edits only after that runnable has run. setText does not update img_tv.
     */
    public void initEditActions() {
        editState = 0;
        enableEditAction = new Runnable() {
            @Override
            public void run() {
                editText.setVisibility(VISIBLE);
                editText.setBackgroundColor(0x99000000);
                setBackgroundColor(0x00000000);
                previewText.setVisibility(INVISIBLE);
                editText.requestFocus();
                Log.d("camera", "enable edit");
            }
        };
        disableEditAction = new Runnable() {
            @Override
            public void run() {
                editText.setVisibility(INVISIBLE);
                previewText.setText(editText.getText());

                ((TextView)findViewById(Resources2.Id.img_tv)).setText(editText.getText());

                previewText.setVisibility(VISIBLE);
                Log.d("camera", "disable edit");
            }
        };
        // The EditText's visibility from the inflated layout decides whether the widget starts in
        // edit or preview mode.
        if (editText.getVisibility() == VISIBLE) {
            enableEditAction.run();
        } else {
            disableEditAction.run();
        }
    }

    /**
     * Applies the color to all three text views so the preview, the editor and the captured bitmap
     * match.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        editText.setTextColor(textColor);
        previewText.setTextColor(textColor);
        ((TextView)findViewById(Resources2.Id.img_tv)).setTextColor(textColor);
    }
}
