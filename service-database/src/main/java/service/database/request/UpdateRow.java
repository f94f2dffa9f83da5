package service.database.request;

import java.util.Map;

/**
 * Request body of the database command which sets the new values in the rows of a table that hold all the
 * old values.
 */
public class UpdateRow {
	private String table;
	private Map<String, String> oldRow;
	private Map<String, String> newRow;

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
	 * Returns the values by column name that select the rows.
	 *
	 * @return the values by column name that select the rows
	 */
	public Map<String, String> getOldRow() {
		return this.oldRow;
	}

	/**
	 * Sets the values by column name that select the rows.
	 *
	 * @param oldRow
	 * 		values by column name that select the rows
	 */
	public void setOldRow(final Map<String, String> oldRow) {
		this.oldRow = oldRow;
	}

	/**
	 * Returns the new values by column name.
	 *
	 * @return the new values by column name
	 */
	public Map<String, String> getNewRow() {
		return this.newRow;
	}

	/**
	 * Sets the new values by column name.
	 *
	 * @param newRow
	 * 		new values by column name
	 */
	public void setNewRow(final Map<String, String> newRow) {
		this.newRow = newRow;
	}
}
