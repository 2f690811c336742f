/*
 * Holds a lazily created pool of four threads that runs WebConnection.perform for each queued
 * request, and a list of tasks waiting for connectivity. start creates the pool and registers a
 * receiver for connectivity broadcasts; each broadcast that finds the device connected drains and
 * runs the waiting tasks. The network checks go through activeNetwork and read false when no
 * application context is set.
 */
package com.brisalio.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.Autour;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's HTTP requests on a small thread pool, and tells whether and how the device is
 * online. start() runs once, from Autour.
 */
public class WebConnectionManager {
    private static final int THREADS = 4;

    private static ExecutorService executor;
    private static final List<Runnable> waitingForNetwork = new ArrayList<Runnable>();

    /**
     * A second call finds the pool set and returns, so the receiver is registered once.
     */
    public static synchronized void start() {
        if (executor != null)
            return;
        executor = Executors.newFixedThreadPool(THREADS);
        Context context = Autour.getAndroidApplication();
        if (context != null) {
            // Android calls onReceive on the main thread, so waiting tasks run there.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (hasNetworkConnection())
                        runWaiting();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Queues the request; false when it can't be queued. */
    public static boolean sendRequest(final WebConnection.Request request) {
        ExecutorService pool;
        synchronized (WebConnectionManager.class) {
            // A request sent before start starts the manager here; start takes the same class
            // lock, which this thread already holds, so the call does not block.
            if (executor == null)
                start();
            pool = executor;
        }
        try {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    WebConnection.perform(request);
                }
            });
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean hasNetworkConnection() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWiFi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Runs the task now when online, else once the device is online again. */
    public static void onNetworkConnection(Runnable task) {
        // When online the task runs at once on the caller's thread, not on the pool.
        if (hasNetworkConnection()) {
            task.run();
            return;
        }
        synchronized (waitingForNetwork) {
            waitingForNetwork.add(task);
        }
    }

    private static void runWaiting() {
        List<Runnable> tasks;
        synchronized (waitingForNetwork) {
            // Copying and clearing under the lock lets the tasks run outside it; a task that calls
            // onNetworkConnection while offline is queued for the next broadcast.
            tasks = new ArrayList<Runnable>(waitingForNetwork);
            waitingForNetwork.clear();
        }
        for (Runnable task : tasks)
            task.run();
    }

    private static NetworkInfo activeNetwork() {
        Context context = Autour.getAndroidApplication();
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
