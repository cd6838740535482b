package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.detective.IPAddressDetective;
import io.cyrizo.detective.MiscDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apache based entries
 */
public enum AccessLogElement {
	/**
	 * Each constant's text is an Apache LogFormat directive without the leading '%'; a braced
	 * prefix is the directive's argument, and VARNAME stands literally for any name.
	 */
	CLIENT_IP_ADDRESS("a"), //"Remote IP-address"
	PEER_IP_ADDRESS("{c}a"), //"Remote IP-address"
	LOCAL_IP_ADDRESS("A"), //"Local IP-address"
	RESPONSE_SIZE_IN_BYTES_1("B"), //"Size of response in bytes, excluding HTTP headers"
	RESPONSE_SIZE_IN_BYTES("b"), //"Size of response in CLF, i.e. '-' rather than a 0 when no bytes are sent"
	COOKIE_VARIABLE("{VARNAME}C"), //"The contents of cookie VARNAME in the request sent to the server."
	RESPONSE_TIME_MICRO_SEC("D"), //"The time taken to serve the request, in microseconds."
	ENVIRONMENT_VARIABLE("{VARNAME}e"), //"The contents of the environment variable VARNAME."
	FILE_NAME("f"), //"Filename"
	REMOTE_HOST("h"), 
	REMOTE_HOST_UNDERLYING("{c}h"),
	REQUEST_PROTOCOL("H"), 
	REQUEST_HEADER_LINE("{VARNAME}i"), //"The contents of VARNAME: header line(s) in the request sent to the server. Changes made by other modules (e.g. mod_headers) affect this."
	KEEP_ALIVE_REQUEST("k"), //"Number of keepalive requests handled on this connection."
	REMOTE_LOG_NAME("l"), //Remote logname (from identd, if supplied).
	REQUEST_LOG_ID("L"), //"The request log ID from the error log (or '-' if nothing has been logged to the error log for this request). Look for the matching error log line to see what request caused what error."
	REQUEST_METHOD("m"), 
	ANOTHER_MODULE_NOTE("{VARNAME}n"), //"The contents of note VARNAME from another module."
	RESPONSE_HEADER_LINE("{VARNAME}o"), //"The contents of VARNAME: header line(s) in the reply."
	PORT("p"), //"The canonical port of the server serving the request."
	PORT_CANONICAL("{canonical}p"), //"The canonical port of the server serving the request."
	PORT_LOCAL("{local}p"),
	PORT_REMOTE("{remote}p"), //"The actual port used for the request or response"
	PROCESS_ID("P"), //"The process ID or thread ID of the child that serviced the request. "
	PROCESS_ID_2("{pid}P"), //"The process ID of the child that serviced the request."
	PROCESS_ID_THREAD_ID("{tid}P"), //"The thread ID of the thread that serviced the request"
	PROCESS_ID_THREAD_HEX_ID("{hextid}P"), //"The thread ID of the thread that serviced the request"
	QUERY_STRING("q"), 
	REQUEST_FIRST_LINE("r"), //"First line of request."
	RESPONSE_HANDLER("R"), //"The handler generating the response (if any)."
	STATUS_CODE("s"), //"Status."
	REQUEST_TIMESTAMP("t"), //"Time the request was received (standard english format)."
	REQUEST_TIMESTAMP_SEC("{sec}t"), //"The time, in units of seconds since 1970."
	REQUEST_TIMESTAMP_MSEC("{msec}t"), //"The time, in units of milliseconds since 1970."
	REQUEST_TIMESTAMP_USEC("{usec}t"), //"The time, in units of microseconds since 1970."
	REQUEST_TIMESTAMP_MSEC_FRAC("{msec_frac}t"), //"The millisecond fraction of the time, in units of milliseconds."
	REQUEST_TIMESTAMP_USEC_FRAC("{usec_frac}t"), //"The microsecond fraction of the time, in units of microseconds."
	RESPONSE_TIME("T"), 
	RESPONSE_TIME_IN_MS("{ms}T"),
	RESPONSE_TIME_IN_MICRO_SEC("{us}T"),
	RESPONSE_TIME_IN_SEC("{s}T"),
	REMOTE_USER("u"), 
	REQUESTED_URL_PATH("U"), 
	VIRTUAL_HOST("v"), //"The canonical ServerName of the server serving the request."
	SERVER_NAME("V"), //"The server name according to the UseCanonicalName setting."
	CONNECTION_STATUS("X"), //Connection status when response is completed. ('X' for timed out connection).
	BYTES_RECEIVED("I"),
	BYTES_SENT("O"),
	BYTES_TRANSFERED("S"),
	TRAILER_LINES_IN_REQUEST("{VARNAME}^ti"), //"The contents of trailer VARNAME: line(s) in the request sent to the server."
	TRAILER_LINES_IN_RESPONSE("{VARNAME}^to"), //"The contents of VARNAME: trailer lines in the response sent from the server."
	REFERER("{Referer}i"),
	USER_INFO("{X-Track-Id}i"),
	REQUEST_HEADER("{X-Request-Id}i"),
	USER_AGENT("{User-Agent}i");
	
	
    
