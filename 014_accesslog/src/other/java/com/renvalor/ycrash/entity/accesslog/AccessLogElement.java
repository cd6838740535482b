/*
 * Maps Apache mod_log_config directives to the fields of one parsed access-log line. Each constant
 * keeps its directive text. isValid checks whether a token suits that directive, and setContent
 * stores the token on an AccessLogLine2. Both dispatch through a switch on the constant, and
 * directives without a case fail isValid and are ignored by setContent. The static helpers do the
 * actual checks. Each helper catches its own exceptions, logs them and returns false, so a bad
 * token never escapes to the caller.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A brace argument, when present, precedes the letter, as in "{Referer}i". The VARNAME entries
 * hold that placeholder literally rather than a concrete header or variable name.
 */
public enum AccessLogElement {
	// Apache mod_log_config format directives
	CLIENT_IP_ADDRESS("a"),
	PEER_IP_ADDRESS("{c}a"),
	LOCAL_IP_ADDRESS("A"),
	RESPONSE_SIZE_IN_BYTES_1("B"),
	RESPONSE_SIZE_IN_BYTES("b"),
	COOKIE_VARIABLE("{VARNAME}C"),
	RESPONSE_TIME_MICRO_SEC("D"),
	ENVIRONMENT_VARIABLE("{VARNAME}e"),
	FILE_NAME("f"),
	REMOTE_HOST("h"),
	REMOTE_HOST_UNDERLYING("{c}h"),
	REQUEST_PROTOCOL("H"),
	REQUEST_HEADER_LINE("{VARNAME}i"),
	KEEP_ALIVE_REQUEST("k"),
	REMOTE_LOG_NAME("l"),
	REQUEST_LOG_ID("L"),
	REQUEST_METHOD("m"),
	ANOTHER_MODULE_NOTE("{VARNAME}n"),
	RESPONSE_HEADER_LINE("{VARNAME}o"),
	PORT("p"),
	PORT_CANONICAL("{canonical}p"), 
	PORT_LOCAL("{local}p"), 
	PORT_REMOTE("{remote}p"),
	PROCESS_ID("P"), 	//{format}P
	PROCESS_ID_2("{pid}P"), 
	PROCESS_ID_THREAD_ID("{tid}P"), 
	PROCESS_ID_THREAD_HEX_ID("{hextid}P"),
	QUERY_STRING("q"),
	REQUEST_FIRST_LINE("r"),
	RESPONSE_HANDLER("R"),
	STATUS_CODE("s"),
	REQUEST_TIMESTAMP("t"),
	REQUEST_TIMESTAMP_SEC("{sec}t"),
	REQUEST_TIMESTAMP_MSEC("{msec}t"),
	REQUEST_TIMESTAMP_USEC("{usec}t"),
	REQUEST_TIMESTAMP_MSEC_FRAC("{msec_frac}t"),
	REQUEST_TIMESTAMP_USEC_FRAC("{usec_frac}t"),
	RESPONSE_TIME("T"),  // Request Processing Time
	RESPONSE_TIME_IN_MS("{ms}T"),
	RESPONSE_TIME_IN_MICRO_SEC("{us}T"),
	RESPONSE_TIME_IN_SEC("{s}T"),
	REMOTE_USER("u"),
	REQUESTED_URL_PATH("U"),
	VIRTUAL_HOST("v"),
	SERVER_NAME("V"),
	CONNECTION_STATUS("X"),
	BYTES_RECEIVED("I"),
	BYTES_SENT("O"),
	BYTES_TRANSFERED("S"),
	TRAILER_LINES_IN_REQUEST("{VARNAME}^ti"),
	TRAILER_LINES_IN_RESPONSE("{VARNAME}^to"),
	REFERER("{Referer}i"),
	USER_INFO("{X-Track-Id}i"), 
	REQUEST_HEADER("{X-Request-Id}i"), 	
	USER_AGENT("{User-Agent}i");
	
	
	private static final Logger s_logger = LogManager.getLogger(AccessLogElement.class);
	/**
	 * Set once by the constructor. It is returned unchanged by both element() and getText().
	 */
	private String elementText;
	
