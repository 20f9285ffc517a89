package com.teltario.service.cloudstorage.homecloud;

public interface IConnectionManager {

    /**
     * Sync
     * @param deviceId
     * @return a connection
     */
    HcConnection getHcConnection(String deviceId);
    void exit();

    /**
     * HomeCloudService calls this only with a non-empty device id.
     */
    void closeConnection(String deviceId);
    /**
     * Current total connetion count
     */
    int getConnectionCount();
}
