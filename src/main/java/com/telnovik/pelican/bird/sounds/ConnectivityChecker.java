/*
 * Reports a connection when any network interface is up and not loopback; a SocketException while
 * listing them counts as not connected.
 */
package com.telnovik.pelican.bird.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectivityChecker
{
	public static boolean isConnected()
	{
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())){
				if (networkInterface.isUp() && !networkInterface.isLoopback()){
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
