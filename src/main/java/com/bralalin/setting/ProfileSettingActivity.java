/*
 * Shows a settings screen for the account's profile: an avatar header row followed by nickname,
 * gender, birthday and QQ rows, each read from AccountManager when bound. Tapping a row opens an
 * editor. The avatar goes through pickImage, then cropImage, then saveCroppedBitmap and an upload,
 * with each step driven by onActivityResult; the other rows use dialogs. Every edit hands its
 * ApiResult to handleUserUpdate, which on success posts a ProfileRefreshTask so refreshAdapter
 * rebinds all rows by reading the profile again. The adapter and holders know rows only by
 * position, so the row order in getItemCount, bindData and onItemClick must stay in step.
 */
package com.bralalin.setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.mydialog.MyAlertDialog;
import com.kwai.chat.commonview.mydialog.MyDatePickerDialog;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.statusbar.StatusBarHelper;
import com.bralalin.api.ApiResult;
import com.bralalin.api.ResultCallback;
import com.bralalin.call.pojo.UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ProfileSettingActivity extends BaseActivity {
    /**
     * Opens this screen with an explicit intent carrying no extras; everything the screen shows is
     * read from AccountManager.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ProfileSettingActivity.class);
        context.startActivity(intent);
    }

    @BindView(R.id.title_bar)
    TitleBarStyleA titleBar;
    @BindView(R.id.profile_edit_view)
    BaseRecyclerView editView;
    /**
     * Created in onCreate as editView's adapter; refreshAdapter notifies it after a successful
     * edit.
     */
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setStatusBarColor(this, R.color.common_item_background);
        // cancelToast and the list setup below use titleBar and editView, so they come after the
        // layout is inflated.
        inflateLayout(R.layout.activity_profile_setting);
        cancelToast();
        // A vertical, non-reversed list; its rows come from ProfileAdapter, five in all.
        editView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new ProfileAdapter();
        editView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop, or any result other than RESULT_OK, ends the avatar flow with
        // nothing uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 10001 is the request code pickImage uses and 10002 the one cropImage uses, so a picked
        // image is forwarded to cropping and a cropped one is saved and uploaded.
        if (requestCode == 10001) {
            Uri fileUri = data.getData();
            cropImage(fileUri);
        } else if (requestCode == 10002) {
            // A null path means the crop gave no extras or the file could not be opened; the
            // upload is skipped then.
            String path = saveCroppedBitmap(data);
            if (path == null) {
                return;
            }
            // The 320 by 320 size matches the outputX and outputY asked of the cropper.
            AppHelper.uploadAvatar(new File(path), 320, 320,
                new ResultCallback<UserInfo>() {
                    @Override
                    public void onResult(ApiResult<UserInfo> result) {
                        handleUserUpdate(result);
                    }
                });
        }
    }

    /**
     * Sets the title text and back icon, and makes the left button close this screen through
     * DebouncedClickListener's onSafeClick.
     */
    private void cancelToast() {
        titleBar.getTitleView().setText(R.string.profile_edit_title);
        titleBar.getLeftBtnView().setImageResource(R.drawable.navi_back_white);
        titleBar.getLeftBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    private void pickImage() {
        // Asks an app handling ACTION_PICK for an image from external media; the chosen URI comes
        // back to onActivityResult under 10001.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 10001);
    }

    private void cropImage(Uri photoUri) {
        // Requests a square 1:1 crop scaled to 320x320 JPEG with return-data set, so the bitmap
        // comes back inline as the "data" extra that saveCroppedBitmap reads, under request code
        // 10002.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat",
            Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", true);

        startActivityForResult(intent, 10002);
    }

    /**
     * Turns the inline crop result into a file: reads the "data" bitmap, writes it as JPEG at
     * quality 90 to a temp file named from the current time in ms (1000 gives cropped_1000.jpg),
     * and returns that file's path. Returns null when there are no extras, no output stream opens,
     * or opening throws IOException.
     */
    private String saveCroppedBitmap(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            String fileName = "cropped_" + System.currentTimeMillis() + ".jpg";
            File tempFile = AppHelper.getTempFile(fileName);
            Uri photoUri = Uri.fromFile(tempFile);
            if (photoUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(photoUri);
                    if (outputStream != null) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        if (photoUri != null) {
                            return photoUri.getPath();
                        }
                        return null;
                    }
                } catch (IOException e) {
                    Tracer.errorWithException("Cannot open file: " + photoUri, e);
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

    /**
     * Opens a text dialog prefilled with the current nickname; an empty entry is ignored, and any
     * other text is sent with updateNickname, whose result goes to handleUserUpdate.
     */
    private void editNickname() {
        showInputDialog(getString(R.string.profile_nick_set), R.string.profile_nick_max_length, 10,
            AccountManager.getInstance().getProfile().getName(), getString(R.string.common_cancel), getString(R.string.common_ok),
            new TextInputCallback() {
                @Override
                public void onTextInput(String text) {
                    if (!TextUtils.isEmpty(text)) {
                        AppHelper.updateNickname(text, new ResultCallback<UserInfo>() {
                            @Override
                            public void onResult(ApiResult<UserInfo> result) {
                                handleUserUpdate(result);
                            }
                        });
                    }
                }
            });
    }

    /**
     * The stored gender is used directly as the checked index, so 0 checks female and 1 male; the
     * tapped index is sent as the new gender in the same scheme.
     */
    private void editGender() {
        int gender = AccountManager.getInstance().getProfile().getGender();
        new MyAlertDialog.Builder(this).setTitle(getResources().getString(R.string.profile_gender_set))
            .setSingleChoiceItems(new String[] {getResources().getString(R.string.gender_female),
                getResources().getString(R.string.gender_male)}, gender, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking an item closes the dialog at once and sends the request; the
                    // negative button only closes it.
                    dialog.dismiss();
                    AppHelper.updateUserGender(which, new ResultCallback<UserInfo>() {
                        @Override
                        public void onResult(ApiResult<UserInfo> result) {
                            handleUserUpdate(result);
                        }
                    });
                }
            }).setNegativeButton(getResources().getString(R.string.profile_gender_set_cancel), null)
            .show();
    }

    private void editBirthday() {
        // birth is epoch milliseconds; zero or negative counts as unset and opens the picker at 1
        // January 1995, since Calendar months start at 0.
        long birth = AccountManager.getInstance().getProfile().getBirth();
        Calendar calendar = Calendar.getInstance();
        if (birth <= 0) { // if invalid, set default date
            calendar.set(1995, 0, 1);
        } else {
            calendar.setTimeInMillis(birth);
        }

        // setMaxDate caps the picker at the current time, so a future birthday cannot be chosen.
        MyDatePickerDialog dialog = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only year, month and day change, so the time of day already in calendar carries
                // into the millis that updateUserId sends.
                calendar.set(year, month, day);
                AppHelper.updateUserId(calendar.getTimeInMillis(), new ResultCallback<UserInfo>() {
                    @Override
                    public void onResult(ApiResult<UserInfo> result) {
                        handleUserUpdate(result);
                    }
                });
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            .setMaxDate(System.currentTimeMillis());
        dialog.setTitle(R.string.profile_birthday_set);
        dialog.show();
    }

    private void editQq() {
        // Delegates the prompt to AppHelper with the current QQ value as the starting text; the
        // result is handled like every other edit.
        AppHelper.promptForQq(this, getString(R.string.profile_qq_set), AccountManager.getInstance().getProfile().getQq(),
            getString(R.string.common_ok), new ResultCallback<UserInfo>() {
                @Override
                public void onResult(ApiResult<UserInfo> result) {
                    handleUserUpdate(result);
                }
            });
    }

    /**
     * Unsuccessful results change nothing on screen. On success the refresh is posted through
     * GlobalContext's main handler rather than run here, so refreshAdapter runs on that handler's
     * thread whatever thread delivered the result.
     */
    private void handleUserUpdate(ApiResult<UserInfo> result) {
        if (result.isSuccess()) {
            GlobalContext.getMainHandler().post(ProfileRefreshTask.create(this));
        }
    }

    final void refreshAdapter() {
        // A result can arrive after the user has left the screen; a finishing activity skips the
        // redraw.
        if (!isFinishing()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Five fixed rows: position 0 is the avatar header with view type 1, positions 1 to 4 are edit
     * rows with view type 0. Row content comes from AccountManager at bind time, so
     * notifyDataSetChanged is enough to show new values.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Type 0 is every non-header row, so any other type gets the header layout.
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.item_profile_edit, parent, false);
                holder = new ProfileItemViewHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.item_profile_edit_header, parent, false);
                holder = new ProfileHeaderViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                final ProfileItemViewHolder itemHolder = (ProfileItemViewHolder) holder;
                itemHolder.bindData(position, AccountManager.getInstance().getProfile());
                // The listener is set again on each bind because a recycled holder can move to
                // another position; the captured position decides which editor opens.
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        itemHolder.onItemClick(v, position);
                    }
                });
            } else {
                final ProfileHeaderViewHolder headerHolder = (ProfileHeaderViewHolder) holder;
                headerHolder.bindData(position, AccountManager.getInstance().getProfile());
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        headerHolder.onItemClick(v, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return 1 + 4; // header 1 + data 4
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 0 gives 1 and the header layout, while position 3 gives 0 and
            // an edit row.
            return position == 0 ? 1 : 0;
        }
    }

    /**
     * Holds one edit row whose content and click target are chosen by its adapter position, 1 to
     * 4.
     */
    class ProfileItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.profile_setting_header)
        View mHeaderView;
        @BindView(R.id.profile_setting_title)
        BaseTextView mTitleView;
        @BindView(R.id.profile_setting_detail)
        BaseTextView mDetailView;

        private ProfileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        private void bindData(int pos, Object obj) {
            UserInfo userInfo = (UserInfo) obj;
            // Nickname and gender rows show mHeaderView while birthday and QQ rows hide it; the
            // birthday row shows an age formatted with profile_age, not the date itself.
            if (pos == 1) {
                setRow(R.string.profile_nick, true, userInfo.getName());
            } else if (pos == 2) {
                setRow(R.string.profile_gender, true, UserInfo.getGenderName(userInfo.getGender()));
            } else if (pos == 3) {
                setRow(R.string.profile_birthday, false, String.format(getString(R.string.profile_age), UserInfo.getAge(userInfo.getBirth())));
            } else if (pos == 4) {
                setRow(R.string.profile_qq, false, userInfo.getQq());
            }
        }

        private void onItemClick(View view, int pos) {
            // Positions match bindData: 1 nickname, 2 gender, 3 birthday, 4 QQ; any other position
            // does nothing.
            if (pos == 1) {
                editNickname();
            } else if (pos == 2) {
                editGender();
            } else if (pos == 3) {
                editBirthday();
            } else if (pos == 4) {
                editQq();
            }
        }

        private void setRow(int titleId, boolean showHeader, String detail) {
            mTitleView.setText(titleId);
            // GONE rather than INVISIBLE, so a hidden header takes no space in the row.
            mHeaderView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            mDetailView.setText(detail);
        }
    }

    /**
     * Holds the avatar row; a tap anywhere on it starts the image pick that leads to cropping and
     * upload.
     */
    class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.profile_setting_title)
        BaseTextView mTitleView;
        @BindView(R.id.profile_setting_icon)
        KwaiDraweeView mIconView;

        private ProfileHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        private void bindData(int pos, Object obj) {
            mTitleView.setText(R.string.profile_icon);
            UserInfo userInfo = (UserInfo) obj;
            // The profile's avatar value is set on the view as an image URI.
            mIconView.setImageURI(userInfo.getAvatar());
        }

        private void onItemClick(View view, int pos) {
            // view and pos are ignored; the header row only ever starts pickImage.
            pickImage();
        }
    }
}
