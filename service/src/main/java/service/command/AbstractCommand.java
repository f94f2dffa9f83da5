package service.command;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parent of all commands that a role offers over REST.
 */
public abstract class AbstractCommand extends HttpServlet {
	/**
	 * Allows the origin of the request to read the response.
	 *
	 * @param req
	 * 		http request
	 * @param resp
	 * 		http response where the header is to be set
	 */
	protected void setAccessControlAllowOriginHeader(final HttpServletRequest req, final HttpServletResponse resp) {
		resp.setHeader("Access-Control-Allow-Origin", req.getHeader("Origin"));
	}

	/**
	 * Answers with an error status and its message.
	 *
	 * @param resp
	 * 		http response where the error is to be applied to
	 * @param status
	 * 		http status code
	 * @param message
	 * 		message describing the error
	 *
	 * @throws IOException
	 * 		thrown by {@link HttpServletResponse#getOutputStream() HttpServletResponse.getOutputStream()}
	 */
	protected void displayError(final HttpServletResponse resp, final int status, final String message)
			throws IOException {
		resp.setStatus(status);
		resp.setContentType("text/plain; charset=utf-8");
		resp.getOutputStream().write(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
	}
}
