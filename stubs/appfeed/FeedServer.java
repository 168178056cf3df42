// Stand-in for the app feed server at http://appfeed.example/, which can't be had here: serves a folder
// on the JDK's HTTP server, "/?src=NAME" as NAME.xml, any other path as the file under the folder, else 404.
// Start: java stubs/appfeed/FeedServer.java PORT FOLDER; the app reaches it as its HTTP proxy.
package appfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer
{
	public static HttpServer start (int port, File folder) throws IOException
	{
		String root = folder.getCanonicalPath() + File.separator;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			File file = fileFor(exchange, folder);
			boolean found = file != null && file.isFile() && file.getCanonicalPath().startsWith(root);
			System.out.println("feed: " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private static File fileFor (HttpExchange exchange, File folder)
	{
		String path = exchange.getRequestURI().getPath();
		if (!path.equals("/"))
		{
			return new File(folder, path.substring(1));
		}
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			if (pair.startsWith("src="))
			{
				return new File(folder, pair.substring(4) + ".xml");
			}
		}
		return null;
	}

	public static void main (String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("feed stand-in serving " + args[1] + " on localhost:" + server.getAddress().getPort());
	}
}
