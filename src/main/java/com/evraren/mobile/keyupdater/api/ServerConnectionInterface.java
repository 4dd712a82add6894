/*
 * Starts a connection reporting to a listener, sends key data to the server, and closes it.
 */
package com.evraren.mobile.keyupdater.api;

public interface ServerConnectionInterface {

    void startServerConnection(ServerConnectionListener serverConnectionListener, String hubUrl, final String companyCode);

    void sendDataFromGateWayAppToServer(String dataFromKey);

    void close();
}
