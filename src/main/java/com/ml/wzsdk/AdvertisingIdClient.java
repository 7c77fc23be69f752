/*
 * Reads the device's advertising id by binding to the Google Play services identifier service,
 * waiting for its binder and sending it one raw binder transaction. The service connection
 * callback hands the binder to the calling thread through a one-slot queue, so the calling thread
 * blocks while the main thread delivers the connection; that is why calls from the main thread are
 * refused. The request parcel carries the service's interface token. The reply is checked for a
 * remote exception and then read as a string. Parcels are recycled and the service is unbound in
 * finally blocks, whether the read succeeds or throws.
 */
package com.ml.wzsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from the Google Play services service. Must not run on the main thread,
 * which delivers the service connection.
 */
public class AdvertisingIdClient {

    /**
     * The intent action and package pick the service to bind to. The descriptor is written as the
     * interface token, so the remote side can check which interface the call is meant for.
     */
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * The transaction code sent to the binder for the id request.
     */
    private static final int TRANSACTION_GET_ID = 1;

    /**
     * Holds the id read from the service; only getAdvertisingIdInfo builds one, and only with a
     * non-null id.
     */
    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The connection is delivered on the main looper, so a call from the main thread would
        // block the poll below and always time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Capacity one: only the first non-null binder is kept, and offer drops any later one
        // instead of blocking the main thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        // bindService returns false when nothing matches the intent. The method then throws before
        // it waits, and there is no binding to undo.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // Waits at most ten seconds; a null result means the service never connected in that
            // time.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not connect");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Request layout: the interface token and no arguments. The reply holds an
                // exception header, then the id string.
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                binder.transact(TRANSACTION_GET_ID, data, reply, 0);
                // Rethrows an exception the service wrote into the reply, so readString only runs
                // on a successful reply.
                reply.readException();
                String id = reply.readString();
                if (id == null) {
                    throw new IOException("No advertising id");
                }
                return new AdInfo(id);
            } finally {
                // Runs on both the success and the exception path, so the pooled parcels are
                // always returned.
                reply.recycle();
                data.recycle();
            }
        } finally {
            // Unbinds on every path after a successful bind, including a timeout or an empty id.
            context.unbindService(connection);
        }
    }
}
