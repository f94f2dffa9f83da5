package service.collector.impl.pageproxy;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.IOException;
import java.net.URL;

import service.collector.exception.CallException;

/**
 * An HTML page proxy that loads the page at the given URL with HtmlUnit.
 */
public class HtmlPageProxy implements PageProxy<HtmlPage> {

    /**
     * Call the given URL. The page stays open, so its scripts go on changing it.
     *
     * @param url The URL to call.
     * @return The resulting page.
     *
     * @throws CallException When the call fails or the result is no HTML page.
     */
    @Override
    public HtmlPage call(URL url) throws CallException {
        try {
            return new WebClient().getPage(url);
        } catch (IOException | RuntimeException e) {
            throw new CallException(e);
        }
    }

}
