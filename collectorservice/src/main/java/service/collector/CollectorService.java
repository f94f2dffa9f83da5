package service.collector;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluginloader.PluginLoader;

import service.RESTService;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.command.AddCollectorPlugin;
import service.collector.command.CollectorDemoMode;
import service.collector.command.DeleteCollectorPlugin;
import service.collector.command.QueryCollectorPlugins;
import service.collector.command.UpdateCollectorPlugin;
import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;
import service.collector.impl.pageproxy.DemoHtmlPageProxy;
import service.collector.impl.pageproxy.HtmlPageProxy;
import service.collector.impl.pageproxy.PageProxy;

/**
 * Core part of collector role.
 */
public class CollectorService implements RESTService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CollectorService.class);
	private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);
	private static final AtomicBoolean demoMode = new AtomicBoolean(false);
	private static final Collection<CollectorPlugin> collectorPlugins = ConcurrentHashMap.newKeySet();
	private static final Map<Collector, Page> collectors = new ConcurrentHashMap<>();
	private static final Map<Collector, List<CollectorPlugin>> compatiblePlugins = new ConcurrentHashMap<>();
	private static URL demoPageURL;

	public CollectorService(final URL demoPageURL) {
		CollectorService.demoPageURL = demoPageURL;
	}

	@Override
	public boolean isRunning() {
		return CollectorService.serviceRunning();
	}

	/**
	 * Switches collector role on.
	 */
	@Override
	public void start() {
		serviceRunning.set(true);
	}

	/**
	 * Switches collector role off.
	 */
	@Override
	public void stop() {
		serviceRunning.set(false);
	}

	@Override
	public void registerCommands(final ServletHandler servletHandler) {
		servletHandler.addServletWithMapping(AddCollectorPlugin.class, "/command/collector/add_plugin");
		servletHandler.addServletWithMapping(QueryCollectorPlugins.class, "/command/collector/get_plugins");
		servletHandler.addServletWithMapping(DeleteCollectorPlugin.class, "/command/collector/delete_plugin");
		servletHandler.addServletWithMapping(UpdateCollectorPlugin.class, "/command/collector/update_plugin");
		servletHandler.addServletWithMapping(CollectorDemoMode.class, "/command/collector/demo_mode");
	}

	/**
	 * Checks whether this node is running in collector role.
	 *
	 * @return whether this node is running in collector role
	 */
	public static boolean serviceRunning() {
		return serviceRunning.get();
	}

	/**
	 * Enables demo mode.
	 */
	public static void startDemoMode() {
		demoMode.set(true);
	}

	/**
	 * Disables demo mode.
	 */
	public static void endDemoMode() {
		demoMode.set(false);
	}

	/**
	 * Checks whether this node is collector role running in demo mode.
	 *
	 * @return whether this node is collector role running in demo mode
	 */
	public static boolean isDemoMode() {
		return demoMode.get();
	}

	/**
	 * Adds a collector.
	 *
	 * @param collector
	 * 		collector
	 */
	public static synchronized void addCollector(final Collector collector) throws Exception {
		collectors.put(collector, collector.init());
		compatiblePlugins.put(collector, new CopyOnWriteArrayList<>(CollectorService.collectorPlugins.stream().filter(
				new Predicate<CollectorPlugin>() {
					@Override
					public boolean test(final CollectorPlugin collectorPlugin) {
						// test if this plugin can be used with the new collector's URL
						return collectorPlugin.getCompatibleURLsPattern().asPredicate()
											  .test(collector.getQueryURL().toString())
								&& CollectorService.initPlugin(collectorPlugin, collector);
					}
				})
				.collect(Collectors.toList())));
	}

	/**
	 * Adds a new plugin for extracting product data from a webpage.
	 *
	 * @param collectorPlugin
	 * 		collectorPlugin plugin
	 */
	public static synchronized void addCollectorPlugin(final CollectorPlugin collectorPlugin) {
		CollectorService.collectorPlugins.add(collectorPlugin);
		// update our mapping from collectors to compatible plugins
		CollectorService.collectors.keySet().forEach(collector -> {
			boolean compatible = collectorPlugin.getCompatibleURLsPattern().asPredicate()
												.test(collector.getQueryURL().toString())
					&& CollectorService.initPlugin(collectorPlugin, collector);
			if (compatible) {
				// this plugin is compatible with the collector's query URL
				assert CollectorService.compatiblePlugins.containsKey(collector);
				List<CollectorPlugin> plugins = CollectorService.compatiblePlugins.get(collector);
				plugins.add(collectorPlugin);
				CollectorService.compatiblePlugins.put(collector, plugins);
			}
		});
	}

	/**
	 * Lets a plugin prepare the page of a collector.
	 *
	 * @param collectorPlugin
	 * 		plugin to be paired with the collector
	 * @param collector
	 * 		a collector
	 *
	 * @return whether the plugin can extract data from the collector's page
	 */
	private static boolean initPlugin(final CollectorPlugin collectorPlugin, final Collector collector) {
		try {
			collectorPlugin.init(CollectorService.collectors.get(collector), collector.getProduct(),
					collector.getCurrency(), CollectorService.LOGGER);
			return true;
		} catch (URLNotSupportedException | ProductNotFoundException exception) {
			CollectorService.LOGGER.info(String.format("Plugin %s is not used for %s: %s", collectorPlugin.getName(),
					collector.getQueryURL(), exception.getMessage()));
			return false;
		}
	}

	/**
	 * Removes a plugin.
	 *
	 * @param pluginName
	 * 		name of plugin to removed
	 */
	public static void removeCollectorPlugin(final String pluginName) {
		CollectorService.collectorPlugins.removeIf(
				collectorPlugin -> collectorPlugin.getName().equals(pluginName));
		// update our mapping from collectors to compatible plugins
		CollectorService.compatiblePlugins.forEach(
				(key, value) -> CollectorService.compatiblePlugins.put(key, value.stream().filter(
																				   collectorPlugin -> !collectorPlugin.getName()
																													  .equals(pluginName))
																				   .collect(Collectors.toCollection(CopyOnWriteArrayList::new))));
	}

	/**
	 * Updates a plugin.
	 *
	 * @param oldName
	 * 		name of old plugin
	 * @param newPlugin
	 * 		new plugin
	 */
	public static void updateCollectorPlugin(final String oldName, final CollectorPlugin newPlugin) {
		CollectorService.removeCollectorPlugin(oldName);
		CollectorService.addCollectorPlugin(newPlugin);
	}

	/**
	 * Returns all plugins previously added.
	 *
	 * @return all plugins previously added
	 */
	public static Collection<CollectorPlugin> getCollectorPlugins() {
		return new HashSet<>(CollectorService.collectorPlugins);
	}

	/**
	 * Returns the page the given collector produced when it was added.
	 *
	 * @param collector
	 * 		a collector
	 *
	 * @return page produced by initializing the collector
	 */
	public static Page getData(final Collector collector) {
		assert CollectorService.collectors.containsKey(collector);
		return CollectorService.collectors.get(collector);
	}

	/**
	 * Loads all available plugins from some node that takes part in the database role.
	 *
	 * @param databaseEndpoint
	 * 		any node that takes part in the database role
	 *
	 * @return all available plugins loaded from the given node
	 *
	 * @throws IOException
	 * 		thrown if the plugins couldn't be fetched
	 */
	public static Collection<CollectorPlugin> loadPlugins(final URL databaseEndpoint) throws IOException {
		// fetch all collector plugins from database
		try (WebClient webClient = new WebClient()) {
			webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
			// .* matches any string, so all plugins are requested
			List<String> queryParameters = new ArrayList<>();
			queryParameters.add(String.format("code_for=%s", URLEncoder.encode(".*", StandardCharsets.UTF_8)));
			URL pluginQueryURL = new URL(databaseEndpoint, String.format("command/collector/get_plugins?%s",
					String.join("&", queryParameters)));
			WebRequest webRequest = new WebRequest(pluginQueryURL, HttpMethod.GET);
			Page pluginQueryResponse = webClient.getPage(webRequest);
			WebResponse webResponse = pluginQueryResponse.getWebResponse();
			assert webResponse.getStatusCode() == HttpServletResponse.SC_OK;
			InputStream contentAsStream = webResponse.getContentAsStream();
			QueryCollectorPlugins.Response response = new Gson().fromJson(
					new InputStreamReader(contentAsStream, StandardCharsets.UTF_8), QueryCollectorPlugins.Response.class);
			contentAsStream.close();
			Collection<CollectorPlugin> plugins = new HashSet<>();
			response.getPluginSourceCodes().values().forEach(sourceCode -> {
				try {
					plugins.add(new PluginLoader().load(sourceCode, CollectorPlugin.class));
				} catch (PluginLoader.LoadingException exception) {
					// must not happen since the code has already been compiled to enter the database
					throw new RuntimeException(exception);
				}
			});
			return plugins;
		}
	}

	public static PageProxy<HtmlPage> getPageProxy() {
		if (CollectorService.isDemoMode()) {
			return new DemoHtmlPageProxy(CollectorService.demoPageURL);
		} else {
			return new HtmlPageProxy();
		}
	}

	/**
	 * Selects an appropriate plugin which hasn't been already marked as being incompatible for the url.
	 *
	 * @param collector
	 * 		a collector
	 *
	 * @return a plugin which is expected to work for the given url only if a plugin is available
	 */
	public static Optional<CollectorPlugin> getPlugin(final Collector collector) {
		assert CollectorService.compatiblePlugins.containsKey(collector);
		List<CollectorPlugin> plugins = CollectorService.compatiblePlugins.get(collector);
		if (plugins.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of(plugins.get(0));
		}
	}

	/**
	 * Marks a plugin as incompatible, so it will not be selected for the given collector anymore.
	 *
	 * @param collector
	 * 		a collector
	 * @param collectorPlugin
	 * 		plugin which isn't working for the given URL
	 */
	public static void pluginIncompatible(final Collector collector, final CollectorPlugin collectorPlugin) {
		assert CollectorService.compatiblePlugins.containsKey(collector);
		List<CollectorPlugin> plugins = CollectorService.compatiblePlugins.get(collector);
		plugins.remove(collectorPlugin);
		CollectorService.compatiblePlugins.put(collector, plugins);
	}

	/**
	 * Returns the database endpoints of all added collectors.
	 *
	 * @return the database endpoints of all added collectors
	 */
	public static Collection<URL> getDatabaseEndpoints() {
		return CollectorService.collectors.keySet().stream().map(Collector::getDatabaseEndpoint)
										  .collect(Collectors.toSet());
	}
}
