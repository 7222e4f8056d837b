/*
 * Stand-in for the photo-book shop's servers, which can't be had here: one small HTTP server for
 * the XML-RPC server (/xmlrpc/server.php, handed to Apache XML-RPC) and the photo uploader
 * (/uploader/uploader.php). The app keeps its own URLs; http.proxyHost and http.proxyPort point
 * them here. The price table and the project templates are files in the data folder; sessions,
 * uploaded photos and saved projects are written to the store folder.
 * Run on its own: mvn -q compile exec:java -Dexec.mainClass=shop.ShopServer -Dexec.args="8089"
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class ShopServer {
	private final File data, store;
	private final HttpServer http;
	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};
	private final ThreadLocal<HttpExchange> exchange = new ThreadLocal<HttpExchange>();
	private final AtomicInteger lastId = new AtomicInteger(100);
	/** upload id to its stored file */
	private final Map<String, File> uploads = new HashMap<String, File>();

	public ShopServer(File data, File store, int port) throws IOException {
		this.data = data;
		this.store = store;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/xmlrpc/server.php", this::xmlRpc);
		http.createContext("/uploader/uploader.php", this::upload);
		http.createContext("/uploads/", this::download);
		rpc.setHandlerMapping(method -> request -> {
			Object[] params = new Object[request.getParameterCount()];
			for (int i = 0; i < params.length; i++) {
				params[i] = request.getParameter(i);
			}
			try {
				return call(method, params);
			} catch (IOException | RuntimeException e) {
				throw new XmlRpcException(2, method + ": " + e);
			}
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		ShopServer server = new ShopServer(new File("stubs/shop"), new File("target/shop"), port);
		System.out.println("Shop server on 127.0.0.1:" + server.getPort() + "; start the JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ server.getPort());
	}

	private Object call(String method, Object[] params) throws XmlRpcException, IOException {
		switch (method) {
		case "getPrices": {
			String row = load(new File(data, "prices.properties")).getProperty(params[0] + "." + params[1]);
			if (row == null) {
				throw new XmlRpcException(404, "No price for product " + params[0] + " subtype " + params[1]);
			}
			String[] cells = row.split("\\s*,\\s*");
			Map<String, Object> prices = new HashMap<String, Object>();
			prices.put("unitPrice", Double.valueOf(cells[0]));
			prices.put("pagePrice", Double.valueOf(cells[1]));
			prices.put("pagesPerProduct", Integer.valueOf(cells[2]));
			return prices;
		}
		case "startUploadSession": {
			String session = "s" + lastId.incrementAndGet();
			new File(store, "uploads/" + session).mkdirs();
			exchange.get().getResponseHeaders().add("Set-Cookie", "SHOPSESSION=" + session + "; Path=/");
			return session;
		}
		case "getProject":
			return read(template((String) params[0]));
		case "getUploadStatus": {
			File photo;
			synchronized (uploads) {
				photo = uploads.get((String) params[0]);
			}
			if (photo == null) {
				throw new XmlRpcException(404, "Unknown upload " + params[0]);
			}
			java.awt.image.BufferedImage image = ImageIO.read(photo);
			Map<String, Object> status = new HashMap<String, Object>();
			status.put("status", "STATUS_COMPLETE");
			status.put("rawURL", "http://upload.example/uploads/" + photo.getParentFile().getName() + "/" + photo.getName());
			status.put("width", String.valueOf(image.getWidth()));
			status.put("height", String.valueOf(image.getHeight()));
			return status;
		}
		case "saveProject": {
			template((String) params[0]);
			String id = String.valueOf(lastId.incrementAndGet());
			File project = new File(store, "projects/" + id + ".xml");
			project.getParentFile().mkdirs();
			try (PrintWriter out = new PrintWriter(project, "UTF-8")) {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				write(out, "document", params[1]);
			}
			// The app reads the id as the answer's text from its 19th character up to its last.
			Map<String, Object> saved = new HashMap<String, Object>();
			saved.put("saved_project_id", id);
			return saved;
		}
		default:
			throw new XmlRpcException(404, "Unknown method " + method);
		}
	}

	private File template(String path) throws XmlRpcException {
		File template = new File(data, path);
		if (path.contains("..") || !template.isFile()) {
			throw new XmlRpcException(404, "Unknown template " + path);
		}
		return template;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Reads a template or a saved project into structs (HashMap), arrays (Object[]) and strings:
	 * a struct that holds the root element's value under its name.
	 */
	public static Map<String, Object> read(File file) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Map<String, Object> struct = new HashMap<String, Object>();
			struct.put(root.getTagName(), value(root));
			return struct;
		} catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new IOException(e);
		}
	}

	private static Object value(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add((Element) n);
			}
		}
		if (children.isEmpty()) {
			String text = element.getTextContent();
			return text.isEmpty() ? new HashMap<String, Object>() : text;
		}
		if (children.get(0).getTagName().equals("item")) {
			Object[] array = new Object[children.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = value(children.get(i));
			}
			return array;
		}
		Map<String, Object> struct = new HashMap<String, Object>();
		for (Element child : children) {
			struct.put(child.getTagName(), value(child));
		}
		return struct;
	}

	private static void write(PrintWriter out, String name, Object value) {
		out.print("<" + name + ">");
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				write(out, (String) entry.getKey(), entry.getValue());
			}
		} else if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				write(out, "item", item);
			}
		} else {
			out.print(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"));
		}
		out.print("</" + name + ">");
	}

	private void xmlRpc(HttpExchange ex) throws IOException {
		exchange.set(ex);
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		try {
			rpc.execute(config, new ServerStreamConnection() {
				public InputStream newInputStream() {
					return ex.getRequestBody();
				}

				public OutputStream newOutputStream() throws IOException {
					ex.getResponseHeaders().set("Content-Type", "text/xml");
					ex.sendResponseHeaders(200, 0);
					return ex.getResponseBody();
				}

				public void close() {
					ex.close();
				}
			});
		} catch (XmlRpcException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** A multipart POST with upload_session_id and one file, answered with the uploader's XML. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file = null;
		if (type != null && type.contains("boundary=")) {
			for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int split = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (split == -1 || name == -1 || name > split) {
					continue;
				}
				String content = part.substring(split + 4, part.length() - 2);
				if (part.substring(0, split).contains("filename=")) {
					file = content.getBytes(StandardCharsets.ISO_8859_1);
				} else {
					fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), content);
				}
			}
		}
		String session = fields.get("upload_session_id");
		String answer;
		if (file == null || session == null || !new File(store, "uploads/" + session).isDirectory()) {
			answer = "<response><status>UPLOAD_ERROR</status><description>A photo and a known upload session are needed</description></response>";
		} else {
			String id = String.valueOf(lastId.incrementAndGet());
			File photo = new File(store, "uploads/" + session + "/" + id + ".jpg");
			Files.write(photo.toPath(), file);
			synchronized (uploads) {
				uploads.put(id, photo);
			}
			answer = "<response><status>UPLOAD_OK</status><photo upload_id=\"" + id + "\"/></response>";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private void download(HttpExchange ex) throws IOException {
		File photo = new File(store, ex.getRequestURI().getPath());
		if (ex.getRequestURI().getPath().contains("..") || !photo.isFile()) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
			ex.sendResponseHeaders(200, photo.length());
			Files.copy(photo.toPath(), ex.getResponseBody());
		}
		ex.close();
	}
}
