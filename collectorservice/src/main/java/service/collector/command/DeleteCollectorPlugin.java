/*
 * Deletes a collector plugin by name, first from the plugin table of every database that a
 * registered collector writes to, then from this node's active plugins. Endpoints come from
 * CollectorService as a set, so a database shared by several collectors is contacted once; with no
 * collectors added, only the local removal happens. A failure at any endpoint ends the loop there,
 * leaving the deletions already done in place and the plugin still active locally.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import database.schema.CollectorPluginTable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.DeletePluginFailedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.database.request.DeleteRow;
import service.exception.InvalidRequestDataException;

/**
 * Command for deleting a collector plugin from the databases and disabling it in the collector role.
 */
public class DeleteCollectorPlugin extends AbstractCollectorCommand {
	/**
	 * This class implements the request body of this command.
	 */
	public static class RequestData {
		private String name;

		public String getName() {
			return this.name;
		}

		public void setName(final String name) {
			this.name = name;
		}
	}

	@Override
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		super.doOptions(req, resp);
		this.setAccessControlAllowOriginHeader(req, resp);
		// Answers CORS preflight requests by allowing POST, the only method this command handles.
		resp.setHeader("Access-Control-Allow-Methods", "POST");
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		this.setAccessControlAllowOriginHeader(req, resp);
		try {
			// check whether collector role is active. if not, cancel before proceeding
			this.checkCollectorRoleActivated();
			// parse request body as an instance of RequestData
			RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);
			if (requestData == null) {
				throw new InvalidRequestDataException("Request body is empty or has an invalid format");
			}
			// delete the plugin with the requested name
			Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
			// for each database, try sending a request to delete the plugin
			databaseEndpoints.forEach(url -> {
				try (WebClient webClient = new WebClient()) {
					DeleteRow data = new DeleteRow();
					data.setTable(new CollectorPluginTable().getName());
					// The row to delete is matched solely on the plugin name column.
					Map<String, String> row = Collections.singletonMap(CollectorPluginTable.NAME.getName(),
							requestData.getName());
					data.setValues(row);
					URL requestURL = new URL(url, "command/database/delete");
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
					webRequest.setRequestBody(new Gson().toJson(data));
					// Lets error statuses come back as a page, so the check below turns any status
					// of 300 or more into a PluginNotSavedException.
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					if (response.getStatusCode() >= 300) {
						throw new PluginNotSavedException(response.getStatusMessage());
					}
				} catch (MalformedURLException exception) {
					// MalformedURLException is a subclass of IOException, so it is caught first to
					// map to 400 rather than 500; both wrapped exceptions are unchecked, since the
					// forEach lambda cannot throw checked ones.
					throw new InvalidURLException(exception.getMessage());
				} catch (IOException exception) {
					throw new DeletePluginFailedException(exception.getMessage());
				}
			});
			// Reached only after every endpoint accepted the deletion.
			CollectorService.removeCollectorPlugin(requestData.getName());
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (CollectorRoleNotActivatedException exception) {
			this.displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
		} catch (DeletePluginFailedException | PluginNotSavedException exception) {
			this.displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
		} catch (InvalidRequestDataException | InvalidURLException | JsonSyntaxException exception) {
			this.displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
		}
	}
}
