/**
 * Exports the product types, and passes prices and currencies on to its readers.
 */
module product {
	requires transitive prices.and.currencies;

	exports product;
}
