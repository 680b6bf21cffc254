/*
 * Runs once at process start. It cancels a leftover unique background job, sets up the hub session
 * manager, discards obsolete stored state, and then starts the hub connection.
 */
package ru.obsaro.veyro;

import android.app.Application;

import androidx.work.WorkManager;

public final class VeyroApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        WorkManager.getInstance(this).cancelUniqueWork("native-sync-recovery");
        HubSessionManager.get(this);
        try (Store store = new Store(this)) { store.discardObsoleteState(); }
        HubConnection.INSTANCE.start(this);
    }
}
