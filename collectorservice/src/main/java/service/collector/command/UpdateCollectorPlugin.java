/*
 * Handles a POST that replaces a stored collector plugin's name and code in every database
 * endpoint, then in the running service. The body is parsed into RequestData, and the new code is
 * compiled first, so a failure there stops the request before any endpoint is contacted. Each
 * endpoint then gets an update request that selects the row by the old name. CollectorService is
 * told to swap the plugin only after every endpoint accepted the update.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.collector.exception.UpdatePluginFailedException;
import service.database.request.UpdateRow;
import service.exception.InvalidRequestDataException;

public class UpdateCollectorPlugin extends AbstractCollectorCommand {

    /**
     * Gson fills this from the JSON keys oldName and newCode. A missing key leaves its field null.
     */
    public static class RequestData {

        private String oldName;

        private String newCode;

        public String getOldName() {
            return oldName;
        }

        public void setOldName(final String oldName) {
            this.oldName = oldName;
        }

        public String getNewCode() {
            return newCode;
        }

        public void setNewCode(final String newCode) {
            this.newCode = newCode;
        }

    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // An empty body makes Gson return null, which is handled below. Malformed JSON throws
            // JsonSyntaxException, which is answered with 400.
            final RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }
            // Compiled before the loop, so if compilation throws, no database is changed. The
            // compiled plugin's getName, not a request field, supplies the new NAME.
            final CollectorPlugin updatedPlugin = compilePlugin(requestData.getNewCode());

            final Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
            final Set<PluginFailedData> failedData = new HashSet<>();
            // Endpoints are updated in turn, and an exception stops the loop. Endpoints updated
            // before the failure keep the new row, and the in-memory plugin stays unchanged.
            databaseEndpoints.forEach(url -> {
                try (final WebClient webClient = new WebClient()) {
                    final UpdateRow data = new UpdateRow();
                    data.setTable(new CollectorPluginTable().getName());
                    // The row is selected by NAME = oldName. The new row sets NAME to the compiled
                    // name and CODE to the submitted source, so sending oldName A with code whose
                    // getName returns B renames A to B.
                    final Map<String, String> oldRow = new HashMap<>();
                    oldRow.put(CollectorPluginTable.NAME.getName(), requestData.getOldName());
                    data.setOldRow(oldRow);
                    final Map<String, String> newRow = new HashMap<>();
                    newRow.put(CollectorPluginTable.NAME.getName(), updatedPlugin.getName());
                    newRow.put(CollectorPluginTable.CODE.getName(), requestData.getNewCode());
                    data.setNewRow(newRow);
                    final URL requestURL = new URL(url, "command/database/update");
                    final WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
                    webRequest.setRequestBody(new Gson().toJson(data));
                    // Failing statuses come back instead of being thrown. A status of 300 or more
                    // becomes PluginNotSavedException and is answered with 500.
                    webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
                    final Page page = webClient.getPage(webRequest);
                    final WebResponse response = page.getWebResponse();
                    if (response.getStatusCode() >= 300) {
                        throw new PluginNotSavedException(response.getStatusMessage());
                    }
                } catch (final MalformedURLException exception) {
                    throw new InvalidURLException(exception.getMessage());
                } catch (final IOException exception) {
                    throw new UpdatePluginFailedException(exception.getMessage());
                }
            });
            CollectorService.updateCollectorPlugin(requestData.getOldName(), updatedPlugin);
            sendSuccessResponse(resp, failedData);

        } catch (final CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (final InvalidRequestDataException | InvalidPluginException | JsonSyntaxException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (final UpdatePluginFailedException | PluginNotSavedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

}
