/*
 * Single shared Runnable that posts a login event through AccountManager, reused for every post
 * instead of allocating one each time.
 */
package com.kwai.buff.account;

final class AccountEventRunnable implements Runnable {

    private static final AccountEventRunnable INSTANCE = new AccountEventRunnable();

    private AccountEventRunnable() {}

    public static Runnable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        AccountManager.postAccountEvent();
    }
}
