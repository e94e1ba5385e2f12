package org.vellario.ext.org.magicwerk.brownies.core.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Helper methods for networking.
 */
public class NetTools {

	/**
	 * Returns a port which is currently free on the loopback address.
	 */
	public static int findFreePort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}
}
