package service.collector.api;

import com.gargoylesoftware.htmlunit.Page;

import currency.Currency;

import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import product.Product;
import product.ProductPrice;

import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;

/**
 * Which string is downloaded from a given url and how to extract price data is dependent on the source.
 * A plugin creates a standardized {@link product.ProductPrice ProductPrice} from some page at some url.
 * The developer needs to implement a way to extract the price <b>only</b> from a {@link Page Page}.
 */
public interface CollectorPlugin {
	/**
	 * Prepares the given page for extraction. Expected to throw an {@link URLNotSupportedException
	 * URLNotSupportedException} if this plugin is not able to extract data from a page downloaded from
	 * {@link Collector#getQueryURL() getQueryURL()} of a collector.
	 */
	void init(Page page, Product product, Currency currency, Logger logger)
			throws URLNotSupportedException, ProductNotFoundException;

	/**
	 * Extracts data from the given html document. If successful, it returns a standardized price object, which
	 * is
	 * used to make prices comparable between each other.
	 */
	Optional<ProductPrice> extract(Page page, Product product, Currency compareCurrency, Logger logger)
			throws URLNotSupportedException, ProductNotFoundException;

	/**
	 * The name of this plugin. This has to be unique.
	 */
	String getName();


	/**
	 * An optional description of this plugin.
	 */
	Optional<String> getDescription();

	/**
	 * Defines for which urls this plugin is supposed to work.
	 */
	Pattern getCompatibleURLsPattern();
}
