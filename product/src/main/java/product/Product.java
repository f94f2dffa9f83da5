package product;

/**
 * A product whose prices are collected.
 */
public class Product {
	private final String name;

	/**
	 * Creates a product.
	 *
	 * @param name
	 * 		name of the product
	 */
	public Product(final String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the product.
	 *
	 * @return the name of the product
	 */
	public String getName() {
		return this.name;
	}
}
