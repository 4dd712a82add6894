/*
 * Wraps a SignalR hub connection that carries data between this app and an update server and
 * reports events to one listener. startServerConnection must run first: it builds the connection
 * and its handlers, then starts it on an I/O thread and sends Register with the company code. The
 * server's Registered reply triggers BeginReceivingData. DataToGatewayApp, NoMoreJobs and close
 * events go to the listener, and sendDataFromGateWayAppToServer sends key data back.
 */
package com.evraren.mobile.keyupdater.api;

import android.util.Log;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ServerConnection implements ServerConnectionInterface {

    private final String TAG = "ServerConnection";

    private HubConnection hubConnection;

    private ServerConnectionListener serverConnectionListener = null;

    public ServerConnection() {
    }

    /**
     * Handlers are registered before start, so server messages that arrive right after connecting
     * are handled.
     */
    @Override
    public void startServerConnection(ServerConnectionListener serverConnectionListener, String hubUrl, final String companyCode) {
        this.serverConnectionListener = serverConnectionListener;

        // connect to K5 update server
        hubConnection = HubConnectionBuilder.create(hubUrl).build();
        hubConnection.on("Log", msg -> Log.d(TAG, "ServerLog: " + msg), String.class);

        hubConnection.on("Registered", (code, message) -> {
            Log.d(TAG, "Registered: number = " + code.toString() + ", message = " + message);
            hubConnection.send("BeginReceivingData");
            Log.d(TAG, "BeginReceivingData:");
        }, Integer.class, String.class);

        hubConnection.on("DataToGatewayApp", (msg) -> {
            Log.d(TAG, "DataToGatewayApp: " + msg);

            this.serverConnectionListener.onServerHasDataAvailable(msg);
        }, String.class);

        hubConnection.on("NoMoreJobs", () -> {
            Log.d(TAG, "NoMoreJobs");
            this.serverConnectionListener.onServerHasNoMoreJobs();
        });

        hubConnection.onClosed((error) -> {
            Log.d(TAG, "onClosed", error);
            this.serverConnectionListener.onServerConnectionClosed();
            // After a close the listener field is null, so another startServerConnection call must
            // supply a new listener.
            this.serverConnectionListener = null;
        });

        // start blocks until connected, so it runs on the I/O scheduler, and its result is
        // delivered on the main thread.
        start(companyCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.d(TAG, "start OK!"),
                        (err) -> {
                            Log.d(TAG, "start FAILED", err);
                            // This uses the method parameter, not the field, so the failure is
                            // still reported even if onClosed has already cleared the field.
                            serverConnectionListener.onServerConnectionFailed();
                        });

    }

    @Override
    public void sendDataFromGateWayAppToServer(String dataFromKey) {
        // Requires startServerConnection to have run first, because hubConnection is null until
        // then.
        hubConnection.send("DataFromGatewayApp", dataFromKey);
        Log.d(TAG, "sendDataFromGateWayAppToServer(): connectionState = " + hubConnection.getConnectionState());
    }

    @Override
    public void close() {
        if (hubConnection != null) {
            Log.d(TAG, "close()");
            hubConnection.stop();
        }
    }

    private Completable start(final String companyCode) {
        return Completable.fromCallable(() -> {
            // If the connection fails, this throws and the Completable ends in error, so Register
            // is never sent.
            hubConnection.start().blockingAwait(); // wait until connection established
            hubConnection.send("Register", createRegisterMessage(companyCode));
            return null;
        });
    }

    private RegisterParam createRegisterMessage(final String companyCode) {
        RegisterParam param = new RegisterParam(companyCode, 1);
        Log.d(TAG, "createRegisterMessage()");
        return param;
    }

}
