/*
 * Scans every network interface and returns true at the first one that reports up; no interfaces,
 * or a SocketException, gives false.
 */
package com.draderen.ioialbumoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether this machine has a network interface that is up.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The error is logged and the scan abandoned, so a failure while checking reads as no
            // network.
            e.printStackTrace();
        }
        return false;
    }
}
