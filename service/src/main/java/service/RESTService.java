package service;

import org.eclipse.jetty.servlet.ServletHandler;

/**
 * A role of a node, offering its commands over REST.
 */
public interface RESTService {
	/**
	 * Checks whether this role is running.
	 *
	 * @return whether this role is running
	 */
	boolean isRunning();

	/**
	 * Switches this role on.
	 */
	void start();

	/**
	 * Switches this role off.
	 */
	void stop();

	/**
	 * Registers the commands of this role at the node's HTTP server.
	 *
	 * @param servletHandler
	 * 		handler of the node's HTTP server
	 */
	void registerCommands(ServletHandler servletHandler);
}
