package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.stats.StatsRecorder;
import com.lanrarix.service.stats.StatKey;
import com.lanrarix.service.user.User;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeTypes;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServerInfo;
import com.lanrarix.web.service.init.ServiceProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Some useful utilities for interacting with the REST service
 */
public class RestUtils {
	private static final Logger log = LogManager.getLogger(RestUtils.class);

    // A good length time to penalize "bad" requests.
    // default is 5 seconds
    private static final String loginPenaltyKey = "login.bad.penalty.ms";
    private static final boolean allowInsecure =
                    !WebServerContext.isCloud() || ServiceProperties.getBoolean("services.rest.allowNonSecure", false);

	// we're working with the following HTTP headers
	public static final String HTTP_HEADER_ACCEPT = "accept";
	public static final String HTTP_HEADER_ACCEPT_ENCODING = "accept-encoding";
	public static final String HTTP_HEADER_CONTENT_TYPE = "content-type";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "content-encoding";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "content-length";
	public static final String HTTP_HEADER_USER_AGENT = "user-agent";

	// these headers are inspected and recorded by default
	private static final String[] defaultHeaders = { HTTP_HEADER_ACCEPT, HTTP_HEADER_ACCEPT_ENCODING, HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_CONTENT_ENCODING, HTTP_HEADER_USER_AGENT };
	private static final String extraHeadersProperty = "services.rest.http.headers.extraToCollect";

	private static final HeaderSpec[] headersToCollect = getHttpHeadersToCollect();

	// headers recorded to track admin console traffic.
	public static final String[] HTTP_HEADERS_FOR_ADMIN_FUNCTIONS = {
			"x-forwarded-for",
			"x-lanrarix-console-for",
			"x-lanrarix-console-name"
	};

	public static final String PARAM_RESPONSE_FORMAT = "responseFormat";

	public static final String HEADER_INCOMING_PAYLOAD_TOO_LARGE = "X-Lanrarix-Payload-Oversized";
	public static final String HEADER_INCOMING_PAYLOAD_SIZE = "X-Lanrarix-Payload-Size";
	public static final String HEADER_INCOMING_PAYLOAD_MAX = "X-Lanrarix-Payload-Max";

	public static String sanitize(String v) {
		if (v != null) {
			v = v.trim();
		}
		return v;
	}

	public static boolean isAffirmative(String v) {
		return StringUtilities.isAffirmative(RestUtils.sanitize(v));
	}

	public static boolean isAffirmative(String v, boolean def) {
		return StringUtilities.isAffirmative(RestUtils.sanitize(v), def);
	}

	public static boolean requestRequiresSecuring(HttpServletRequest request) {
		//
		// Outside the cloud, or when "services.rest.allowNonSecure" is set, no request needs securing.
		// Otherwise a request needs securing unless it is already secure.
		//
		return !allowInsecure && !RequestHelper.isSecure(request);
	}

