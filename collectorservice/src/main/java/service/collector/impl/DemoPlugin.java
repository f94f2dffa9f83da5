package service.collector.impl;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import currency.Currency;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import price.Price;

import product.Product;
import product.ProductPrice;

import service.collector.api.CollectorPlugin;
import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;

/**
 * A testing plugin that changes the price every X seconds.
 */
public class DemoPlugin implements CollectorPlugin, AutoCloseable {

    private Random random;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    public DemoPlugin() {}

    /**
     * Initialisation called when a new product data is fetched.
     * This initialiser will throw if the current plugin cannot be used for the product data.
     *
     * @param page The page.
     * @param product  The product.
     * @param currency The currency to filter the price to.
     * @param logger   The logger to use for debugging.
     *
     * @throws URLNotSupportedException When this URL is not supported.
     * @throws ProductNotFoundException When the product was not found at this source.
     */
    @Override
    public void init(Page page, Product product, Currency currency, Logger logger) throws URLNotSupportedException, ProductNotFoundException {
        random = new Random();

        // Rewrites the price element every 5 seconds after a 5 second delay, which fires the
        // page's change listeners. Each init call schedules one more task on the same executor.
        executor.scheduleAtFixedRate(() -> {

            // The remainder of nextInt can be negative, so the sign is flipped to give 0 to 19.
            int integer_part = random.nextInt() % 20;
            if (integer_part < 0)
                integer_part *= -1;

            // Same sign handling gives 0 to 99, zero-padded to two digits, so 7 prints as "3,07 €".
            int decimal_part = random.nextInt() % 100;
            if (decimal_part < 0)
                decimal_part *= -1;

            assert page.isHtmlPage();
            HtmlPage htmlPage = (HtmlPage)page;
            Element price = htmlPage.getElementById("price");
            // Produces text like "12,45 €", which extract splits on the space and reads with the
            // comma turned into a dot.
            String priceString = String.format("%s,%02d €", integer_part, decimal_part);
            price.setTextContent(priceString);
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Extract the price from the provided HTML page.
     *
     * @param page The HTML page to extract the price from.
     * @param product  The product.
     * @param currency The currency to filter the price to.
     * @param logger   The logger to use for debugging.
     *
     * @return The product price if any.
     *
     * @throws URLNotSupportedException When this URL is not supported.
     * @throws ProductNotFoundException When the product was not found at this source.
     */
    @Override
    public Optional<ProductPrice> extract(Page page, Product product, Currency currency, Logger logger) throws URLNotSupportedException, ProductNotFoundException {

        assert page.isHtmlPage();
        HtmlPage htmlPage = (HtmlPage)page;

        assert htmlPage.getElementById("price").getNodeType() == Node.ELEMENT_NODE;
        Element priceElement = htmlPage.getElementById("price");
        // Empty text before the first scheduled update yields no price rather than a parse error.
        String priceString = priceElement.getTextContent().trim();
        if (priceString.isEmpty())
            return Optional.empty();

        String[] parts = priceString.split(" ");
        assert parts.length == 2;

        // "12,45" becomes 12.45; anything not numeric throws NumberFormatException.
        BigDecimal value = new BigDecimal(parts[0].replace(",", "."));
        String currencySymbol = parts[1];

        ZonedDateTime zonedDateTime = ZonedDateTime.now();

        // Only checked with assertions enabled, and requires the currency to have a symbol.
        assert currency.getSymbol().get().equals(currencySymbol);
        Price extractedPrice = new Price(value, currency);

        ProductPrice result = new ProductPrice(product, extractedPrice, zonedDateTime);

        return Optional.of(result);
    }

    /**
     * The publicly known name of the plugin.
     *
     * @return The name.
     */
    @Override
    public String getName() {
        return "Demo plugin";
    }

    /**
     * The description of the plugin.
     *
     * @return The description; optionally.
     */
    @Override
    public Optional<String> getDescription() {
        return Optional.empty();
    }

    /**
     * The compatible URLs patterns based on the regex matcher.
     *
     * @return The compatible URLs pattern.
     */
    @Override
    public Pattern getCompatibleURLsPattern() {
        // Matches every URL, so this plugin is compatible with any query URL.
        return Pattern.compile(".*");
    }

    @Override
    public void close() throws Exception {
        // Stops scheduling new price updates; a task already running may still finish.
        executor.shutdown();
    }

}
