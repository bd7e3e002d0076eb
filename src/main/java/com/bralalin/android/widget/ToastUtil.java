/*
 * Shows toasts from static methods using the application context, keeping at most one alive in
 * currentToast. Each new toast cancels the previous one, so rapid calls replace the message
 * instead of queueing. showToast uses a custom layout with a success or failure icon, while
 * showShortToast uses the platform's default toast view.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalin.android.Resources2;
import com.bralalin.android.service.BralaLin;

/**
 * Toast 提示工具类
 */
public class ToastUtil {
    private static Toast currentToast;
    /**
     * @param msg 显示内容
     * @param success 显示成功或失败的图标
     * @param longDuration 是否长时间显示
     */
    public static void showToast(String msg, boolean success, boolean longDuration) {
        Context context = BralaLin.getAppContext();
        // Inflated with a null parent because a toast's view has no container here.
        View mView = LayoutInflater.from(context).inflate(Resources2.Layout2.item_toast, null);
        ImageView image = (ImageView) mView.findViewById(Resources2.Id.iv_toast_icon);
        TextView mTextView = (TextView) mView.findViewById(Resources2.Id.tv_toast_message);
        if (success) {
            image.setImageResource(Resources2.Drawables.toast_success);
        } else {
            image.setImageResource(Resources2.Drawables.toast_fail);
        }

        mTextView.setText(msg);
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        // The message passed to makeText is replaced by setView, which shows mView with the text
        // already set on it.
        currentToast = Toast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        currentToast.setView(mView);
        currentToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        currentToast.show();
    }

    public static void showToastRes(int res, boolean success, boolean longDuration) {
        String message = BralaLin.getAppContext().getResources().getString(res);
        showToast(message, success, longDuration);
    }

    /**
     * 显示Toast通知
     */
    public static void showShortToast(int textId) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        // Uses the default toast look with no icon, unlike showToast.
        currentToast = Toast.makeText(BralaLin.getAppContext(), textId, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    public static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }
}
