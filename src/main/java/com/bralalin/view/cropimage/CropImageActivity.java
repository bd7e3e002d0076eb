/*
 * Lets the user pick one JPEG or PNG image, shows it in a CropImageView with a 300 by 300 dp crop
 * box, and returns the cropped result. initViews opens the Matisse picker, and the picked Uri
 * comes back in onActivityResult, where it is decoded and shown. The navigation bar's right button
 * saves the crop to a temp JPEG and finishes with its path and size; the left button just
 * finishes.
 */
package com.bralalin.view.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.bralalin.android.base.BaseActivity;
import com.bralalin.android.util.BitmapDecoder;
import com.bralalin.android.util.BitmapUtil;
import com.bralalin.android.widget.NavigationBar;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.List;

public class CropImageActivity extends BaseActivity {

    CropImageView cropImageView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop_image;
    }

    @Override
    protected void initViews() {
        cropImageView = (CropImageView) findViewById(R.id.cropImg);


        // The picker offers only JPEG and PNG; the 100 passed last matches the request code that
        // onActivityResult checks.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .a(false)
                .a(1)
                .b(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new com.zhihu.matisse.engine.impl.GlideEngine())
                .c(100);
    }


    @Override
    protected void onNavBarReady(NavigationBar navigationBar) {
        navigationBar.setRightText("完成");
        navigationBar.getRightTextView().setTextColor(Color.BLACK);
        navigationBar.setCenterText("编辑");
        navigationBar.getCenterTextView().setTextColor(Color.BLACK);
        navigationBar.findViewById(R.id.container_layout).setBackgroundColor(Color.WHITE);
        // Left finishes without setting a result, so the caller gets RESULT_CANCELED; right saves;
        // the centre button does nothing.
        navigationBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                //取消 关闭当前页面
                CropImageActivity.this.finish();
            }

            @Override
            public void onCenterClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                //保存裁剪后的头像 并返回
                saveCroppedImage();
            }
        });

    }

    /**
     * 保存裁剪后的头像
     */
    void saveCroppedImage() {
        // The file name is fixed, so each save overwrites the previous temp avatar.
        String imagePath = AppHelper.getTempImageDir()
                + "/temp_avatar.jpg";
        Bitmap bitmap = cropImageView.getCropImage();
        // Saved as JPEG at quality 100. On success the result carries the path plus the pixel
        // width and height of the cropped bitmap; on failure it is RESULT_CANCELED. The activity
        // finishes either way.
        if (BitmapUtil.save(bitmap, imagePath, Bitmap.CompressFormat.JPEG, 100,
                true
        ) == true) {
            final Intent intent = new Intent();
            intent.putExtra("com.desafinado.CropImageActivity.imagePath", imagePath);
            intent.putExtra("com.desafinado.CropImageActivity.imageWidth", bitmap.getWidth());
            intent.putExtra("com.desafinado.CropImageActivity.imageHeight", bitmap.getHeight());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first selected Uri is loaded; a null or empty selection leaves the view as it
        // was.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            List<Uri> mSelected = Matisse.obtainResult(data);
            if (mSelected != null && mSelected.isEmpty() == false) {
                loadImage(mSelected.get(0));
            }
        }
    }

    /**
     * 显示位图。
     */
    void showBitmap(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        // 300 by 300 is in dp; CropImageView converts it to pixels and shrinks it to fit the view.
        cropImageView.setImage(drawable, 300, 300);
    }

    void loadImage(Uri source) {
        showBitmap(BitmapDecoder.decode(this, source, 2));
    }
}
