/*
 * Checks connectivity by walking the network interfaces through java.net, with no Android system
 * service.
 */
package com.braviren.AlhudafiAlbaqara;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public class NetworkUtil {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null; the loop then ends at once and the answer is
            // false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // Also returned when listing throws. An interface that is up is not proof of internet
        // access.
        return false;
    }
}
