/*
 * Lets the user edit one piece of text and returns it to the caller. initViews reads the hint, the
 * maximum length and whether empty input is allowed from the launching intent. onNavBarReady sets
 * the title and wires the back and save buttons. submit either refuses empty text or returns it
 * under extra_result with RESULT_OK.
 */
package com.bralalin.setting;

import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.kwai.buff.R;
import com.bralalin.android.base.BaseActivity;
import com.bralalin.android.widget.NavigationBar;
import com.bralalin.view.BuffAlertDialog;

public class EditTextActivity extends BaseActivity {

    @BindView(R.id.edit_text)
    EditText mEditText;

    /**
     * Starts as true, so empty text is accepted unless the launcher passes
     * extra_allow_empty=false; initViews overwrites it.
     */
    private boolean allowEmpty = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_text;
    }

    @Override
    protected void initViews() {
        // Must run before mEditText is used, because it fills the field from the layout.
        ButterKnife.bind(this);

        mEditText.setHint(getIntent().getCharSequenceExtra("extra_hint"));
        // With no extra_max_length the limit falls back to Integer.MAX_VALUE, so input length is
        // effectively unbounded.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getIntent().getIntExtra("extra_max_length", Integer.MAX_VALUE))});

        allowEmpty = getIntent().getBooleanExtra("extra_allow_empty", true);
    }

    @Override
    protected void onNavBarReady(NavigationBar navBar) {
        navBar.setLeftImage(R.drawable.ic_backward);
        navBar.setRightText(R.string.common_save);
        navBar.getRightTextView().setTextColor(getResources().getColor(R.color.title_gray));

        navBar.setCenterText(getIntent().getCharSequenceExtra("extra_title"));
        navBar.getCenterTextView().setTextColor(getResources().getColor(R.color.title_gray));

        navBar.setDividerVisible(true);

        navBar.setOnNavigationBarClickListener(new NavigationBar.OnNavigationBarClickListener() {
            @Override
            public void onLeftClick(View conainer) {
                // Back closes without calling setResult, so the caller gets the default canceled
                // result and no text.
                finish();
            }

            @Override
            public void onCenterClick(View conainer) {

            }

            @Override
            public void onRightClick(View conainer) {
                submit();
            }
        });
    }

    private void submit() {
        CharSequence s = mEditText.getText().toString();

        // Empty text is refused only when allowEmpty is false; the activity then stays open and
        // shows an alert instead of returning.
        if (s.length() == 0 && !allowEmpty) {
            BuffAlertDialog.showAlert(this, "内容不能为空!");
        } else {
            Intent data = new Intent();
            data.putExtra("extra_result", s);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
