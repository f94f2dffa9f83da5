/**
 * Exports the REST role interface and passes servlet and Jetty on to its readers.
 */
module service {
	requires transitive javax.servlet.api;
	requires transitive org.eclipse.jetty.servlet;

	exports service;
	exports service.command;
	exports service.exception;
}
