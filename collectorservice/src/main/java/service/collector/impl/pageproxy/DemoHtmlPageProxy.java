package service.collector.impl.pageproxy;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.net.URL;

import service.collector.exception.CallException;

/**
 * A demo HTML page proxy that always returns the demo page.
 */
public class DemoHtmlPageProxy extends HtmlPageProxy {

    private final URL demoPageURL;

    public DemoHtmlPageProxy(URL demoPageURL) {
        this.demoPageURL = demoPageURL;
    }

    /**
     * Call the given URL. This will call the predefined demo page instead of the provided one.
     *
     * @param url The URL to call.
     * @return The resulting page.
     *
     * @throws CallException When the call fails.
     */
    @Override
    public HtmlPage call(URL url) throws CallException {
        // The given URL is ignored, so every call loads the page fixed at construction.
        return super.call(demoPageURL);
    }

}
