package database.schema;

/**
 * The table of collector plugins: the name and the Java source code of each plugin.
 */
public class CollectorPluginTable {
	/**
	 * Name of the plugin.
	 */
	public static final Column NAME = new Column("name");
	/**
	 * Java source code of the plugin.
	 */
	public static final Column CODE = new Column("code");

	/**
	 * Returns the name of the table.
	 *
	 * @return the name of the table
	 */
	public String getName() {
		return "collector_plugin";
	}
}
