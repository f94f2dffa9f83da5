package service.collector.api;

import com.gargoylesoftware.htmlunit.Page;

import currency.Currency;

import java.net.URL;

import product.Product;

/**
 * Basic interface for any collector.
 */
public interface Collector extends AutoCloseable {
	/**
	 * Returns the node where data will be stored which was fetched by using this collector.
	 *
	 * @return the node where data will be stored which was fetched by using this collector
	 */
	URL getDatabaseEndpoint();

	/**
	 * Returns the product whose price is to collected.
	 *
	 * @return the product whose price is to collected
	 */
	Product getProduct();

	/**
	 * Returns the url at which an appropriate plugin can collect product data.
	 *
	 * @return the url at which an appropriate plugin can collect product data
	 */
	URL getQueryURL();

	/**
	 * Returns currency in which product prices are indicated.
	 *
	 * @return currency in which product prices are indicated
	 */
	Currency getCurrency();

	/**
	 * This method is called when a collector is added.
	 *
	 * @return the page this collector works on
	 *
	 * @throws Exception
	 * 		thrown if initialization fails
	 */
	Page init() throws Exception;

	/**
	 * Interface which further qualifies prices.
	 */
	interface CurrencyInfo {
		/**
		 * Returns the ID this element has, which is used to uniquely describe an element of this class.
		 *
		 * @return the ID this element has, which is used to uniquely describe an element of this class
		 */
		String getID();

		/**
		 * Computes the String which represents this element; defaults to its ID.
		 *
		 * @return the String which represents this element
		 */
		default String format() {
			return getID();
		}
	}
}
