/*
 * Sends an ActionRequest as JSON by HTTP POST to the endpoint it carries, then maps the JSON reply
 * back to an ActionResponse. Any failure is caught and turned into a response with code -1 and
 * FAILED_MSG, so callers get a response object instead of an exception. Failures covered include
 * serialization, the POST itself and parsing the reply.
 */
package com.renvalor.ycrash.orchestrator.action;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.entity.action.ActionResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActionAPIInvoker {

    private static final Logger s_logger = LogManager.getLogger(ActionAPIInvoker.class);
    public static final String FAILED_MSG = "Sorry! Unable to process your request";

    public static ActionResponse invoke(ActionRequest request) {
        // This instance is what gets returned on failure. If readValue throws, it still holds its
        // defaults until the catch sets the code and message.
        ActionResponse aResponse = new ActionResponse();
        try {
            s_logger.info("Action API Endpoint - " + request.getEndpoint());
            s_logger.info("Unique token - " + request.getActions());

            ObjectMapper mapper = new ObjectMapper();
            // The same mapper writes the payload and reads the reply, so case-insensitive property
            // matching applies when reply fields are bound to ActionResponse.
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

            // The payload carries the API key, so it is not logged
            String payload = mapper.writeValueAsString(request);

            String apiResponse = HTTPConnector.postRequest(request.getEndpoint(), payload, "application/json", null);
            s_logger.info("Action API Response - " + apiResponse);

            aResponse = mapper.readValue(apiResponse, ActionResponse.class);
        } catch (Exception e) {
            s_logger.error("Failed to invoke Action API with endpoint: "
                  + request.getEndpoint()+ ", Unique token: "
                  + request.getActions()  + " - " + ExceptionUtil.getDetails(e));
            aResponse.setCode(-1);
            aResponse.setMsg(FAILED_MSG);
        }

        return aResponse;
    }
}
