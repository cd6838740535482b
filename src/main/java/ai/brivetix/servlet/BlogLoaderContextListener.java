/*
 * Wires the application's knowledge loading into the servlet container lifecycle. At startup it
 * reads the configuration, builds the service factory, and publishes the factory as a servlet
 * context attribute for other components. It then starts a BlogLoaderService that uses the
 * factory's vector DB client and embedding service. At shutdown it stops that loader. Startup
 * failures are only logged, so the web application still deploys without loaded content.
 */
package ai.brivetix.servlet;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.config.YcrashBuddyConfigLoader;
import ai.brivetix.embedding.LangChain4jEmbeddingAdapter;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.service.BlogLoaderService;
import ai.brivetix.vectordb.InMemoryVectorDBClient;

import com.renvalor.util.ExceptionUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Context listener to load blog posts into vectorDB at server startup
 */
public class BlogLoaderContextListener implements ServletContextListener {
	public static final Logger s_logger = LogManager.getLogger(BlogLoaderContextListener.class);
	/**
	 * Servlet context attribute key under which the factory is published; readers must use this
	 * exact string.
	 */
	public static final String YCB_SERVICE_FACTORY = "YCB_SERVICE_FACTORY";

	/**
	 * Shared between the two lifecycle callbacks; it stays null if startup fails before it is
	 * assigned, which is why contextDestroyed checks it.
	 */
	private BlogLoaderService blogLoaderService;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			s_logger.info("Starting yCrash Buddy knowledge loading process...");

			ServletContext ctx = sce.getServletContext();

			// Build config
			YCrashBuddyConfig config = YcrashBuddyConfigLoader.readBriveTixConfigFile();
			
			// Initialize service factory
			YCrashBuddyServiceFactory factory = YCrashBuddyServiceFactory.getInstance(config);
			
			// Get vector DB and embedding adapter from the factory
			InMemoryVectorDBClient vectorDBClient = factory.getVectorDBClient();

			// Wraps the factory's embedding service in the adapter type that BlogLoaderService
			// expects.
			LangChain4jEmbeddingAdapter embeddingAdapter = new LangChain4jEmbeddingAdapter(factory.getEmbeddingService());

			// Store factory in servlet context for reuse across services
			ctx.setAttribute(YCB_SERVICE_FACTORY, factory);

			// Initialize blog loader service
			blogLoaderService = new BlogLoaderService(config, vectorDBClient, embeddingAdapter);

			s_logger.info("yCrash Buddy guide loader service initialized successfully");
			
			// Start loading blog content
			blogLoaderService.startLoading();
			
			s_logger.info("yCrash Buddy guide loading process started successfully");
			
		} catch (Exception e) {
			// Swallowing the exception here keeps a loading failure from aborting deployment.
			s_logger.error("Failed to initialize yCrash Buddy guide loading on startup - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			// Skips the stop call when startup never created the loader.
			if (blogLoaderService != null) {
				blogLoaderService.stopLoading();
				s_logger.info("Blog loading service stopped");
			}
		} catch (Exception e) {
			s_logger.error("Error during context destruction - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Reads the same config file as startup but rejects it with IllegalStateException when the LLM
	 * API key is null or blank after trimming.
	 */
	private YCrashBuddyConfig createConfigFromEnvironment() {
		YCrashBuddyConfig config = YcrashBuddyConfigLoader.readBriveTixConfigFile();

		// Require an LLM API key to be configured
		if (config.getLlmApiKey() == null || config.getLlmApiKey().trim().isEmpty()) {
			throw new IllegalStateException("LLM API key not configured. Provide it in buddy-config.json or env LLM_API_KEY.");
		}
		return config;
	}

}
