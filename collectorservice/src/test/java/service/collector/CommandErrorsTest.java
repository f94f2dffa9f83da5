/*
 * Checks the HTTP status each collector command answers when something fails. The codes are 501
 * while the role is stopped, 400 for a missing body or plugin code that does not load, and 500
 * when the database endpoint fails. The last test checks that a plugin whose init throws is paired
 * with no collector, whether the collector is added before the plugin or after it.
 */
package service.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import currency.Currency;

import java.net.URL;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluginloader.PluginLoader;
import product.Product;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.impl.BlockedWaitingCollector;
import stubs.DatabaseNode;

/**
 * A node whose database endpoint answers every command with an error.
 */
class CommandErrorsTest {
	/**
	 * Pairs of HTTP method and command name, covering the five commands the tests send.
	 */
	private static final String[][] COMMANDS = {{"PUT", "add_plugin"}, {"GET", "get_plugins"},
			{"POST", "update_plugin"}, {"POST", "delete_plugin"}, {"GET", "demo_mode"}};
	private static URL shop;
	private static String node;
	private static String code;

	@BeforeAll
	static void startNodes() throws Exception {
		shop = CommandErrorsTest.class.getResource("/shop.html");
		// Appending missing/ to the stub URL sends each database request to a path the stub
		// answers with an error.
		node = TestNodes.url(CollectorNode.start(new String[] {"0", TestNodes.url(DatabaseNode.start(0)) + "missing/",
				"Book", shop.toString()})) + "command/collector/";
		code = TestNodes.pluginCode();
	}

	@Test
	void commandsOfRoleNotStartedAnswer501() throws Exception {
		// The 501 answers below hold only if stopping this fresh instance also switches off the
		// role of the node started in startNodes.
		CollectorService collectorService = new CollectorService(null);
		collectorService.stop();
		try {
			for (String[] command : COMMANDS) {
				assertEquals(501, TestNodes.send(command[0], node + command[1], null).getStatusCode());
			}
		} finally {
			// Restarting in finally keeps the role running for the other tests, even if an
			// assertion fails.
			collectorService.start();
		}
	}

	@Test
	void emptyBodyOrInvalidPluginAnswers400() throws Exception {
		// Each of these commands answers 400 to a POST with no body.
		for (String command : new String[] {"update_plugin", "delete_plugin", "demo_mode"}) {
			assertEquals(400, TestNodes.send("POST", node + command, null).getStatusCode());
		}
		assertEquals(400, TestNodes.send("PUT", node + "add_plugin", null).getStatusCode());
		// Source that does not compile.
		assertEquals(400, TestNodes.send("PUT", node + "add_plugin", Map.of("code", "class Plugin {")).getStatusCode());
		// This source compiles, but the plugin reports an empty name, which also answers 400.
		String unnamed = code.replace("\"Price plugin\"", "\"\"");
		assertEquals(400, TestNodes.send("PUT", node + "add_plugin", Map.of("code", unnamed)).getStatusCode());
		assertEquals(400, TestNodes.send("POST", node + "update_plugin", Map.of("oldName", "Price plugin",
				"newCode", "class Plugin {}")).getStatusCode());
	}

	@Test
	void failingDatabaseAnswers500() throws Exception {
		// These requests are well formed, so the 500 comes from the failing database endpoint.
		assertEquals(500, TestNodes.send("PUT", node + "add_plugin", Map.of("code", code)).getStatusCode());
		assertEquals(500, TestNodes.send("GET", node + "get_plugins", null).getStatusCode());
		assertEquals(500, TestNodes.send("POST", node + "update_plugin", Map.of("oldName", "Price plugin",
				"newCode", code)).getStatusCode());
		assertEquals(500, TestNodes.send("POST", node + "delete_plugin", Map.of("name", "Price plugin"))
									.getStatusCode());
	}

	@Test
	void pluginWhoseInitThrowsIsNotPaired() throws Exception {
		// The replacement gives init a body that always throws URLNotSupportedException, so the
		// plugin can't be initialised for any page.
		CollectorPlugin plugin = new PluginLoader().load(code.replace("Logger logger) {\n\t}",
				"Logger logger) throws service.collector.exception.URLNotSupportedException {"
						+ " throw new service.collector.exception.URLNotSupportedException(\"other shop\"); }"),
				CollectorPlugin.class);
		Currency euro = new Currency("EUR", "€");
		// One collector is registered before the plugin and the other after it, so both orders of
		// adding are covered.
		Collector before = new BlockedWaitingCollector(shop, new Product("Pen"), euro, new URL(node));
		CollectorService.addCollector(before);
		CollectorService.addCollectorPlugin(plugin);
		Collector after = new BlockedWaitingCollector(shop, new Product("Ink"), euro, new URL(node));
		CollectorService.addCollector(after);
		assertEquals(Optional.empty(), CollectorService.getPlugin(before));
		assertEquals(Optional.empty(), CollectorService.getPlugin(after));
	}
}
