package currency;

import java.util.Optional;

/**
 * A currency in which prices are indicated.
 */
public class Currency {
	private final String id;
	private final String symbol;

	/**
	 * Creates a currency.
	 *
	 * @param id
	 * 		code of the currency, e.g. EUR
	 * @param symbol
	 * 		symbol of the currency, e.g. €, or null if it has none
	 */
	public Currency(final String id, final String symbol) {
		this.id = id;
		this.symbol = symbol;
	}

	/**
	 * Returns the code of the currency.
	 *
	 * @return the code of the currency
	 */
	public String getID() {
		return this.id;
	}

	/**
	 * Returns the symbol of the currency if it has one.
	 *
	 * @return the symbol of the currency if it has one
	 */
	public Optional<String> getSymbol() {
		return Optional.ofNullable(this.symbol);
	}
}
