/**
 * Exports the currency and price types that products build on.
 */
module prices.and.currencies {
	exports currency;
	exports price;
}
