package com.lanrarix.web.service.rest;

import static com.lanrarix.util.StringUtilities.escapeParsedXmlChars;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServerInfo;
import com.lanrarix.web.service.rest.render.queue.QueueInfo;
import com.lanrarix.web.service.rest.render.webhook.WebhookResponse;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Builder for the JAX-RS Response objects returned by the REST service.
 */
public class RestResponseBuilder
{
	private static final Logger LOG = LogManager.getLogger(RestResponseBuilder.class);
	// attributes
	private Response.Status status;
	private String shortMessage;
	private String longMessage;
	private String accessKey;
	private String publicId;
	private List<Map<String,String>> templateList;
	private boolean templateListStale;
	private String nextPageToken;
	private Map<String,String> templateDetails;
	private Map<String,String> imageDetails;
	private String templateSampleData;
	private boolean sampleDataJson;
	private boolean sampleDataNotParsed;
	private String requestId;
	private List<Map<String,String>> storedFileList;
	private boolean storedFileListStale;
	private List<Map<String,String>> imageList;
	private boolean imageListStale;
	private Boolean adminAuth;
	private int deletedCount;
	private String[][] headers;
	private ApiServiceResponse syncSummary;
	private JSONObject jobStatus;
	private List<ApiServiceResponse> renderTags;
	private ApiServiceResponse pickupDocuments;
	private WebhookResponse webHooks;
	private QueueInfo queue;
	private Boolean mfaCodeRequired;
	private String trustedDeviceToken;
	private boolean templateHasErrors;
	private String templateStructure;
	private boolean structureNotParsed;
	private String pages;
	private String size;
	private String contentType;

	private Object entity;

	public static final String HEADER_SERVER= "X-Lanrarix-Server";

	// json attributes
	private static final String SUCCEEDED = "succeeded";
	private static final String SHORT_MSG = "shortMsg";
	private static final String LONG_MSG = "longMsg";
	private static final String ACCESS_KEY = "accessKey";
	private static final String PUBLIC_ID = "publicId";
	private static final String TEMPLATE_LIST = "templateList";
	private static final String TEMPLATE_LIST_STALE = "templateListStale";
	private static final String NEXT_PAGE_TOKEN = "nextPageToken";
	private static final String TEMPLATE_DETAILS = "templateDetails";
	private static final String IMAGE_DETAILS = "imageDetails";
	private static final String TEMPLATE_SAMPLE_DATA = "templateSampleData";
	private static final String STORED_FILE_LIST_STALE = "storedFileListStale";
	private static final String STORED_FILE_LIST = "storedFileList";
	private static final String IMAGE_LIST_STALE = "imageListStale";
	private static final String IMAGE_LIST = "imageList";
	private static final String ADMIN_AUTH = "adminAuth";
	private static final String MFA_CODE_REQUIRED = "mfaCodeRequired";
	private static final String TRUSTED_DEVICE_TOKEN = "trustedDeviceToken";
	private static final String REQUEST_ID = "requestId";
	private static final String DELETED_COUNT = "deletedCount";
	private static final String SYNC_SUMMARY = "syncSummary";
	private static final String JOB_STATUS = "jobStatus";
	private static final String RENDER_TAGS = "renderTags";
	private static final String RESULT_FILE = "resultFile";
	private static final String PICKUP_DOCUMENTS = "pickupDocuments";
	private static final String WEB_HOOKS= "webHooks";
	private static final String QUEUE= "queue";
	private static final String TEMPLATE_HAS_ERRORS = "templateHasErrors";
	private static final String TEMPLATE_STRUCTURE = "templateStructure";
	private static final String PAGES = "pages";
	private static final String SIZE = "size";

	private static final String RESPONSE_END_TAG = "</response>";

	/**
	 * Starts a builder for the status.
	 * @param status the status
	 * @return a new builder
	 */
	public static RestResponseBuilder status(final Status status) {
		return new RestResponseBuilder().setStatus(status);
	}

	/**
	 * Starts a builder for a successful (200) response.
	 * @return a new builder
	 */
	public static RestResponseBuilder ok() {
		return status(Status.OK);
	}

