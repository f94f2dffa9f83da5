/*
 * Helpers the collector tests share. They build the base URL of a started Jetty server, read the
 * example plugin source from the test resources, list the names of the plugins CollectorService
 * holds, send JSON requests, and poll the database stub until a table holds enough rows.
 */
package service.collector;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import service.collector.api.CollectorPlugin;
import stubs.DatabaseNode;

/**
 * Reaches the nodes that the tests start.
 */
class TestNodes {
	static String url(final Server server) {
		// Reads the port of the first connector, which is the one Jetty chose when the server was
		// started with port 0.
		return String.format("http://localhost:%d/", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
	}

	/**
	 * The source of the example plugin "Price plugin".
	 */
	static String pluginCode() throws Exception {
		// The resource is read through a URI as a file path, so it must lie in a directory and not
		// inside a jar.
		return Files.readString(Path.of(TestNodes.class.getResource("/PricePlugin.java").toURI()));
	}

	static List<String> pluginNames() {
		return CollectorService.getCollectorPlugins().stream().map(CollectorPlugin::getName)
							   .collect(Collectors.toList());
	}

	static WebResponse send(final String method, final String url, final Object body) throws Exception {
		WebRequest webRequest = new WebRequest(new URL(url), HttpMethod.valueOf(method));
		if (body != null) {
			// The body is sent as JSON, so a map becomes an object, e.g. {"name":"New price
			// plugin"}.
			webRequest.setRequestBody(new Gson().toJson(body));
		}
		WebClient webClient = new WebClient();
		// Error statuses come back as a response instead of an exception, so tests can assert 400,
		// 500 or 501.
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		return webClient.getPage(webRequest).getWebResponse();
	}

	/**
	 * Waits up to 30 s until the stand-in holds the given count of rows in the table.
	 */
	static List<Map<String, String>> rows(final String table, final int count) throws InterruptedException {
		// 300 waits of 100 ms give the 30 s bound. The loop ends early once the table holds count
		// rows.
		for (int wait = 0; wait < 300 && DatabaseNode.rows(table).size() < count; wait++) {
			Thread.sleep(100);
		}
		// Returns a copy, which may hold more than count rows, or fewer if the time ran out.
		return new ArrayList<>(DatabaseNode.rows(table));
	}
}
