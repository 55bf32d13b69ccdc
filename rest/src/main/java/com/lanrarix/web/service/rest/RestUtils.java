/*
 * Static helpers for REST request handling: trimming and reading yes/no flags, a gzip-plus-Base64
 * string codec, loose field extraction from request bodies, multipart form conversion, header
 * lookups, header statistics recording, and building URLs from the servlet request. The class
 * keeps no mutable state; its shared values are static finals computed once, at class load, from
 * WebServerContext and ServiceProperties. The text-extraction helpers chain: the text form is
 * tried first, then JSON, then XML, each fallback used only when the previous result is empty. The
 * header-recording methods read the header list built at startup and pass each non-empty header
 * value to the statistics calls.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.service.C.L;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeTypes;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceProperties;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

public class RestUtils {

  private static final Logger LOG                                 = LogManager.getLogger(RestUtils.class);

  /**
   * True when not running in the cloud, or when the property explicitly allows it; because it is
   * read only once at class load, changing the property later has no effect on this value.
   */
  private static final boolean allowInsecure                      =                             
      !WebServerContext.isCloud() || ServiceProperties.getBoolean("services.rest.allowNonSecure", false);

  public static final String HTTP_HEADER_ACCEPT                   = "accept";

  public static final String HTTP_HEADER_ACCEPT_ENCODING          = "accept-encoding";

  public static final String HTTP_HEADER_CONTENT_TYPE             = "content-type";

  public static final String HTTP_HEADER_CONTENT_ENCODING         = "content-encoding";

  public static final String HTTP_HEADER_CONTENT_LENGTH           = "content-length";

  public static final String HTTP_HEADER_USER_AGENT               = "user-agent";

  private static final String[] DEFAULT_HEADERS_TO_COLLECT        = { 
    HTTP_HEADER_ACCEPT, HTTP_HEADER_ACCEPT_ENCODING,
    HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_CONTENT_ENCODING, 
    HTTP_HEADER_USER_AGENT};

  private static final String EXTRA_HEADERS_PROPERTY              = "services.rest.http.headers.extraToCollect";

  /**
   * Must stay declared after DEFAULT_HEADERS_TO_COLLECT, because static fields initialize in
   * textual order and the builder reads that array; declared earlier, it would see null.
   */
  private static final HeaderToCollect[] HEADERS_TO_COLLECT       = getHttpHeadersToCollect();

  public static final String[] HTTP_HEADERS_FOR_ADMIN_FUNCTIONS   = {
    "x-forwarded-for", "x-lanrarix-console-for", "x-lanrarix-console-name" };

  public static final String PARAM_RESPONSE_FORMAT                = "responseFormat";

  public static final String HEADER_INCOMING_PAYLOAD_TOO_LARGE   
  = "X-Lanrarix-Payload-Oversized";

  public static final String HEADER_INCOMING_PAYLOAD_SIZE   
  = "X-Lanrarix-Payload-Size";

  public static final String HEADER_INCOMING_PAYLOAD_MAX   
  = "X-Lanrarix-Payload-Max";

  /**
   * Trims surrounding whitespace; null passes through as null so callers can still tell an absent
   * value from an empty one.
   */
  public static String sanitize(String s) {
    if (s != null) {
      s = s.trim();
    }
    return s;
  }

  public static boolean isAffirmative(String s) {
    return StringUtilities.isAffirmative(sanitize(s));
  }

  public static boolean isAffirmative(String s, boolean defaultVal) {
    return StringUtilities.isAffirmative(sanitize(s), defaultVal);
  }

  public static boolean requestRequiresSecuring(HttpServletRequest req) {
    // Securing is needed only when insecure access is disallowed and G.A(req) returns false.
    return !allowInsecure && !G.A(req);
  }

  public static String compressString(String input) {
    ByteArrayOutputStream compressed  = new ByteArrayOutputStream();

    try {
      GZIPOutputStream zipStream      = new GZIPOutputStream(compressed);
      byte[] buffer                   = new byte[4096];
      byte[] bytes                    = input.getBytes();
      ByteArrayInputStream in         = new ByteArrayInputStream(bytes);

      // Transfer the string's bytes into the GZIP stream
      FileUtilities.streamOut(in, zipStream, buffer);
      // Closing the gzip stream writes its trailer into the byte buffer, so it must happen before
      // toByteArray or the output would be truncated.
      zipStream.close();

    } catch (IOException e) {
      // just a byte array stream so this should never happen
      throw new IllegalStateException("Could not compress String:" + e.getMessage()); 
    }
    // The result is Base64 text, e.g. for storing the compressed bytes where only strings fit;
    // decompressString reverses it, and both use the platform default charset for the string/byte
    // conversion.
    return Base64Helper.toBase64(compressed.toByteArray());
  }

  public static String decompressString(String input){
    byte[] data = Base64Helper.toBytes(input);
    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    try {
      GZIPInputStream zipStream        = new GZIPInputStream(
          new ByteArrayInputStream(data));
      byte[] buffer                    = new byte[4096];
      FileUtilities.streamOut(zipStream, decompressed, buffer);

      zipStream.close();

    } catch (IOException e) {
      // A gzip format error surfaces as an IOException and is rethrown unchecked, so callers do
      // not need a throws clause.
      throw new IllegalStateException("Could not decompress String:" + e.getMessage()); 
    }
    return new String(decompressed.toByteArray());

  }

  public static boolean htmlResponseRequested(
      MultivaluedMap<String, String> queryParams) {
    boolean htmlResponseRequested      = false;
    if (queryParams != null) {
      List<String> mimeTypes = queryParams.get(PARAM_RESPONSE_FORMAT);
      if (mimeTypes != null) {
        for (String mimeType : mimeTypes) {
          // The match is exact and case-sensitive, and any one of the responseFormat values being
          // text/html is enough.
          if ("text/html".equals(mimeType)) {
            htmlResponseRequested      = true;
            break;
          }
        }
      }
    }
    return htmlResponseRequested;
  }

  public static void dumpRequest(HttpServletRequest req) {
    System.out.println("HttpServletRequest:");
    System.out.println("Params:");
    Enumeration<String> paramNames     = req.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String name = paramNames.nextElement();
      // getParameter yields only the first value of a multi-valued parameter, so extra values are
      // not printed.
      System.out.println(" " + name + ":[" + req.getParameter(name) + "]");
    }
  }

  public static void dumpMultValueMap(MultivaluedMap<String, String> params) {
    System.out.println("PARAMS:");
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      StringBuilder sb                       = new StringBuilder();
      for (String value : entry.getValue()) {
        if (sb.length() > 0) {
          sb.append(             ',');
        }
        sb.append(          value);
      }
      System.out.println(entry.getKey() + ":" + sb.toString());
    }
  }

  /**
   * Returns the text between the first two double quotes found after the quoted key, or null. For
   * {"name":"bob"} and "name", the key is found at 1 with length 6, the quote search starts at 8
   * and finds 8, the closing quote is at 12, and substring(9, 12) gives bob.
   */
  public static String attemptToExtractFieldFromJson(String body, String fieldName) {
    String param = null;

    if (body != null) {
      String key = "\"" + fieldName + "\"";
      int fieldNameIndex = body.indexOf(key);
      if (fieldNameIndex != -1 && 
          ((fieldNameIndex + key.length()) < (body.length() - 1))                       ) {
        // The +1 steps over one character after the key, typically the colon, before searching for
        // the opening quote.
        int fieldNameValueStartMarkerIndex = body.indexOf('"', fieldNameIndex + 1 + key.length());
        if (fieldNameValueStartMarkerIndex != -1                              &&
            fieldNameValueStartMarkerIndex < (body.length() - 1)                        ) {
          int fieldNameValueEndMarkerIndex = body.indexOf('"', fieldNameValueStartMarkerIndex + 1);
          if (fieldNameValueEndMarkerIndex != -1) {
            param = body.substring(fieldNameValueStartMarkerIndex + 1, fieldNameValueEndMarkerIndex);
          }
        }
      }
    }

    return param;
  }

  /**
   * Same quote scan as the JSON variant, but the key is the bare name, so it fits an attribute.
   * For <u name="bob"/>, "name" is found at 3, the search from 8 finds the quote at 8 and the next
   * at 12, giving bob.
   */
  public static String attemptToExtractFieldFromXML(String body, String fieldName) {
    String param = null;

    if (body != null) {
      String key = fieldName;
      int fieldNameIndex = body.indexOf(key);
      if (fieldNameIndex != -1 && 
          ((fieldNameIndex + key.length()) < (body.length() - 1))                       ) {
        int fieldNameValueStartMarkerIndex = body.indexOf('"', fieldNameIndex + 1 + key.length());
        if (fieldNameValueStartMarkerIndex != -1                              &&
            fieldNameValueStartMarkerIndex < (body.length() - 1)                        ) {
          int fieldNameValueEndMarkerIndex = body.indexOf('"', fieldNameValueStartMarkerIndex + 1);
          if (fieldNameValueEndMarkerIndex != -1) {
            param = body.substring(fieldNameValueStartMarkerIndex + 1, fieldNameValueEndMarkerIndex);
          }
        }
      }
    }

    return param;
  }

  /**
   * Reads a name=value pair from query-string-like text. For a=1&b=2 and "a", the value starts at
   * 2 and ends at the & at 3, giving 1. For "b", the check 4 + 2 < 6 fails, so a value at the very
   * end of the body with no terminator returns null.
   */
  public static String attemptToExtractFieldFromText(String body, String fieldName) {
    String param                            = null;

    if (body != null) {
      int fieldNameIndex                    = -1;
      String key                            = fieldName + "=";
      fieldNameIndex                        = body.indexOf(key);
      if (fieldNameIndex                   != -1 && 
        ((fieldNameIndex + key.length())    < (body.length() - 1))                       ) {
          int valueStartIndex              = fieldNameIndex + key.length();
          int fieldNameValueEndMarkerIndex = body.indexOf('&', valueStartIndex);
          if (fieldNameValueEndMarkerIndex == -1) {
            // '?' is used as a terminator only when no '&' follows the value.
            fieldNameValueEndMarkerIndex   = body.indexOf('?', valueStartIndex);
          }
          if (fieldNameValueEndMarkerIndex != -1 && 
              fieldNameValueEndMarkerIndex < (body.length() - 1)                            ) {
            param = body.substring(valueStartIndex, 
                                   fieldNameValueEndMarkerIndex);
          }
        }
    }

    return param;
  }

  /**
   * JSON is tried first; the XML scan runs only when the JSON result is null or empty.
   */
  public static String attemptToExtractFieldFromJsonOrXML(String body, String fieldName) {
    String param                            = attemptToExtractFieldFromJson(body, fieldName);
    if (StringUtilities.isEmpty(param)) {
      param                                 = attemptToExtractFieldFromXML (body, fieldName);
    }
    return param;
  }

  /**
   * Widest fallback chain: text form, then JSON, then XML, each step used only when the previous
   * result is empty.
   */
  public static String attemptToExtractFieldFromTextJsonOrXML(String body, String fieldName) {
    String param                            = attemptToExtractFieldFromText(body, fieldName);
    if (StringUtilities.isEmpty(param)) {
      param                                 = attemptToExtractFieldFromJsonOrXML(body, fieldName);
    }
    return param;
  }

  /**
   * <p>Converts the fields of a multi-part form into a MultivaluedMap
   * holding the first value of each field.</p>
   *
   * @param multipart the multi part form, null will render an empty
   * MultivaluedMap
   */
  public static MultivaluedMap<String, String> extractParams(FormDataMultiPart multipart) {
    Form params = new Form();

    if (multipart != null) {
      Map<String, List<FormDataBodyPart>> bodyParts = multipart.getFields();
      if (bodyParts != null && bodyParts.entrySet() != null) {
        for (Map.Entry<String, List<FormDataBodyPart>> entry : bodyParts.entrySet()) {
          String fieldName        = entry.getKey();
          String field            = null;

          // Only the first body part of each field is read; a null part list yields a null value,
          // but the field name is still added.
          if (entry.getValue() != null && entry.getValue().get(0) != null) {
              field = entry.getValue().get(0).getValue();
          }
          params.add(fieldName, field);
        }
      }
    }

    return params;
  }

  /**
   * Returns null for null or empty input; with keepBlanks false, blank values are dropped in the
   * loop, and stripBlanks then turns an all-blank result into null instead of an empty list.
   */
  public static List<String> extractParamValues(List<FormDataBodyPart> params, 
                                                boolean keepBlanks) {
    List<String> paramValues = null;

    if (params != null && !params.isEmpty()) {
      //conversion to raw strings
      List<String> paramList = new ArrayList<String>();
      for (FormDataBodyPart param : params) {
        if (param != null) {
          if (keepBlanks || !StringUtilities.isEmpty(param.getValue())) {
            paramList.add(param.getValue());
          }
        }
      }

      //strip any blank strings (eg: from empty fields in a form) unless blanks are kept
      paramValues = keepBlanks ? paramList : stripBlanks(paramList);
    }

    return paramValues;
  }

  /**
   * The result list is created lazily, so the method returns null, not an empty list, when the
   * input is null or holds no non-empty entries.
   */
  public static List<String> stripBlanks(List<String> paramList) {
    List<String> result = null;

    if (paramList != null) {
      for (String param: paramList) {
        if (!StringUtilities.isEmpty(param)) {
          if (result == null) {
            result = new ArrayList<String>();
          }
          result.add(param);
        }
      }
    }

    return result;
  }

  /**
   * Only the first header value is parsed; a missing header gives null, and an unparsable one is
   * logged as a warning and also gives null.
   */
  public static Long getLongFromHeader(HttpHeaders hh, String headerName) {
    Long headerAsLong               = null;
    if (hh != null) {
      List<String> headerValues = hh.getRequestHeader(headerName);
      if (headerValues != null && headerValues.size() > 0) {
        String headerAsString       = headerValues.get(0);
        try {
          headerAsLong              = Long.valueOf(headerAsString);
        }
        catch (NumberFormatException e) {
          LOG.warn("Unable to get long value from header for [" + headerName + "]", e);
        }

      }
    }

    return headerAsLong;
  }

  /**
   * An explicitly supplied non-empty value wins over the header; when neither is present, the
   * empty string is returned, never null.
   */
  public static String headerValue(String name, String value, HttpHeaders hh) {
    if (!StringUtilities.isEmpty(value)) {
      return value;
    }
    else if (hh == null) {
      return "";
    }
    else {
      List<String> headerValues     = hh.getRequestHeader(name);
      if (headerValues == null || headerValues.size() < 1) { 
        return "";
      }
      else {
        return headerValues.get(0);
      }
    }
  }

  public static void recordPayloadStats(long userId, com.lanrarix.service.user.A.B._A type, HttpHeaders hh) {
    H.A(userId, type, hh);
    // Besides calling H.A, logs and records the collected request headers under a stat derived
    // from L.Ð and the payload type's name.
    recordAgentAndEncodingStats(userId, L.A(L.Ð, type.name()), hh);
  }

  public static void recordAdminFunctionStats(long userId, 
           com.lanrarix.service.user.A.B._A type, HttpHeaders hh) {
    recordAdminFunctionStats(userId, L.A(L.Ð, type.name()), hh);
  }

  public static void recordAdminFunctionStats(long userId, 
           L stat, HttpHeaders hh) {
    // hh is dereferenced without a null check, so callers must pass real headers. Each admin
    // header present produces one log line and one call to G.D with the stat extended by
    // name=values and a count of 1L.
    for (String headerName: HTTP_HEADERS_FOR_ADMIN_FUNCTIONS) {
      List<String> headers                    = hh.getRequestHeader(headerName);
      if (headers != null && !headers.isEmpty()) {
        String headerValues     = StringUtilities.listToString(headers, ",");
        if (!StringUtilities.isEmpty(headerValues)) {
          String headerLogVal = headerName + "=" + headerValues; 
          LOG.info("admin headers [" + headerLogVal + "]");
          com.lanrarix.service.C.G.D(userId, L.A(stat, headerLogVal), 1L);
        }
      }
    }
  }

  /**
   * Builds one log entry listing every collected header with newline separators, and records stats
   * only for headers not marked logOnly.
   */
  public static void recordAgentAndEncodingStats(long userId, 
           L stat, HttpHeaders hh) {
    StringBuilder log = new StringBuilder();
    log.append("request headers for user ");
    log.append(userId);
    log.append(" [");

    for (HeaderToCollect headerToCollect : HEADERS_TO_COLLECT) {
      List<String> headers                    = hh.getRequestHeader(headerToCollect.name);
      if (headers != null && !headers.isEmpty()) {
        String headerValues     = StringUtilities.listToString(headers, ",");
        if (!StringUtilities.isEmpty(headerValues)) {
          String headerLogVal = headerToCollect.name + "=" + headerValues; 
          //aggregate mixtures of multipart-form data
          if (HTTP_HEADER_CONTENT_TYPE.
              equals(headerToCollect.name) && 
              headerLogVal.toLowerCase().indexOf("multipart/form-data")!= -1) {
            headerLogVal = headerToCollect.name + "=" + "multipart/form-data";
          } 
          log.append(headerLogVal).append('\n');
          if (! headerToCollect.logOnly) {
            com.lanrarix.service.C.G.D(userId, L.A(stat, headerLogVal), 1L);
          }
        }
      }
    }

    log.append(']');
    LOG.info(log.toString());
  }

  private static HeaderToCollect[] getHttpHeadersToCollect() {
    List<HeaderToCollect> headers = new ArrayList<HeaderToCollect>();
    for (String header : DEFAULT_HEADERS_TO_COLLECT) {
      headers.add(new HeaderToCollect(header));
    }

    // Extra headers come from a semicolon-separated property, and each entry may carry the
    // &logOnly suffix parsed by HeaderToCollect.
    String[] additionalHeaders = ServiceProperties.getStringSplit(EXTRA_HEADERS_PROPERTY, ";");
    if (additionalHeaders != null) {
      for (String header : additionalHeaders) {
        headers.add(new HeaderToCollect(header));
      }
    } 
    HeaderToCollect[] headerArr = new HeaderToCollect[headers.size()];
    headers.toArray(headerArr);
    return headerArr;
  }

  /**
   * A header name, optionally followed by "&logOnly" to only log it
   * without recording stats.
   */
  static class HeaderToCollect {
    final String  name;
    final boolean logOnly;

    /**
     * For "user-agent&logOnly", parts[0] gives the name user-agent and the later part sets
     * logOnly. Without any suffix, the header is both logged and counted.
     */
    HeaderToCollect(String asDefined) {
      String[] parts = asDefined.split("&");
      name           = parts[0];
      boolean logOnly                  = false;
      for (int i = 1; i < parts.length; i++) {
        // Each suffix part acts as the regex pattern matched against the literal logOnly, so a
        // plain "logOnly" suffix matches.
        if ("logOnly".matches(parts[i])) {
          logOnly = true;
          break;
        }
      }
      this.logOnly = logOnly;
    }
  }

  public static void timePenalty() {
    try {
      // The delay length comes from login.bad.penalty.ms, 5000 ms by default. If the thread is
      // interrupted, the sleep ends early, the interruption is logged, and the method returns
      // normally.
      Thread.sleep(ServiceProperties.getLong("login.bad.penalty.ms", 5000));
    } catch (InterruptedException e) {
      LOG.error("Awoken during sleep", e);
    }
  }

  public static String stripDirectoryFromPath(String path, boolean stripped) {
    if (stripped) {
      return StringUtilities.stripDirectoryFromPath(path);
    }
    else {
      return path;
    }
  }

  public static String getPublicUrl(HttpServletRequest req, String rawPath) {
    StringBuilder sb = new StringBuilder();

    sb.append(req.getContextPath());
    // Ensures exactly one slash is inserted between the context path and a relative path; rawPath
    // must not be null.
    if (! rawPath.startsWith("/")) {
      sb.append('/');
    }
    sb.append(rawPath);

    return G.A(req, sb.toString());
  }

  public static String getLocalUrl(HttpServletRequest req, String path) {
    // A null hostName makes getPrivateUrl fall back to req.getLocalName().
    return getPrivateUrl(req, path, null);
  }

  /**
   *  if hostName is blank then use value obtained via req.getLocalName() 
   */
  public static String getPrivateUrl(HttpServletRequest req, String path,
                                     String hostName) {
    int serverPort               = req.getLocalPort();
    boolean needsSpacer          = !req.getContextPath().endsWith("/") && 
                                   ! path.startsWith("/");
                
    StringBuilder localUrl = new StringBuilder();
    localUrl.append(req.getScheme()).
      append("://").
      append(StringUtilities.isEmpty(hostName)?
             req.getLocalName():hostName).
      append((serverPort == 80 || serverPort == 443)?
             "":":" + String.valueOf(serverPort)).
      append(req.getContextPath()).
      append(needsSpacer?"/":"").
      append(path);
    return localUrl.toString();
  }
  
  public static String getContentTypeWithOctetDefault(String fileName) {
    // Falls back to application/octet-stream whenever MimeTypes has no mapping for the file name.
    String result                   = MimeTypes.getByName(fileName);
    if (result == null) {
      result                        = "application/octet-stream";
    }
    return result;
  }
  
}
