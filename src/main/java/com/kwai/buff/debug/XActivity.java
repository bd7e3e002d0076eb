/*
 * Shows a debug screen with a title bar and a vertical list of five fixed text rows, where tapping
 * a row runs a diagnostic action. onCreate inflates the layout and colors the status bar before
 * calling cancelToast. cancelToast uses mTitleBar and mRecyclerView, which are declared bound to
 * ids in that layout. It sets the title, makes the back button finish the activity and attaches
 * DebugMenuAdapter. Each bound row carries its position as a tag, and the adapter's single click
 * handler switches on that tag to pick the action.
 */
package com.kwai.buff.debug;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.buff.version.VersionManager;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.utils.statusbar.StatusBarUtils;
import com.kwai.chat.components.threading.WeakDelayedTask;
import com.kwai.chat.components.channel.ReleaseChannel;
import com.kwai.chat.components.utils.PreferenceUtils;
import com.kwai.chat.components.tracer.Tracer;
import com.kwai.chat.myswiperefresh.base.BaseRecyclerViewHolder;

import java.util.ArrayList;

public class XActivity extends BaseActivity {
    @BindView(R.id.title_bar)
    protected TitleBarStyleA mTitleBar;

    @BindView(R.id.recycler_view)
    protected BaseRecyclerView mRecyclerView;

    /**
     * Created in cancelToast; it also acts as the click listener for every row view.
     */
    private DebugMenuAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cancelToast runs after this and uses mTitleBar and mRecyclerView, so the layout holding
        // their ids must be inflated first.
        inflateLayout(R.layout.activity_x);
        StatusBarUtils.setStatusBarColor(this, R.color.common_item_background, true);
        cancelToast();
    }

    /**
     * Sets the title to "X" and gives the back button a listener that finishes the activity. It
     * then attaches a linear, vertical list backed by a new DebugMenuAdapter.
     */
    private void cancelToast() {
        mTitleBar.getTitleView().setText("X");
        mTitleBar.getLeftBtnView().setImageResource(R.drawable.navi_back_white);
        mTitleBar.getLeftBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DebugMenuAdapter(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Adapter over a fixed list of labels that is also its own click listener. The order of
     * channelItems must match the switch cases in onClick: index 0 is the channel row and index 4
     * the thread row, so reordering one without the other mismatches labels and actions.
     */
    class DebugMenuAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private final ArrayList<String> channelItems = new ArrayList<>();
        private Context context;

        public DebugMenuAdapter(Context context) {
            this.context = context;
            channelItems.add("show release channel");
            channelItems.add("show version name");
            channelItems.add("change log level is low level for 30mins");
            channelItems.add("change log level is low level for app lifecycle");
            channelItems.add("dump main process thread info");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BaseRecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflates the platform one-line list item, whose root view is a TextView. bindHolder
            // depends on that when it casts itemView, and each new row gets this adapter as its
            // click listener.
            View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            BaseRecyclerViewHolder holder = new BaseRecyclerViewHolder(view);
            view.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseRecyclerViewHolder) holder, position);
        }

        public void bindHolder(BaseRecyclerViewHolder holder, int position) {

            ((TextView) holder.itemView).setText(channelItems.get(position));
            ((TextView) holder.itemView).setTextColor(context.getResources().getColor(R.color.white));
            // Stores the boxed position so onClick can read it back. A recycled view is re-tagged
            // on every bind, so its tag always matches the label it currently shows.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            // Returns 5, the number of labels added in the constructor.
            return channelItems == null ? 0 : channelItems.size();
        }

        @Override
        public void onClick(View view) {
            // Unboxes the Integer tag set in bindHolder; a view with no tag would throw a
            // NullPointerException here.
            int index = (int) view.getTag();
            switch (index) {
                case 0:
                    // Looks up a stored preference by the "channel_" key prefix and shows it in
                    // one toast beside the value ReleaseChannel reports.
                    String channel = PreferenceUtils.findByPrefix(GlobalContext.getAppContext(), "channel_");
                    AppHelper.showToast(String.format("APK Channel: %1$s \n Real Channel: %2$s", channel, ReleaseChannel.getChannel()));
                    break;
                case 1:
                    AppHelper.showToast(VersionManager.getInstance().getVersionName());
                    break;
                case 2:
                    // Captures the current level before raising it to 63, so the delayed task can
                    // restore exactly that value.
                    final int level = Tracer.getLevel();
                    Tracer.setLevel(63);
                    // 30min
                    GlobalContext.getAsyncThread().postDelayed(new WeakDelayedTask() {
                        @Override
                        public void onExecute(Object context) {
                            Tracer.setLevel(level);
                        }
                    }, 30 * 60 * 1000L);
                    AppHelper.showToast("日志级别修改已经生效， 持续30分钟");
                    break;
                case 3:
                    Tracer.getLevel();
                    // Unlike case 2, no restore task is posted, so level 63 stays until something
                    // else changes it or the process ends.
                    Tracer.setLevel(63);
                    AppHelper.showToast("日志级别修改已经生效");
                    break;
                case 4:
                    AppHelper.showToast("开始dump thread info");
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Tracer.verbose(e.getMessage());
                    }
                    break;
            }
        }
    }
}
