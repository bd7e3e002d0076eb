/*
 * Runnable that calls onScanTimeout on its fragment; one instance is posted delayed and later
 * removed by identity.
 */
package com.bralalin.call.match;

final class ScanTimeoutRunnable implements Runnable {
  private final MatchFragment fragment;

  private ScanTimeoutRunnable(MatchFragment fragment) {
    this.fragment = fragment;
  }

  public static Runnable create(MatchFragment fragment) {
    return new ScanTimeoutRunnable(fragment);
  }

  @Override
  public void run() {
    fragment.onScanTimeout();
  }
}