	private static final Logger s_logger = LogManager.getLogger(AccessLogElement.class);
    private String elementText;
    
    private AccessLogElement(String element) {
        this.elementText = element; 
    }
    
    /**
     * Returns the same directive text as getText().
     */
    public String element() {
        return elementText; 
    }

    public String getText() {
        return elementText;
    }
    
    /**
     * Checks whether a raw field token fits this element's format. Elements with no case below,
     * such as cookie or environment variables, always come back invalid. Any exception from a
     * detector is logged and also yields false.
     */
    public boolean isValid(String text) {
    	try {
	    	switch(this) {
	    	case CLIENT_IP_ADDRESS:
	    	case LOCAL_IP_ADDRESS:
	    	case VIRTUAL_HOST:
	    	case REMOTE_HOST:
	    		return IPAddressDetective.isHost(text);
	    	case RESPONSE_SIZE_IN_BYTES_1:
	    	case RESPONSE_SIZE_IN_BYTES:
	    		return MiscDetector.isBytes(text);
	    	case REQUEST_METHOD:
	    		return MiscDetector.isHTTPMethod(text);
	    	case REQUEST_PROTOCOL:
	    		return isText(text);
	    	case REQUEST_TIMESTAMP:
	    		return MiscDetector.isAccessLogTimestamp(text);
	    	case QUERY_STRING:
	    		return MiscDetector.isQueryString(text);
	    	case REQUEST_FIRST_LINE:
	    		return MiscDetector.isFirstRequestLine(text);
	    	case REQUESTED_URL_PATH:
	    		return MiscDetector.isHTTPURL(text);
	    	case STATUS_CODE:
	    		return MiscDetector.isHTTPStatusCode(text);
	    	case REFERER:
	    	case REMOTE_LOG_NAME:
	    	case REMOTE_USER:
	    		return isText(text);
	    	case USER_AGENT:
	    		return MiscDetector.isUserAgent(text);
	    	case PORT:
	    	case PORT_CANONICAL:
	    	case PORT_LOCAL:
	    	case PORT_REMOTE:
	    		return MiscDetector.isInteger(text);
			// Only a numeric check is made here; the unit is applied later in setContent.
			case RESPONSE_TIME:
			case RESPONSE_TIME_MICRO_SEC:
			case RESPONSE_TIME_IN_MS:
			case RESPONSE_TIME_IN_MICRO_SEC:
			case RESPONSE_TIME_IN_SEC:
				return MiscDetector.isNumeric(text);
			// These fields have no checkable format, so any token is accepted.
			case USER_INFO:
			case BYTES_SENT:
			case REQUEST_HEADER:
				return Boolean.TRUE; 
			default:
				break;
	    	}
    	} catch (Exception e) {
    		s_logger.info("Failed to execute isValid: " + this + ", text: " + text + ", exception: " + ExceptionUtil.getDetails(e));
    	}
    	return Boolean.FALSE;
    }
    
