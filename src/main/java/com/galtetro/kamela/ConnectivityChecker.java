/*
 * Decides connectivity from the device's network interfaces alone, without contacting any server.
 */
package com.galtetro.kamela;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityChecker {
    /**
     * True while any network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the link state is checked, so an interface that is up counts even when
                // nothing is reachable through it.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
