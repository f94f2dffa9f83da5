package service.database.request;

/**
 * Request body of the database command which deletes the rows of a table that hold all the given values.
 */
public class DeleteRow extends InsertRow {
}
