/**
 * Exports the table and column names of the shared database schema.
 */
module database.schema {
	exports database.schema;
}
