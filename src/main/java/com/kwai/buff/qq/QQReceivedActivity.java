/*
 * Lists received QQ numbers in pages fetched through UserApi. The first request runs with a null
 * cursor. After that, the scroll listener asks for the next page with the cursor from the last
 * answer. The fields items, nextCursor, hasNext and loading are shared between the scroll listener
 * and the result callback, and the callback is a MainThreadCallback.
 */
package com.kwai.buff.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.commonview.baseview.BaseTextView;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.utils.statusbar.StatusBarUtils;
import com.bralalin.api.ApiResult;
import com.bralalin.api.MainThreadCallback;
import com.bralalin.api.UserApi;
import com.bralalin.api.dto.ListData;

import java.util.ArrayList;
import java.util.List;

/**
 * The QQ numbers other users sent to me (GET /qqReceived): sender, number and time, one page at a
 * time; reaching the end of the list loads the next page while the server says there is one.
 */
public class QQReceivedActivity extends BaseActivity {

    /**
     * The number of entries asked for in each request.
     */
    private static final int PAGE_SIZE = 20;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, QQReceivedActivity.class));
    }

    private BaseRecyclerView listView;
    private BaseTextView emptyView;
    /**
     * The adapter reads this list directly, so every change to it is followed by
     * notifyDataSetChanged.
     */
    private final List<QQData> items = new ArrayList<>();
    private final QQAdapter adapter = new QQAdapter();
    /**
     * Taken from each successful page and sent back to fetch the page after it.
     */
    private String nextCursor;
    /**
     * Stays false until a page succeeds and says more follow, so no paging by scrolling happens
     * before the first page arrives.
     */
    private boolean hasNext;
    /**
     * True from the request until its answer arrives. onScrolled fires many times while at the
     * bottom, and this flag keeps it to one request per cursor.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.common_item_background);
        inflateLayout(R.layout.activity_qq_received);

        TitleBarStyleA titleBar = (TitleBarStyleA) findViewById(R.id.title_bar);
        titleBar.getTitleView().setText(R.string.profile_setting_qq);
        titleBar.getLeftBtnView().setImageResource(R.drawable.navi_back_white);
        titleBar.getLeftBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        emptyView = (BaseTextView) findViewById(R.id.qq_received_empty);
        listView = (BaseRecyclerView) findViewById(R.id.qq_received_list);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the last row is fully shown, which is the
                // cue to load more.
                if (hasNext && !loading && !recyclerView.canScrollVertically(1)) {
                    loadPage(nextCursor);
                }
            }
        });

        loadPage(null);
    }

    /**
     * A null cursor asks for the first page and replaces the list; a cursor appends its page.
     */
    private void loadPage(final String cursor) {
        loading = true;
        UserApi.listQqReceived(cursor, PAGE_SIZE, new MainThreadCallback<ListData<QQData>>() {
            @Override
            protected void deliverResult(ApiResult<ListData<QQData>> result) {
                // Cleared on success and on failure alike. A failed next page keeps the old
                // cursor, so the next scroll to the bottom asks for the same page again. A failed
                // first page leaves hasNext false.
                loading = false;
                if (isFinishing()) {
                    return;
                }
                if (result.isSuccess() && result.getData() != null) {
                    ListData<QQData> page = result.getData();
                    // Example: the first page brings 20 entries, and the page after it brings 20
                    // more, so the list holds 40. A null-cursor load starts again from zero.
                    if (cursor == null) {
                        items.clear();
                    }
                    // A page whose list is null adds nothing, but its cursor and hasNext still
                    // apply.
                    if (page.list != null) {
                        items.addAll(page.list);
                    }
                    nextCursor = page.nextCursor;
                    hasNext = page.hasNext;
                    adapter.notifyDataSetChanged();
                } else {
                    postToast(getString(R.string.list_error));
                }
                // Shown only when nothing is loaded. After a failed later page, the rows already
                // shown stay visible.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    static class QQViewHolder extends RecyclerView.ViewHolder {
        final KwaiDraweeView avatarView;
        final BaseTextView nameView;
        final BaseTextView qqView;
        final BaseTextView timeView;

        QQViewHolder(View itemView) {
            super(itemView);
            avatarView = (KwaiDraweeView) itemView.findViewById(R.id.qq_item_avatar);
            nameView = (BaseTextView) itemView.findViewById(R.id.qq_item_name);
            qqView = (BaseTextView) itemView.findViewById(R.id.qq_item_number);
            timeView = (BaseTextView) itemView.findViewById(R.id.qq_item_time);
        }
    }

    private class QQAdapter extends RecyclerView.Adapter<QQViewHolder> {

        @Override
        public QQViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QQViewHolder(getLayoutInflater().inflate(R.layout.item_qq_received, parent, false));
        }

        @Override
        public void onBindViewHolder(QQViewHolder holder, int position) {
            QQData data = items.get(position);
            // Holders are reused across rows, so a row with no user clears the name and avatar
            // instead of keeping the values from the previous row.
            if (data.user != null) {
                holder.nameView.setText(data.user.getName());
                holder.avatarView.setImageURI(data.user.getAvatar());
            } else {
                holder.nameView.setText(null);
                holder.avatarView.setImageURI((String) null);
            }
            holder.qqView.setText(getString(R.string.qq_received_number, data.qq));
            // time is in milliseconds, and AppHelper turns it into relative text.
            holder.timeView.setText(AppHelper.formatRelativeTime(QQReceivedActivity.this, data.time));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
