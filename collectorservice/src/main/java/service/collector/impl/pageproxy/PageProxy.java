package service.collector.impl.pageproxy;

import com.gargoylesoftware.htmlunit.Page;

import java.net.URL;

import service.collector.exception.CallException;

/**
 * A generic page proxy used to obtain a web page presentation.
 *
 * @param <P> The page type to return.
 */
public interface PageProxy<P extends Page> {

    /**
     * Call the given URL. This method might redirect to another URL than the provided one.
     *
     * @param url The URL to call.
     * @return The resulting page.
     *
     * @throws CallException When the call fails.
     */
    P call(URL url) throws CallException;

}
