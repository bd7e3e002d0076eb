/*
 * Shows the profile screen as a list. The first row holds the current user's name and avatar, and
 * the next five rows open the qq screen, face grading, feedback, the protocol page and a logout
 * confirmation. initViews builds ProfileAdapter, loads the stored qq count and registers for
 * events. The adapter maps list positions to its items with a one-row offset, and the view holders
 * handle row clicks by position. The qq unread count is kept in a static field exposed through
 * getQqCount; push events raise it and opening the qq row resets it, and each change is saved to
 * shared preferences and posted as an IntHolder.
 */
package com.bralalin.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kwai.buff.R;
import com.kwai.buff.account.AccountManager;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.feedback.FeedBackActivity;
import com.kwai.buff.init.activity.FaceGradeActivity;
import com.kwai.buff.model.IntHolder;
import com.kwai.buff.mipush.PushEvent;
import com.kwai.buff.qq.QQReceivedActivity;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.buff.webview.BuffWebViewActivity;
import com.kwai.chat.commonview.baseview.BaseImageView;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.commonview.mydialog.alert.AlertDialogBuilder;
import com.kwai.chat.commonview.switchbutton.SwitchButton;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.statistics.StatisticsAgent;
import com.kwai.chat.components.core.SharedPrefsHelper;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.threading.AsyncWeakTask;
import com.kwai.chat.components.threading.ThreadPools;
import com.bralalin.call.pojo.UserInfo;
import com.bralalin.model.UserInfoValue;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {

    /**
     * Static, so every instance and getQqCount see one value; it stays 0 until loadQqCount reads
     * the stored count.
     */
    private static int qqCount = 0;

    public static int getQqCount() {
        return qqCount;
    }

    /**
     * Needs adapter to exist, so initViews calls it only after creating the adapter; it also posts
     * the loaded value as an IntHolder event.
     */
    private void loadQqCount() {
        qqCount = SharedPrefsHelper.getInt2("pref_qq_count", 0);
        adapter.setQqCount(qqCount);
        EventBusHelper.post(new IntHolder(qqCount));
    }

    /**
     * Writes the current count under pref_qq_count, the same key loadQqCount reads, then posts it
     * so subscribers see the new value.
     */
    private void saveQqCount() {
        SharedPrefsHelper.putInt2("pref_qq_count", qqCount);
        EventBusHelper.post(new IntHolder(qqCount));
    }

    class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.profile_setting_name)
        BaseTextView mNameView;

        @BindView(R.id.profile_setting_icon)
        KwaiDraweeView mIconView;

        private ProfileHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * data is cast to UserInfo, so it must be the profile object that onBindViewHolder passes;
         * position is unused.
         */
        private void bind(int position, Object data) {
            UserInfo userInfo = (UserInfo) data;
            mNameView.setText(userInfo.getName());
            mIconView.setImageURI(userInfo.getAvatar());
        }

        /**
         * Opens the profile settings screen from the header row; view and position are ignored.
         */
        private void openProfileSettings(View view, int position) {
            ProfileSettingActivity.start(getActivity());
        }
    }

    class ProfileItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.profile_setting_header)
        View mHeaderView;

        @BindView(R.id.profile_setting_title)
        BaseTextView mTitleView;

        @BindView(R.id.profile_setting_unread)
        BaseTextView mUnreadView;

        @BindView(R.id.profile_setting_hot)
        BaseImageView mHotView;

        @BindView(R.id.profile_arrow)
        BaseImageView mArrowView;

        @BindView(R.id.profile_switch_button)
        SwitchButton mSwitchButton;

        private ProfileItemViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        /**
         * data must be a ProfileItem; each show flag switches one optional view between VISIBLE
         * and GONE.
         */
        private void bind(int position, Object data) {
            ProfileItem profileItem = (ProfileItem) data;

            mTitleView.setText(profileItem.titleRes);

            // The badge appears only for a positive count: unreadCount 3 shows the text "3", while
            // 0 or a negative value hides it.
            if (profileItem.unreadCount > 0) {
                mUnreadView.setVisibility(View.VISIBLE);
                mUnreadView.setText(String.valueOf(profileItem.unreadCount));
            } else {
                mUnreadView.setVisibility(View.GONE);
            }

            mHotView.setVisibility(profileItem.showHot ? View.VISIBLE : View.GONE);
            mHeaderView.setVisibility(profileItem.showHeader ? View.VISIBLE : View.GONE);
            mArrowView.setVisibility(profileItem.showArrow ? View.VISIBLE : View.GONE);
            mSwitchButton.setVisibility(profileItem.showSwitch ? View.VISIBLE : View.GONE);
        }

        // Positions are adapter positions; position 0 is the header row.
        private void onItemClick(View view, int position) {
            // Position n shows items.get(n - 1), so 1 is qq, 2 face, 3 feedback, 4 protocol and 5
            // logout; reordering the items in ProfileAdapter means changing these numbers too.
            if (position == 5) {
                (new AlertDialogBuilder(ProfileFragment.this.getActivity())).setMessage(R.string.profile_setting_logout_confirm).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout runs only after the user confirms; the cancel button
                                // dismisses the dialog and does nothing else.
                                ProfileFragment.this.logout();
                                StatisticsAgent.onEvent("user_login_out");
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            } else if (position == 4) {
                BuffWebViewActivity.start(ProfileFragment.this.getActivity(), ProfileFragment.this.getString(R.string.profile_setting_protocol), "https://api.service.example/v1/agreement");
            } else if (position == 3) {
                FeedBackActivity.start(ProfileFragment.this.getActivity());
            } else if (position == 2) {
                FaceGradeActivity.launch(ProfileFragment.this.getActivity(), "SOURCE_ONLY");
            } else if (position == 1) {
                QQReceivedActivity.start(ProfileFragment.this.getActivity());
                // Opening the qq row clears the count, then updates the badge, saves the zero and
                // posts it.
                ProfileFragment.qqCount = 0;
                adapter.setQqCount(qqCount);
                saveQqCount();
            }
        }
    }

    /**
     * Describes one list row. The four-argument constructor always shows the arrow and hides the
     * switch.
     */
    private class ProfileItem {
        private int titleRes;
        private int unreadCount;

        private boolean showHot;
        private boolean showHeader;
        private boolean showArrow;
        private boolean showSwitch;

        private ProfileItem(int titleRes, int unreadCount, boolean showHot, boolean showHeader) {
            this(titleRes, unreadCount, showHot, showHeader, true, false);
        }

        private ProfileItem(int titleRes, int unreadCount, boolean showHot, boolean showHeader, boolean showArrow, boolean showSwitch) {
            this.titleRes = titleRes;
            this.unreadCount = unreadCount;
            this.showHot = showHot;
            this.showHeader = showHeader;
            this.showArrow = showArrow;
            this.showSwitch = showSwitch;
        }
    }

    /**
     * Serves a header at position 0 plus one row per ProfileItem, so getItemCount is items.size()
     * + 1 and item rows read items.get(position - 1).
     */
    private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ProfileItem> items;

        public ProfileAdapter() {
            items = new ArrayList<ProfileItem>();

            // Order matters: list index i appears at adapter position i + 1 and must match
            // onItemClick; index 0 is the qq row that setQqCount updates.
            items.add(new ProfileItem(R.string.profile_setting_qq, 0, false, true));
            items.add(new ProfileItem(R.string.profile_setting_face, 0, true, false));
            items.add(new ProfileItem(R.string.profile_setting_feedback, 0, false, true));
            items.add(new ProfileItem(R.string.profile_setting_protocol, 0, false, false));
            items.add(new ProfileItem(R.string.profile_setting_logout, 0, false, false));
        }

        /**
         * Changes only the first item's badge and redraws the whole list; it does not touch the
         * static qqCount.
         */
        public void setQqCount(int count) {
            items.get(0).unreadCount = count;
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            RecyclerView.ViewHolder viewHolder;
            // View type 0 is an item row and type 1 is the header, matching getItemViewType.
            if (itemType == 0) {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_profile, parent, false);
                viewHolder = new ProfileItemViewHolder(itemView);
            } else {
                View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_profile_header, parent, false);
                viewHolder = new ProfileHeaderViewHolder(itemView);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            if (getItemViewType(position) == 0) {
                final ProfileItemViewHolder itemHolder = (ProfileItemViewHolder) viewHolder;
                itemHolder.bind(position, items.get(position - 1));

                // Each bind sets a new debounced listener that replaces the previous one and
                // captures this bind's position.
                itemHolder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        itemHolder.onItemClick(v, position);
                    }
                });
            } else {
                final ProfileHeaderViewHolder headerHolder = (ProfileHeaderViewHolder) viewHolder;
                // The header reads AccountManager's current profile on every bind, so
                // notifyDataSetChanged picks up profile changes.
                headerHolder.bind(position, AccountManager.getInstance().getProfile());

                headerHolder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        headerHolder.openProfileSettings(v, position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header (type 1); for example, position 3 gives type 0 and
            // binds items.get(2).
            return position == 0 ? 1 : 0;
        }
    }

    @BindView(R.id.profile_setting_list)
    BaseRecyclerView mSettingView;

    private ProfileAdapter adapter;

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void initViews() {
        mSettingView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new ProfileAdapter();
        mSettingView.setAdapter(adapter);

        // Runs after setAdapter because loadQqCount writes the count into the adapter.
        loadQqCount();

        // Paired with the unregister call in onDestroyView, so events are received only while the
        // view exists.
        EventBusHelper.register(this);
    }

    /**
     * Rebinds every row, so the header reads the current profile again.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBusHelper.unregister(this);
    }

    private void logout() {
        // Runs LogoutTask on the thread pool with this fragment as its owner.
        ThreadPools.executeTask(new LogoutTask(this), new Void[0]);
    }

    static class LogoutTask extends AsyncWeakTask<Void, Void, Void, ProfileFragment> {

        public LogoutTask(ProfileFragment owner) {
            super(owner);
        }

        @Override
        protected void onPreExecute(ProfileFragment owner) {
            // Shows a toast before the background work starts.
            owner.showToast(owner.getString(R.string.profile_setting_logouting), false);
        }

        @Override
        protected Void doInBackground(ProfileFragment owner, Void... param) {
            StatisticsAgent.onEvent("USER_LOGIN_OUT");

            try {
                // Waits 1.5 seconds before AppHelper.initApp; an interrupt ends the wait early and
                // the task continues.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }

            AppHelper.initApp();

            return null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserInfoValue value) {
        // Any non-null UserInfoValue redraws the list on the main thread, so the header shows the
        // updated data.
        if (value != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent event) {
        // Only pushes of type ReceivedQQ count. Each one adds 1, updates the first row's badge,
        // then saves and posts the new total; for example, 2 becomes 3.
        if (event != null && "ReceivedQQ".equals(event.type)) {
            qqCount++;
            adapter.setQqCount(qqCount);
            saveQqCount();
        }
    }
}
