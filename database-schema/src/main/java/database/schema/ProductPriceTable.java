package database.schema;

/**
 * The table of collected product prices.
 */
public class ProductPriceTable {
	/**
	 * Name of the product.
	 */
	public static final Column PRODUCT = new Column("product");
	/**
	 * The price, e.g. 12.34.
	 */
	public static final Column PRICE = new Column("price");
	/**
	 * Code of the currency of the price, e.g. EUR.
	 */
	public static final Column CURRENCY = new Column("currency");
	/**
	 * When the price was collected, in ISO-8601 format.
	 */
	public static final Column TIME = new Column("time");

	/**
	 * Returns the name of the table.
	 *
	 * @return the name of the table
	 */
	public String getName() {
		return "product_price";
	}
}
