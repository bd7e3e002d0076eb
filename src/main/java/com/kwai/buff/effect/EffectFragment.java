/*
 * Shows the effect list as a horizontal row with a fixed "none" entry first, and turns taps into a
 * selection or a download. Lists are read by EffectManager on a background pool and handed back
 * through the activity handler before the adapter's items are replaced. Download status arrives as
 * event-bus events that change matching items in place. Selection changes arrive as
 * EffectPlaceholder events that redraw the highlight. A chosen effect's local path, or an empty
 * string for none, goes to the EffectSelectListener, while EffectManager holds the current effect
 * that each bind and click compares against.
 */
package com.kwai.buff.effect;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.kwai.buff.R;
import com.kwai.buff.app.AppHelper;
import com.kwai.buff.effect.model.EffectFragmentHolder;
import com.kwai.buff.effect.model.EffectPlaceholder;
import com.kwai.buff.image.FrescoHelper;
import com.kwai.buff.ui.basefragment.BaseFragment;
import com.kwai.buff.ui.view.KwaiDraweeView;
import com.kwai.buff.ui.view.RoundProgressBarTextView;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;
import com.kwai.chat.components.eventbus.EventBusHelper;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.kwai.chat.components.threading.ThreadPools;
import com.kwai.chat.components.utils.ResourceUtils;
import com.kwai.chat.myswiperefresh.base.BaseRecyclerViewHolder;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EffectFragment extends BaseFragment {

    @BindView(R.id.recycler_view)
    protected BaseRecyclerView mRecyclerView;

    /**
     * Optional; while it is null, notifySelected drops selections silently.
     */
    private EffectSelectListener listener;

    public void setListener(EffectSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The hidden flag is not checked, so the list is re-read on both hide and show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        ThreadPools.submitIo(LoadEffectsRunnable.create(this));
    }

    /**
     * Runs on the pool thread; the list is null when no list is stored, and the adapter then shows
     * only the "none" row.
     */
    final void loadEffects() {
        final List<EffectInfo> items = EffectManager.getInstance().loadEffectList();
        getFragmentActivity().getHandler().post(UpdateAdapterRunnable.create(this, items));
    }

    /**
     * The null check covers a post that lands before initViews has created the adapter.
     */
    final void updateAdapter(List list) {
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_list, container, false);
    }

    @Override
    public void initViews() {
        // Item rows have their own listener, so only clicks on the root itself reach
        // onActionClick.
        rootView.setOnClickListener(ActionClickListener.create(this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getFragmentActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(layoutManager);

        adapter = new EffectAdapter();
        mRecyclerView.setAdapter(adapter);

        // First load, done as soon as the adapter exists; it does the same work as loadEffects but
        // is delivered through applyEffects.
        ThreadPools.submitIo(ReloadEffectsRunnable.create(this));
    }

    final void onActionClick(View v) {
        EventBusHelper.post(new EffectFragmentHolder(this));
    }

    /**
     * Assigned only in initViews, which is why each method that touches it checks for null first.
     */
    private EffectAdapter adapter;

    final void reloadEffects() {
        final List<EffectInfo> items = EffectManager.getInstance().loadEffectList();
        getFragmentActivity().getHandler().post(ApplyEffectsRunnable.create(this, items));
    }

    final void applyEffects(List list) {
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    /**
     * Arrives on the main thread, like the list replacements, and only changes item status, leaving
     * redrawing to the UI handler. EffectManager posts code 1 on start and progress, 2 on success and 3 on failure.
     * Anything other than 1 or 2 resets the item to not downloaded. Every item whose zip equals
     * event.effectName is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(com.kwai.buff.effect.model.EffectInfo event) {
        if (adapter != null && adapter.getItems() != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                EffectInfo info = adapter.getItems().get(i);
                if (info.zip != null && info.zip.equals(event.effectName)) {
                    if (event.effectId == 1) {
                        info.status = EffectInfo.STATUS_DOWNLOADING;
                    } else if (event.effectId == 2) {
                        info.status = EffectInfo.STATUS_DOWNLOADED;
                    } else {
                        info.status = EffectInfo.STATUS_NOT_DOWNLOAD;
                    }
                }
            }
        }
        // The redraw is posted even when no item matched or the adapter is missing; refreshAdapter
        // checks the adapter again when it runs.
        getFragmentActivity().getHandler().post(RefreshAdapterRunnable.create(this));
    }

    final void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted by EffectManager.setCurrentEffect; the highlight and status overlays depend on the
     * current effect, so every row is rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EffectPlaceholder event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty string means no effect; callers pass it both when deselecting and when choosing the
     * "none" entry.
     */
    private void notifySelected(String path) {
        if (listener != null) {
            listener.onEffectSelected(path);
        }
    }

    /**
     * Positions are shifted by one: position 0 is noneItem and position n shows items[n - 1]. One
     * adapter instance also handles every row's clicks.
     */
    class EffectAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private List<EffectInfo> items;
        /**
         * Id "none" matches the entry EffectManager uses for no selection, so EffectInfo.equals
         * marks this row current when nothing is chosen.
         */
        private EffectInfo noneItem;

        public EffectAdapter() {
            noneItem = new EffectInfo("none");
            // The drawable id is stored as text because icon is a String; bindItem converts it
            // back for position 0.
            noneItem.icon = String.valueOf(R.drawable.contect_magic_source);
        }

        public List<EffectInfo> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseRecyclerViewHolder) holder, position);
        }

        public BaseRecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getFragmentActivity()).inflate(R.layout.item_effect, parent, false);
            // Each row shares this listener; onClick finds its item through the tag set in
            // bindItem.
            view.setOnClickListener(this);
            return new BaseRecyclerViewHolder(view);
        }

        public void bindItem(BaseRecyclerViewHolder holder, int position) {
            // Tags are rewritten on every bind, because a recycled view may carry the position and
            // item of the row it showed before.
            holder.itemView.setTag(R.id.tag_item_position, position);
            holder.itemView.setTag(R.id.tag_view_holder, holder);
            EffectInfo item;
            // With items [a, b, c], position 0 binds noneItem and position 2 binds b.
            if (position == 0) {
                item = noneItem;
            } else {
                item = items.get(position - 1);
            }
            holder.itemView.setTag(R.id.tag_item_data, item);
            if (item != null) {
                // Both overlays are hidden first, so a recycled row never keeps the download icon
                // or progress of an earlier item.
                holder.findViewAs(R.id.download_progress, RoundProgressBarTextView.class).setVisibility(View.GONE);
                holder.findViewAs(R.id.status, ImageView.class).setVisibility(View.GONE);
                // Comparison is by id only. The current row is highlighted and shows no status
                // overlay, even while downloading.
                if (EffectManager.getInstance().getCurrentEffect().equals(item)) {
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.white_12_transparent));
                } else {
                    holder.itemView.setBackground(null);
                    // The "none" row never shows a download icon or progress.
                    if (position > 0) {
                        if (item.status == EffectInfo.STATUS_NOT_DOWNLOAD) {
                            holder.findViewAs(R.id.status, ImageView.class).setVisibility(View.VISIBLE);
                            holder.findViewAs(R.id.status, ImageView.class).setImageResource(R.drawable.contect_icon_download);
                        } else if (item.status == EffectInfo.STATUS_DOWNLOADING) {
                            holder.findViewAs(R.id.download_progress, RoundProgressBarTextView.class).setVisibility(View.VISIBLE);
                            // EffectManager returns 0 when it has no progress entry for the item.
                            holder.findViewAs(R.id.download_progress, RoundProgressBarTextView.class).setProgress(EffectManager.getInstance().getDownloadProgress(item));
                        }
                    }
                }
                // The default drawable is passed to ImageOptions for every row.
                ImageOptions opts = new ImageOptions(R.drawable.contect_magic_default);
                opts.retryOnFailure = true;
                opts.backgroundScaleType = ScalingUtils.ScaleType.FIT_XY;
                // the "none" item carries a drawable resource id as its icon
                if (position == 0) {
                    opts.placeholderResId = ResourceUtils.getResourceId(item.icon, opts.placeholderResId);
                } else {
                    // Remote rows hand their icon string to FrescoHelper through opts.tag.
                    opts.tag = item.icon;
                }
                FrescoHelper.loadImage(opts, holder.findViewAs(R.id.effect_icon, KwaiDraweeView.class));
            }
        }

        @Override
        public int getItemCount() {
            // one extra slot for the "none" item at position 0
            int count = items != null ? items.size() : 0;
            // Three items give four rows; a null list still gives one row, the "none" entry.
            return count + 1;
        }

        @Override
        public void onClick(final View v) {
            final EffectInfo tag = (EffectInfo) v.getTag(R.id.tag_item_data);
            // Tapping the current row: "none" stays selected, while any other effect is
            // deselected, the listener gets "" and the current effect falls back to "none".
            if (EffectManager.getInstance().getCurrentEffect().equals(tag)) {
                if (!"none".equals(tag.id)) {
                    notifySelected("");
                    EffectManager.getInstance().setCurrentEffect(null);
                }
            } else if ("none".equals(tag.id)) {
                notifySelected("");
                EffectManager.getInstance().setCurrentEffect(tag);
            } else if (tag.status == EffectInfo.STATUS_NOT_DOWNLOAD) {
                if (AppHelper.isNetworkAvailable()) {
                    AppHelper.runIfWifiOrConfirm(getFragmentActivity(), new Runnable() {
                        @Override
                        public void run() {
                            ThreadPools.submitNet(DownloadEffectRunnable.create(tag));
                        }
                    });
                }
            } else if (tag.status == EffectInfo.STATUS_DOWNLOADED && AppHelper.isSdcardAvailable()) {
                notifySelected(EffectManager.getInstance().getEffectPath(tag));
                EffectManager.getInstance().setCurrentEffect(tag);
            }
        }

        /**
         * Keeps the caller's list by reference; onEvent later changes statuses inside this same
         * list.
         */
        public void setItems(List<EffectInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

}
