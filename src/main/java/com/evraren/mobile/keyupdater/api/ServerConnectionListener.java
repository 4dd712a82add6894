/*
 * Callbacks that report server data, the end of jobs, closing, or failure.
 */
package com.evraren.mobile.keyupdater.api;

public interface ServerConnectionListener {

    void onServerHasDataAvailable(String serverData);

    void onServerHasNoMoreJobs();

    void onServerConnectionClosed();

    void onServerConnectionFailed();
}
