/*
 * Fragment base that is also a ViewTypeProvider of BaseViewHolder, leaving both to subclasses.
 */
package com.bralalin.android.base;

import com.bralalin.android.widget.recycler.BaseViewHolder;
import com.bralalin.android.widget.recycler.ViewTypeProvider;

public abstract class BaseListFragment extends BaseFragment implements ViewTypeProvider<BaseViewHolder> {
}
