package product;

import java.time.ZonedDateTime;

import price.Price;

/**
 * The price of a product at some time.
 */
public class ProductPrice {
	private final Product product;
	private final Price price;
	private final ZonedDateTime time;

	/**
	 * Creates the price of a product at some time.
	 *
	 * @param product
	 * 		the product
	 * @param price
	 * 		its price
	 * @param time
	 * 		when the price was found
	 */
	public ProductPrice(final Product product, final Price price, final ZonedDateTime time) {
		this.product = product;
		this.price = price;
		this.time = time;
	}

	/**
	 * Returns the product.
	 *
	 * @return the product
	 */
	public Product getProduct() {
		return this.product;
	}

	/**
	 * Returns the price.
	 *
	 * @return the price
	 */
	public Price getPrice() {
		return this.price;
	}

	/**
	 * Returns when the price was found.
	 *
	 * @return when the price was found
	 */
	public ZonedDateTime getTime() {
		return this.time;
	}
}
