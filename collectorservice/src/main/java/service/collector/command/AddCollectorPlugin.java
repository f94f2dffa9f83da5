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
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.AddPluginFailedException;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.PluginNotSavedException;
import service.database.request.InsertRow;
import service.exception.InvalidRequestDataException;

/**
 * Command for storing a new {@link CollectorPlugin collectorPlugin} in the database and activating it in the
 * collector role.
 */
public class AddCollectorPlugin extends AbstractCollectorCommand {
	/**
	 * This class implements the request body of this command.
	 */
	public static class RequestData {
		private String code;

		public String getCode() {
			return this.code;
		}

		public void setCode(final String code) {
			this.code = code;
		}
	}

	@Override
	protected void doOptions(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		super.doOptions(req, resp);
		this.setAccessControlAllowOriginHeader(req, resp);
		resp.setHeader("Access-Control-Allow-Methods", "PUT");
	}

	@Override
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp)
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
			CollectorPlugin collectorPlugin = this.compilePlugin(requestData.getCode());
			// store plugin on all data bases of the added collectors
			Collection<URL> databaseEntryPoints = CollectorService.getDatabaseEndpoints();
			// a list of all url and product pairs the plugin failed for
			Set<PluginFailedData> failedData = new HashSet<>();
			databaseEntryPoints.forEach(url -> {
				try (WebClient webClient = new WebClient()) {
					// distribute the new plugin over all data bases
					InsertRow data = new InsertRow();
					data.setTable(new CollectorPluginTable().getName());
					Map<String, String> values = new HashMap<>();
					values.put(CollectorPluginTable.NAME.getName(), collectorPlugin.getName());
					values.put(CollectorPluginTable.CODE.getName(), requestData.getCode());
					data.setValues(values);
					URL requestURL = new URL(url, "command/database/insert");
					WebRequest webRequest = new WebRequest(requestURL, HttpMethod.PUT);
					webRequest.setRequestBody(new Gson().toJson(data));
					webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
					Page page = webClient.getPage(webRequest);
					WebResponse response = page.getWebResponse();
					if (response.getStatusCode() >= 300) {
						throw new PluginNotSavedException(response.getStatusMessage());
					}
				} catch (IOException e) {
					throw new AddPluginFailedException(e.getMessage());
				}
			});
			// activate plugin for the collectors
			CollectorService.addCollectorPlugin(collectorPlugin);
			this.sendSuccessResponse(resp, failedData);
		} catch (CollectorRoleNotActivatedException exception) {
			// this node has no collector role
			this.displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
		} catch (InvalidRequestDataException | InvalidPluginException | JsonSyntaxException exception) {
			// the request body or the code sent with the request doesn't model a plugin
			this.displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
		} catch (AddPluginFailedException | PluginNotSavedException exception) {
			// appending the plugin to the data base has failed
			this.displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
		}
	}
}
