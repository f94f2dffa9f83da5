/*
 * Tests adding plugins through the add_plugin command of a node started with only a port and a
 * database URL. The first plugin is added before any collector exists. Two collectors are then
 * registered, each with its own database stub, before a second plugin is added.
 */
package service.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import currency.Currency;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import product.Product;
import service.collector.api.Collector;
import service.collector.impl.BlockedWaitingCollector;
import stubs.DatabaseNode;

/**
 * A plugin added while the node has no database endpoint, then while it has two.
 */
class AddPluginEndpointsTest {
	@Test
	void pluginIsActivatedOnceWhateverTheCountOfEndpoints() throws Exception {
		String first = TestNodes.url(DatabaseNode.start(0));
		// With only a port and a database URL, start pairs no product with a query URL, so no
		// collector is added here. Port 0 lets Jetty pick a free port, which TestNodes.url reads
		// back.
		String node = TestNodes.url(CollectorNode.start(new String[] {"0", first})) + "command/collector/add_plugin";
		String code = TestNodes.pluginCode();
		// send turns the map into the JSON body {"code": ...}.
		assertEquals(200, TestNodes.send("PUT", node, Map.of("code", code)).getStatusCode());
		assertEquals(List.of("Price plugin"), TestNodes.pluginNames());

		URL shop = AddPluginEndpointsTest.class.getResource("/shop.html");
		Currency euro = new Currency("EUR", "€");
		Collector collector = new BlockedWaitingCollector(shop, new Product("Book"), euro, new URL(first));
		CollectorService.addCollector(collector);
		// This collector points at a fresh database stub, so the node now has two different
		// database endpoints.
		CollectorService.addCollector(new BlockedWaitingCollector(shop, new Product("Pen"), euro,
				new URL(TestNodes.url(DatabaseNode.start(0)))));
		// Changing only the name string in the source gives a second plugin with another name.
		assertEquals(200, TestNodes.send("PUT", node, Map.of("code", code.replace("\"Price plugin\"",
				"\"Other plugin\""))).getStatusCode());
		// marking each plugin incompatible once leaves none for the collector
		CollectorService.getCollectorPlugins().forEach(plugin -> CollectorService.pluginIncompatible(collector, plugin));
		assertEquals(Optional.empty(), CollectorService.getPlugin(collector));
	}
}
