/**
 * Exports the request and response bodies of the database node's commands.
 */
module service.database {
	exports service.database.request;
	exports service.database.response;
}
