/*
 * Creates an incident in an external ticketing API in two HTTP steps driven by a shared Properties
 * object. create first fetches an access token using a client id and basic authorization from the
 * properties. It then posts a JSON body built by buildJSONRequest, which turns every "field."
 * property into a JSON field. Three placeholder values in that body are replaced with the ticket's
 * summary, description and app name. Any failure, or a token response without an access token,
 * gives null.
 */
package com.renvalor.framework.connector.ticket;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SnowTicketConnector implements TicketConnector {

	private static final Logger s_logger = LogManager.getLogger(SnowTicketConnector.class);

	/**
	 * Keys looked up in snowProperties, not the values themselves.
	 */
	public static final String TOKEN_END_POINT = "token_end_point";
	public static final String API_END_POINT = "api_end_point";
	public static final String CONTENT_TYPE = "application/json";
	public static final String AUTHERIZATION = "Authorization";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String TOKEN_TYPE = "token_type";
	public static final String IBM_CLIENT_ID = "X-IBM-Client-Id";
	public static final String BASIC_AUTHERIZATION = "basic_authorization";
	/**
	 * Properties with this prefix become JSON fields. The rest of the key is the field name.
	 */
	public static final String FIELD = "field.";
	/**
	 * When a field property has one of these exact values, the ticket's data is used in its place.
	 */
	public static final String SHORT_DESCRIPTION = "$YCRASH_SHORT_DESCRIPTION";
	public static final String DESCRIPTION = "$YCRASH_DESCRIPTION";
	public static final String APP_NAME = "$APP_NAME";

	/**
	 * Loaded once when the class initializes and shared by every create call.
	 */
	public static Properties snowProperties = FileUtil.loadSnowProperties();


	@Override
	public String create(Ticket ticket) {

		try {

			Map<String, String> httpHeaders = new HashMap<>();
			httpHeaders.put(IBM_CLIENT_ID, snowProperties.getProperty(IBM_CLIENT_ID));
			httpHeaders.put(AUTHERIZATION, snowProperties.getProperty(BASIC_AUTHERIZATION));

			s_logger.info("Started collecting SNOW token");

			// The token call is a GET with an empty body and content type. Only the client id and
			// basic authorization headers are sent.
			String tokenResponse = HTTPConnector.getRequest(snowProperties.getProperty(TOKEN_END_POINT), "", "", httpHeaders);

			s_logger.info("SNOW token response received");

			String response = null;

			// A plain substring test: any response mentioning "access_token" is then parsed as
			// JSON, and a parse failure ends in the catch below.
			if (tokenResponse.contains(ACCESS_TOKEN)) {

				s_logger.info("Successfully got access token");

				JSONObject JSONResponse = new JSONObject(tokenResponse);

				String accessToken = JSONResponse.getString(ACCESS_TOKEN);
				String tokenType = JSONResponse.getString(TOKEN_TYPE);

				String json = buildJSONRequest(ticket);

				Map<String, String> httpHeader = new HashMap<>();
				// The header is built as token type, a space, then the token, for example "Bearer
				// abc".
				httpHeader.put(AUTHERIZATION, tokenType + " " + accessToken);

				s_logger.info("Started invoking API to create incident with required SNOW fields: " + json);

				response = HTTPConnector.postRequest(snowProperties.getProperty(API_END_POINT), json, CONTENT_TYPE, httpHeader);

				s_logger.info("SNOW API response: " + response);
			}

			// Null here means no access token was found and no incident request was sent.
			return response;

		} catch (Exception e) {
			s_logger.error("Failed to create Snow ticket: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	public static String buildJSONRequest(Ticket ticket) {

		JSONObject json = new JSONObject();

		for(String property: snowProperties.stringPropertyNames()) {

			if(property.startsWith(FIELD) && !(snowProperties.get(property).equals(SHORT_DESCRIPTION)) &&
					!(snowProperties.get(property).equals(DESCRIPTION)) && !(snowProperties.get(property).equals(APP_NAME))) {

				// split treats "field." as a regex and [1] takes the text after the first match.
				// For example, "field.category=network" becomes {"category":"network"}.
				json.put(property.split(FIELD)[1], snowProperties.get(property));

			} else if ( property.startsWith(FIELD) && snowProperties.get(property).equals(SHORT_DESCRIPTION)) {

				// A property "field.short_description" set to $YCRASH_SHORT_DESCRIPTION becomes
				// {"short_description": the ticket summary}.
				json.put(property.split(FIELD)[1], ticket.getSummary());

			} else if (property.startsWith(FIELD) && snowProperties.get(property).equals(DESCRIPTION)){

				json.put(property.split(FIELD)[1], ticket.getDescription());

			} else if (property.startsWith(FIELD) && snowProperties.get(property).equals(APP_NAME)) {

				json.put(property.split(FIELD)[1], ticket.getAppName());

			}
		}
		return json.toString();

	}
}
