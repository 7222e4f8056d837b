/*
 * Replacement for the Android XML-RPC client (android-xmlrpc), which no registry serves. The
 * protocol is handed on to Apache XML-RPC; structs arrive as HashMap, arrays as Object[]. The
 * cookies that the server sets are kept, sent with every later call, and given by
 * getCookieString() as "name=value" pairs joined by "|".
 */
package org.xmlrpc.android;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class XMLRPCClient {
	private final XmlRpcClient client = new XmlRpcClient();
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(uri.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		client.setConfig(config);
		client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
			@Override
			protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
				super.initHttpHeaders(request);
				String cookie = getCookieString().replace("|", "; ");
				if (!cookie.isEmpty()) {
					setRequestHeader("Cookie", cookie);
				}
			}

			@Override
			protected InputStream getInputStream() throws XmlRpcException {
				InputStream in = super.getInputStream();
				URLConnection conn = getURLConnection();
				synchronized (cookies) {
					for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
						if (conn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
							for (HttpCookie cookie : HttpCookie.parse(conn.getHeaderField(i))) {
								cookies.put(cookie.getName(), cookie.getValue());
							}
						}
					}
				}
				return in;
			}
		});
	}

	/** Null params call the method with none. */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			return client.execute(method, params == null ? new Object[0] : params);
		} catch (XmlRpcException e) {
			throw new XMLRPCException(method + " failed: " + e.getMessage(), e);
		}
	}

	public String getCookieString() {
		StringBuilder b = new StringBuilder();
		synchronized (cookies) {
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				b.append(b.length() == 0 ? "" : "|").append(cookie.getKey()).append('=').append(cookie.getValue());
			}
		}
		return b.toString();
	}
}
