/**
 * Declares the database connector module, which requires and exports nothing.
 */
module database_connector {
}
