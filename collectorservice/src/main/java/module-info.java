/**
 * Declares the collector module, which reads the service, database request, Jetty, servlet,
 * HtmlUnit, Gson, plugin loader and domain modules, and exports its collector packages, including
 * the page proxy.
 */
module collectorservice {
	requires service;
	requires service.database;
	requires org.eclipse.jetty.servlet;
	requires org.eclipse.jetty.server;
	requires javax.servlet.api;
	requires java.xml;
	requires java.logging;
	requires gson;
	requires product;
	requires prices.and.currencies;
	requires org.slf4j;
	requires commons.logging;
	requires htmlunit;
	requires java.plugins;
	requires database_connector;
	requires database.schema;

	exports service.collector;
	exports service.collector.api;
	exports service.collector.impl;
	exports service.collector.impl.pageproxy;
}
