/*
 * Starts a node with --demo and a Laptop collector whose query URL is not a local file. It then
 * waits for three stored prices, each with one or two digits before the point and two after it.
 */
package service.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.DatabaseNode;

class DemoPluginTest {
	@Test
	void demoNodeStoresRandomPrices() throws Exception {
		CollectorNode.start(new String[] {"0", TestNodes.url(DatabaseNode.start(0)), "--demo", "Laptop",
				"http://shop.example/laptop"});
		// DemoPlugin writes a new price into the demo page every 5 s
		List<Map<String, String>> prices = TestNodes.rows("product_price", 3);
		// rows waits up to 30 s, so fewer than three stored prices fails here.
		assertEquals(3, prices.size());
		for (Map<String, String> price : prices) {
			assertEquals("Laptop", price.get("product"));
			assertTrue(price.get("price").matches("\\d{1,2}\\.\\d\\d"), price.get("price"));
		}
	}
}