    /**
     * Copies one token into the matching field of logline. It always returns null. "-" marks an
     * absent value, so the field keeps its default. A token that fails to parse is logged at info
     * level and dropped, leaving the field as it was.
     */
    public Object setContent (AccessLogLine2 logline, String text ) {
        try {
            if (text.equals("-")) {
                return null;
            }
            switch (this) {
            case CLIENT_IP_ADDRESS:
            	logline.setClientIPAddress(text);
                break;
            case LOCAL_IP_ADDRESS:
            	logline.setLocalIPAddress(text);
                break;
            case VIRTUAL_HOST:
            	logline.setVirtualHost(text);
                break;
            case REMOTE_HOST:
            	logline.setRemoteHost(text);
                break;
            // Both size directives share one field. A non-numeric token is stored as -1.
            case RESPONSE_SIZE_IN_BYTES_1:
            case RESPONSE_SIZE_IN_BYTES: {
            	long bytes =  convertToBytes(text);
            	logline.setResponseSizeInBytes(bytes);
                break;
            }
            case REQUEST_METHOD:
            	logline.setRequestMethod(text);
                break;
            case REQUEST_PROTOCOL:
            	logline.setRequestProtocol(text);
                break;
            case REQUEST_TIMESTAMP:
            	logline.setRequestTimestamp(text);
                break;
            case QUERY_STRING:
            	logline.setQueryString(text);
                break;
            case REQUEST_FIRST_LINE:
            	logline.setFirstRequestLine(text);
                break;
            case REQUESTED_URL_PATH:
            	logline.setRequestedURLPath(text);
                break;
            case STATUS_CODE:
            	logline.setStatusCode(text);
                break;
            case REFERER:
            	logline.setReferer(text);
                break;
            case REMOTE_LOG_NAME:
            	logline.setRemoteLog(text);
                break;
            case REMOTE_USER:
            	logline.setRemoteUser(text);
                break;
            case USER_AGENT:
            	logline.setUserAgent(text);
                break;
            // A non-integer token throws NumberFormatException, which the catch below swallows, so
            // the port stays -1.
            case PORT:
            	logline.setPort(Integer.parseInt(text));
                break;
            case PORT_CANONICAL:
            	logline.setCanonicalPort(Integer.parseInt(text));
                break;
            case PORT_LOCAL:
            	logline.setLocalPort(Integer.parseInt(text));
                break;
            case PORT_REMOTE:
            	logline.setRemotePort(Integer.parseInt(text));
                break;
			// These tokens are stored as parsed, with no unit conversion.
			case RESPONSE_TIME:
			case RESPONSE_TIME_IN_SEC: {
				float time = Float.valueOf(text);
            	logline.setResponseTime(time);
				break;
			}
			// The value is handed to TimeUnitType.normalizeSeconds with its source unit, so it
			// shares one response time field with the seconds cases.
			case RESPONSE_TIME_MICRO_SEC:
			case RESPONSE_TIME_IN_MICRO_SEC: {
				float time = Float.valueOf(text);
				time = TimeUnitType.normalizeSeconds(time, TimeUnitType.MICROSECOND);
            	logline.setResponseTime(time);
				break;
			}
			case RESPONSE_TIME_IN_MS: {
				float time = Float.valueOf(text);
				time = TimeUnitType.normalizeSeconds(time, TimeUnitType.MILLISECOND);
            	logline.setResponseTime(time);
				break;
			}
			case USER_INFO:
            	logline.setUserInfo(text);
                break;
			// Kept as the raw string; no numeric parse is attempted.
			case BYTES_SENT:
				logline.setPreciseObjectSize(text);
                break;
			case REQUEST_HEADER:
				logline.setRequestHeader(text);
				break;
            default: 
            	break;
            }
        } catch (Exception e) {
    		s_logger.info("Failed to execute getFormattedContent(): " + this + ", text: " + text + ", exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    private static boolean isReferer(String text) {
    	return true;
	}

	/**
	 * Accepts any token; used for fields whose content has no fixed shape.
	 */
	private static boolean isText(String text) {
    	return true;
	}

	/**
	 * Parses a byte count. "-" gives 0 and any other non-numeric text gives -1, e.g. "2048" ->
	 * 2048, "2k" -> -1. Text beyond the long range also gives -1.
	 */
	public static long convertToBytes(String sizeText) {
        long result;
        try {
            result = Long.parseLong(sizeText);
        } catch (NumberFormatException nfe) {
            if (sizeText.equals("-")) {
                return 0;
            } else {
                return -1;
            }
        }
        return result;
    }

}