	private AccessLogElement(String element) {
		this.elementText = element;
	}
	
	public String element() {
		return this.elementText;
	}
	
    public String getText() {
    	return this.elementText;
    }

	/**
	 * Answers true only for the directives named in the cases below; every other constant falls to
	 * default and yields false. The fallback return at the end also covers any exception, which is
	 * logged at info level.
	 */
	public boolean isValid(String text) {
		try {
			switch(this) {
		    	case CLIENT_IP_ADDRESS:
		    	case VIRTUAL_HOST:
		    	case REMOTE_HOST: {
		    		return isHost(text);
		    	}
		    	case REQUEST_TIMESTAMP: {
		    		return isTimestamp(text);
		    	}
		    	case REQUEST_FIRST_LINE: {
		    		return isFirstRequestLine(text);
		    	}
		    	case REQUESTED_URL_PATH: {
		    		return isHTTPURL(text);
		    	}
		    	case STATUS_CODE: {
		    		return isHTTPStatusCode(text);
		    	}
		    	case REFERER:
		    	case REMOTE_LOG_NAME:
		    	case REMOTE_USER: {
		    		return isText(text);
				}
		    	case USER_AGENT: {
					return isUserAgent(text);
				}
		    	case PORT: {
					return isNumeric(text);
				}
				case RESPONSE_SIZE_IN_BYTES: {
					// Apache writes "-" for %b when no bytes were sent, so the dash is accepted
					// alongside numbers.
					return "-".equals(text) || isNumeric(text);
				}
		    	case RESPONSE_TIME:
			    case RESPONSE_TIME_MICRO_SEC:
			    case RESPONSE_TIME_IN_MS:
			    case RESPONSE_TIME_IN_MICRO_SEC:
			    case RESPONSE_TIME_IN_SEC: {
			    	return isNumeric(text);
			    }
		    	// assuming all these values are valid
				case USER_INFO:
				case BYTES_SENT:
				case REQUEST_HEADER: {
		    		return Boolean.TRUE;
		    	}
		    	default: {
		    		break;
		    	}
				
			}
		}catch (Exception e) {
			s_logger.info(
			  "Failed to execute isValid: " + this + ", text: " + text + ", exception: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}



	public static final String TIMESTAMP_FORMAT="dd/MMM/yyyy:HH:mm:ss Z";

	/**
	 * Writes one token into the setter matching this directive. The local object is never
	 * assigned, so the method returns null on every path. A null token throws at token.equals and
	 * lands in the catch, which only logs it.
	 */
	public Object setContent(AccessLogLine2 accessLogLine, String token) {
		Object object = null;
		
		try {
 
			// Checked before the switch so no setter ever receives the dash; for example "-" for
			// STATUS_CODE leaves statusCode null on the line.
			if(token.equals("-")) {
				return object;
			}
			
			switch (this) {
		    	case CLIENT_IP_ADDRESS: {
		    		accessLogLine.setClientIPAddress(token);
		    		break;
		    	}
		    	case VIRTUAL_HOST: {
		    		accessLogLine.setVirtualHost(token);
		    		break;
		    	}
		    	case REMOTE_HOST:{
		    		accessLogLine.setRemotHost(token);
		    		break;
		    	}
		    	case REQUEST_TIMESTAMP: {
		    		accessLogLine.setRequestTimestamp(token);
		    		break;
		    	}
		    	case REQUEST_FIRST_LINE: {
		    		accessLogLine.setFirstRequestLine(token);
		    		break;
		    	}
		    	case REQUESTED_URL_PATH:{
		    		accessLogLine.setRequestedURLPath(token);
		    		break;
		    	}
		    	case STATUS_CODE: {
		    		accessLogLine.setStatusCode(token);
		    		break;
		    	}
		    	case REFERER: {
		    		accessLogLine.setReferer(token);
		    		break;
		    	}
		    	case REMOTE_LOG_NAME:{
		    		accessLogLine.setRemoteLog(token);
					break;
		    	}
		    	case REMOTE_USER: {
		    		accessLogLine.setRemoteUser(token);
					break;
		    	}
		    	case USER_AGENT: {
		    		accessLogLine.setUserAgent(token);
					break;
				}
		    	case PORT: {
		    		// A token that parseInt rejects, such as "80.5", is caught below, and the line
		    		// keeps its port of -1.
		    		accessLogLine.setPort(Integer.parseInt(token));
					break;
		    	}
				case RESPONSE_SIZE_IN_BYTES: {
		    		accessLogLine.setResponseSizeInBytes(token);
					break;
				}
				case RESPONSE_TIME:
			    case RESPONSE_TIME_IN_SEC: {
			    	// Seconds directives are stored as parsed, e.g. "0.25" gives 0.25f.
			    	float responseTimeFloat = Float.valueOf(token);
					accessLogLine.setResponseTime(responseTimeFloat);
			    	break;
			    }
			    case RESPONSE_TIME_MICRO_SEC:
			    case RESPONSE_TIME_IN_MICRO_SEC: {
			    	// normalize to sec
			    	float responseTimeFloat = Float.valueOf(token);
			    	// The D directive and {us}T both report microseconds, so they share this
			    	// conversion before storage.
			    	responseTimeFloat = TimeUnitType.normalizeSeconds(responseTimeFloat, TimeUnitType.MICROSECOND);
			    	accessLogLine.setResponseTime(responseTimeFloat);
			    	break;
			    }
				case RESPONSE_TIME_IN_MS: {
					// normalize to sec
					float responseTimeFloat = Float.valueOf(token);
					responseTimeFloat = TimeUnitType.normalizeSeconds(responseTimeFloat, TimeUnitType.MILLISECOND);
					accessLogLine.setResponseTime(responseTimeFloat);
					break;
				}
				case USER_INFO: {
					accessLogLine.setUserInfo(token);
					break;
				}
				case BYTES_SENT: {
					// The O directive's value is kept as raw text rather than parsed to a number.
					accessLogLine.setPreciseObjectSize(token);
					break;
				}
				case REQUEST_HEADER: {	
					accessLogLine.setRequestHeader(token);
					break;
				}
		    	default: {
		    		break;
		    	}
				
			}
		} catch (Exception e) {
			s_logger.info(
			  "Failed to execute getFormattedContent(): " + this + ", text: " + token + ", exception: " + ExceptionUtil.getDetails(e));
		}
		
		return object;
	}



	public static boolean isHost(String text) {
		try {
			InetAddress iAddress = InetAddress.getByName(text);
			if (iAddress !=null){
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.info("Failed to validate isHost: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * DateFormat.parse(String) reads from the start and may stop before the end, so trailing
	 * characters can pass while a leading "[" fails. Non-lenient mode rejects out-of-range parts
	 * such as day 32.
	 */
	public static boolean isTimestamp(String text) {
		try {
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. The
			// pattern matches text like "10/Oct/2000:13:55:36 -0700" without the surrounding
			// brackets. MMM uses English month names.
			SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH);
			df.setLenient(false);
			df.parse(text);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error(
					"Failed to compute isTimestamp for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
	
	// 100 - 599
	public static boolean isHTTPStatusCode(String text) {
		try {
			int intValue = Integer.valueOf(text);
			if(intValue < 100 || intValue > 599){
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}catch (Exception e) {
			s_logger.error(
					"Failed to compute isHTTPStatusCode for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}


	/**
	 * Only the presence of a key matters; the Boolean values are never read. Keys are lower case,
	 * which is why isHTTPMethod lowercases its input. s_logger is declared above this field, so it
	 * is already set when this initializer runs.
	 */
	public static Map<String, Boolean> s_httpMethods = initHTTPMethods();
	public static Map<String, Boolean> initHTTPMethods() {
		try {
			Map<String, Boolean> httpMethods = new HashMap<String, Boolean>();
			httpMethods.put("get", Boolean.TRUE);
			httpMethods.put("head", Boolean.TRUE);
			httpMethods.put("post", Boolean.TRUE);
			httpMethods.put("put", Boolean.TRUE);
			httpMethods.put("patch", Boolean.TRUE);
			httpMethods.put("delete", Boolean.TRUE);
			httpMethods.put("options", Boolean.TRUE);
			httpMethods.put("trace", Boolean.TRUE);
			
			return httpMethods;
		} catch (Exception e) {
			s_logger.error("Failed to initHTTPMethods: " + ExceptionUtil.getBriefDetails(e));
		}
		return  new HashMap<String, Boolean>();
	}
	
	/**
	 * Case-insensitive, for example "GET" becomes "get" and is found. A null text throws inside
	 * the try and returns false.
	 */
	public static boolean isHTTPMethod (String text) {
		try {
			Boolean value = s_httpMethods.get(text.toLowerCase());
			return value != null ? Boolean.TRUE : Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error(
					"Failed to compute isHTTPMethod for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;		
	}
	

	/**
	 * Matches "http" anywhere in the token, so both "HTTP/1.1" and "HTTP/2.0" pass.
	 */
	public static boolean isHTTPProtocol (String text) {
		try {
			return text.toLowerCase().contains("http") ? Boolean.TRUE : Boolean.FALSE;				} catch (Exception e) {
			s_logger.error(
					"Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;		
	}


	public static boolean isHTTPURL (String text) {
		try {   
			return text.startsWith("/") ? Boolean.TRUE : Boolean.FALSE;
		}catch (Exception e) {
			s_logger.error(
					"Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;		
	}

	// "Method SP Request-URI SP HTTP-Version": the request line, e.g. GET /path?query HTTP/1.1
	public static boolean isFirstRequestLine(String text) { // do not include start qoutations inside text var
		try {
			String[] tokens = text.split(" ");
			if(tokens.length != 3) {
				return Boolean.FALSE;
			}

			if(!isHTTPMethod(tokens[0])) {
				return Boolean.FALSE;
			}
			
			if(!isHTTPURL(tokens[1])) {
				return Boolean.FALSE;
			}
			
			if(!isHTTPProtocol(tokens[2])) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}catch (Exception e) {
			s_logger.error(
					"Failed to compute isFirstRequestLine for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	private static Map<String, Boolean> userAgents = initUserAgents();

	/**
	 * "Mozilla/5.0 (X11)" lowercases and splits into "mozilla" and "x", and the first word hits.
	 * Text starting with a non-letter yields an empty first word, which simply misses.
	 */
	private static boolean isUserAgent(String text) {
		try {
			String lowerCaseText = text.toLowerCase();
			// Passes when any word of the text equals a key, such as "Mozilla" in "Mozilla/5.0
			// (X11)".
			for (String word : lowerCaseText.split("[^a-z]+")) {
				Boolean inUserAgentDB = userAgents.get(word);
				if(inUserAgentDB != null){
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error(
					"Failed to compute isUserAgent for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
	
	// keys are lower case, matching the lookup in isUserAgent
	private static Map<String, Boolean> initUserAgents() {
		Map<String, Boolean> userAgents = new ConcurrentHashMap<>();
		userAgents.put("mozilla", Boolean.TRUE);
		userAgents.put("chrome", Boolean.TRUE);
		// Microsoft edge
		userAgents.put("edg", Boolean.TRUE);
		userAgents.put("applewebkit", Boolean.TRUE);
		return userAgents;
	}

	private static boolean isReferer(String text) {
		return Boolean.TRUE;
	}

	/**
	 * Accepts everything, so REFERER, REMOTE_LOG_NAME and REMOTE_USER tokens always pass isValid.
	 */
	private static boolean isText(String text) {
		return Boolean.TRUE;
	}

	/**
	 * First filters with StringUtil.isValid, then relies on Double.parseDouble. That parser also
	 * accepts forms such as "1e3", "NaN" and text with surrounding spaces.
	 */
	public static boolean isNumeric(String text) {
		if (!StringUtil.isValid(text)) {
			return Boolean.FALSE;
		}
		
		try {
			Double.parseDouble(text);
		} catch (NumberFormatException nfe) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}



}
