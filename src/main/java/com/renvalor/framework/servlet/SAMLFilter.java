/*
 * Servlet filter and static helpers that put SAML single sign-on in front of the web app. On each
 * request, doFilter lets the chain run only when SAML is off or the session already holds a
 * finished SSOAuthData together with a "user". Otherwise it starts an IdP login whose RelayState
 * carries the page to return to. After the IdP responds, the login-response code calls
 * printRequestContents, getAuthenticatedUser, postSSOAuth and computeForwardURL in turn. The
 * enabled flag and the settings are cached in static fields until resetIsSAMLEnabled clears them.
 */
package com.renvalor.framework.servlet;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.SSOAuthData;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.util.SSOAuthUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;
import com.renvalor.util.log.LogSanitizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SAMLFilter implements Filter {

	/**
	 * Logger for this class
	 */
	private static final Logger	s_logger	= LogManager
														.getLogger(SAMLFilter.class);


	/**
	 * Produces strings like "14:05:09:123" (hour, minute, second, then milliseconds after a colon)
	 * for printCurrentTime.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss:SSS");

	public static final String AUTH_SAML = "auth.saml";
	public static final String STRICT_AUTHORIZATION = "strictAuthorization";
	public static final String SSO_FAILED = "Sorry, we are unable to authenticate you. Please check with your administrator.";

	public static final String FORBIDDEN_ACCESS = "Error 403 - Access Denied_@_" +
			"You don’t have permission to access this resource because you are not associated with " +
			"an Active Directory (AD) or Identity Provider (IdP) group.<br/><br/>" +
			"To gain access, please contact your administrator (" + EmailConfig.getSupportEmailWithHTMLForYCApp() + ")" +
			" and request to be added to the appropriate group.";

	/**
	 * Prefix written into RelayState by isSAMLAuthenticated and stripped again by
	 * computeForwardURL, so the two must stay in step.
	 */
	public static final String RETURN_TO = "returnTo=";

	/**
	 * Nine characters, the offset computeForwardURL skips past the prefix.
	 */
	public static final int RETURN_TO_LEN = RETURN_TO.length();

	public static final String IS_SSO_DONE = "isSSODone";

	/**
	 * Tri-state cache: null means not yet computed; isSAMLEnabled fills it and resetIsSAMLEnabled
	 * clears it.
	 */
	private static Boolean s_isSAMLEnabled = null;

	/**
	 * Loaded once by getSAMLSettings and shared by every Auth built afterwards, until
	 * resetIsSAMLEnabled clears it.
	 */
	private static Saml2Settings s_SAMLSettings = null;

	private static File s_samlConfigFile = null;

	public static final String SSO_AUTH_DATA = "ssoAuthData";

	public static final String DEFAULT_FWD_URL = "index.jsp";

	public static final String RELAY_STATE = "RelayState";

	public static final String NAME_ID_WITH_NAMESPACE = "NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">";

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain filterChain )
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// When SAML is off, every request goes straight down the chain with no session check.
		if ( isSAMLEnabled() ) {
			// A false result means the response has been handed to the login path or the request
			// failed, so the chain must not run.
			if ( !isSAMLAuthenticated( httpRequest, httpResponse ) ) {
				return;
			}
		}
		filterChain.doFilter( request, response );
	}

	/**
	 * Nothing is prepared here; configuration loads lazily on the first call to isSAMLEnabled or
	 * getSAMLSettings.
	 */
	@Override
	public void init( FilterConfig arg0 ) throws ServletException {
	}

	@Override
	public void destroy() {
	}


	public static boolean isSAMLEnabled() {
		// After the first call the cached value is returned, including a false caused by a load
		// error, until resetIsSAMLEnabled is called.
		if ( s_isSAMLEnabled != null ) {
			return s_isSAMLEnabled;
		}
		s_isSAMLEnabled = computeIsSAMLEnabled();
		return s_isSAMLEnabled;
	}

	/**
	 * If not authenticated, it forwards the samlMessage to the SSO app end point 
	 * for authentication.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean isSAMLAuthenticated( HttpServletRequest request, HttpServletResponse response ) {
		try {

			// Creates the session if absent, so a first-time visitor gets a session id that the
			// IdP round trip can later populate.
			HttpSession session = request.getSession( Boolean.TRUE.booleanValue() );

			s_logger.info( "Reading 'isSSODone' in the session id: " + session.getId() );

			SSOAuthData ssoAuthData = ( SSOAuthData ) session.getAttribute( SSO_AUTH_DATA );

			// Both the SSO flag and the "user" attribute are needed; initializeSession writes them
			// together.
			if ( ssoAuthData != null && ssoAuthData.isSSODone() ) {
				User user = (User) session.getAttribute( "user" );
				if ( user == null ) {
					// Returns false without starting a new login, so the request is dropped rather
					// than redirected.
					return Boolean.FALSE;
				}
				List<UserOrg> userOrgList = UserOrgDAOFactory.getUserOrgDAO().selectByUserId( user.getUserId() );

				// Any UserOrg row lets the request through; the org list is read from the DAO on
				// every request.
				if ( userOrgList.size() > 0 ) {
					return Boolean.TRUE;
				}
				else {
					String licenseeName = SSOAuthUtil.getLicenseeName( request );
					Map<String, Integer> limits = CloudUtil.getLimit();
					// Unboxing throws if a key is missing, and the catch below then turns that
					// into false.
					int acLimit = limits.get( "AC" );
					int icLimit = limits.get( "IC" );

					SSOAuthUtil.handleNoSAMLGroupResponse( ssoAuthData, request, response, user, licenseeName, acLimit,
							icLimit, session );

					// Still returns true: after handleNoSAMLGroupResponse has acted on the
					// response, the chain continues.
					return Boolean.TRUE;
				}
			}

			Auth auth = buildAuthObject( request, response );

			String relayState = "";
			String redirectURL = getRequestURL( request );

			// An empty or failed URL lookup leaves RelayState empty, and computeForwardURL then
			// falls back to DEFAULT_FWD_URL.
			if ( StringUtil.isValid( redirectURL ) ) {
				relayState = RETURN_TO + redirectURL;
			}

			s_logger.info( "SAML Login started. Redirect URL: " + redirectURL );
			// The OneLogin Auth.login call builds the AuthnRequest and redirects the browser to
			// the IdP sign-in URL.
			auth.login( relayState );
			s_logger.info( "SAML Login completed" );
			// False here stops the chain because the response is now a redirect.
			return Boolean.FALSE;
		}
		catch ( Exception e ) {
			s_logger.error( "Failed to authenticate user: " + ExceptionUtil.getDetails( e ) );
			return Boolean.FALSE;
		}
	}

	public static Saml2Settings getSAMLSettings( HttpServletRequest request ) {
		// The request is only used the first time, so settings derived from it come from whichever
		// request arrives first.
		if ( s_SAMLSettings == null ) {
			s_SAMLSettings = SAMLSettingsLoader.loadSAMLSettings( request );
		}

		s_logger.info( "s_SAMLSettings - " + s_SAMLSettings );
		s_logger.info( "IdP entity id - " + s_SAMLSettings.getIdpEntityId() );
		s_logger.info( "IdP Sign in URL - " + s_SAMLSettings.getIdpSingleSignOnServiceUrl() );
		s_logger.info( "SP Assertion Consumer URL - " + s_SAMLSettings.getSpAssertionConsumerServiceUrl()  );

		return s_SAMLSettings;
	}

	/**
	 * Checks if SAML is enabled or not. It reads the contents of the saml.xml file to figure out.
	 *  
	 * @return true if enabled otherwise False.
	 */
	@SuppressWarnings("boxing")
	private static Boolean computeIsSAMLEnabled() {

		try {
			Properties samlProperties = SAMLFileLoader.getSamlProperties();

			if ( samlProperties == null ) {
				return Boolean.FALSE;
			}

			String isSamlAuthString = samlProperties.getProperty( AUTH_SAML );

			// A missing or blank auth.saml property counts as disabled.
			if ( !StringUtil.isValid( isSamlAuthString ) ) {
				s_logger.info( AUTH_SAML + " is not configured in saml.xml file." );
				return Boolean.FALSE;
			}
			// Boolean.valueOf ignores case and treats anything other than "true" as false, so
			// "yes" or "1" disables SAML.
			Boolean isSamlAuth = Boolean.valueOf( isSamlAuthString );

			if ( isSamlAuth ) {
				s_logger.info( "SAML auth is enabled" );
				return Boolean.TRUE;
			}
			else {
				s_logger.info( "SAML auth is not enabled" );
				return Boolean.FALSE;
			}
		}
		catch ( Exception e ) {
			s_logger.error( "Failed to load SAML Config from location: " + s_samlConfigFile + ", because: "
					+ ExceptionUtil.getDetails( e ) );

			return Boolean.FALSE;
		}
	}

	public static Auth buildAuthObject( ServletRequest request, ServletResponse response ) throws SettingsException {

		// Builds a fresh Auth per call around the shared cached settings and the current request
		// and response.
		Auth auth = new Auth( getSAMLSettings( ( HttpServletRequest ) request ), ( HttpServletRequest ) request,
				( HttpServletResponse ) response );

		return auth;
	}

	public static String getRequestURL( ServletRequest request ) {
		try {
			// Any failure becomes an empty string, which callers treat as "no return URL".
			return URLBuilder.urlSuffix(  ( HttpServletRequest ) request );
		}
		catch ( Exception e ) {
			s_logger.info( "Failed to retrieve the URL: " + ExceptionUtil.getDetails( e ) );
			return "";
		}
	}

	public static void printSAMLAttributes( Auth auth ) {
		try {

			// Logs the error state, the last request and response XML and each attribute as "name:
			// v1, v2, " on its own line.
			boolean isErrors = auth.getErrors() != null && auth.getErrors().size() != 0;

			s_logger.info( "SAML isError: " + isErrors );
			s_logger.info( "SAML Error Reason: " + auth.getLastErrorReason() );
			s_logger.info( "SAML Request XML: " + auth.getLastRequestXML() );
			s_logger.info( "SAML Response XML: " + auth.getLastResponseXML() );

			List<String> attributeNames = auth.getAttributesName();
			if ( attributeNames == null || attributeNames.size() == 0 ) {
				return;
			}

			StringBuilder builder = new StringBuilder();

			for ( String aName : attributeNames ) {
				// Any attribute whose name contains "cert" is left out of the log.
				if ( aName.contains( "cert" ) ) {
					// No need to print certificate
					continue;
				}
				builder.append( aName + ": ");
				List<String> values = auth.getAttributes().get(aName);
				for ( String value : values ) {
					builder.append( value + ", " );
				}
				builder.append( "\n" );
			}
		
			s_logger.info( "SAML Attributes: " + builder );
		}
		catch ( Exception e ) {
			s_logger.error( "Failed to print attributes: " + ExceptionUtil.getDetails( e ) );
		}
	}


	public static void resetIsSAMLEnabled() {
		// Clears both caches and the file loader, so the next request re-reads the configuration
		// and rebuilds the settings.
		s_isSAMLEnabled = null;
		s_SAMLSettings = null;

		SAMLFileLoader.reset();
	}

	public static String printRequestContents( HttpServletRequest request ) {
		try {
			String samlResponse = request.getParameter( "SAMLResponse" );

			// Reads the form parameter first and falls back to a request attribute of the same
			// name.
			if ( !StringUtil.isValid( samlResponse ) ) {
				s_logger.info( "SAMLResponse parameter is empty. Trying to read from attribute" );

				samlResponse = ( String ) request.getAttribute( "SAMLResponse" );
			}

			s_logger.info( "Raw SAML Response: " + samlResponse );

			// Base64-decodes to UTF-8 XML; getAuthenticatedUser and parseSamlResponse take this
			// decoded string.
			String decodedSAMLResponse = StringUtils.newStringUtf8( Base64.decodeBase64( samlResponse ) );
			s_logger.info( "Decoded SAML Response: " + LogSanitizer.sanitize( decodedSAMLResponse ) );

			return decodedSAMLResponse;
		}
		catch ( Throwable e ) {
			s_logger.error( "Failed to read Request Payload: " + ExceptionUtil.getDetails( e ) );
		}
		// Null is returned only when decoding or logging threw.
		return null;
	}

	/**
	 * Minimal variant: stores a User carrying only the email and a finished SSOAuthData with no
	 * groups, roles or NameID.
	 */
	public static void initializeSession( HttpServletRequest request, String authenticatedUser ) {

		try {
			HttpSession session = request.getSession( Boolean.TRUE.booleanValue() );

			s_logger.info( "Populating 'isSSODone' in the session id: " + session.getId() );

			User user = new User();
			user.setEmail( authenticatedUser );

			session.setAttribute( "user", user );

			SSOAuthData ssoAuthData = new SSOAuthData();
			ssoAuthData.setUserName( authenticatedUser );
			ssoAuthData.setSSODone( Boolean.TRUE );

			session.setAttribute( SSO_AUTH_DATA, ssoAuthData );

			// Puts the user id into the log4j thread context so later log lines on this thread
			// carry it.
			ThreadContext.put( "userId", authenticatedUser );
		}
		catch ( Throwable e ) {
			s_logger.error( "Failed to initialize session: " + ExceptionUtil.getDetails( e ) );
		}
	}

	public static void initializeSession(HttpServletRequest request, HttpServletResponse response, String authenticatedUser, String samlResponse) {
		try {
			HttpSession session = request.getSession( Boolean.TRUE.booleanValue() );

			s_logger.info( "Populating 'isSSODone' in the session id: " + session.getId() );
			User userEE = new User();

			// parseSamlResponse never returns null; on a parse error it returns whatever fields it
			// filled before failing.
			SSOAuthData ssoAuthData = parseSamlResponse( samlResponse );
			ssoAuthData.setSSODone( Boolean.TRUE );
			ssoAuthData.setUserName(authenticatedUser);

			// Prefers the IdP "email" attribute; when it is blank the authenticated user string
			// becomes the email and the log user id.
			String email = StringUtil.isValid(ssoAuthData.getEmail()) ? ssoAuthData.getEmail() : authenticatedUser;
			userEE.setEmail(email);
			session.setAttribute( "user", userEE );
			ThreadContext.put( "userId", email);

			// Group authorization is set on the SSOAuthData before it is stored in the session.
			SSOAuthUtil.setSSOAuthorizedGroups(ssoAuthData);

			// Stored last, so a failure in an earlier step leaves no finished SSO marker and the
			// next request starts login again.
			session.setAttribute( SSO_AUTH_DATA, ssoAuthData );

		}
		catch ( Throwable e ) {
			s_logger.error( "Failed to initialize session: " + ExceptionUtil.getDetails( e ) );
		}
	}

	public static String computeForwardURL( HttpServletRequest request ) {
		try {
			String relayState = request.getParameter( RELAY_STATE );

			if ( !StringUtil.isValid( relayState ) ) {
				s_logger.info( "Relay State not present. Forwarding to default URL: " + DEFAULT_FWD_URL );
				return DEFAULT_FWD_URL;
			}

			// Decoding first means both "returnTo%3D%2Fapp%2Fx.jsp" and "returnTo=/app/x.jsp"
			// become "returnTo=/app/x.jsp".
			String decodedRelayState = URLDecoder.decode( relayState, "UTF-8");
			s_logger.info( "Raw relayState: " + relayState + ", decodedRelayState: " + decodedRelayState );

			int startIndex = decodedRelayState.indexOf( RETURN_TO );

			// With the prefix at index 0, substring(9) yields "/app/x.jsp"; without the prefix the
			// whole decoded value is used.
			String fwdURL = ( startIndex != -1 ) ? decodedRelayState.substring( RETURN_TO_LEN + startIndex ) : decodedRelayState;

			// Anything isLocalPath rejects sends the user to index.jsp instead of the decoded
			// target.
			if ( !isLocalPath( fwdURL ) ) {
				s_logger.info( "Relay State is not a local path. Forwarding to default URL: " + DEFAULT_FWD_URL );
				return DEFAULT_FWD_URL;
			}

			s_logger.info( "Forwarding to URL: " + fwdURL );
			return fwdURL;

		}
		catch ( Throwable e ) {
			s_logger.error( "Failed to extractReturnToURL session: " + ExceptionUtil.getDetails( e ) );
			s_logger.info( "Forwarding to default URL: " + DEFAULT_FWD_URL );
		}

		return DEFAULT_FWD_URL;
	}

	private static boolean isLocalPath( String url ) {
		// Control characters and spaces are removed before the checks, so " //host" is judged as
		// "//host".
		String normalized = url.replaceAll( "[\\x00-\\x20]", "" );
		// Leading "//", "/\" or "\" is rejected.
		if ( normalized.startsWith( "//" ) || normalized.startsWith( "/\\" ) || normalized.startsWith( "\\" ) ) {
			return false;
		}
		// No colon at all, as in "page.jsp?x=1", counts as a local path.
		int colon = normalized.indexOf( ':' );
		if ( colon == -1 ) {
			return true;
		}
		for ( int i = 0; i < colon; i++ ) {
			char c = normalized.charAt( i );
			if ( c == '/' || c == '?' || c == '#' ) {
				return true;
			}
		}
		return false;
	}

	public static final int NAME_ID_WITH_NAMESPACE_LEN = NAME_ID_WITH_NAMESPACE.length();

	public static final String NAME_ID_END_TAG = "NameID>";

	public static String getAuthenticatedUser(String samlResponse ) {
		try {
			// Finds the first "NameID>" and scans backward from it, one character at a time.
			int nameIdEndTagIndex = samlResponse.indexOf( NAME_ID_END_TAG );

			if ( nameIdEndTagIndex > -1 ) {

				int startIndex = -1;
				int endIndex = -1;
				char character = ' ';

				int pointer = nameIdEndTagIndex;
				while ( pointer > 0 ) {
					pointer--;
					character = samlResponse.charAt( pointer );

					// Going backward, the '<' of the end tag marks where the value stops; each
					// later '<' seen moves that mark.
					if ( character == '<' ) {
						endIndex = pointer;
						continue;
					}
					else if ( character == '>' ) {
						startIndex = pointer;
						String email =  samlResponse.substring( startIndex + 1, endIndex );
						if (StringUtil.isValid(email)) {
							return email;
						}
						// Only when the text between the tags is blank does it fall back to
						// parsing the whole document and taking the first NameID by local name.
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// Reject DTDs to prevent external entity resolution
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document document = builder.parse(new ByteArrayInputStream(samlResponse.getBytes()));

						XPathFactory xpathFactory = XPathFactory.newInstance();
						XPath xpath = xpathFactory.newXPath();

						String nameID = (String) xpath.evaluate("//*[local-name()='NameID']", document, XPathConstants.STRING);

						// If the XPath result is also blank the backward scan goes on, and null is
						// returned once it reaches the start.
						if(StringUtil.isValid(nameID)){
							return nameID;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			s_logger.error( "Failed to authenticate User: " + ExceptionUtil.getDetails( e ) );
		}
		return null;
	}

	public static String AUTH_FAILED_HTML = "<html>"
			+ "	<body>"
			+ "		<h2>Failed to authenticate the user. Please enter valid credentials</h2>"
			+ "	</body>"
			+ "</html>";

	public static final String SEAT_LICENSE_LIMIT_ERROR = "You have execeeded your seat limit.";

	public static void postSSOAuth( String authenticatedUser, String samlResponse, HttpServletRequest request,
							 HttpServletResponse response ) {
		try {

			s_logger.info(  "Initializing the session..." );
			// The session and SSOAuthData are populated before the account setup runs.
			initializeSession( request, response, authenticatedUser, samlResponse );

			s_logger.info(  "Setting up an account for " + authenticatedUser );
			SSOAuthUtil.setupEEUserAccount( request, response, authenticatedUser );

		}
		catch ( Exception e ) {
			s_logger.error( "Failed to create User: " + ExceptionUtil.getDetails( e ) );
		}
	}

	public static String getLicenseeName( HttpServletRequest request ) {
		return SSOAuthUtil.getLicenseeName( request );
	}

	public static SSOAuthData parseSamlResponse(String samlResponse)
	{
		SSOAuthData ssoAuthData = new SSOAuthData();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness plus local-name() tests let the queries match elements whatever
			// prefix the IdP uses.
			factory.setNamespaceAware(true);
			// Reject DTDs to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document document = builder.parse(new ByteArrayInputStream(samlResponse.getBytes()));

			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();

			String nameID = (String) xpath.evaluate("//*[local-name()='NameID']", document, XPathConstants.STRING);
			ssoAuthData.setNameId(nameID);

			String sessionIndex = (String) xpath.evaluate("//*[local-name()='AuthnStatement']/@SessionIndex", document, XPathConstants.STRING);
			ssoAuthData.setSessionIndex(sessionIndex);

			// translate lowercases the attribute Name, so "Group", "groups" or "GROUPS" all match,
			// and each value is trimmed.
			NodeList groupNodes = (NodeList) xpath.evaluate("//*[local-name()='Attribute' and (translate(@Name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='group' or translate(@Name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='groups')]/*[local-name()='AttributeValue']",
					document, XPathConstants.NODESET);
			List<String> groups = new ArrayList<>();

			for (int i = 0; i < groupNodes.getLength(); i++) {
				groups.add(groupNodes.item(i).getTextContent().trim());
			}

			s_logger.info("AD/IdP groups - " + groups);

			ssoAuthData.setGroups(groups);

			// Extract email
			NodeList emailNode = (NodeList) xpath.evaluate("//*[local-name()='Attribute' and (translate(@Name, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')='email')]/*[local-name()='AttributeValue']",
					document, XPathConstants.NODESET);

			// Every non-blank value overwrites the last, so with several email values the last one
			// wins.
			for (int i = 0; i < emailNode.getLength(); i++) {
				if (StringUtil.isValid(emailNode.item(i).getTextContent())) {
					ssoAuthData.setEmail(emailNode.item(i).getTextContent());
				}
			}
			s_logger.info("Email from SAML response - " + ssoAuthData.getEmail());

			// Extract roles
			NodeList roleNodes = (NodeList) xpath.evaluate("//*[local-name()='Attribute' and @Name='roles']/*[local-name()='AttributeValue']",
					document, XPathConstants.NODESET);
			List<String> roles = new ArrayList<>();

			for (int i = 0; i < roleNodes.getLength(); i++) {
				roles.add(roleNodes.item(i).getTextContent().trim());
			}

			s_logger.info("AD/IdP roles - " + roles);

			ssoAuthData.setRoles(roles);

		}
		catch (Exception e) {
			s_logger.error("Failed to parse SAMLResponse - " + ExceptionUtil.getDetails(e));
		}
		return ssoAuthData;
	}

	public static void mapSuperAdminWithExistingTeams(String groupName, User user) {
		SSOAuthUtil.mapSuperAdminWithExistingTeams(groupName, user);
	}

	public static String buildCommonTeamName(String email) {
		if (StringUtil.isValid(email) && email.contains("@")) {
			String[] parts = email.split("@");
			if (parts.length == 2 && parts[1].contains(".")) {
				String domainPart = parts[1];
				String domainWithoutTLD = domainPart.substring(0, domainPart.lastIndexOf('.'));
				return domainWithoutTLD.replace(".", "-") + "-users";
			} else {
				// Returned unchanged when the domain has no dot or the address has more than one
				// "@", as in "user@localhost".
				return email;
			}
		}
		// Reached when no "@" is present: "userexample.com" becomes "userexample-com-users".
		return email.replace(".", "-") + "-users";
	}

	public static void printCurrentTime(String message) {
		// Logs the message with the current wall-clock time for simple timing between calls.
		String currentTime = LocalTime.now().format(FORMATTER);
		s_logger.info(message + ": " +currentTime);
	}
}
