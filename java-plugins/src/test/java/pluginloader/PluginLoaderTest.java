/*
 * Checks that PluginLoader compiles source into a working instance of the requested type. It also
 * checks that source which fails to compile, or which only implements another type, is rejected.
 */
package pluginloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class PluginLoaderTest {
	@Test
	@SuppressWarnings("unchecked")
	void compilesSourceIntoWorkingInstance() throws Exception {
		// The class implements Supplier, so load finds it among the compiled classes and creates
		// it with its no-argument constructor.
		Supplier<String> plugin = new PluginLoader().load("public class Greeting implements java.util.function.Supplier<String> {"
				+ " public String get() { return \"hello\"; } }", Supplier.class);
		assertEquals("hello", plugin.get());
	}

	@Test
	void rejectsSourceThatDoesNotCompileOrHoldsNoSuchClass() {
		PluginLoader.LoadingException notCompiled = assertThrows(PluginLoader.LoadingException.class,
				() -> new PluginLoader().load("public class Broken { int x = ; }", Supplier.class));
		// The compiler's messages become part of the exception message, so the syntax error can be
		// read there.
		assertTrue(notCompiled.getMessage().contains("illegal start of expression"), notCompiled.getMessage());
		// This source compiles, but its class is a Runnable and not a Supplier, so no class
		// matches.
		assertThrows(PluginLoader.LoadingException.class,
				() -> new PluginLoader().load("public class Other implements Runnable { public void run() {} }",
						Supplier.class));
	}
}
