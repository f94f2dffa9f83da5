package database.schema;

/**
 * A column of a table.
 */
public class Column {
	private final String name;

	/**
	 * Creates a column.
	 *
	 * @param name
	 * 		name of the column
	 */
	public Column(final String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the column.
	 *
	 * @return the name of the column
	 */
	public String getName() {
		return this.name;
	}
}
