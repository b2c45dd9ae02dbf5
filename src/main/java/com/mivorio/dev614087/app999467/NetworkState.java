/*
 * Reports connectivity by scanning the device's network interfaces for one that is up and not
 * loopback; downloads are gated on the same check.
 */
package com.mivorio.dev614087.app999467;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Whether the device is on a network, read from its network interfaces.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means no interfaces were found, which is read as offline.
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // isUp and isLoopback can throw SocketException, which ends the whole scan with
                // false even if a later interface is up.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // The interfaces could not be read
        }
        return false;
    }

    /**
     * Downloads are allowed whenever the device is on a network.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
