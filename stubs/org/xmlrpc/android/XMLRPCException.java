/*
 * Replacement for the Android XML-RPC client's exception (android-xmlrpc), which no registry serves:
 * a failed call, a fault or an unreachable server.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
