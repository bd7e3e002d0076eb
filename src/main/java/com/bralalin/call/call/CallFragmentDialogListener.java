package com.bralalin.call.call;

import android.content.DialogInterface;

/**
 * Forwards a dialog click to onReportReasonSelected, along with the items array given to create(). That
 * way the fragment can read the chosen entry by which.
 */
final class CallFragmentDialogListener implements DialogInterface.OnClickListener {
  private final CallFragment fragment;

  private final String[] items;

  private CallFragmentDialogListener(CallFragment fragment, String[] items) {
    this.fragment = fragment;
    this.items = items;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.onReportReasonSelected(items, dialog, which);
  }

  public static DialogInterface.OnClickListener create(CallFragment fragment, String[] items) {
    return new CallFragmentDialogListener(fragment, items);
  }
}
