/*
 * Exposes the collector role's demo-mode flag over HTTP: GET reports it and POST sets it, both
 * only while the collector role is running. The flag lives in CollectorService as a static value,
 * so a change here affects every later call to getPageProxy on this node. While the flag is set,
 * that call returns demo page proxies built from the configured demo page URL.
 */
package service.collector.command;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.collector.CollectorService;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.exception.InvalidRequestDataException;

/**
 * This command controls and queries demo mode of this node's collector role. In demo mode, collectors use a demo
 * page instead of crawling webpages.
 */
public class CollectorDemoMode extends AbstractCollectorCommand {
	/**
	 * Gson fills this from a JSON body such as {"demoMode": true}; when the field is absent it
	 * keeps its default of false, so a body of {} turns demo mode off.
	 */
	public static class RequestData {
		private boolean demoMode;

		public boolean isDemoMode() {
			return this.demoMode;
		}

		public void setDemoMode(final boolean demoMode) {
			this.demoMode = demoMode;
		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(CollectorDemoMode.class);

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		this.setAccessControlAllowOriginHeader(req, resp);
		try {
			this.checkCollectorRoleActivated();
			// This writer does not flush automatically, so the flush below is what pushes the bare
			// true or false text into the response.
			PrintWriter writer = new PrintWriter(resp.getOutputStream());
			writer.print(CollectorService.isDemoMode());
			writer.flush();
		} catch (CollectorRoleNotActivatedException exception) {
			this.displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
		}
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		this.setAccessControlAllowOriginHeader(req, resp);
		try {
			this.checkCollectorRoleActivated();
			RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);
			if (requestData == null) {
				throw new InvalidRequestDataException("Request body is empty or has an invalid format");
			}
			if (requestData.isDemoMode()) {
				CollectorService.startDemoMode();
				CollectorDemoMode.LOGGER.info("Demo mode activated for collectors.");
			} else {
				CollectorService.endDemoMode();
				CollectorDemoMode.LOGGER.info("Demo mode deactivated for collectors.");
			}
		} catch (CollectorRoleNotActivatedException exception) {
			this.displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
		} catch (InvalidRequestDataException | JsonSyntaxException exception) {
			this.displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
		} catch (Exception exception) {
			// Any other failure, such as an IOException while reading the request body, is
			// reported as 500 with its message.
			this.displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					String.format("Failed enabling/disabling demo mode: %s", exception.getMessage()));
		}
	}
}
