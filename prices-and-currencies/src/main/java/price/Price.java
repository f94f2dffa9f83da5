package price;

import currency.Currency;

import java.math.BigDecimal;

/**
 * An amount of money in a currency.
 */
public class Price {
	private final BigDecimal value;
	private final Currency currency;

	/**
	 * Creates a price.
	 *
	 * @param value
	 * 		the amount
	 * @param currency
	 * 		the currency of the amount
	 */
	public Price(final BigDecimal value, final Currency currency) {
		this.value = value;
		this.currency = currency;
	}

	/**
	 * Returns the amount.
	 *
	 * @return the amount
	 */
	public BigDecimal getValue() {
		return this.value;
	}

	/**
	 * Returns the currency of the amount.
	 *
	 * @return the currency of the amount
	 */
	public Currency getCurrency() {
		return this.currency;
	}
}
