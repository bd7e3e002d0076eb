package com.bralalin.android.service;

/**
 * Another name for {@link BralaLin#create(Class)}.
 */
public final class ServiceManager {
    public static <T> T get(Class<T> clazz) {
        return BralaLin.create(clazz);
    }
}
