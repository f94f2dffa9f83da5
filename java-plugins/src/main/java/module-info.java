/**
 * Provides the plugin loader, which needs the Java compiler API to compile plugins.
 */
module java.plugins {
	requires java.compiler;

	exports pluginloader;
}
