/*
 * Lets the user finish their profile after a face score: icon, nickname, gender and birthday.
 * Gender and birthday start from the face-score estimate, and the icon starts from the passed file
 * path. Picking a new icon runs a gallery pick, then a system crop, then saves the cropped bitmap
 * to a temp file. Submit checks the fields on the main thread, then saves on a network thread. It
 * uploads the icon unless that is already done, blocking until the upload ends. It then sends all
 * fields through AppHelper.updateUserInfo, whose result goes to ProfileCompleteUpdateCallback.
 */
package com.kwai.buff.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import butterknife.BindView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.chat.commonview.baseview.BaseEditText;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.imageview.AlphaAnimatedImageView;
import com.kwai.chat.commonview.mydialog.MyAlertDialog;
import com.kwai.chat.commonview.mydialog.MyDatePickerDialog;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.utils.StringUtils;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.api.UserApi;
import com.bralalin.api.dto.FaceScoreData;
import com.bralalin.call.pojo.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class ProfileCompleteFragment extends BaseFragment {

    @BindView(R.id.profile_icon_btn)
    AlphaAnimatedImageView profileIconBtn;
    @BindView(R.id.profile_icon)
    KwaiDraweeView profileIconView;
    @BindView(R.id.profile_nick_input)
    BaseEditText profileNickInput;
    @BindView(R.id.profile_gender_container)
    View profileGenderContainer;
    @BindView(R.id.profile_gender)
    BaseTextView profileGenderView;
    @BindView(R.id.profile_birthday_container)
    View profileBirthdayContainer;
    @BindView(R.id.profile_birthday)
    BaseTextView profileBirthdayView;
    @BindView(R.id.profile_complete)
    View profileCompleteBtn;

    /**
     * Face-score result from the launch extras; it gives the default age and gender, and its
     * faceScore is sent with the profile update.
     */
    private FaceScoreData faceScoreData;
    /**
     * Local path of the current icon image, first from the launch extras, then replaced by each
     * successfully saved crop.
     */
    private String filePath;
    /**
     * URL returned by the last successful icon upload. It is reused on resubmit so a failed
     * profile update does not upload the same icon again, and is cleared when a new icon is
     * chosen.
     */
    private String uploadedIconUrl;

    /**
     * -1 means not chosen; otherwise it is the index picked in the gender dialog, 0 for the female
     * entry and 1 for the male entry.
     */
    private int gender = -1;
    private Date birthday;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads the extras that ProfileCompleteActivity.start packed; onCreate there passes them
        // unchanged as the fragment arguments.
        faceScoreData = (FaceScoreData) getArguments().getSerializable("EXTRA_FACE_SCORE_DATA");
        filePath = getArguments().getString("EXTRA_FILE_PATH");
        return inflater.inflate(R.layout.fragment_profile_complete, container, false);
    }

    @Override
    public void initViews() {
        profileIconBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 10001 marks the gallery pick; onActivityResult sends its image URI
                // on to cropImage.
                startActivityForResult(pickIntent, 10001);
            }
        });

        // The nickname is capped at 10 characters; typing past that shows a toast with the limit
        // filled into the message.
        profileNickInput.limitLength(10, new BaseEditText.MaxLengthListener() {
            @Override
            public void onLengthExceeded(BaseEditText editText, int maxLength) {
                getFragmentActivity().postToast(String.format(getString(R.string.profile_nick_max_length), maxLength));
            }
        });

        profileGenderContainer.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showGenderDialog();
            }
        });

        profileBirthdayContainer.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showBirthdayDialog();
            }
        });

        profileCompleteBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                submit();
            }
        });

        if (AccountManager.getInstance().getProfile() != null) {
            profileNickInput.setText(StringUtils.safeString(AccountManager.getInstance().getProfile().getName()));
        }
        // The default birthday is 1 January of the current year minus the estimated age, keeping
        // the current time of day. For example, with age 25 in year Y it becomes January 1 of Y
        // minus 25. Calendar months are 0-based, so month 0 is January.
        Date now = new Date();
        Calendar now_calendar = Calendar.getInstance();
        now_calendar.setTime(now);
        now_calendar.set(now_calendar.get(Calendar.YEAR) - faceScoreData.age, 0, 1);
        birthday = now_calendar.getTime();
        // A true gender flag maps to index 0, the first dialog entry (female); false maps to 1
        // (male).
        gender = faceScoreData.gender ? 0 : 1;
        updateBirthdayView();
        updateGenderView();

        loadIcon();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Code 10001 comes back from the gallery and
        // starts the crop; code 10002 comes back from the crop and is saved.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10001) {
                cropImage(data.getData());
            } else if (requestCode == 10002) {
                // Only a successful save switches the icon. The cached upload URL is cleared so
                // the next submit uploads the new file instead of reusing the old URL.
                String savedPath = saveCroppedIcon(data);
                if (savedPath != null) {
                    filePath = savedPath;
                    loadIcon();
                    uploadedIconUrl = null;
                }
            }
        }
    }

    private void showGenderDialog() {
        // With no gender yet, the first entry is preselected.
        int genderIndex = gender == -1 ? 0 : gender;
        MyAlertDialog.Builder dialog = new MyAlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.profile_gender_set))
                .setSingleChoiceItems(new String[]{getResources().getString(R.string.gender_female), getResources().getString(R.string.gender_male)}, genderIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is the chosen item's position in the array, so it is
                                // stored directly as the gender index.
                                gender = which;
                                updateGenderView();
                            }
                        }).setNegativeButton(getResources().getString(R.string.profile_gender_set_cancel), null);
        dialog.show();
    }

    private void updateGenderView() {
        // While gender is -1 the label keeps whatever text it already shows.
        if (gender != -1) {
            profileGenderView.setText(UserInfo.getGenderName(gender));
        }
    }

    private void showBirthdayDialog() {
        final Calendar c = Calendar.getInstance();
        // With no birthday yet, the picker opens on a fixed default day; otherwise it opens on the
        // current birthday.
        if (birthday == null) {
            c.set(1995, 0, 1);
        } else {
            c.setTime(birthday);
        }
        // The picked year, month and day are written into the same Calendar, which keeps its time
        // of day. The picker's month is 0-based like Calendar's. The maximum date of now blocks
        // future birthdays.
        MyDatePickerDialog dialog = new MyDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                c.set(year, month, dayOfMonth);
                birthday = c.getTime();
                updateBirthdayView();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).setMaxDate(System.currentTimeMillis());
        dialog.setTitle(R.string.profile_birthday_set);
        dialog.show();
    }

    private void loadIcon() {
        ImageOptions options = new ImageOptions();
        options.backgroundScaleType = ScalingUtils.ScaleType.CENTER_CROP;
        // The file path serves as the image cache key; evicting that key from memory first makes
        // the view decode the file again rather than show a cached bitmap.
        options.cacheKey = filePath;
        options.retryOnFailure = true;
        FrescoHelper.evictFromMemory(options);
        FrescoHelper.loadImage(options, profileIconView);
    }

    private void updateBirthdayView() {
        if (birthday != null) {
            // The label shows the age worked out from the birthday by UserInfo.getAge, not the
            // date itself.
            profileBirthdayView.setText(String.format(getString(R.string.profile_age), UserInfo.getAge(birthday)));
        }
    }

    private void submit() {
        // Checks run in order: icon path, trimmed nickname, gender, birthday. The first failure
        // shows its toast and stops the submit before any loading or network work.
        if (TextUtils.isEmpty(filePath)) {
            getFragmentActivity().postToast(getString(R.string.profile_icon_null));
            return;
        }
        if (TextUtils.isEmpty(profileNickInput.getText().toString().trim())) {
            getFragmentActivity().postToast(getString(R.string.profile_nick_null));
            return;
        }
        if (gender == -1) {
            getFragmentActivity().postToast(getString(R.string.profile_gender_null));
            return;
        }
        if (birthday == null) {
            getFragmentActivity().postToast(getString(R.string.profile_birthday_null));
            return;
        }

        getFragmentActivity().showLoading(getString(R.string.profile_completing), false);

        // The save is handed to the network thread pool through SaveProfileTask, since saveProfile
        // blocks on the icon upload and must stay off the main thread.
        ThreadPools.submitNet(SaveProfileTask.create(this));
    }

    final void saveProfile() {
        // If the upload fails, the loading indicator is hidden through a task posted to the main
        // handler, because this method runs on a worker thread.
        boolean uploadSuccess = uploadIconIfNeeded();
        if (!uploadSuccess) {
            GlobalContext.getMainHandler().post(DismissProgressTask.create(this));
            getFragmentActivity().postToast(getString(R.string.profile_complete_failed_upload_icon));
            return;
        }

        // The birthday is sent as epoch milliseconds, with the face score from the launch data and
        // null for the fields this page does not edit. ProfileCompleteUpdateCallback handles the
        // result.
        AppHelper.updateUserInfo(uploadedIconUrl, profileNickInput.getText().toString().trim(), birthday.getTime(), faceScoreData.faceScore, null, gender, null, new ProfileCompleteUpdateCallback(this));
    }

    /**
     * Runs on the main thread through the task posted from saveProfile when the upload fails.
     */
    final void dismissProgress() {
        getFragmentActivity().hideLoading();
    }

    // Blocks the calling thread until the icon upload has finished
    private boolean uploadIconIfNeeded() {
        // An upload runs only when no URL is cached from an earlier successful upload. Otherwise
        // the method returns true at once.
        if (TextUtils.isEmpty(uploadedIconUrl)) {
            uploadedIconUrl = null;
            // A latch of 1 turns the asynchronous upload into a blocking wait. The callback counts
            // down on both success and failure, so await always returns once the result arrives.
            final CountDownLatch latch = new CountDownLatch(1);
            UserApi.uploadImage(new File(filePath), 320, 320, new ResultCallback<String>() {
                @Override
                public void onResult(ApiResult<String> apiResult) {
                    if (apiResult.isSuccess()) {
                        // Only a successful result sets the URL; on failure it stays null and the
                        // method returns false.
                        uploadedIconUrl = apiResult.getData();
                    }
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException ex) {
                Tracer.errorException(ex);
                return false;
            }
        }

        return !TextUtils.isEmpty(uploadedIconUrl);
    }

    private void cropImage(Uri uri) {
        // Asks a crop activity for a square 320 by 320 JPEG. With return-data true the cropped
        // bitmap comes back in the result extras under "data", which saveCroppedIcon reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 10002);
    }

    /**
     * Writes the returned bitmap as a JPEG of quality 90 to a temp file named with the current
     * time, so each crop gets its own path. It returns that path, or null when there are no
     * extras, the stream cannot be opened, or writing fails. The stream is always closed in
     * finally.
     */
    private String saveCroppedIcon(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Uri saveUri = Uri.fromFile(AppHelper.getTempFile("cropped_" + System.currentTimeMillis() + ".jpg"));
            if (saveUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = getActivity().getContentResolver().openOutputStream(saveUri);
                    if (outputStream != null) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        if (saveUri != null) {
                            return saveUri.getPath();
                        }
                    }
                } catch (IOException e) {
                    Tracer.errorWithException("Cannot open file: " + saveUri, e);
                    return null;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Tracer.errorException(e);
                        }
                    }
                }
            }
        }
        return null;
    }
}
