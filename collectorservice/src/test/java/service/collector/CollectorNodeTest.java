/*
 * Runs the plugin commands of one collector node in a fixed order, so each test builds on the
 * state the test before it left. add_plugin stores the plugin in the database stub, get_plugins
 * lists it, update_plugin renames it, delete_plugin removes it, and demo_mode reads and switches
 * the mode. The node is started once, with a single Book collector watching shop.html and a fresh
 * database stub. Collected prices and stored plugin rows are then read from that stub.
 */
package service.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.collector.api.CollectorPlugin;
import service.collector.command.QueryCollectorPlugins;
import stubs.DatabaseNode;

/**
 * The jobs of a node started as the README starts it, watching the live page shop.html, one after the other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CollectorNodeTest {
	/**
	 * Base URL of the collector node, ending in a slash so command paths can be appended to it.
	 */
	private static String node;
	/**
	 * Source of the example plugin, read once and compared with what the database stub stores.
	 */
	private static String code;

	@BeforeAll
	static void startNodes() throws Exception {
		Server database = DatabaseNode.start(0);
		URL shop = CollectorNodeTest.class.getResource("/shop.html");
		// Same argument layout as main: port 0, the database URL, then one product and query URL
		// pair.
		CollectorNodeTest.node = TestNodes.url(CollectorNode.start(new String[] {"0", TestNodes.url(database),
				"Book", shop.toString()}));
		CollectorNodeTest.code = TestNodes.pluginCode();
	}

	/**
	 * Sends a GET to get_plugins with the given query string, e.g. "?code_for=price.*", and parses
	 * the JSON answer into the command's response type.
	 */
	private static QueryCollectorPlugins.Response query(final String parameters) throws Exception {
		String body = TestNodes.send("GET", node + "command/collector/get_plugins" + parameters, null).getContentAsString();
		return new Gson().fromJson(body, QueryCollectorPlugins.Response.class);
	}

	@Test
	@Order(1)
	void addPlugin() throws Exception {
		assertEquals(200, TestNodes.send("PUT", node + "command/collector/add_plugin", Map.of("code", code))
									.getStatusCode());
		// The stored row holds the name the plugin reports and its unchanged source code.
		assertEquals(List.of(Map.of("name", "Price plugin", "code", code)), DatabaseNode.rows("collector_plugin"));
		assertEquals(List.of("Price plugin"), TestNodes.pluginNames());
	}

	@Test
	@Order(2)
	void queryPlugins() throws Exception {
		QueryCollectorPlugins.Response response = query("");
		assertEquals(List.of("name", "description"), response.getColumns());
		assertEquals(List.of(Map.of("name", "Price plugin", "description", "Reads #price of local pages")),
				response.getPluginInfos());
		// A query without code_for returns no source code. The next assertion asks for the source
		// by a name pattern.
		assertEquals(Map.of(), response.getPluginSourceCodes());
		assertEquals(Map.of("Price plugin", code), query("?code_for=price.*").getPluginSourceCodes());
	}

	@Test
	@Order(3)
	void collectPricesOfLivePage() throws Exception {
		// the script of shop.html raises its price every second
		Map<String, String> price = TestNodes.rows("product_price", 1).get(0);
		assertEquals("Book", price.get("product"));
		assertEquals("EUR", price.get("currency"));
		// Only the shape 1.dd is checked, because the page script keeps changing the exact value.
		assertTrue(price.get("price").matches("1\\.\\d\\d"), price.get("price"));
	}

	@Test
	@Order(4)
	void loadPluginsFromNode() throws Exception {
		// Plugins built from what the node at this URL returns carry the same names as the running
		// ones.
		assertEquals(List.of("Price plugin"), CollectorService.loadPlugins(new URL(node)).stream()
															  .map(CollectorPlugin::getName)
															  .collect(Collectors.toList()));
	}

	@Test
	@Order(5)
	void updatePlugin() throws Exception {
		// Changing only the name string gives a plugin that differs from the stored one by its
		// name.
		String newCode = code.replace("\"Price plugin\"", "\"New price plugin\"");
		assertEquals(200, TestNodes.send("POST", node + "command/collector/update_plugin",
				Map.of("oldName", "Price plugin", "newCode", newCode)).getStatusCode());
		// The table still holds exactly one row, so the old row was replaced rather than joined by
		// a second one.
		assertEquals(List.of(Map.of("name", "New price plugin", "code", newCode)),
				DatabaseNode.rows("collector_plugin"));
		assertEquals(List.of("New price plugin"), TestNodes.pluginNames());
	}

	@Test
	@Order(6)
	void deletePlugin() throws Exception {
		assertEquals(200, TestNodes.send("POST", node + "command/collector/delete_plugin",
				Map.of("name", "New price plugin")).getStatusCode());
		// Deleting removes both the stored row and the running plugin.
		assertEquals(List.of(), DatabaseNode.rows("collector_plugin"));
		assertEquals(List.of(), TestNodes.pluginNames());
	}

	@Test
	@Order(7)
	void switchDemoMode() throws Exception {
		String demoMode = node + "command/collector/demo_mode";
		// Demo mode is off because the node was started without --demo. GET returns the mode as a
		// plain text body.
		assertEquals("false", TestNodes.send("GET", demoMode, null).getContentAsString());
		// POST takes a JSON body holding the boolean demoMode.
		assertEquals(200, TestNodes.send("POST", demoMode, Map.of("demoMode", true)).getStatusCode());
		assertEquals("true", TestNodes.send("GET", demoMode, null).getContentAsString());
	}
}
