/*
 * Loads the collector's query URL through the service's page proxy and watches the returned HTML
 * page, so that every node or attribute change re-runs price extraction with the plugin
 * CollectorService picks for this collector. A price the plugin finds is sent as a JSON PUT insert
 * to the collector's database endpoint. A plugin that throws URLNotSupportedException or
 * ProductNotFoundException is reported back to CollectorService as incompatible. Nothing is
 * observed until init has been called, because the listeners are attached there.
 */
package service.collector.impl;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.DomChangeEvent;
import com.gargoylesoftware.htmlunit.html.DomChangeListener;
import com.gargoylesoftware.htmlunit.html.HtmlAttributeChangeEvent;
import com.gargoylesoftware.htmlunit.html.HtmlAttributeChangeListener;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.gson.Gson;

import currency.Currency;

import database.schema.ProductPriceTable;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import product.Product;
import product.ProductPrice;

import service.collector.CollectorService;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CallException;
import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;
import service.database.request.InsertRow;

/**
 * A collector that waits for changes on the page to extract a price.
 */
public class BlockedWaitingCollector implements Collector {

    /**
     * Funnels all five DOM and attribute callbacks into onDomChange, so any kind of change
     * triggers the same extraction and may produce one insert request.
     */
    private class PageChangeListener implements DomChangeListener, HtmlAttributeChangeListener {

        private final Logger LOGGER = LoggerFactory.getLogger(PageChangeListener.class);

        private final Collector collector;

        private PageChangeListener(Collector collector) {
            assert collector != null;
            this.collector = collector;
        }

        /**
         * Runs on every change event, so one page update that touches several nodes can extract
         * and store the same price several times.
         */
        public void onDomChange() {
            Optional<CollectorPlugin> pluginToUse = CollectorService.getPlugin(collector);

            // With no plugin available the change is only logged and no price is stored.
            if (!pluginToUse.isPresent()) {
                LOGGER.warn(String.format("No plugin found for extraction:\nProduct: %s\nURL: %s", collector.getProduct().getName(), collector.getQueryURL()));
                return;
            }

            try {

                // An empty Optional from the plugin means no price was found this time, and no
                // request is sent.
                Optional<ProductPrice> price = pluginToUse.get().extract(CollectorService.getData(collector), collector.getProduct(), collector.getCurrency(), LOGGER);

                if (price.isPresent()) {
                    storePrice(price.get());
                }

            } catch (URLNotSupportedException | ProductNotFoundException e) {
                LOGGER.info(String.format("Selected plugin is incompatibel and has been deactivated for this collector:\nPlugin: %s\nProduct: %s\nURL: %s", pluginToUse.get().getClass().getCanonicalName(), collector.getProduct().getName(), collector.getQueryURL()));
                // Passes the collector and plugin to CollectorService.pluginIncompatible; the log
                // line above states that the plugin is deactivated for this collector.
                CollectorService.pluginIncompatible(collector, pluginToUse.get());
            }
        }

        /**
         * Stores the price at the collector's database endpoint; a failure is logged.
         */
        private void storePrice(ProductPrice productPrice) {
            // A new WebClient is created for each stored price and closed by try-with-resources.
            try (WebClient webClient = new WebClient()) {
                InsertRow data = new InsertRow();
                data.setTable(new ProductPriceTable().getName());
                Map<String, String> values = new HashMap<>();
                values.put(ProductPriceTable.PRODUCT.getName(), productPrice.getProduct().getName());
                // toPlainString keeps the value out of exponent notation, so a BigDecimal of 1E+3
                // is sent as "1000".
                values.put(ProductPriceTable.PRICE.getName(), productPrice.getPrice().getValue().toPlainString());
                values.put(ProductPriceTable.CURRENCY.getName(), productPrice.getPrice().getCurrency().getID());
                values.put(ProductPriceTable.TIME.getName(), productPrice.getTime().toString());
                data.setValues(values);
                // Resolved relative to the endpoint URL: if the endpoint path does not end with a
                // slash, its last segment is replaced by this path rather than extended.
                WebRequest webRequest = new WebRequest(new URL(collector.getDatabaseEndpoint(), "command/database/insert"), HttpMethod.PUT);
                webRequest.setRequestBody(new Gson().toJson(data));
                // Error statuses do not throw here, so the status code is checked below instead.
                webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
                WebResponse response = webClient.getPage(webRequest).getWebResponse();
                // Any status from 300 upward, redirects included, counts as a failed store.
                if (response.getStatusCode() >= 300) {
                    LOGGER.warn(String.format("Price not stored: %s", response.getStatusMessage()));
                }
            } catch (IOException e) {
                // Also catches the MalformedURLException that building the request URL can throw.
                LOGGER.warn(String.format("Price not stored: %s", e.getMessage()));
            }
        }

        @Override
        public void nodeAdded(DomChangeEvent domChangeEvent) {
            onDomChange();
        }

        @Override
        public void nodeDeleted(DomChangeEvent domChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeAdded(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeRemoved(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeReplaced(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }

    }

    private final Logger LOGGER = LoggerFactory.getLogger(BlockedWaitingCollector.class);
    private final URL queryURL;
    private final Product product;
    private final URL databaseEndpoint;
    private final Currency currency;

    /**
     * Construct the collector.
     *
     * @param queryURL The query URL.
     * @param product  The product.
     * @param currency The currency to retrieve for this product and URL.
     * @param databaseEndpoint The endpoint to forward the extracted prices to.
     */
    public BlockedWaitingCollector(URL queryURL, Product product, Currency currency, URL databaseEndpoint) throws IOException {
        // These checks run only when assertions are enabled; otherwise null arguments are
        // accepted.
        assert queryURL != null;
        assert product != null;
        assert currency != null;
        assert databaseEndpoint != null;

        this.queryURL = queryURL;
        this.product = product;
        this.currency = currency;
        this.databaseEndpoint = databaseEndpoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page init() throws CallException {

        // The cast requires the page proxy to return an HtmlPage; any other Page type fails with
        // ClassCastException.
        HtmlPage page = (HtmlPage) CollectorService.getPageProxy().call(queryURL);
        // Two separate listener instances are registered, each for one kind of event, so a single
        // change reaches onDomChange only once.
        page.addDomChangeListener(new PageChangeListener(this));
        page.addHtmlAttributeChangeListener(new PageChangeListener(this));
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getDatabaseEndpoint() {
        return databaseEndpoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Product getProduct() {
        return product;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getQueryURL() {
        return queryURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Currency getCurrency() {
        return currency;
    }
}
