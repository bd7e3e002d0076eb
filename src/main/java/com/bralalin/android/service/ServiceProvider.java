package com.bralalin.android.service;

/**
 * Another name for {@link BralaLin#create(Class)}.
 */
public final class ServiceProvider {
    public static <T> T create(Class<T> clazz) {
        return BralaLin.create(clazz);
    }
}