	/**
	 * The 413 response for a request whose payload is larger than {@link PayloadStats} allows. The
	 * error is recorded against the access key's environment.
	 * @param isJson true for a JSON body, false for XML
	 * @param accessKey the caller's access key, may be null
	 * @param area the area called
	 * @param headers the request headers, which state the payload size
	 * @return the response
	 */
	public static Response payloadTooLarge(final boolean isJson, final String accessKey, final ApplicationArea area, final HttpHeaders headers) {
		return status(Status.REQUEST_ENTITY_TOO_LARGE)
				.message("Request payload too large: " + PayloadStats.getPayloadSize(headers) + " bytes, limit "
						+ PayloadStats.getMaxBytes() + " bytes.")
				.errorBody(accessKey, area, null)
				.json(isJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
	}

	/**
	 * The 403 response for a request that came over an insecure connection where a secure one is
	 * required. The error is recorded against the access key's environment.
	 * @param isJson true for a JSON body, false for XML
	 * @param accessKey the caller's access key, may be null
	 * @param area the area called
	 * @return the response
	 */
	public static Response insecure(final boolean isJson, final String accessKey, final ApplicationArea area) {
		return status(Status.FORBIDDEN)
				.message("Access denied. A secure (https) connection is required.")
				.errorBody(accessKey, area, null)
				.json(isJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
	}

	/**
	 * Set the status.
	 * @param status note the constants defined in the {@link Response.Status} class to ensure cross
	 * compatibility
	 * @return this builder
	 */
	public RestResponseBuilder setStatus(final Status status) {
		this.status = status;
		return this;
	}

	/**
	 * Set the short message to display to the user.
	 * @param shortMessage the short message
	 * @return this builder
	 */
	public RestResponseBuilder message(final String shortMessage) {
		this.shortMessage = shortMessage;
		return this;
	}

	/**
	 * Set the long message.
	 * @param longMsg The long message
	 * @return This builder.
	 */
	public RestResponseBuilder setLongMessage(final String longMsg) {
		longMessage = longMsg;
		return this;
	}

	/**
	 * Set the deleted count. If the count is &gt; 0 it is sent to the user in the
	 * response.
	 * @param count The deleted count
	 * @return This builder.
	 */
	public RestResponseBuilder setDeletedCount(final int count) {
		deletedCount = count;
		return this;
	}

	/**
	 * Includes the passed in accessKey in the response.
	 * @param key The access key.
	 * @return This builder.
	 */
	public RestResponseBuilder setAccessKey(final String key) {
		accessKey = key;
		return this;
	}

	/**
	 * Includes the passed in publicId key in the response.
	 * @param publicId The public template or image ID.
	 * @return This builder.
	 */
	public RestResponseBuilder setPublicId(final String publicId) {
		this.publicId = publicId;
		return this;
	}

	/**
	 * Sets the template list to be included in the response.
	 * @param list the template list
	 * @return This builder.
	 */
	public RestResponseBuilder setTemplateList(final List<Map<String, String>> list) {
		templateList = list;
		return this;
	}

	/**
	 * Used to tell the user that this template list is stale.
	 * @param stale If the list is stale.
	 * @return This builder.
	 */
	public RestResponseBuilder setTemplateListStale(final boolean stale) {
		templateListStale = stale;
		return this;
	}

	/**
	 * A token that can be used in the next GET if there are more than the page size templates to
	 * return to the user. The user can go to the next page by simply providing this token
	 * back to the webservice
	 * @param token the next page token
	 * @return this builder.
	 */
	public RestResponseBuilder setNextPageToken(final String token) {
		nextPageToken = token;
		return this;
	}

	/**
	 * Sets the template details.
	 * @param details The template details
	 * @return This builder.
	 */
	public RestResponseBuilder setTemplateDetails(final Map<String,String> details) {
		templateDetails = details;
		return this;
	}

	/**
	 * Sets the image details to be returned.
	 * @param details The image details
	 * @return This builder
	 */
	public RestResponseBuilder setImageDetails(final Map<String,String> details) {
		imageDetails = details;
		return this;
	}

	/**
	 * Passes the raw template sample data through to the JSON response. If the data is JSON and
	 * was parsed it is included as a JSON object, otherwise as a string.
	 * @param sampleData The sample data as a string.
	 * @param json If the sample data is json.
	 * @param notParsed If the sampleData is not null but parsing failed and this represents an
	 * error. In this case the string passed in is returned rather than a json object.
	 * @return This builder
	 */
	public RestResponseBuilder setTemplateSampleData(final String sampleData, final boolean json, final boolean notParsed) {
		templateSampleData = sampleData;
		this.sampleDataJson = json;
		this.sampleDataNotParsed = notParsed;
		return this;
	}

	/**
	 * Sets the list of files in the account's document store.
	 * @param storedFiles A list of static files that are owned by the account and stored in the
	 * document store.
	 * @return This builder
	 */
	public RestResponseBuilder setStoredFileList(final List<Map<String,String>> storedFiles) {
		storedFileList = storedFiles;
		return this;
	}

	/**
	 * Set a flag to indicate if the current list of stored files is stale. Note that if you need to
	 * do this you must also add the storedFileList to the response.
	 * @param staleFileList  If the stored file list is stale.
	 * @return This builder
	 */
	public RestResponseBuilder setStoredFileListStale(final boolean staleFileList) {
		this.storedFileListStale = staleFileList;
		return this;
	}

	/**
	 * Set the list of images in the account's image store.
	 * @param imageList List of images in the account's image store
	 * @return This builder
	 */
	public RestResponseBuilder setImageList(final List<Map<String, String>> imageList) {
		this.imageList = imageList;
		return this;
	}

	/**
	 * Set a flag to indicate if the current list of images is stale. Note that if you need to
	 * do this you must also add the imageList to the response.
	 * @param staleImageList  If the stored image list is stale.
	 * @return This builder
	 */
	public RestResponseBuilder setImageListStale(final boolean staleImageList) {
		this.imageListStale = staleImageList;
		return this;
	}

	/**
	 * Set the request id returned in the response and as a header.
	 * @param requestId the request id
	 * @return This builder
	 */
	public RestResponseBuilder requestId(final String requestId) {
		this.requestId = requestId;
		return this;
	}

	/**
	 * Simple true/false depending on if the user has authorised an Administrator.
	 * @param adminAuth If the user has authorised an Administrator.
	 * @return This builder
	 */
	public RestResponseBuilder setAdminAuth(final boolean adminAuth) {
		this.adminAuth = adminAuth;
		return this;
	}

	/**
	 * Tells the client that a MFA code is required to logon so if the client wants to support
	 * this functionality this method can be used to indicate that the client should prompt for the user's
	 * MFA code.
	 * @param codeRequired if a MFA code is required.
	 * @return This builder.
	 */
	public RestResponseBuilder setMfaCodeRequired(final boolean codeRequired) {
		this.mfaCodeRequired = codeRequired;
		return this;
	}

	/**
	 * The trusted device token can be set to allow clients to bypass the MFA logon on subsequent
	 * logons.
	 * @param token a token that can be used to bypass the MFA logon on subsequent logons.
	 * @return This builder.
	 */
	public RestResponseBuilder setTrustedDeviceToken(final String token) {
		this.trustedDeviceToken = token;
		return this;
	}

	/**
	 * Set the sync summary to return.
	 * @param syncSummary the processed results
	 * @return This builder.
	 */
	public RestResponseBuilder setSyncSummary(final ApiServiceResponse syncSummary) {
		this.syncSummary = syncSummary;
		return this;
	}
	/**
	 * Set the job status to be returned
	 * @param jobstatus The job status
	 * @return this builder
	 */
	public RestResponseBuilder setJobStatus(final JSONObject jobstatus) {
		this.jobStatus = jobstatus;
		return this;
	}

	/**
	 * Sets the headers.
	 * @param responseHeaders the headers to add to the response in the expected order.
	 * @return this builder.
	 */
	public RestResponseBuilder headers(final String[][] responseHeaders) {
		this.headers = responseHeaders;
		return this;
	}

	/**
	 * Set the list of render tags
	 * @param renderTags the list of render tags to return
	 * @return this builder
	 */
	public RestResponseBuilder setRenderTags(final List<ApiServiceResponse> renderTags) {
		this.renderTags = renderTags;
		return this;
	}

	/**
	 * Set the pickup documents result
	 * @param pickupDocument the pickup document
	 * @return this builder
	 */
	public RestResponseBuilder setPickupDocuments(final ApiServiceResponse pickupDocument) {
		this.pickupDocuments = pickupDocument;
		return this;
	}

	/**
	 * Set the webhook entity to return
	 * @param webHooks the entity
	 * @return this builder
	 */
	public RestResponseBuilder setWebHooks(final WebhookResponse webHooks) {
		this.webHooks = webHooks;
		return this;
	}

	/**
	 * Set the queue render response.
	 * @param queue the queued task
	 * @return this builder
	 */
	public RestResponseBuilder queueInfo(final QueueInfo queue) {
		this.queue = queue;
		return this;
	}

	/**
	 * Set the number of pages of the result, returned with the base64 result file.
	 * @param pages the page count
	 * @return this builder
	 */
	public RestResponseBuilder pages(final long pages) {
		this.pages = String.valueOf(pages);
		return this;
	}

	/**
	 * Set the size in bytes of the result, returned with the base64 result file.
	 * @param size the size
	 * @return this builder
	 */
	public RestResponseBuilder size(final long size) {
		this.size = String.valueOf(size);
		return this;
	}

	/**
	 * Set the content type of the response, which then replaces the type of the body format. Null
	 * leaves the type of the body format.
	 * @param contentType the content type, may be null
	 * @return this builder
	 */
	public RestResponseBuilder contentType(final String contentType) {
		this.contentType = contentType;
		return this;
	}

	/**
	 * Sets a flag to indicate if the templateStructure has errors. The flag is only returned in
	 * the JSON response, and only when the structure was parsed as JSON.
	 * @param hasErrors If the JSON template structure has errors.
	 * @return This builder.
	 */
	public RestResponseBuilder setTemplateHasErrors(final boolean hasErrors) {
		this.templateHasErrors = hasErrors;
		return this;
	}

	/**
	 * Sets the template structure. In the JSON response it is returned as a JSON array if it
	 * was parsed, otherwise as a string.
	 *
	 * @param structure The structure in any format.
	 * @param notParsed If the structure cannot be parsed as JSON and is therefore sent as is.
	 * This should only be false if the structure is JSON.
	 * @return This builder.
	 */
	public RestResponseBuilder setTemplateStructure(final String structure, final boolean notParsed) {
		this.templateStructure = structure;
		this.structureNotParsed = notParsed;
		return this;
	}

	/**
	 * Sets the entity to return to the user. If this is set then ALL other return types are
	 * ignored.
	 * @param entity The entity object.
	 * @return This builder.
	 */
	public RestResponseBuilder body(final Object entity) {
		this.entity = entity;
		return this;
	}

	/**
	 * Sets the entity to return to the user. If this is set then ALL other return types are
	 * ignored.
	 * @param jsonAndXml The entity to format
	 * @return This builder.
	 */
	public RestResponseBuilder setEntity(final DWSResponseBaseEntity jsonAndXml) {
		entity = jsonAndXml;
		return this;
	}

	/**
	 * Builds the response as JSON.
	 * @return The response to return to the user.
	 */
	public Response build() {
		return json(MediaType.APPLICATION_JSON_TYPE);
	}

	private String toJsonString()
	{
		final JSONObject jsonObject = new JSONObject();

		try {
			// A response counts as succeeded only when the status is exactly 200 OK. For example,
			// 201 or 204 reports "false".
			jsonObject.put(SUCCEEDED, status.equals(Response.Status.OK));
		} catch (final JSONException e) {}

		putString(jsonObject, SHORT_MSG, shortMessage);
		putString(jsonObject, LONG_MSG, longMessage);
		putString(jsonObject, ACCESS_KEY, accessKey);
		putString(jsonObject, PUBLIC_ID, publicId);
		if (templateList != null) {
			// The stale flag and the next page token are sent only together with a template list,
			// and the flag is sent as the string "true" or "false" rather than a JSON boolean.
			putString(jsonObject, TEMPLATE_LIST_STALE, String.valueOf(templateListStale));
			putString(jsonObject, NEXT_PAGE_TOKEN, nextPageToken);
			final JSONArray jsonArray = new JSONArray();
			for (final Map<String, String> aMap : templateList) {
				final JSONObject json = new JSONObject();
				for (final Map.Entry<String, String> anEntry : aMap.entrySet()) {
					putString(json, anEntry.getKey(), anEntry.getValue());
				}
				jsonArray.put(json);
			}
			putArray(jsonObject, TEMPLATE_LIST, jsonArray);
		}
		if (templateDetails != null) {
			final JSONObject json = new JSONObject();
			for (final Map.Entry<String, String> anEntry : templateDetails.entrySet()) {
				putString(json, anEntry.getKey(), anEntry.getValue());
			}
			putObject(jsonObject, TEMPLATE_DETAILS, json);
		}
		if (imageDetails != null) {
			final JSONObject json = new JSONObject();
			for (final Map.Entry<String, String> anEntry : imageDetails.entrySet()) {
				putString(json, anEntry.getKey(), anEntry.getValue());
			}
			putObject(jsonObject, IMAGE_DETAILS, json);
		}
		if (templateSampleData != null) {
			// Sample data is embedded as a JSON object only when it is JSON and parsed. If parsing
			// fails here, the field is left out entirely and logged, rather than falling back to
			// the string.
			if (sampleDataJson && !sampleDataNotParsed) {
				try {
					putObject(jsonObject, TEMPLATE_SAMPLE_DATA, new JSONObject(templateSampleData));
				} catch (final JSONException e) {
					LOG.error("Unable to return template sample data info in JSON", e);
					LOG.error("The data was [" + templateSampleData + "]");
				}
			} else { // can cope with both cases as same string
				putString(jsonObject, TEMPLATE_SAMPLE_DATA, templateSampleData);
			}
		}

		if (storedFileList != null) {
			putString(jsonObject, STORED_FILE_LIST_STALE, String.valueOf(storedFileListStale));
			final JSONArray jsonArray = new JSONArray();
			for (final Map<String, String> aMap : storedFileList) {
				final JSONObject json = new JSONObject();
				for (final Map.Entry<String, String> anEntry : aMap.entrySet()) {
					putString(json, anEntry.getKey(), anEntry.getValue());
				}
				jsonArray.put(json);
			}
			putArray(jsonObject, STORED_FILE_LIST, jsonArray);
		}

		if (imageList != null) {
			putString(jsonObject, IMAGE_LIST_STALE, String.valueOf(imageListStale));
			final JSONArray imageArray = new JSONArray();
			for (final Map<String, String> aMap : imageList) {
				final JSONObject aJsonImage = new JSONObject();
				for (final Map.Entry<String, String> anEntry : aMap.entrySet()) {
					putString(aJsonImage, anEntry.getKey(), anEntry.getValue());
				}
				imageArray.put(aJsonImage);
			}
			putArray(jsonObject, IMAGE_LIST, imageArray);
		}

		putString(jsonObject, REQUEST_ID , requestId);
		putString(jsonObject, PAGES, pages);
		putString(jsonObject, SIZE, size);
		if (adminAuth != null) {
			putString(jsonObject, ADMIN_AUTH , String.valueOf(adminAuth));
		}
		if (mfaCodeRequired != null) {
			putString(jsonObject, MFA_CODE_REQUIRED, String.valueOf(mfaCodeRequired));
		}
		if (trustedDeviceToken != null) {
			putString(jsonObject, TRUSTED_DEVICE_TOKEN, String.valueOf(trustedDeviceToken));
		}
		// A deleted count of zero or less is never sent, so clients cannot tell zero deletions
		// from an unset count.
		if (deletedCount > 0) {
			putString(jsonObject, DELETED_COUNT, String.valueOf(deletedCount));
		}
		if (syncSummary != null) {
			final JSONObject aJson = new JSONObject();
			addToJsonObject(syncSummary, aJson);
			putObject(jsonObject, SYNC_SUMMARY, aJson);
		}
		if (jobStatus != null) {
			putObject(jsonObject, JOB_STATUS, jobStatus);
		}
		if (renderTags != null) {
			final JSONArray aJsonArray = new JSONArray();
			for (final ApiServiceResponse aRenderTag : renderTags) {
				final JSONObject aJson = new JSONObject();
				addToJsonObject(aRenderTag, aJson);
				aJsonArray.put(aJson);
			}
			putArray(jsonObject, RENDER_TAGS, aJsonArray);
		}
		if (pickupDocuments != null) {
			// When the pickup result carries a list of responses, each becomes an array element.
			// Otherwise the single result is wrapped in a one-element array, so clients always see
			// an array.
			if (pickupDocuments.getResponses() != null) {
				addListToJson(pickupDocuments.getResponses(), jsonObject, PICKUP_DOCUMENTS);
			} else {
				final JSONArray aJsonArray = new JSONArray();
				final JSONObject aJson = new JSONObject();
				addToJsonObject(pickupDocuments, aJson);
				aJsonArray.put(aJson);
				putArray(jsonObject, PICKUP_DOCUMENTS, aJsonArray);
			}
		}
		if (webHooks != null) {
			putObject(jsonObject, WEB_HOOKS, new JSONObject(webHooks));
		}
		if (queue != null) {
			putObject(jsonObject, QUEUE, new JSONObject(queue));
		}
		if (templateStructure != null) {
			if (!structureNotParsed) {
				try {
					// The error flag is only written on the parsed path. If the structure fails to
					// parse as a JSON array, neither field is returned.
					jsonObject.put(TEMPLATE_HAS_ERRORS, this.templateHasErrors);
					putArray(jsonObject, TEMPLATE_STRUCTURE, new JSONArray(templateStructure));
				} catch (final JSONException e) {
					LOG.error("Unable to return template structure info in JSON", e);
					LOG.error("The data was [" + templateStructure + "]");
				}
			} else { // can cope with both cases as same string
				putString(jsonObject, TEMPLATE_STRUCTURE, templateStructure);
			}
		}
		return jsonObject.toString();
	}

	private String toHtmlString()
	{
		final StringBuilder html = new StringBuilder();
		html.append("<h1>response</h1>\n");
		// the top level response is a table (starts with a row so our table begin tag ends at the tr
		html.append("<table>\n");
		appendHtmlRow(html, SUCCEEDED, String.valueOf(status.equals(Response.Status.OK)));
		appendHtmlRow(html, SHORT_MSG, shortMessage);
		appendHtmlRow(html, LONG_MSG, longMessage);
		appendHtmlRow(html, ACCESS_KEY, accessKey);
		appendHtmlRow(html, PUBLIC_ID, publicId);
		appendHtmlRow(html, REQUEST_ID , requestId);
		if (adminAuth != null) {
			appendHtmlRow(html, ADMIN_AUTH, String.valueOf(adminAuth));
		}
		if (templateList != null) {
			appendHtmlRow(html, TEMPLATE_LIST_STALE, String.valueOf(templateListStale));
			appendHtmlRow(html, NEXT_PAGE_TOKEN, nextPageToken);
		}
		if (storedFileList != null) {
			appendHtmlRow(html, STORED_FILE_LIST_STALE, String.valueOf(storedFileListStale));
		}
		if (imageList != null) {
			appendHtmlRow(html, IMAGE_LIST_STALE, String.valueOf(imageListStale));
		}
		if (deletedCount > 0) {
			appendHtmlRow(html, DELETED_COUNT, String.valueOf(deletedCount));
		}
		// close the final row and the table
		html.append("</tr></table>");
		if (templateList != null) {
			html.append("<h1>").append(TEMPLATE_LIST).append("</h1>");
			html.append("<table>");
			// A LinkedHashSet keeps column order by first appearance across all rows. A map
			// missing a key produces a cell from escapeParsedXmlChars(null).
			final Set<String> uniqueKeys = new LinkedHashSet<String>();
			for (final Map<String,String> aMap : templateList) {
				for (final String aKey : aMap.keySet()) {
					uniqueKeys.add(aKey);
				}
			}
			html.append("<tr>");
			for (final String aKey : uniqueKeys) {
				html.append("<th>").append(aKey).append("</th>");
			}
			html.append("</tr>");

			for (final Map<String,String> aMap : templateList) {
				html.append("<tr>");
				for (final String aKey : uniqueKeys) {
					html.append("<td>").append(escapeParsedXmlChars(aMap.get(aKey))).append("</td>");
				}
				html.append("</tr>\n");
			}
			html.append("</table>");
		}

		if (templateDetails != null) {
			html.append("<h1>").append(TEMPLATE_DETAILS).append("</h1>");

			html.append("<table>");
			for (final Entry<String, String> aEntry : templateDetails.entrySet()) {
				html.append("<tr><td>").append(aEntry.getKey()).append("</td><td>").append(escapeParsedXmlChars(aEntry.getValue())).append("</td></tr>");
			}
			html.append("</table>");
		}

		if (imageDetails != null) {
			html.append("<h1>").append(IMAGE_DETAILS).append("</h1>");

			html.append("<table>");
			for (final Entry<String, String> aEntry : imageDetails.entrySet()) {
				html.append("<tr><td>").append(aEntry.getKey()).append("</td><td>").append(escapeParsedXmlChars(aEntry.getValue())).append("</td></tr>");
			}
			html.append("</table>");
		}
		if (templateSampleData != null) {
			// sample data does not return in the html version!
		}
		if (storedFileList != null) {
			html.append("<h1>").append(STORED_FILE_LIST).append("</h1>");
			html.append("<table>");
			for (final Map<String, String> aFileMap : storedFileList) {
				for (final Entry<String, String> aEntry : aFileMap.entrySet()) {
					html.append("<tr><td>").append(aEntry.getKey()).append("</td><td>").append(escapeParsedXmlChars(aEntry.getValue())).append("</td></tr>");
				}
				html.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
			}
			html.append("</table>");
		}
		if (imageList != null) {
			html.append("<h1>").append(IMAGE_LIST).append("</h1>");
			html.append("<table>");
			for (final Map<String, String> aImageMap : imageList) {
				for (final Entry<String, String> aEntry : aImageMap.entrySet()) {
					html.append("<tr><td>").append(aEntry.getKey()).append("</td><td>").append(escapeParsedXmlChars(aEntry.getValue())).append("</td></tr>");
				}
				html.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
			}
			html.append("</table>");
		}
		if (syncSummary != null) {
			appendHtmlSection(syncSummary, SYNC_SUMMARY, html);
		}
		if (jobStatus != null) {
			appendHtmlRow(html, JOB_STATUS, jobStatus.toString());
		}
		if (renderTags != null) {
			// TODO: work out how to present this as html sensible and useful
		}
		if (pickupDocuments != null) {
			// TODO: work out how to present this as html sensible and useful
		}
		if (webHooks != null) {
			// TODO: work out how to present this as html sensible and useful
		}
		if (queue != null) {
			// TODO: work out how to present this as html sensible and useful
		}
		// these need to go at the top...
		html.insert(0, "<html><head><meta charset=\"UTF-8\"></head><body>");
		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * add the field to the html (but only if there is a value).
	 * @param html the html page to add to.
	 * @param key the field name.
	 * @param value the field value as a string.
	 */
	private static void appendHtmlRow(final StringBuilder html, final String key, final String value)
	{
		// Null values produce no row, so absent fields simply disappear from the table.
		if (value != null) {
			html.append("<tr><td>").append(key).append("</td><td>").append(escapeParsedXmlChars(value)).append("</td></tr>\n");
		}
	}

	/**
	 * add the field to the json (but only if there is a value).
	 * @param jsonObject the json object to add to.
	 * @param key the field name.
	 * @param value the field value as a string.
	 */
	private static void putString(final JSONObject jsonObject, final String key, final String value)
	{
		// Null values are skipped, so absent fields never appear as JSON nulls. Put failures are
		// ignored and the key is silently omitted.
		if (value != null) {
			try {
				jsonObject.put(key, value);
			} catch (final JSONException e) {
				// do nothing
			}
		}
	}

	private static void putArray(final JSONObject jsonObject, final String key, final JSONArray jsonArray)
	{
		if (jsonArray != null) {
			try {
				jsonObject.put(key, jsonArray);
			} catch (final JSONException e) {
				// do nothing
			}
		}
	}

	private static void putObject(final JSONObject jsonObject, final String key, final JSONObject json)
	{
		if (json != null) {
			try {
				jsonObject.put(key, json);
			} catch (final JSONException e) {
				// do nothing
			}
		}
	}

	/**
	 * Add the outputs, sections and section lists of the passed in response to the JSON object.
	 * @param apiServiceResponse the core api service response to convert
	 * @param jsonObject the final jsonobject to which the values are appended
	 */
	public static void addToJsonObject(final ApiServiceResponse apiServiceResponse, final JSONObject jsonObject) {
		if (apiServiceResponse == null) {
			return;
		}
		// just need to add the outputs
		for (final Map.Entry<String,String> anOutput: apiServiceResponse.getOutputs().entrySet()) {
			putString(jsonObject, anOutput.getKey(), anOutput.getValue());
		}
		if (apiServiceResponse.getSections() != null) {
			for (final Map.Entry<String,ApiServiceResponse> aSection : apiServiceResponse.getSections().entrySet()) {
				final JSONObject jsonSection = new JSONObject();
				addToJsonObject(aSection.getValue(), jsonSection);
				// A section key that matches an output key overwrites that output in the JSON
				// object.
				putObject(jsonObject, aSection.getKey(), jsonSection);
			}
		}
		if (apiServiceResponse.getSectionLists() != null) {
			for (final Map.Entry<String,List<ApiServiceResponse>> aSectionList : apiServiceResponse.getSectionLists().entrySet()) {
				final JSONArray jsonSectionList = new JSONArray();
				// Null entries in a section list are skipped by addToJsonArray rather than
				// becoming null array elements.
				for (final ApiServiceResponse aSection : aSectionList.getValue()) {
					addToJsonArray(aSection, jsonSectionList);
				}
				putArray(jsonObject, aSectionList.getKey(), jsonSectionList);
			}
		}
	}

	/** Add the passed in response to the JSON array.
	 * @param apiServiceResponse the core api service response to convert
	 * @param jsonArray the final jsonarray to which the values are appended
	 */
	public static void addToJsonArray(final ApiServiceResponse apiServiceResponse, final JSONArray jsonArray) {
		if (apiServiceResponse == null) {
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		addToJsonObject(apiServiceResponse, jsonObject);
		jsonArray.put(jsonObject);
	}

	/**
	 * Adds a list of responses as a JSONArray to the json object, overriding any
	 * current array of that name if it exists
	 * @param responses the response list
	 * @param jsonObject the json to which the array is added
	 * @param eleName the tag against which the array is formed.
	 */
	public static void addListToJson(final List<ApiServiceResponse> responses, final JSONObject jsonObject, final String eleName) {
		if (responses == null) {
			return;
		}
		final JSONArray jsonArray = new JSONArray();
		for (final ApiServiceResponse aResponse: responses) {
			addToJsonArray(aResponse, jsonArray);
		}
		// Replaces any existing array under the same name. An empty input list still produces an
		// empty array.
		putArray(jsonObject, eleName, jsonArray);
	}

	/**
	 * Writes the response to a file with the given file data included in base64 as the result file.
	 * @param mime The mime type.
	 * @param responseFile the file to write the output to.
	 * @param fileData The file data to write in base64
	 * @throws IOException in the event of an issue
	 */
	public void writeBase64Result(final MediaType mime, final File responseFile, final File fileData) throws IOException {
		String lastTerminator = RESPONSE_END_TAG;
		String aResponseData = null;
		if (MediaType.APPLICATION_XML_TYPE.equals(mime)) {
			aResponseData = toXmlString();
		} else {
			aResponseData = toJsonString();
			lastTerminator = String.valueOf('}');
		}
		// Splits the serialized response at the last closing marker, which is "</response>" for
		// XML and '}' for JSON, so the base64 result file can be spliced in just before it. For
		// JSON this relies on the object ending in '}'. If the marker is missing, lastIndexOf
		// returns -1 and the write of the head fails.
		final int endPos = aResponseData.lastIndexOf(lastTerminator);
		Writer writer = new FileWriter(responseFile);
		File b64StreamFile = null;
		try {
			// Writes everything before the closing marker. For example, with a JSON body of 40
			// characters whose last '}' is at index 39, this writes characters 0 to 38 and leaves
			// the '}' for the final write.
			writer.write(aResponseData, 0, endPos);
			// to get the binary stream out of the command we stream that straight to a file
			// for use in base64, this is functionality we already have and do not need to wire in
			b64StreamFile =  FileUtilities.createTempFile("dmResult", ".b64");
			FileUtilities.toBase64(fileData, b64StreamFile);
			// are we xml?
			final boolean isXml = MediaType.APPLICATION_XML_TYPE.equals(mime);
			// open the tag for xml or json obj
			if (isXml) {
				writer.write("<");
				writer.write(RESULT_FILE);
				writer.write(">");
			} else {
				// The leading comma assumes the JSON object already holds at least one member.
				// "succeeded" is always put first in toJsonString, so the comma never follows an
				// empty object.
				writer.write(",\"");
				writer.write(RESULT_FILE);
				writer.write("\":\"");
			}
			// The writer must be closed before streamOut so its buffered text reaches the file
			// first. Otherwise the base64 data could land ahead of the response head.
			writer.close();
			// the stream data needs to go in here directly
			FileUtilities.streamOut(b64StreamFile, responseFile, true);
			writer = new FileWriter(responseFile, true);
			// close the tag for xml or json obj
			if (isXml) {
				writer.write("</");
				writer.write(RESULT_FILE);
				writer.write(">");
			} else {
				writer.write("\"");
			}
			// write the last part in
			writer.write(aResponseData, endPos, aResponseData.length() - endPos);
		} finally {
			FileUtilities.close(writer);
			// The temporary base64 file is deleted on both success and failure. b64StreamFile may
			// still be null here if the first write threw.
			FileUtilities.delete(b64StreamFile);
		}
	}

	/**
	 * Finishes building the response.
	 * @param mediaType The media type that we want to respond with.
	 * @return The response to return to the user.
	 */
	public Response json(final MediaType mediaType) {
		MediaType mime = mediaType;
		// All three serializers call status.equals, so a missing status would otherwise fail later
		// with a NullPointerException.
		if (status == null) {
			throw new IllegalStateException("Status must be set");
		}
		Object completedEntity = entity;

		// An explicit entity bypasses every other field set on this builder. Only the status, type
		// and headers still apply.
		if (entity == null) {
			if (MediaType.APPLICATION_XML_TYPE.equals(mime)) {
				completedEntity = toXmlString();
			} else if (MediaType.TEXT_HTML_TYPE.equals(mime)) {
				completedEntity = toHtmlString();
			} else {
				completedEntity = toJsonString();
				// just in case the mime type did not set
				mime = MediaType.APPLICATION_JSON_TYPE;
			}
		}

		final ResponseBuilder jrsResponseBuilder = Response.status(status).entity(completedEntity);
		jrsResponseBuilder.type(mime);
		if (contentType != null) {
			jrsResponseBuilder.type(contentType);
		}
		if (requestId != null) {
			jrsResponseBuilder.header("requestId", requestId);
		}
		addServerHeader(jrsResponseBuilder);

		if (headers != null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				// A caller-supplied content type replaces the one set by type(mime). Setting the
				// header to null first clears the existing value, because header() otherwise adds
				// a second value. The comparison ignores case, and a null header name here throws.
				if ("content-type".equals(headers[i][0].toLowerCase()))
				{
					// wipe out the existing content type
					jrsResponseBuilder.header(headers[i][0], null);
				}
				// Headers are added in array order after requestId and the server header, so a
				// caller entry with the same name adds a value rather than replacing it, except
				// for content type. Each row must hold at least two elements.
				jrsResponseBuilder.header(headers[i][0], headers[i][1]);
			}
		}
		return jrsResponseBuilder.build();
	}

	/**
	 * Add the server rest header name and value for the given response builder.
	 * @param jrsResponseBuilder the Jax-Rs response builder
	 * @return the Jax-Rs response builder.
	 */

	public static ResponseBuilder addServerHeader(final ResponseBuilder jrsResponseBuilder)
	{
		jrsResponseBuilder.header(HEADER_SERVER, ServerInfo.getServerHeaderValue());
		return jrsResponseBuilder;
	}

	/**
	 * This is only a helper... some endpoints get an accessKey and others do not, this
	 * helper method must be nulls safe for accesskey
	 * @param accessKey the access key, may be null
	 * @param area the area it comes from
	 * @param deviceInfo any device info
	 * @return the rest response builder
	 */
	public RestResponseBuilder errorBody(final String accessKey, final ApplicationArea area, final String deviceInfo) {
		if (WebServerContext.isCloud()) {
			// short circuit for the dummy access key to avoid some
			// unnecessary log messages
			AccountEnvironment accountEnvironment = null;
			// A null access key or the literal dummy key skips the account lookup and records
			// against the dummy environment.
			if (accessKey == null || accessKey.equals("dummyAccessKey")) {
				accountEnvironment = AccountEnvironment.DUMMY_ACCOUNT_ENV;
			} else {
				// Assumes getAccountEnvironment(accessKey) never returns null itself; only its
				// inner environment is checked.
				accountEnvironment = WebServerContext.getAccountEnvironment(accessKey).getAccountEnvironment();
				if (accountEnvironment == null) {
					LOG.error("Unable to get account environment for the given accessKey to record an error."
							+ "  Area=" + area);
					accountEnvironment = AccountEnvironment.DUMMY_ACCOUNT_ENV;
				}
			}

			if (accountEnvironment != null) {
				return forEnvironment(accountEnvironment, area, deviceInfo);
			}
		}
		return this;
	}

	/**
	 * Perform building of a cloud log error that can show up in the various UIs.
	 * @param accountEnvironment final audited obj
	 * @param area the area that caused the error
	 * @param deviceInfo and extra device info the ui must store
	 * @return this builder
	 */
	public RestResponseBuilder forEnvironment(AccountEnvironment accountEnvironment, final ApplicationArea area, final String deviceInfo) {
		if (accountEnvironment == null) {
			accountEnvironment = AccountEnvironment.DUMMY_ACCOUNT_ENV;
		}
		// only responses that are not OK are recorded
		if (!Response.Status.OK.equals(status)) {
			final AccountEnvironmentError anError = new AccountEnvironmentError(
					accountEnvironment, System.currentTimeMillis(), shortMessage, longMessage,
					isErrorStatus(status), deviceInfo, requestId, area, null, null, null);
			com.lanrarix.service.account.error.AccountEnvironmentErrorRecorder.record(anError);
		}
		return this;
	}

	/**
	 * Returns true only for 400, 401, 403, 404 and 406. All other non-OK statuses, including 500,
	 * yield false.
	 */
	private static boolean isErrorStatus(final Status status) {
		return Response.Status.BAD_REQUEST.equals(status)
				|| Response.Status.FORBIDDEN.equals(status)
				|| Response.Status.NOT_ACCEPTABLE.equals(status)
				|| Response.Status.NOT_FOUND.equals(status)
				|| Response.Status.UNAUTHORIZED.equals(status);
	}

	/**
	 * Builds the response as XML.
	 * @return The response to return to the user.
	 */
	public Response buildXml()  {
		return json(MediaType.APPLICATION_XML_TYPE);
	}

	private String toXmlString()
	{
		final StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		// Attributes are appended with a trailing space each, giving "<response a=\"x\" >". This
		// is still well-formed XML.
		xml.append("<response ");
		appendXmlAttribute(xml, SUCCEEDED, String.valueOf(status.equals(Response.Status.OK)));
		appendXmlAttribute(xml, SHORT_MSG, shortMessage);
		appendXmlAttribute(xml, LONG_MSG, longMessage);
		appendXmlAttribute(xml, ACCESS_KEY, accessKey);
		appendXmlAttribute(xml, PUBLIC_ID, publicId);
		appendXmlAttribute(xml, REQUEST_ID , requestId);
		appendXmlAttribute(xml, PAGES, pages);
		appendXmlAttribute(xml, SIZE, size);
		if (adminAuth != null) {
			appendXmlAttribute(xml, ADMIN_AUTH , String.valueOf(adminAuth));
		}
		if (templateList != null) {
			appendXmlAttribute(xml, TEMPLATE_LIST_STALE, String.valueOf(templateListStale));
			appendXmlAttribute(xml, NEXT_PAGE_TOKEN, nextPageToken);
		}
		if (storedFileList != null) {
			appendXmlAttribute(xml, STORED_FILE_LIST_STALE, String.valueOf(storedFileListStale));
		}
		if (imageList != null) {
			appendXmlAttribute(xml, IMAGE_LIST_STALE, String.valueOf(imageListStale));
		}
		// Closes the response start tag. Anything added through appendXmlAttribute after this
		// point is written as text inside the element body rather than as an attribute.
		xml.append('>');
		if (templateList != null) {
			xml.append('<').append(TEMPLATE_LIST).append('>');
			for (final Map<String,String> aMap : templateList) {
				xml.append("<template");
				for (final Map.Entry<String, String> aEntry : aMap.entrySet()) {
					xml.append(' ').append(aEntry.getKey()).append("=\"").append(escapeParsedXmlChars(aEntry.getValue())).append('"');
				}
				xml.append("/>");
			}
			xml.append("</").append(TEMPLATE_LIST).append('>');
		}

		if (templateDetails != null) {
			xml.append("<template");
			for (final Map.Entry<String, String> aEntry : templateDetails.entrySet()) {
				xml.append(' ').append(aEntry.getKey()).append("=\"").append(escapeParsedXmlChars(aEntry.getValue())).append('"');
			}
			xml.append("/>");
		}

		if (imageDetails != null) {
			xml.append("<image");
			for (final Map.Entry<String, String> aEntry : imageDetails.entrySet()) {
				xml.append(' ').append(aEntry.getKey()).append("=\"").append(escapeParsedXmlChars(aEntry.getValue())).append('"');
			}
			xml.append("/>");
		}

		if (templateSampleData != null) {
			// sample data does not return in the XML version!
		}
		if (storedFileList != null) {
			xml.append('<').append(STORED_FILE_LIST).append('>');
			for (final Map<String, String> aFileMap : storedFileList) {
				xml.append("<file");
				for (final Map.Entry<String, String> aEntry : aFileMap.entrySet()) {
					xml.append(' ').append(aEntry.getKey()).append("=\"").append(escapeParsedXmlChars(aEntry.getValue())).append('"');
				}
				xml.append("/>");
			}
			xml.append("</").append(STORED_FILE_LIST).append('>');
		}
		if (imageList != null) {
			xml.append('<').append(IMAGE_LIST).append('>');
			for (final Map<String, String> aImageMap : imageList) {
				xml.append("<image");
				for (final Map.Entry<String, String> aEntry : aImageMap.entrySet()) {
					xml.append(' ').append(aEntry.getKey()).append("=\"").append(escapeParsedXmlChars(aEntry.getValue())).append('"');
				}
				xml.append("/>");
			}
			xml.append("</").append(IMAGE_LIST).append('>');
		}
		if (deletedCount > 0) {
			appendXmlAttribute(xml, DELETED_COUNT, String.valueOf(deletedCount));
		}
		if (syncSummary != null) {
			// this is actually an element not an attribute!
			appendXmlElement(syncSummary, SYNC_SUMMARY, xml);
		}
		if (jobStatus != null) {
			try {
				// The result of XML.toString on the job status string is placed in the body as
				// text, not inside the start tag, because the tag is already closed.
				appendXmlAttribute(xml, JOB_STATUS, XML.toString(jobStatus.toString()));
			} catch (final JSONException je) {
				LOG.error("Can't represent jobStatus as xml [" + jobStatus.toString() + "]", je);
			}
		}
		if (renderTags != null) {
			for (final ApiServiceResponse aApiServiceResponse : renderTags) {
				// again an element!
				appendXmlElement(aApiServiceResponse, RENDER_TAGS, xml);
			}
		}
		if (pickupDocuments != null) {
			if (pickupDocuments.getResponses() != null) {
				for (final ApiServiceResponse aApiServiceResponse : pickupDocuments.getResponses()) {
					appendXmlElement(aApiServiceResponse, PICKUP_DOCUMENTS, xml);
				}
			} else {
				// again an element!
				appendXmlElement(pickupDocuments, PICKUP_DOCUMENTS, xml);
			}
		}
		if (webHooks != null) {
			try {
				// Conversion failures drop only this part of the body. The rest of the XML is
				// still returned.
				xml.append(xmlFromJson(new JSONObject(webHooks), WEB_HOOKS));
			} catch (final Exception e) {
				LOG.error("Unable to respresent webhook response in XML");
			}
		}
		if (queue != null) {
			try {
				xml.append(xmlFromJson(new JSONObject(queue), QUEUE));
			} catch (final Exception e) {
				LOG.error("Unable to respresent queue response in XML");
			}
		}

		// close the final tag
		xml.append(RESPONSE_END_TAG);
		return xml.toString();
	}

	/**
	 *  add a section of html for the list of results in the passed in api service response as table
	 * @param apiServiceResponse the api service response to process.
	 * @param section the section name
	 * @param html the html sections to append to
	 */
	private static void appendHtmlSection(final ApiServiceResponse apiServiceResponse, final String section, final StringBuilder html)
	{
		html.append("<b>" + section + "</b>");
		html.append("<table>");
		for (final Map.Entry<String,String> anOutput: apiServiceResponse.getOutputs().entrySet()) {
			html.append("<tr><td>").append(anOutput.getKey()).append("</td><td>").append(escapeParsedXmlChars(anOutput.getValue())).append("</td></tr>");
		}
		// Nested sections render inside a single spanning cell, one nested table per section.
		// Section lists are not rendered in HTML.
		html.append("<tr><td colspan=\"2\">");
		if (apiServiceResponse.getSections() != null) {
			for (final Map.Entry<String,ApiServiceResponse> aSection : apiServiceResponse.getSections().entrySet()) {
				appendHtmlSection(aSection.getValue(), aSection.getKey(), html);
			}
		}
		html.append("</td></tr></table>");
	}

	/**
	 * add the results in the passed in api service response as a xml element.
	 * @param apiServiceResponse the api service response to process.
	 * @param tag the tag to place around the response fields
	 * @param xml the allocated buffer to append to
	 */
	private static void appendXmlElement(final ApiServiceResponse apiServiceResponse, final String tag, final StringBuilder xml)
	{
		xml.append('<').append(tag);
		for (final Map.Entry<String,String> anOutput: apiServiceResponse.getOutputs().entrySet()) {
			xml.append(' ').append(anOutput.getKey()).append("=\"").append(escapeParsedXmlChars(anOutput.getValue())).append("\"");
		}
		xml.append('>');
		if (apiServiceResponse.getSections() != null) {
			for (final Map.Entry<String,ApiServiceResponse> aSection : apiServiceResponse.getSections().entrySet()) {
				appendXmlElement(aSection.getValue(), aSection.getKey(), xml);
			}
		}
		// Nested sections become child elements named by their keys, so each key must be a valid
		// XML name.
		xml.append("</").append(tag).append('>');
	}

	/**
	 * Add the field to the xml (but only if there is a value).
	 * @param builder the string builder (the xml).
	 * @param attributeName the field name.
	 * @param value the field value as a string.
	 */
	private static void appendXmlAttribute(final StringBuilder builder, final String attributeName, final String value)
	{
		if (value != null) {
			// Attribute names are written as given; only the values are escaped.
			builder.append(attributeName).append("=\"").append(escapeParsedXmlChars(value)).append("\" ");
		}
	}

	// so we can convert the JSON to xml for the webhook and queue entities
	private static String xmlFromJson( final JSONObject json, final String rootNodeName)
			throws TransformerFactoryConfigurationError, UnsupportedEncodingException, TransformerException, JSONException {

		final String xml = XML.toString(json, rootNodeName);

		// pretty print the result
		final Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// This is the Xalan-specific indent width, which the built-in JDK transformer also
		// honours. Other transformers may ignore it.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		// Every external reference resolves to empty content, so the transform never fetches
		// anything outside this string.
		t.setURIResolver(new EmptyUriResolver());
		final StreamResult resultXml = new StreamResult(new StringWriter());
		// Encoding and decoding both use UTF-8, so non-ASCII characters survive the transform.
		final Source xmlSource = new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		t.transform(xmlSource, resultXml);
		return resultXml.getWriter().toString();
	}

	/**
	 * A URI resolver that resolves every reference to an empty source.
	 */
	private static class EmptyUriResolver implements URIResolver
	{
		@Override
		public Source resolve(final String href, final String base) throws TransformerException {
			// The empty content stands in for any href and base, including nulls.
			return new StreamSource(new ByteArrayInputStream("".getBytes()));
		}
	}
}