	public static String compressString(String s)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			GZIPOutputStream gzos = new GZIPOutputStream(baos);
			byte[] bits = s.getBytes();
			byte[] buffer = new byte[4096];
			FileUtilities.streamOut(new ByteArrayInputStream(bits), gzos, buffer);
			gzos.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not compress String:" + e.getMessage());
		}
		
		return Base64Helper.toBase64(baos.toByteArray());
	}
	public static String decompressString(String data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(Base64Helper.toBytes(data)));
			byte[] buffer = new byte[4096];
			FileUtilities.streamOut(gzis, baos, buffer);
			gzis.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Could not decompress String:" + e.getMessage());
		}
		return new String(baos.toByteArray());
	}

	public static boolean htmlResponseRequested(MultivaluedMap<String, String> paramsAsMap)
	{
		boolean html = false;
		if (paramsAsMap != null)
		{
			List<String> values = paramsAsMap.get(PARAM_RESPONSE_FORMAT);
			if (values != null)
			{
				Iterator<String> it = values.iterator();
				while (it.hasNext())
				{
					String v = it.next();
					if ("text/html".equals(v))
					{
						html = true;
						  break;
					}
				}
			}
		}
		return html;
	}

	public static void dumpRequest(HttpServletRequest request) {
		System.out.println("HttpServletRequest:");
		System.out.println("Params:");
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			System.out.println(" " + name + ":[" + request.getParameter(name) + "]");
		}
	}

	public static void dumpMultValueMap(MultivaluedMap<String, String> params) {
		System.out.println("PARAMS:");
		Set<Map.Entry<String, List<String>>> set = params.entrySet();
		for (Map.Entry<String, List<String>> entry : set) {
			StringBuilder sb = new StringBuilder();
			for (String v : entry.getValue()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(v);
			}
			System.out.println(entry.getKey() + ":" + sb.toString());
		}
	}

	/**
	 * Tries to pull the value of a specific field from a JSON object without performing an entire parse of the message.
	 * This is intended for performance reasons where the content is large but we simply need to identify and act on
	 * part of the incoming data.
	 * This is tool has the caveat that field names are required to be enclosed in double quotes, and that the value is
	 * the next string enclosed in double quotes after the field name
	 * i.e. "fieldname", "value" and not 'fieldname', "value" or "fieldname", 'value'
	 * This method does not check that parameters look to be JSON at all.
	 * There needs to be a value enclosed in double quotes following the first field name found
	 * that matches the fieldName requested. Note that any subsequent quoted value is ignored
	 * If not found, null is returned and should not be considered an error
	 *
	 * @param body
	 * @param fieldName
	 * @return the value, otherwise null
	 */
	public static String attemptToExtractFieldFromJson(String body, String fieldName)
	{
		if (body != null)
		{
			String toFind = "\"" + fieldName + "\"";
			int fieldNameIndex = body.indexOf(toFind);
			// The length guard needs at least two characters after the quoted name; a name at the
			// very end of the body yields null rather than an out-of-range search.
			if (fieldNameIndex != -1 && (fieldNameIndex + toFind.length() < body.length() - 1))
			{
				// The search starts one past the closing quote of the name, so for "name":"v" the
				// colon is skipped and fieldNameValueStartMarkerIndex lands on the opening quote of "v".
				int fieldNameValueStartMarkerIndex = body.indexOf('"', fieldNameIndex + 1 + toFind.length());
				// An opening quote as the last character cannot begin a value, so it is treated as
				// not found.
				if (fieldNameValueStartMarkerIndex != -1 && (fieldNameValueStartMarkerIndex < body.length() - 1))
				{
					int fieldNameValueEndMarkerIndex = body.indexOf('"', fieldNameValueStartMarkerIndex + 1);
					if (fieldNameValueEndMarkerIndex != -1)
					{
						// The value is taken verbatim: escape sequences are not decoded and an
						// escaped quote inside the value ends it early.
						return body.substring(fieldNameValueStartMarkerIndex + 1, fieldNameValueEndMarkerIndex); // found it!
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries to pull the value of a specific field from an XML object. There are two scenarios. The first is when the
	 * tag or field name contains an attribute or property with the value: e.g. <node fieldName="Value">
	 * The second is when the value is provided as a tag surrounding the desired value. e.g. <fieldName>Value</fieldName>
	 * 
	 * Note this is not sensitive to the standards of XML/HTML processing/validation rules. No attempt is made to enforce
	 * the standards in any way.
	 * Once the field name is found, the next double-quoted string after it is returned if there is one.
	 * Otherwise the value is assumed to be preceded by the next greater than, (i.e. '>'),
	 * and followed by a less than (i.e. '<')
	 * 
	 * If not found, null is returned and should not be considered an error
	 *
	 * @param body
	 * @param fieldName
	 * @return the value, otherwise null
	 */
	public static String attemptToExtractFieldFromXML(String body, String fieldName)
	{
		if (body != null)
		{
			String toFind = fieldName;
			int fieldNameIndex = body.indexOf(toFind);
			// The field name is matched anywhere, with no tag or attribute boundary check, so it
			// also matches inside longer names or inside text.
			if (fieldNameIndex != -1 && (fieldNameIndex + toFind.length() < body.length() - 1))
			{
				// The quoted form is tried first, but only for a quote inside the field's own tag,
				// before its '>', so a later element's attribute does not win over a tag value.
				int fieldNameValueStartMarkerIndex = body.indexOf('"', fieldNameIndex + 1 + toFind.length());
				int tagEndIndex = body.indexOf('>', fieldNameIndex + toFind.length());
				if (fieldNameValueStartMarkerIndex != -1 && (fieldNameValueStartMarkerIndex < body.length() - 1) && (tagEndIndex == -1 || fieldNameValueStartMarkerIndex < tagEndIndex))
				{
					int fieldNameValueEndMarkerIndex = body.indexOf('"', fieldNameValueStartMarkerIndex + 1);
					if (fieldNameValueEndMarkerIndex != -1)
					{
						return body.substring(fieldNameValueStartMarkerIndex + 1, fieldNameValueEndMarkerIndex); // found it!
					}
				}
				// it's not contained in an attribute
				// Computed before tagEndIndex is checked; if tagEndIndex is -1 this searches from 0, but the
				// result is then ignored by the guard below.
				int tagValueEndIndex = body.indexOf('<', tagEndIndex + 1);
				if (tagEndIndex != -1 && (tagEndIndex < body.length() - 1))
				{
					if (tagValueEndIndex != -1)
					{
						// For <fieldName>Value</fieldName> this yields "Value"; for an empty
						// element it yields the empty string.
						return body.substring(tagEndIndex + 1, tagValueEndIndex); // found it!
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries to pull the value of a specific field from a plain text string that looks to encode a set of arguments as
	 * would be found within the query string of a URL. 
	 * 
	 * This is tool has the caveat that the fieldname is followed immediately by an '=' sign
	 * i.e.
	 * |	fieldName=Value&anotherField=ignoreThis
	 * 
	 * Note this is not sensitive to the standards of the HTTP or REST POST or GET processing/validation rules. 
	 * No attempt is made to enforce the standards in any way. There needs to be an `=` immediately following 
	 * the field name to qualify the start of the field's value.
	 * The value is terminated by the character '&', or failing that by '?'. A value with neither
	 * following it is not found.
	 * If not found, null is returned and should not be considered an error
	 *
	 * @param body
	 * @param fieldName
	 * @return the value, otherwise null
	 */
	public static String attemptToExtractFieldFromText(String body, String fieldName)
	{
		// http://127.0.0.1:29999/services/rest/latest/convert?blobToConvert=1&oneMore=2
		if (body != null)
		{
			String toFind = fieldName + "=";
			int start = body.indexOf(toFind);
			// As with the other extractors, a name too close to the end of the body returns null.
			if (start != -1 && (start + toFind.length() < body.length() - 1))
			{
				int begin = start + toFind.length();
				// The value runs up to the next '&'; e.g. "a=1&b=2&c=3" gives "1".
				int end = body.indexOf('&', begin);
				// '?' is only used when no '&' follows the value.
				if (end == -1) end = body.indexOf('?', begin);
				// A terminator that is the last character of the body is rejected, so "a=xyz&"
				// returns null.
				if (end != -1 && (end < body.length() - 1))
				{
					return body.substring(begin, end);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the field in either style of JSON or XML, trying JSON first.
	 */
	public static String attemptToExtractFieldFromJsonOrXML(String body, String fieldName)
	{
		String outcome = attemptToExtractFieldFromJson(body, fieldName);
		// An empty JSON result counts as not found, so a field present with an empty quoted value
		// still falls through to the XML form.
		if (StringUtilities.isEmpty(outcome))
		{
			outcome = attemptToExtractFieldFromXML(body, fieldName);
		}
		return outcome;
	}

	/**
	 * Finds the field as TEXT, JSON or XML, in that order.
	 */
	public static String attemptToExtractFieldFromTextJsonOrXML(String body, String fieldName)
	{
		String outcome = attemptToExtractFieldFromText(body, fieldName);
		// An empty text result also falls through to the JSON and XML forms.
		if (StringUtilities.isEmpty(outcome))
		{
			outcome = attemptToExtractFieldFromJsonOrXML(body, fieldName);
		}
		return outcome;
	}

	/**
	 * Collects the first value of each field. If the incoming FormDataMultiPart is null or has no fields,
	 * the constructed MultivaluedMap will be empty.
	 */
	public static MultivaluedMap<String, String> extractParams(FormDataMultiPart formDataMultiPart)
	{
		MultivaluedMap<String, String> result = new MultivaluedHashMap<String, String>();
		if (formDataMultiPart != null) 
		{ 
			Map<String, List<FormDataBodyPart>> fields = formDataMultiPart.getFields();
			// Each key gets exactly one entry in the result, possibly null, so callers can test
			// key presence separately from value.
			if (fields != null && fields.entrySet() != null)
			{
				Set<Map.Entry<String, List<FormDataBodyPart>>> set = fields.entrySet();
				for (Map.Entry<String, List<FormDataBodyPart>> element : set)
				{
					String key = element.getKey();
					String theValue = null;
					if (element.getValue() != null)
					{
						// An empty part list for a key would throw here; only a null list is
						// guarded.
						if (element.getValue().get(0) != null)
						{
							theValue = element.getValue().get(0).getValue();
						}
					}
					result.add(key, theValue);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty list, when there are no parts, or, with includeNulls false, when
	 * every value is blank, because that result goes through stripBlanks.
	 */
	public static List<String> extractParamValues(List<FormDataBodyPart> bodyParts, boolean includeNulls) {
		if (bodyParts == null || bodyParts.isEmpty()) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (FormDataBodyPart bodyPart : bodyParts) {
			// With includeNulls true, blank values are kept and returned as they are.
			if (bodyPart == null || !includeNulls && StringUtilities.isEmpty(bodyPart.getValue())) {
				continue;
			}
			values.add(bodyPart.getValue());
		}
		return includeNulls ? values : stripBlanks(values);
	}

	/**
	 * Returns null rather than an empty list when the input is null or holds only blank strings;
	 * the input list is never modified.
	 */
	public static List<String> stripBlanks(List<String> values) {
		// copies to a new list
		List<String> cleaned = null;
		if (values != null) {
				for (String v : values) {
					if (!StringUtilities.isEmpty(v)) {
						if (cleaned == null) {
							cleaned = new ArrayList<String>();
						}
						cleaned.add(v);
					}
				}
			}
		return cleaned;
	}

	/**
	 * Extract a Long value from a Header
	 */
	public static Long getLongFromHeader(HttpHeaders headers, String headerName) {
		// A missing or non-numeric header gives null; only the first header value is parsed.
		Long val = null;
		if (headers != null) {
			List<String> httpHeaders = headers.getRequestHeader(headerName);
			if (httpHeaders != null && httpHeaders.size() > 0) {
				String longString = httpHeaders.get(0);
				try {
					val = Long.valueOf(longString);
				} catch (NumberFormatException e) {
					log.warn("Unable to get long value from header for [" + headerName + "]", e);
				}
			}
		}
		return val;
	}

	/**
	 * Get String value from Header part unless the input value is not null/not blank - then return
	 * the String value.
	 */
	public static String headerValue(String headerName, String inValue, HttpHeaders headers) {
		// A non-blank inValue overrides the header; with no headers or no value the result is the
		// empty string, never null.
		if (!StringUtilities.isEmpty(inValue)) {
			return inValue;
		}
		if (headers == null) {
			return "";
		}
		String val = "";
		List<String> httpHeaders = headers.getRequestHeader(headerName);
		if (httpHeaders != null && httpHeaders.size() >= 1) {
			val = httpHeaders.get(0);
		}
		return val;
	}

	public static void recordPayloadStats(AccountEnvironment accountEnvironment, AccountEnvironmentError.ApplicationArea applicationArea, HttpHeaders headers) {
		// Payload statistics are recorded before the header statistics for the same endpoint.
		PayloadStats.record(accountEnvironment, applicationArea, headers);

		StatKey endpointStatKey = StatKey.of(StatKey.ENDPOINT, applicationArea.name());
		recordAgentAndEncodingStats(accountEnvironment, endpointStatKey, headers);
	}

	// endpoint based record
	public static void recordAdminFunctionStats(AccountEnvironment accountEnvironment, AccountEnvironmentError.ApplicationArea applicationArea, HttpHeaders headers) {
		StatKey endpointStatKey = StatKey.of(StatKey.ENDPOINT, applicationArea.name());
		recordAdminFunctionStats(accountEnvironment, endpointStatKey, headers);
	}

	public static void recordAdminFunctionStats(AccountEnvironment accountEnvironment, StatKey endpointStatKey, HttpHeaders headers) {

		for (String header : HTTP_HEADERS_FOR_ADMIN_FUNCTIONS) {
			// headers is not null-checked here, unlike in headerValue.
			List<String> values = headers.getRequestHeader(header);
			if (values == null || values.isEmpty()) {
				continue;
			}
			// atm, pool them all together.
			String val = StringUtilities.listToString(values, ",");
			if (!StringUtilities.isEmpty(val)) {
				String theValue = header + "=" + val;
				log.info("admin headers [" + theValue + "]");
				// Each distinct header value forms its own stat key under the endpoint key,
				// counting one per request.
				StatsRecorder.record(accountEnvironment, StatKey.of(endpointStatKey, theValue), 1l);
			}
		}
	}

	// Logs the collected request headers and records a stat for each one not marked logOnly.
	public static void recordAgentAndEncodingStats(AccountEnvironment accountEnvironment, StatKey endpointStatKey, HttpHeaders headers) {
		StringBuilder sb = new StringBuilder();
		sb.append("request headers for account env ");
		// accountEnvironment and headers must be non-null; both are dereferenced without checks.
		sb.append(accountEnvironment.getId());
		sb.append(" [");

		// recordStats
		for (HeaderSpec spec : headersToCollect) {
			List<String> values = headers.getRequestHeader(spec.headerName);
			if (values == null || values.isEmpty()) {
				continue;
			}
			// atm, pool them all together.
			String val = StringUtilities.listToString(values, ",");
			if (!StringUtilities.isEmpty(val)) {
				String theValue = spec.headerName + "=" + val;
				if (RestUtils.HTTP_HEADER_CONTENT_TYPE.equals(spec.headerName)) {
					// content-type=multipart/form-data; boundary=ZOxX4lBi6nZ3vuHn-m7tkpH96QOH017dWn
					int ind = theValue.toLowerCase().indexOf("multipart/form-data");
					if (ind != -1) {
						theValue = spec.headerName + "=multipart/form-data";
					}
					
				}
				sb.append(theValue).append('\n');
				// logOnly headers still appear in the log line above but add no statistic.
				if (!spec.logOnly) {
					StatsRecorder.record(accountEnvironment, StatKey.of(endpointStatKey, theValue), 1l);
				}
			}
		}
		sb.append(']');
		log.info(sb.toString());
	}

	/**
	 * Get the User-Agent from the headers.
	 */
	public static String getUserAgentHeader(HttpHeaders headers) {
		List<String> values = headers.getRequestHeader(RestUtils.HTTP_HEADER_USER_AGENT);
		if (values == null || values.isEmpty()) {
			return null;
		}
		// atm, pool them all together.
		String userAgentHeader = StringUtilities.listToString(values, ",");
		if (!StringUtilities.isEmpty(userAgentHeader)) {
			return userAgentHeader;
		}
		return null;

	}

	/**
	 * Runs once during class initialisation; default headers come first, then any from the
	 * property, split on ';'.
	 */
	private static HeaderSpec[] getHttpHeadersToCollect() {
		List<HeaderSpec> list = new ArrayList<HeaderSpec>();
		for (String header : defaultHeaders) {
			list.add(new HeaderSpec(header));
		}
		String[] extraHeaderSpecs = ServiceProperties.getStringSplit(extraHeadersProperty, ";");
		if (extraHeaderSpecs != null) {
			for (String specString : extraHeaderSpecs) {
				list.add(new HeaderSpec(specString));
			}
		}
		HeaderSpec[] specs = new HeaderSpec[list.size()];
		list.toArray(specs);
		return specs;
	}

	/**
	 * Describes an HTTP request header whose values are collected as statistics, or only logged.
	 */
	static class HeaderSpec {
		final String headerName;
		final boolean logOnly;

		/**
		 * @param headerSpec
		 *            in form: <header-name> {&logOnly}
		 */
		HeaderSpec(String headerSpec) {
			// A spec such as "x-trace&logOnly" gives header name "x-trace" with logOnly set; text
			// after the first '&' is only scanned for the tag.
			String[] parts = headerSpec.split("&");
			this.headerName = parts[0];
			// look for the 'logOnly' tag - indicates do not record
			boolean tempLogOnly = false;
			for (int i = 1; i < parts.length; i++) {
				// Each segment is used as a regular expression matched against "logOnly", so a
				// segment such as "log.*" also sets the flag.
				if ("logOnly".matches(parts[i])) {
					tempLogOnly = true;
					break;
				}
			}
			this.logOnly = tempLogOnly;
		}
	}

	public static void timePenalty() {
		try {
			// Blocks the calling request thread, five seconds unless the property overrides it.
			Thread.sleep(ServiceProperties.getLong(loginPenaltyKey, 5000/* 5 secs */));
		} catch (InterruptedException e) {
			// The interrupt is logged and the penalty ends early; the thread's interrupt status is
			// restored for the caller.
			log.error("Awoken during sleep",e);
			Thread.currentThread().interrupt();
		}
	}

	public static String stripDirectoryFromPath(String rawPath, boolean stripped)
	{
		return stripped ? StringUtilities.stripDirectoryFromPath(rawPath) : rawPath;
	}
	
	public static String getPublicUrl(HttpServletRequest request, String localUrl) {
		
		StringBuilder urlBldr = new StringBuilder();
		urlBldr.append(request.getContextPath());
		// Inserts a slash only when localUrl lacks one; a context path ending in '/' is not
		// checked here.
		if (!localUrl.startsWith("/")) {
			urlBldr.append('/');
		}
		urlBldr.append(localUrl);
		
		return RequestHelper.toPublicUrl(request, urlBldr.toString());
	}

	public static String getLocalUrl(HttpServletRequest request, String localUrl) {
		return getPrivateUrl(request, localUrl, null);
	}
	
	public static String getPrivateUrl(HttpServletRequest request, String localUrl, String fqdn) {
		int svrPort = request.getLocalPort();
		StringBuilder wholeServer = new StringBuilder(); // do we need "/" or not?
		// No slash is added when either side already supplies one, so joining "/ctx/" and "/x"
		// gives a doubled slash.
		boolean needsSlash = !request.getContextPath().endsWith("/") && !localUrl.startsWith("/");
		// fqdn, when non-blank, replaces the server's local name in the URL.
		wholeServer.append(request.getScheme()).append("://").append(StringUtilities.isEmpty(fqdn) ? request.getLocalName() : fqdn)
				.append((svrPort == 80 || svrPort == 443) ? "" : ":" + String.valueOf(svrPort))
				.append(request.getContextPath())
				.append(needsSlash ? "/" : "")
				.append(localUrl);
		return wholeServer.toString();

	}

	public static String getContentTypeWithOctetDefault(String type) {
		String contentType = MimeTypes.getByName(type);
		if (contentType == null) 
		{
			contentType = "application/octet-stream";
		}
		return contentType;
	}

	public static boolean permitted(HttpServletRequest httpServletRequest) {
		// Requires an existing session lookup; getSession() creates one when the request has none.
		return WebServerContext.isLanrarixAdmin((User)httpServletRequest.getSession().getAttribute("adminUser"));
	}


	public static String validateDestinationUrl(String value) {
		String errorMessage = null;
		// Null or blank input yields null, which means no error, the same as a valid URL.
		if(!StringUtilities.isEmpty(value)) {
			try {
				URI destinationUrl = new URI(value);
				// Scheme comparison is case-sensitive, so "HTTPS" is rejected.
				if(!"https".equals(destinationUrl.getScheme()) && !"http".equals(destinationUrl.getScheme())) {
					errorMessage = "only http/https allowed";
				} else {
					if(!ServerInfo.isLocalDev()) {
						// Outside local dev the host must end with the domain suffix including the
						// leading dot, so the bare domain itself is rejected.
						if(destinationUrl.getHost() == null || !destinationUrl.getHost().endsWith(".render-service.example")) {
							errorMessage = "not directed to *.render-service.example";
						}
					} else {
						// In local dev only the exact hosts "localhost" and "cloud" pass.
						if(!"localhost".equals(destinationUrl.getHost()) && !"cloud".equals(destinationUrl.getHost())) {
							errorMessage = "local dev environment not recognized";
						}
					}
				}
			} catch (URISyntaxException e) {
				errorMessage = "bad format";
			}
		}
		return errorMessage;
	}

	public static String getConsoleBaseUrl() {
		String baseUrl;
		if(ServerInfo.isLocalDev()) {
			baseUrl = "http://localhost:5173/";
		} else {
			String server = ServerInfo.getEnvironmentName();
			// production has no environment name in the host
			if("prod".equals(server)) {
				server = null;
			}
			// For environment "test" this gives the console host with "test." before the shared
			// domain; production and an empty name give no prefix.
			baseUrl = "https://console."+(StringUtilities.isEmpty(server) ? "" : server+".")+"dws4.render-service.example/";
		}
		return baseUrl;
	}

}
