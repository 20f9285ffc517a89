/*
 * Exposes one debug-logging flag that is fixed when the class loads.
 */
package com.teltario.service.cloudstorage.dumgr;

public class MgrLog {
    public static final boolean DBG = AsusSystemProperties.isUserDebug();
}
