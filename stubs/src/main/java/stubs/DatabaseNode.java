/*
 * Stand-in for a node of the database role, which is another server of the larger system. It keeps rows in
 * memory, one table per name, and answers the database commands that the collector role sends.
 */
package stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

import service.database.request.DeleteRow;
import service.database.request.InsertRow;
import service.database.request.UpdateRow;
import service.database.response.QueryRows;

/**
 * Stand-in for a node of the database role: an HTTP server answering the database commands insert, delete,
 * update and query, with rows kept in memory.
 */
public class DatabaseNode extends HttpServlet {
	private static final Map<String, List<Map<String, String>>> tables = new HashMap<>();

	/**
	 * Starts the stand-in and waits until it ends.
	 *
	 * @param args
	 * 		the port
	 *
	 * @throws Exception
	 * 		thrown if the server can't be started
	 */
	public static void main(final String[] args) throws Exception {
		DatabaseNode.start(Integer.parseInt(args[0])).join();
	}

	/**
	 * Starts the stand-in.
	 *
	 * @param port
	 * 		the port, or 0 for any free port
	 *
	 * @return the started server
	 *
	 * @throws Exception
	 * 		thrown if the server can't be started
	 */
	public static Server start(final int port) throws Exception {
		Server server = new Server(port);
		ServletHandler servletHandler = new ServletHandler();
		servletHandler.addServletWithMapping(DatabaseNode.class, "/command/database/*");
		server.setHandler(servletHandler);
		server.start();
		return server;
	}

	/**
	 * Returns the rows of a table, which is created empty if it does not exist.
	 *
	 * @param table
	 * 		name of the table
	 *
	 * @return the rows of the table, each a map from column name to value
	 */
	public static List<Map<String, String>> rows(final String table) {
		synchronized (DatabaseNode.tables) {
			return DatabaseNode.tables.computeIfAbsent(table, name -> new ArrayList<>());
		}
	}

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		Gson gson = new Gson();
		synchronized (DatabaseNode.tables) {
			switch (req.getMethod() + " " + req.getPathInfo()) {
				case "PUT /insert":
					InsertRow insertRow = gson.fromJson(req.getReader(), InsertRow.class);
					DatabaseNode.rows(insertRow.getTable()).add(new HashMap<>(insertRow.getValues()));
					break;
				case "POST /delete":
					DeleteRow deleteRow = gson.fromJson(req.getReader(), DeleteRow.class);
					DatabaseNode.rows(deleteRow.getTable())
								.removeIf(row -> row.entrySet().containsAll(deleteRow.getValues().entrySet()));
					break;
				case "POST /update":
					UpdateRow updateRow = gson.fromJson(req.getReader(), UpdateRow.class);
					DatabaseNode.rows(updateRow.getTable()).stream()
								.filter(row -> row.entrySet().containsAll(updateRow.getOldRow().entrySet()))
								.forEach(row -> row.putAll(updateRow.getNewRow()));
					break;
				case "GET /query":
					QueryRows queryRows = new QueryRows();
					String table = req.getParameter("table");
					queryRows.add(new QueryRows.TableRows(table, DatabaseNode.rows(table)));
					resp.setContentType("application/json; charset=utf-8");
					resp.getWriter().print(gson.toJson(queryRows));
					break;
				default:
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}
}
