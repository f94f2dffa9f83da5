package service.collector;

import currency.Currency;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

import product.Product;

import service.collector.impl.BlockedWaitingCollector;
import service.collector.impl.DemoPlugin;

/**
 * Starts a node in collector role. Arguments: {@code PORT DATABASE_ENDPOINT [--demo] [PRODUCT QUERY_URL]...}.
 */
public class CollectorNode {
	/**
	 * Starts a node in collector role and waits until it ends.
	 *
	 * @param args
	 * 		port, URL of a node in database role, optionally {@code --demo}, then pairs of product and query URL
	 *
	 * @throws Exception
	 * 		thrown if the node can't be started
	 */
	public static void main(final String[] args) throws Exception {
		CollectorNode.start(args).join();
	}

	/**
	 * Starts a node in collector role, with one collector for each product and query URL, all storing prices
	 * in euro at the given node in database role.
	 *
	 * @param args
	 * 		port, URL of a node in database role, optionally {@code --demo}, then pairs of product and query URL
	 *
	 * @return the started HTTP server of the node
	 *
	 * @throws Exception
	 * 		thrown if the node can't be started
	 */
	public static Server start(final String[] args) throws Exception {
		Server server = new Server(Integer.parseInt(args[0]));
		ServletHandler servletHandler = new ServletHandler();
		server.setHandler(servletHandler);
		// HtmlUnit loads file URLs but no URLs into a jar
		Path demoPage = Files.createTempFile("demo", ".html");
		try (InputStream demoPageContent = CollectorNode.class.getResourceAsStream("demo.html")) {
			Files.copy(demoPageContent, demoPage, StandardCopyOption.REPLACE_EXISTING);
		}
		CollectorService collectorService = new CollectorService(demoPage.toUri().toURL());
		collectorService.registerCommands(servletHandler);
		collectorService.start();
		server.start();
		URL databaseEndpoint = new URL(args[1]);
		int next = 2;
		if (args.length > next && args[next].equals("--demo")) {
			CollectorService.startDemoMode();
			CollectorService.addCollectorPlugin(new DemoPlugin());
			next++;
		}
		Currency euro = new Currency("EUR", "€");
		for (; next + 1 < args.length; next += 2) {
			CollectorService.addCollector(new BlockedWaitingCollector(new URL(args[next + 1]),
					new Product(args[next]), euro, databaseEndpoint));
		}
		return server;
	}
}
