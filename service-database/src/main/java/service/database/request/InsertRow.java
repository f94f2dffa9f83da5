package service.database.request;

import java.util.Map;

/**
 * Request body of the database command which inserts a row into a table.
 */
public class InsertRow {
	private String table;
	private Map<String, String> values;

	/**
	 * Returns the name of the table.
	 *
	 * @return the name of the table
	 */
	public String getTable() {
		return this.table;
	}

	/**
	 * Sets the name of the table.
	 *
	 * @param table
	 * 		name of the table
	 */
	public void setTable(final String table) {
		this.table = table;
	}

	/**
	 * Returns the values of the row by column name.
	 *
	 * @return the values of the row by column name
	 */
	public Map<String, String> getValues() {
		return this.values;
	}

	/**
	 * Sets the values of the row by column name.
	 *
	 * @param values
	 * 		values of the row by column name
	 */
	public void setValues(final Map<String, String> values) {
		this.values = values;
	}
}
