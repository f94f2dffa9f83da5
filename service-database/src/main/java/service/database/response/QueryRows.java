package service.database.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a database node answers to a query: per table its rows.
 */
public class QueryRows extends ArrayList<QueryRows.TableRows> {
	/**
	 * The rows of one table, each as a map from column name to value.
	 */
	public static class TableRows {
		private final String table;
		private final List<Map<String, String>> entries;

		/**
		 * Creates the rows of a table.
		 *
		 * @param table
		 * 		name of the table
		 * @param entries
		 * 		rows, each as a map from column name to value
		 */
		public TableRows(final String table, final List<Map<String, String>> entries) {
			this.table = table;
			this.entries = entries;
		}

		/**
		 * Returns the name of the table.
		 *
		 * @return the name of the table
		 */
		public String getTable() {
			return this.table;
		}

		/**
		 * Returns the rows, each as a map from column name to value.
		 *
		 * @return the rows, each as a map from column name to value
		 */
		public List<Map<String, String>> getEntries() {
			return this.entries;
		}
	}
}
