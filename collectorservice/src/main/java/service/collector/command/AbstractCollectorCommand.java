package service.collector.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.command.AbstractCommand;

/**
 * Abstract parent of all collector commands. This class can be used to avoid redundant code in the
 * classes inheriting from this class. This class also provides a static
 * class for storing information about plugins failures to give as much information as possible to the client.
 */
public class AbstractCollectorCommand extends AbstractCommand {
	/**
	 * Encapsulates information necessary to inform the client which plugins have failed for which urls.
	 */
	protected static class PluginFailedData {
		private final String url;
		private final String product;
		private final String message;

		protected PluginFailedData(final String url, final String product, final String message) {
			assert url != null;
			assert product != null;
			assert message != null;

			this.url = url;
			this.product = product;
			this.message = message;
		}

		public String getUrl() {
			return this.url;
		}

		public String getProduct() {
			return this.product;
		}
	}

	/**
	 * Produces an instance of {@link CollectorPlugin} from the given Java source code.
	 *
	 * @param sourceCode
	 * 		java source code
	 *
	 * @return {@link CollectorPlugin} instance defined by the given source code
	 *
	 * @throws InvalidPluginException
	 * 		raised if either compiling or computing an object of type {@link CollectorPlugin} has failed
	 */
	protected CollectorPlugin compilePlugin(final String sourceCode) throws InvalidPluginException {
		try {
			CollectorPlugin collectorPlugin = new PluginLoader().load(sourceCode, CollectorPlugin.class);
			// make sure getName and getDescription do not return null
			String pluginName = collectorPlugin.getName();
			if (pluginName == null || pluginName.isEmpty()) {
				throw new InvalidPluginException(
						"Collector plugins must not return null or empty string " + "for 'getName()'");
			}
			Optional<String> description = collectorPlugin.getDescription();
			if (description == null) {
				throw new InvalidPluginException(
						"Collector plugins must not return null " + "for 'getDescription()'");
			}
			return collectorPlugin;
		} catch (PluginLoader.LoadingException exception) {
			throw new InvalidPluginException(exception.getMessage());
		}
	}

	/**
	 * Checks whether this node wants to execute collector commands in the first place or it must handle those as
	 * unsupported.
	 *
	 * @throws CollectorRoleNotActivatedException
	 * 		raised if the collector role is not running
	 */
	protected void checkCollectorRoleActivated() throws CollectorRoleNotActivatedException {
		if (!CollectorService.serviceRunning()) {
			throw new CollectorRoleNotActivatedException("Collector role is not activated");
		}
	}

	/**
	 * Produces a success response with status code 200 (OK) possibly containing errors.
	 *
	 * @param resp
	 * 		http response where status is to be applied to
	 * @param failedData
	 * 		urls and products for which the new plugin has failed
	 *
	 * @throws IOException
	 * 		thrown by {@link HttpServletResponse#getOutputStream()
	 * 		HttpServletResponse.getOutputStream()}
	 */
	protected void sendSuccessResponse(final HttpServletResponse resp, final Set<PluginFailedData> failedData)
			throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		if (!failedData.isEmpty()) {
			PrintWriter writer = new PrintWriter(resp.getOutputStream(), true);
			writer.print(String.format("Plugin is incompatible for some of the URLs and products: %s",
					new Gson().toJson(failedData)));
			writer.flush();
		}
	}
}
