/*
 * Serves a GET that collects every plugin stored in the collector plugin table of each configured
 * database endpoint and returns them as JSON. For each endpoint, doGet sends an HTTP query through
 * HtmlUnit and parses the rows with Gson. It loads each CODE cell into a CollectorPlugin and
 * records the plugin's name and description. Source code is added only for plugins whose name
 * fully matches the case-insensitive code_for regex that getPluginNamePattern builds. Both result
 * collections are shared across all endpoints and go out in one Response.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import database.schema.CollectorPluginTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.QueryPluginFailedException;
import service.database.response.QueryRows;

public class QueryCollectorPlugins extends AbstractCollectorCommand {

    /**
     * JSON body sent to the client. Gson writes the three fields under their field names: columns,
     * pluginInfos and pluginSourceCodes.
     */
    public static class Response {

        private List<String> columns;

        /**
         * Holds one map per loaded plugin, with keys name and description. A plugin stored on two
         * endpoints appears twice.
         */
        private List<Map<String, String>> pluginInfos;

        /**
         * Maps plugin name to source code, only for names matched by code_for. If two endpoints
         * hold the same name, the one visited last wins.
         */
        private Map<String, String> pluginSourceCodes;

        public List<String> getColumns() {
            return columns;
        }

        public void setColumns(final List<String> columns) {
            this.columns = columns;
        }

        public List<Map<String, String>> getPluginInfos() {
            return pluginInfos;
        }

        public void setPluginInfos(final List<Map<String, String>> pluginInfos) {
            this.pluginInfos = pluginInfos;
        }

        public Map<String, String> getPluginSourceCodes() {
            return pluginSourceCodes;
        }

        public void setPluginSourceCodes(final Map<String, String> pluginSourceCodes) {
            this.pluginSourceCodes = pluginSourceCodes;
        }

    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Called before the try, so error responses written by displayError also carry this
        // header.
        setAccessControlAllowOriginHeader(req, resp);

        try {
            // When the role is off, this throws before any endpoint is contacted, and the request
            // is answered with 501.
            checkCollectorRoleActivated();

            final Pattern pluginNamePattern = getPluginNamePattern(req);

            final Collection<URL> databaseEntryPoints = CollectorService.getDatabaseEndpoints();
            final List<Map<String, String>> pluginInfoList = new ArrayList<>();
            final Map<String, String> pluginSourceCodes = new HashMap<>();

            // Endpoints are visited one after another. An exception from any of them ends the
            // loop, so results already gathered are dropped and the client gets an error instead
            // of partial data.
            databaseEntryPoints.forEach(url -> {
                try (final WebClient webClient = new WebClient()) {
                    final List<String> queryParameters = new ArrayList<>();
                    // Only the table parameter is sent. Its value is URL-encoded as UTF-8 so
                    // spaces or & cannot break the query string.
                    queryParameters.add(String.format("table=%s", URLEncoder.encode(new CollectorPluginTable().getName(), StandardCharsets.UTF_8)));
                    final URL requestURL = new URL(url, String.format("command/database/query?%s", String.join("&", queryParameters)));
                    final WebRequest webRequest = new WebRequest(requestURL, HttpMethod.GET);
                    // With this off, HtmlUnit returns failing pages instead of throwing, so the
                    // status check below decides. Any status of 300 or more becomes
                    // QueryPluginFailedException.
                    webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
                    final Page page = webClient.getPage(webRequest);
                    final WebResponse response = page.getWebResponse();
                    if (response.getStatusCode() >= 300) {
                        throw new QueryPluginFailedException(response.getStatusMessage());
                    }
                    final InputStream contentAsStream = response.getContentAsStream();
                    final QueryRows queryResponse = new Gson().fromJson(new InputStreamReader(contentAsStream, StandardCharsets.UTF_8), QueryRows.class);
                    contentAsStream.close();
                    queryResponse.forEach(responseEntry -> {
                        // This check runs only when assertions are enabled with -ea. Otherwise
                        // rows from any table are processed.
                        assert responseEntry.getTable().equalsIgnoreCase(new CollectorPluginTable().getName());
                        // From each row only the CODE column is used, matched case-insensitively.
                        // The name and description come from the loaded plugin, not from other
                        // columns.
                        responseEntry.getEntries().forEach(entry -> entry
                                .entrySet()
                                .stream()
                                .filter(columnValue -> columnValue.getKey().equalsIgnoreCase(CollectorPluginTable.CODE.getName()))
                                .forEach(rowEntry -> {
                                    try {
                                        assert rowEntry.getKey().equalsIgnoreCase(CollectorPluginTable.CODE.getName());
                                        final String sourceCode = rowEntry.getValue();
                                        // If loading fails, the exception becomes
                                        // QueryPluginFailedException, and the whole request fails
                                        // with 500.
                                        final CollectorPlugin plugin = new PluginLoader().load(sourceCode, CollectorPlugin.class);
                                        final Map<String, String> pluginInfos = new HashMap<>();
                                        pluginInfos.put("name", plugin.getName());
                                        // An absent description is sent as an empty string, so
                                        // every entry has both keys.
                                        String description = "";
                                        if (plugin.getDescription().isPresent()) {
                                            description = plugin.getDescription().get();
                                        }
                                        pluginInfos.put("description", description);
                                        pluginInfoList.add(pluginInfos);
                                        // matches() needs the whole name to match. With
                                        // code_for=price.*, PriceTracker matches, but
                                        // code_for=price does not.
                                        final Matcher pluginNameMatcher = pluginNamePattern.matcher(plugin.getName());
                                        if (pluginNameMatcher.matches()) {
                                            pluginSourceCodes.put(plugin.getName(), sourceCode);
                                        }
                                    } catch (final PluginLoader.LoadingException exception) {
                                        throw new QueryPluginFailedException(exception.getMessage());
                                    }
                                }));
                    });

                } catch (final MalformedURLException e) {
                    // InvalidURLException is not among the catches of doGet, so it propagates out
                    // of the method.
                    throw new InvalidURLException(e.getMessage());
                } catch (final IOException e) {
                    throw new QueryPluginFailedException(e.getMessage());
                }
            });
            // Return response
            final QueryCollectorPlugins.Response servletResponse = new QueryCollectorPlugins.Response();
            servletResponse.setColumns(Arrays.asList("name", "description"));
            servletResponse.setPluginInfos(pluginInfoList);
            servletResponse.setPluginSourceCodes(pluginSourceCodes);
            resp.setStatus(HttpServletResponse.SC_OK);
            // The writer is not closed here, so flush is what pushes the JSON out.
            final PrintWriter writer = new PrintWriter(resp.getOutputStream());
            writer.print(new Gson().toJson(servletResponse));
            writer.flush();
        } catch (final CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (final QueryPluginFailedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * The regex is taken verbatim from code_for. An invalid one makes Pattern.compile throw
     * PatternSyntaxException.
     */
    private Pattern getPluginNamePattern(final HttpServletRequest req) {
        // This default applies when code_for is absent or null. An empty pattern matches only an
        // empty name, so no source code is returned for named plugins.
        Pattern pluginNamePattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        if (req.getParameterMap().containsKey("code_for")) {
            final String pattern = req.getParameter("code_for");
            if (pattern != null) {
                pluginNamePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        return pluginNamePattern;
    }

}
