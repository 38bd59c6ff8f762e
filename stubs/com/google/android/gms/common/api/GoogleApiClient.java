// Stand-in for Google Play services (not the real library): a client bound to the account that
// GamesStandIn had set on this device when it was built; connects in memory.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesStandIn;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * build here needs no addApi call, unlike the real Builder, which throws when no API was
         * added.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(callbacks, failedListener);
            GamesStandIn.bind(client);
            return client;
        }
    }

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected, connecting;
    private final List<Runnable> queued = new ArrayList<>();

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            if (GamesStandIn.signedIn(this)) {
                connected = true;
                callbacks.onConnected(null);
                for (Runnable call : new ArrayList<>(queued)) {
                    call.run();
                }
                queued.clear();
            }
            else {
                // Any failed connect reports SIGN_IN_REQUIRED here; the real client can also fail
                // with other codes, such as network or service errors.
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, this));
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Runs a read call now when connected, else once connected: the real client queues reads so. */
    public void enqueue(Runnable call) {
        if (connected) {
            call.run();
        }
        else {
            queued.add(call);
        }
    }
}
