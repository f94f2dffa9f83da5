/*
 * Example collector plugin that the tests compile at run time. init does nothing. extract reads
 * the text of the element with id price, keeps only digits and dots, and turns the result into a
 * price in the collector's currency, stamped with the current time.
 */
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import currency.Currency;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import price.Price;
import product.Product;
import product.ProductPrice;
import service.collector.api.CollectorPlugin;

/** Reads the price, e.g. "12.34 EUR", from the element "price" of local pages. */
public class PricePlugin implements CollectorPlugin {
	public void init(Page page, Product product, Currency currency, Logger logger) {
	}

	public Optional<ProductPrice> extract(Page page, Product product, Currency currency, Logger logger) {
		// For example, "12.34 EUR" becomes "12.34". A text without any digit or dot leaves an
		// empty string.
		String text = ((HtmlPage) page).getElementById("price").getTextContent().replaceAll("[^0-9.]", "");
		return text.isEmpty() ? Optional.empty()
				: Optional.of(new ProductPrice(product, new Price(new BigDecimal(text), currency), ZonedDateTime.now()));
	}

	public String getName() {
		return "Price plugin";
	}

	public Optional<String> getDescription() {
		return Optional.of("Reads #price of local pages");
	}

	public Pattern getCompatibleURLsPattern() {
		// Only file URLs match, such as the local shop.html and the demo page.
		return Pattern.compile("file:.*");
	}
}
