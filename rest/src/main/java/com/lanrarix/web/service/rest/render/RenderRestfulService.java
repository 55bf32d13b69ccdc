/*
 * Serves the render service's POST entry points under /render, one per request content type:
 * url-encoded form, multipart form, raw JSON and raw XML. The two form methods sniff the payload
 * format, reject unknown field names and pass every field through renderForm, which builds a
 * nested data provider. The JSON and XML methods parse the whole body into a RenderInstruction
 * through extractJSONInstruction or extractXMLInstruction. After the header and secure-request
 * checks, client statistics, optional data capture and user and template validation, every path
 * ends in render. render wraps renderExecute with the shared static renderGuard, and renderExecute
 * either returns a built response or streams the output file back. isCaptureRequested and both
 * extractProviderSpecificData overloads return false or null here, so provider data and forced
 * capture only take effect in a subclass that overrides them.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.service.C.G;
import com.lanrarix.service.C.L;
import com.lanrarix.service.user.A.B;
import com.lanrarix.service.user.AuthenticatedUser;
import com.lanrarix.service.user.User;
import com.lanrarix.service.user.plan.UserProductPlan;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.JSONUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.H;
import com.lanrarix.web.service.common.I;
import com.lanrarix.web.service.common.K;
import com.lanrarix.web.service.common.N;
import com.lanrarix.web.service.common.Q;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.C;
import com.lanrarix.web.service.rest.F;
import com.lanrarix.web.service.rest.RestUtils;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.parsers.ParserConfigurationException;

import org.json.com.docmosis.JSONException;
import org.xml.sax.SAXException;

@Path("/render")
@com.lanrarix.web.service.rest.E(A = B._A.RENDER)
public class RenderRestfulService {

	/**
	 * Area value handed to the header check, to every error response chain, to the payload
	 * statistics call and to the error record built when streaming fails.
	 */
	protected static final B._A APPLICATION_AREA = F.A(RenderRestfulService.class);
	private static final Logger logger = LogManager.getLogger(RenderRestfulService.class);

	/**
	 * Size of the byte buffer allocated for each streamed result in renderExecute's
	 * StreamingOutput; 8192 bytes is 8 KiB.
	 */
	public static final int BUFFER_SIZE = 8192;

	public static final String FIELD_USERNAME = "user";

	public static final String FIELD_TEMPLATE_NAME_QUOTED = "\"templateName\"";
	public static final String FIELD_OUTPUT_NAME_QUOTED = "\"outputName\"";
	public static final String FIELD_OUTPUT_FORMAT_QUOTED = "\"outputFormat\"";
	public static final String FIELD_SOURCE_ID_QUOTED = "\"sourceId\"";
	public static final String FIELD_TAGS_QUOTED = "\"tags\"";
	/**
	 * Header that echoes the instruction's requestId on every renderExecute response, successful,
	 * failed or streamed.
	 */
	public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID = "X-Lanrarix-RequestId";
	/**
	 * Header carrying the value of response.G() as text, added alongside the request-id header.
	 */
	public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED = "X-Lanrarix-PagesRendered";
	/**
	 * Added only to streamed responses, and only when renderData.L() is true; its value is
	 * response.K() as text.
	 */
	public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED = "X-Lanrarix-Document-Errors-Detected";

	/**
	 * A requestId that begins with this prefix, such as "dm_capture_data-42", turns on data
	 * capture for that request, but only when running in the cloud (see captureRequestConfigured).
	 */
	private static final String CAPTURE_DATA_PREFIX = "dm_capture_data";

	public static final String FIELD_REQUEST_ID_FORCE_DOCX_TEMPLATE_INTERNAL = "dm_docx-template-internal=";

	public static final String FIELD_REQUEST_ID_ALLOW_TEMPLATE_PADDED_FIELDS = "dm_template-allow-padding=";

	/**
	 * Read with a default of true, so storeCapture sends the notification unless this property is
	 * set to false.
	 */
	private static final String NOTIFY_ADMIN_PROPERTY = "render.dataCapture.notifyAdmin";

	/**
	 * Passed as the first argument of the notification call in storeCapture.
	 */
	private static final String NOTIFY_ADMIN_EMAIL_PROPERTY = "render.dataCapture.notifyAdminEmail";

	/**
	 * Assigned to ignoreUnknownParams when provider data is present, so validateUnexpectedParams
	 * returns early if RestUtils.isAffirmative accepts it.
	 */
	private static final String TRUE_VALUE = "true";

	/**
	 * A single instance shared by all requests and threads; render calls its A method before every
	 * render and its A(checkResult) overload in a finally block afterwards.
	 */
	private static final com.lanrarix.web.service.rest.render.C.B renderGuard =
			new com.lanrarix.web.service.rest.render.C.B();

	/**
	 * Read once when the class initialises; changing the property later has no effect on
	 * parameter-name matching until the class is loaded again.
	 */
	private static final boolean CASE_SENSITIVE = DMProperties.getBoolean("lanrarix.data.provider.case.sensitive");

	/**
	 * Handles application/x-www-form-urlencoded posts. Each field arrives as its own parameter,
	 * and the full field map is injected as well so that names outside this list can be detected.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response render(
			// Primary Input Parameters
			@FormParam("accessKey") String accessKey,
			@FormParam("templateName") String templateName,
			@FormParam("outputName") String outputName, @FormParam("storeTo") String storeTo,
			@FormParam("data") String data,

			// Output Parameters
			@FormParam("outputFormat") String outputFormat,
			@FormParam("isSystemTemplate") String isSystemTemplate,
			@FormParam("compressSingleFormat") String compressSingleFormat,
			@FormParam("billingKey") String billingKey, @FormParam("devMode") String devMode,
			@FormParam("requestId") String requestId,

			// File Mailing
			@FormParam("mailSubject") String mailSubject,
			@FormParam("mailBodyHtml") String mailBodyHtml,
			@FormParam("mailBodyText") String mailBodyText,
			@FormParam("mailNoZipAttachments") String mailNoZipAttachments,

			// Other
			@FormParam("sourceId") String sourceId,
			@FormParam("stylesInText") String stylesInText,
			@FormParam("passwordProtect") String passwordProtect,
			@FormParam("pdfArchiveMode") String pdfArchiveMode,
			@FormParam("pdfWatermark") String pdfWatermark, @FormParam("pdfTagged") String pdfTagged,

			// PDF Restrictions
			@FormParam("pdfRestrictPassword") String pdfRestrictPassword,
			@FormParam("pdfRestrictPrinting") String pdfRestrictPrinting,
			@FormParam("pdfRestrictEditing") String pdfRestrictEditing,
			@FormParam("pdfRestrictCopy") String pdfRestrictCopy,
			@FormParam("pdfRestrictAllowAccessibilty") String pdfRestrictAllowAccessibilty,

			// Render Settings
			@FormParam("ignoreUnknownParams") String ignoreUnknownParams, @FormParam("tags") String tags,
			@FormParam("streamResultInResponse") String streamResultInResponse, @Context HttpServletRequest request,
			@Context HttpHeaders headers, MultivaluedMap<String, String> map) {

		// Only the back half of the access key is logged, and both password fields go through
		// maskSecret, so the log shows whether they were given but not their values.
		logger.info("UrlEncoded Form Render [accessKey=..." + getBackHalfOfAccessKey(accessKey)
				+ ", compressSingleFormat="
				+ compressSingleFormat + ", devMode="
				+ devMode + ", outputFormat="
				+ outputFormat + ", " + "isSystemTemplate="
				+ isSystemTemplate + ", mailBodyHtml="
				+ mailBodyHtml + ", mailBodyText="
				+ mailBodyText + ", mailNoZipAttachments="
				+ mailNoZipAttachments + ", mailSubject="
				+ mailSubject + ", outputName="
				+ outputName + ", requestId="
				+ requestId + ", " + "storeToString="
				+ storeTo + ", " + "templateName="
				+ templateName + ", sourceId="
				+ sourceId + ", stylesInText="
				+ stylesInText
				+ ", passwordProtectString=" + maskSecret(passwordProtect)
				+ ", pdfArchiveMode=" + pdfArchiveMode
				+ ", pdfWatermark=" + pdfWatermark
				+ ", pdfTagged=" + pdfTagged
				+ ", pdfRestrictPassword=" + maskSecret(pdfRestrictPassword)
				+ ", pdfRestrictPrinting=" + pdfRestrictPrinting
				+ ", pdfRestrictEditing=" + pdfRestrictEditing
				+ ", pdfRestrictCopy=" + pdfRestrictCopy
				+ ", pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty
				+ ", ignoreUnknownParams="
				+ ignoreUnknownParams + ", tags="
				+ tags
				+ ", streamResultInResponse="
				+ streamResultInResponse + "]");

		// The payload-logging flag is read on every request, so it can be switched without a
		// restart if DMProperties reloads its values.
		if (DMProperties.getBoolean("lanrarix.service.render.logPayload"))
			logger.info("payload:" + data);
		// Declared before the try so the catch block can pass it on; it is still null there
		// because extraction threw before assigning it.
		B_2 providerData = null;
		try {
			// Returns null in this class, so nothing below changes unless a subclass supplies
			// provider data.
			providerData = extractProviderSpecificData(map);
			if (providerData != null) {
				// Provider data carries fields that are not standard render parameters, so the
				// unknown-parameter check is switched off whenever it is present.
				ignoreUnknownParams = TRUE_VALUE;
				// An access key posted in the form wins; the provider's key is used only when the
				// form's key is null or empty.
				if (StringUtilities.isEmpty(accessKey)) {
					accessKey = providerData.A();
					logger.info("accessKey provided by provider specific data:..."
							+ getBackHalfOfAccessKey(accessKey));
				}
			}
		} catch (com.lanrarix.web.service.rest.render.E.E e) {
			// No real key is known when extraction fails, so statistics and the error response are
			// attributed to this placeholder, and no uniqueRenderId exists yet, hence the null
			// below.
			String temporaryAccessKey = "dummyUserAccessKey";
			captureClientInfoAndStats(temporaryAccessKey, headers, request, data, InputFormat.ENCODED_FORM, providerData);

			String messageStr = "Extraction of form data failed:" + e.getMessage();
			logger.warn(messageStr);
			com.lanrarix.web.service.rest.B responseBuilder = C.A(Response.Status.BAD_REQUEST).C(messageStr)
					.B(requestId);
			responseBuilder.A(temporaryAccessKey, APPLICATION_AREA, null);
			return responseBuilder.A(MediaType.APPLICATION_JSON_TYPE);
		}

		// Format sniff: the first non-whitespace character decides. For "  <render/>" it is '<'
		// and the payload is treated as XML; "{...}", a null payload or an all-whitespace payload
		// all stay JSON.
		boolean isJSON = true;
		if (data != null)
			for (int j = 0; j < data.length(); j++) {
				final char c = data.charAt(j);
				if (!Character.isWhitespace(c)) {
					if (c == '<')
						isJSON = false;
					break;
				}
			}

		// Sanitised before it is used in the uniqueRenderId and in any response, so both work on
		// the cleaned value.
		accessKey = RestUtils.sanitize(accessKey);
		requestId = RestUtils.sanitize(requestId);

		final String uniqueRenderId = getUniqueRenderId(accessKey);

		// reject any parameter that is not a known render parameter
		if (map != null) {
			// The map holds every submitted field name. The first name that is not a known render
			// parameter produces a 400 response unless ignoreUnknownParams is affirmative, and
			// that response is JSON or XML to match the sniffed payload.
			final H error = validateUnexpectedParams(map.keySet(), requestId, isJSON, ignoreUnknownParams,
					CASE_SENSITIVE);
			if (error != null) {
				// Statistics are recorded before returning, so rejected requests are still counted
				// against the caller.
				captureClientInfoAndStats(accessKey, headers, request, data, InputFormat.ENCODED_FORM, providerData);
				logger.info("url-encoded render failed:" + error.E());
				com.lanrarix.web.service.rest.B responseBuilder = C.A(Response.Status.BAD_REQUEST)
						.C(error.E()).B(requestId);
				responseBuilder.A(accessKey, APPLICATION_AREA, uniqueRenderId);
				return responseBuilder.A(isJSON
						? MediaType.APPLICATION_JSON_TYPE
						: MediaType.APPLICATION_XML_TYPE);
			}
		}

		// Each value goes through formDataToParam, so a field missing from the form can be filled
		// from provider data, while a field the form did post is never replaced.
		return renderForm(accessKey, formDataToParam(templateName,
				providerData, "templateName"), formDataToParam(outputName,
						providerData, "outputName"), formDataToParam(storeTo, providerData, "storeTo"), formDataToParam(
								data,
								providerData, "data"), formDataToParam(
										outputFormat,
										providerData, "outputFormat"),
				formDataToParam(
						isSystemTemplate,
						providerData, "isSystemTemplate"),
				formDataToParam(
						compressSingleFormat,
						providerData,
						"compressSingleFormat"),
				formDataToParam(
						billingKey,
						providerData,
						"billingKey"),
				formDataToParam(devMode,
						providerData,
						"devMode"),
				formDataToParam(requestId,
						providerData,
						"requestId"),
				formDataToParam(
						mailSubject,
						providerData,
						"mailSubject"), formDataToParam(mailBodyHtml,
								providerData, "mailBodyHtml"),
				formDataToParam(
						mailBodyText,
						providerData,
						"mailBodyText"), formDataToParam(mailNoZipAttachments,
								providerData,
								"mailNoZipAttachments"), formDataToParam(sourceId,
										providerData, "sourceId"), formDataToParam(
												stylesInText,
												providerData,
												"stylesInText"),
				formDataToParam(passwordProtect,
						providerData,
						"passwordProtect"),
				formDataToParam(pdfArchiveMode,
						providerData,
						"pdfArchiveMode"),
				formDataToParam(pdfWatermark,
						providerData,
						"pdfWatermark"),
				formDataToParam(pdfTagged,
						providerData, "pdfTagged"),
				formDataToParam(
						pdfRestrictPassword,
						providerData,
						"pdfRestrictPassword"),
				formDataToParam(
						pdfRestrictPrinting,
						providerData,
						"pdfRestrictPrinting"),
				formDataToParam(
						pdfRestrictEditing, providerData,
						"pdfRestrictEditing"),
				formDataToParam(
						pdfRestrictCopy, providerData,
						"pdfRestrictCopy"),
				formDataToParam(
						pdfRestrictAllowAccessibilty,
						providerData, "pdfRestrictAllowAccessibilty"),
				formDataToParam(
						ignoreUnknownParams,
						providerData,
						"ignoreUnknownParams"),
				formDataToParam(tags,
						providerData, "tags"),
				formDataToParam(streamResultInResponse, providerData, "streamResultInResponse"),

				providerData, isJSON, uniqueRenderId, InputFormat.ENCODED_FORM, headers, request);
	}

	/**
	 * Handles multipart/form-data posts the same way as the url-encoded method, with two
	 * differences: the provider extraction overload declares no checked exception, and field names
	 * are read from the multipart body rather than from a map.
	 */
	@POST
	@Consumes("multipart/form-data")
	public Response render(
			// Primary Input Parameters
			@FormDataParam("accessKey") String accessKey,
			@FormDataParam("templateName") String templateName,
			@FormDataParam("outputName") String outputName,
			@FormDataParam("storeTo") String storeTo,
			@FormDataParam("data") String data,

			// Output Parameters
			@FormDataParam("outputFormat") String outputFormat,
			@FormDataParam("isSystemTemplate") String isSystemTemplate,
			@FormDataParam("compressSingleFormat") String compressSingleFormat,
			@FormDataParam("billingKey") String billingKey,
			@FormDataParam("devMode") String devMode, @FormDataParam("requestId") String requestId,

			// File Mailing
			@FormDataParam("mailSubject") String mailSubject,
			@FormDataParam("mailBodyHtml") String mailBodyHtml,
			@FormDataParam("mailBodyText") String mailBodyText,
			@FormDataParam("mailNoZipAttachments") String mailNoZipAttachments,

			// Other
			@FormDataParam("sourceId") String sourceId,
			@FormDataParam("stylesInText") String stylesInText,
			@FormDataParam("passwordProtect") String passwordProtect,
			@FormDataParam("pdfArchiveMode") String pdfArchiveMode,
			@FormDataParam("pdfWatermark") String pdfWatermark, @FormDataParam("pdfTagged") String pdfTagged,

			// PDF Restrictions
			@FormDataParam("pdfRestrictPassword") String pdfRestrictPassword,
			@FormDataParam("pdfRestrictPrinting") String pdfRestrictPrinting,
			@FormDataParam("pdfRestrictEditing") String pdfRestrictEditing,
			@FormDataParam("pdfRestrictCopy") String pdfRestrictCopy,
			@FormDataParam("pdfRestrictAllowAccessibilty") String pdfRestrictAllowAccessibilty,

			// Render Settings
			@FormDataParam("ignoreUnknownParams") String ignoreUnknownParams, @FormDataParam("tags") String tags,
			@FormDataParam("streamResultInResponse") String streamResultInResponse,

			FormDataMultiPart formParams, @Context HttpHeaders headers, @Context HttpServletRequest request) {

		logger.info("Multipart Render [accessKey=..." + getBackHalfOfAccessKey(accessKey)
				+ ", compressSingleFormat="
				+ compressSingleFormat + ", devMode="
				+ devMode + ", outputFormat="
				+ outputFormat + ", " + "isSystemTemplate="
				+ isSystemTemplate + ", mailBodyHtml="
				+ mailBodyHtml + ", mailBodyText="
				+ mailBodyText + ", mailNoZipAttachments="
				+ mailNoZipAttachments + ", mailSubject="
				+ mailSubject + ", outputName="
				+ outputName + ", requestId="
				+ requestId + ", " + "storeToString="
				+ storeTo + ", " + "templateName="
				+ templateName + ", sourceId="
				+ sourceId + ", stylesInText="
				+ stylesInText
				+ ", passwordProtectString=" + maskSecret(passwordProtect)
				+ " pdfArchiveMode=" + pdfArchiveMode
				+ ", pdfWatermark=" + pdfWatermark
				+ ", pdfTagged=" + pdfTagged
				+ ", pdfRestrictPassword=" + maskSecret(pdfRestrictPassword)
				+ ", pdfRestrictPrinting=" + pdfRestrictPrinting
				+ ", pdfRestrictEditing=" + pdfRestrictEditing
				+ ", pdfRestrictCopy=" + pdfRestrictCopy
				+ ", pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty
				+ ", ignoreUnknownParams="
				+ ignoreUnknownParams + ", tags="
				+ tags
				+ ", streamResultInResponse="
				+ streamResultInResponse + "]");

		if (DMProperties.getBoolean("lanrarix.service.render.logPayload"))
			logger.info("payload:" + data);

		// Called outside any try because this overload declares no exception; it returns null in
		// this class.
		B_2 providerData = extractProviderSpecificData(formParams);
		if (providerData != null) {
			ignoreUnknownParams = TRUE_VALUE;
			if (StringUtilities.isEmpty(accessKey)) {
				accessKey = providerData.A();
				logger.info("accessKey provided by provider specific data:..."
						+ getBackHalfOfAccessKey(accessKey));
			}
		}

		// Uses the same first-non-whitespace sniff as the url-encoded path, so both form paths
		// agree on whether a payload is XML.
		boolean isJSON = true;
		if (data != null)
			for (int j = 0; j < data.length(); j++) {
				final char c = data.charAt(j);
				if (!Character.isWhitespace(c)) {
					if (c == '<')
						isJSON = false;
					break;
				}
			}

		accessKey = RestUtils.sanitize(accessKey);
		requestId = RestUtils.sanitize(requestId);

		final String uniqueRenderId = getUniqueRenderId(accessKey);

		// Both checks are needed: a request with no multipart body, or one with no fields, skips
		// the unknown-parameter check entirely.
		if ((formParams != null) && (formParams.getFields() != null)) {
			final H error = validateUnexpectedParams(formParams.
					getFields().keySet(), requestId, isJSON, ignoreUnknownParams,
					CASE_SENSITIVE);
			if (error != null) {
				// Statistics are recorded under the multipart format before the 400 is returned.
				captureClientInfoAndStats(accessKey, headers, request, data, InputFormat.MULTIPART, providerData);
				logger.info("multipart render failed:" + error.E());
				com.lanrarix.web.service.rest.B responseBuilder = C.A(Response.Status.BAD_REQUEST)
						.C(error.E()).B(requestId);
				responseBuilder.A(accessKey, APPLICATION_AREA, uniqueRenderId);
				return responseBuilder.A(isJSON
						? MediaType.APPLICATION_JSON_TYPE
						: MediaType.APPLICATION_XML_TYPE);
			}
		}

		return renderForm(accessKey, formDataToParam(templateName,
				providerData, "templateName"), formDataToParam(outputName,
						providerData, "outputName"), formDataToParam(storeTo,
								providerData, "storeTo"), formDataToParam(data,
										providerData, "data"), formDataToParam(
												outputFormat,
												providerData, "outputFormat"),
				formDataToParam(
						isSystemTemplate,
						providerData, "isSystemTemplate"),
				formDataToParam(
						compressSingleFormat,
						providerData,
						"compressSingleFormat"), formDataToParam(billingKey,
								providerData, "billingKey"),
				formDataToParam(
						devMode,
						providerData,
						"devMode"),
				formDataToParam(requestId,
						providerData,
						"requestId"),
				formDataToParam(
						mailSubject,
						providerData,
						"mailSubject"), formDataToParam(mailBodyHtml,
								providerData,
								"mailBodyHtml"), formDataToParam(mailBodyText,
										providerData,
										"mailBodyText"), formDataToParam(mailNoZipAttachments,
												providerData,
												"mailNoZipAttachments"), formDataToParam(sourceId,
														providerData,
														"sourceId"), formDataToParam(stylesInText,
																providerData,
																"stylesInText"),
				formDataToParam(
						passwordProtect,
						providerData,
						"passwordProtect"),
				formDataToParam(
						pdfArchiveMode,
						providerData,
						"pdfArchiveMode"),
				formDataToParam(
						pdfWatermark,
						providerData,
						"pdfWatermark"),
				formDataToParam(pdfTagged,
						providerData, "pdfTagged"),
				formDataToParam(
						pdfRestrictPassword,
						providerData,
						"pdfRestrictPassword"),
				formDataToParam(
						pdfRestrictPrinting,
						providerData,
						"pdfRestrictPrinting"),
				formDataToParam(
						pdfRestrictEditing,
						providerData,
						"pdfRestrictEditing"),
				formDataToParam(
						pdfRestrictCopy,
						providerData,
						"pdfRestrictCopy"),
				formDataToParam(
						pdfRestrictAllowAccessibilty,
						providerData,
						"pdfRestrictAllowAccessibilty"),
				formDataToParam(
						ignoreUnknownParams,
						providerData,
						"ignoreUnknownParams"), formDataToParam(
								tags,
								providerData,
								"tags"), formDataToParam(
										streamResultInResponse,
										providerData, "streamResultInResponse"),
				providerData, isJSON, uniqueRenderId,
				InputFormat.MULTIPART,
				headers, request);

	}

	/**
	 * Only null falls back to the provider map; an empty string posted in the form is kept. With
	 * value "" and provider value "x" the result is ""; with value null it is "x", or null when
	 * the provider map lacks the key or providerData is null.
	 */
	private static String formDataToParam(String value, B_2 providerData,
			String param) {
		if ((providerData != null) && (value == null))
			value = (String) providerData.D().get(param);

		return (value);
	}

	/**
	 * Renders a request received as form parameters.
	 */
	private Response renderForm(
			// Primary Input Parameters
			String accessKey, String templateName, String outputName, String storeTo, String data,

			// Output Parameters
			String outputFormat, String isSystemTemplate, String compressSingleFormat, String billingKey,
			String devMode, String requestId,

			// File Mailing
			String mailSubject, String mailBodyHtml, String mailBodyText, String mailNoZipAttachments,

			// Other
			String sourceId, String stylesInText, String passwordProtect, String pdfArchiveMode,
			String pdfWatermark, String pdfTagged,

			// PDF Restrictions
			String pdfRestrictPassword, String pdfRestrictPrinting, String pdfRestrictEditing,
			String pdfRestrictCopy, String pdfRestrictAllowAccessibilty,

			// Render settings
			String ignoreUnknownParams, String tags, String streamResultInResponse,

			B_2 providerData,
			boolean isJSON,
			String uniqueRenderId,
			InputFormat inputFormat,
			@Context HttpHeaders headers,
			@Context HttpServletRequest request) {

		// Done again here because requestId may have come from provider data through
		// formDataToParam and so missed the caller's sanitising.
		accessKey = RestUtils.sanitize(accessKey);
		requestId = RestUtils.sanitize(requestId);
		// When this header check returns true the request ends here, before any statistics,
		// capture or validation.
		if (com.lanrarix.web.service.rest.H.A(headers, APPLICATION_AREA, logger))
			return C.A(isJSON, accessKey, APPLICATION_AREA, headers);

		// Non-secure requests are counted in statistics and then rejected, before the user is
		// looked up.
		if (RestUtils.requestRequiresSecuring(request)) {
			logger.warn("Non secure request render (form) rejected");
			captureClientInfoAndStats(accessKey, headers, request, data, inputFormat, providerData);
			return C.A(isJSON, accessKey, APPLICATION_AREA);
		}

		logger.info("RenderForm instruction" + " uid=[" + uniqueRenderId + "]");
		// Statistics are taken before capture and validation, so requests that later fail
		// authentication or quota checks are still counted.
		captureClientInfoAndStats(accessKey, headers, request, data, inputFormat, providerData);

		// Capture runs before user validation, so a capture can be stored for a request whose
		// account is later rejected; captureAllowed only checks the storage permission for the
		// key's user.
		if (captureRequestConfigured(accessKey, requestId)) {
			if (!captureAllowed(accessKey)) {
				final String error = "Capture request rejected - not permmitted";
				logger.info(error);
				com.lanrarix.web.service.rest.B responseBuilder = C.A(Response.Status.BAD_REQUEST).C(error)
						.B(requestId);
				responseBuilder.A(accessKey, APPLICATION_AREA, uniqueRenderId);
				return responseBuilder.A(isJSON
						? MediaType.APPLICATION_JSON_TYPE
						: MediaType.APPLICATION_XML_TYPE);
			}

			captureRequest(uniqueRenderId, WebServerContext.getHostnameFriendly(), data, accessKey, templateName,
					outputName,
					storeTo, outputFormat, isSystemTemplate, compressSingleFormat, billingKey, devMode, requestId,
					mailSubject, mailBodyHtml, mailBodyText, mailNoZipAttachments, sourceId, stylesInText,
					passwordProtect, pdfArchiveMode, pdfWatermark, pdfTagged,
					pdfRestrictPassword, pdfRestrictPrinting, pdfRestrictEditing,
					pdfRestrictCopy, pdfRestrictAllowAccessibilty,
					ignoreUnknownParams, tags, streamResultInResponse, providerData);
		}

		// Returns null when the user passes every check, and otherwise the finished error
		// response.
		Response result = validateUser(accessKey, requestId, isJSON, uniqueRenderId);
		if (result != null)
			return result;

		// The user is looked up again, after validation, and this object is the one passed to
		// render.
		AuthenticatedUser user = WebServerContext.getUser(accessKey);

		// The template name is sanitised before the empty check, so the check sees the cleaned
		// value.
		templateName = RestUtils.sanitize(templateName);
		result = validateTemplateName(templateName, accessKey, requestId, isJSON, uniqueRenderId);
		if (result != null)
			return result;

		// The remaining control fields are sanitised; data, the mail subject and bodies, sourceId,
		// tags and both password fields are passed on unchanged.
		outputName = RestUtils.sanitize(outputName);
		storeTo = RestUtils.sanitize(storeTo);
		outputFormat = RestUtils.sanitize(outputFormat);
		isSystemTemplate = RestUtils.sanitize(isSystemTemplate);
		compressSingleFormat = RestUtils.sanitize(compressSingleFormat);
		billingKey = RestUtils.sanitize(billingKey);
		devMode = RestUtils.sanitize(devMode);
		mailNoZipAttachments = RestUtils.sanitize(mailNoZipAttachments);
		stylesInText = RestUtils.sanitize(stylesInText);
		pdfArchiveMode = RestUtils.sanitize(pdfArchiveMode);
		pdfWatermark = RestUtils.sanitize(pdfWatermark);
		pdfTagged = RestUtils.sanitize(pdfTagged);
		pdfRestrictPrinting = RestUtils.sanitize(pdfRestrictPrinting);
		pdfRestrictEditing = RestUtils.sanitize(pdfRestrictEditing);
		pdfRestrictCopy = RestUtils.sanitize(pdfRestrictCopy);
		pdfRestrictAllowAccessibilty = RestUtils.sanitize(pdfRestrictAllowAccessibilty);
		streamResultInResponse = RestUtils.sanitize(streamResultInResponse);

		// Request fields become top-level keys of the render data; the parsed payload is nested
		// under the "data" key further down.
		DataProviderBuilder builder = new DataProviderBuilder();
		builder.add("accessKey", accessKey);
		builder.add("templateName", templateName);
		builder.add("outputName", outputName);
		builder.add("storeTo", storeTo);
		builder.add("outputFormat", outputFormat);
		builder.add("isSystemTemplate", isSystemTemplate);
		builder.add("compressSingleFormat", compressSingleFormat);
		builder.add("billingKey", billingKey);
		builder.add("devMode", devMode);
		builder.add("requestId", requestId);
		builder.add("mailSubject", mailSubject);
		builder.add("mailBodyHtml", mailBodyHtml);
		builder.add("mailBodyText", mailBodyText);
		builder.add("mailNoZipAttachments", mailNoZipAttachments);
		builder.add("sourceId", sourceId);
		builder.add("stylesInText", stylesInText);
		builder.add("passwordProtect", passwordProtect);
		builder.add("pdfArchiveMode", pdfArchiveMode);
		builder.add("pdfWatermark", pdfWatermark);
		builder.add("pdfTagged", pdfTagged);
		builder.add("pdfRestrictPassword", pdfRestrictPassword);
		builder.add("pdfRestrictPrinting", pdfRestrictPrinting);
		builder.add("pdfRestrictEditing", pdfRestrictEditing);
		builder.add("pdfRestrictCopy", pdfRestrictCopy);
		builder.add("pdfRestrictAllowAccessibilty", pdfRestrictAllowAccessibilty);
		builder.add("tags", tags);
		builder.add("streamResultInResponse", streamResultInResponse);

		// A separate builder for the payload, so its keys sit under "data" rather than mixing with
		// the control fields.
		K dataBuilder = new K();
		RenderInstruction instruction = null;

		// Both helpers return null on success and otherwise a RenderInstruction that carries the
		// parse error.
		if (isJSON)
			instruction = addJSONData(dataBuilder, data, requestId);
		else
			instruction = addXMLData(dataBuilder, data, requestId);

		// Provider fields are added to the payload builder after parsing, so they become keys
		// under "data" next to the parsed content.
		Map<String, String> providerFields = providerData == null ? null : providerData.D();
		if (providerFields != null) {
			for (String key : providerFields.keySet()) {
				dataBuilder.add(key, providerFields.get(key));
			}
		}

		// error.J() chooses the status: 400 when it is true, 500 otherwise. The response format
		// follows the sniffed payload type.
		if (instruction != null) {
			I error = instruction.error;
			logger.error(error.E(), error.A());
			com.lanrarix.web.service.rest.B responseBuilder = C.A(error.J() ? Response.Status.BAD_REQUEST
					: Response.Status.INTERNAL_SERVER_ERROR).C(error.E()).B(requestId);
			responseBuilder.A(accessKey, APPLICATION_AREA, uniqueRenderId);
			return responseBuilder.A(isJSON
					? MediaType.APPLICATION_JSON_TYPE
					: MediaType.APPLICATION_XML_TYPE);
		} else
			builder.add(dataBuilder.getDataProvider(), "data");
		// Reached only when parsing succeeded; the combined provider, control fields plus nested
		// data, is wrapped for rendering.
		N renderData = new N(builder.getDataProvider());

		// The instruction is built with a null error, which is the state render and renderExecute
		// expect.
		return render(new RenderInstruction(renderData, null, requestId), isJSON, user, uniqueRenderId,
				providerData, request);
	}

	/**
	 * Handles a raw JSON body that holds both the control fields and the data. The access key is
	 * not known until the body is parsed, so early failures use a placeholder.
	 */
	@POST
	@Consumes("application/json")
	public Response renderJSON(String data, @Context HttpHeaders headers, @Context HttpServletRequest request)
			throws Exception {
		logger.info("JSON Render");
		if (DMProperties.getBoolean("lanrarix.service.render.logPayload"))
			logger.info("payload:" + data);

		// Placeholder used for statistics and early error responses until a real key is parsed
		// from the body.
		String userAccessKey = "dummyUserAccessKey";
		if (com.lanrarix.web.service.rest.H.A(headers, APPLICATION_AREA, logger)) {
			// Even when the header check stops the request, the access key is pulled from the raw
			// text so the response can name the caller; it falls back to the placeholder.
			String potentialUserAccessKey = RestUtils.attemptToExtractFieldFromJsonOrXML(data, "accessKey");

			if (StringUtilities.isEmpty(potentialUserAccessKey)) {
				potentialUserAccessKey = userAccessKey;
			}

			return C.A(true, potentialUserAccessKey, APPLICATION_AREA, headers);
		}

		// Built from the placeholder key and used only for the error response below; the success
		// path makes a new id from the real key.
		final String requestUid = getUniqueRenderId(userAccessKey);

		if (RestUtils.requestRequiresSecuring(request)) {
			logger.warn("Non secure request render(JSON) rejected");
			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.JSON, null);
			return C.A(true, userAccessKey, APPLICATION_AREA);

		}

		// Parses the body and runs the unknown-parameter check, returning an instruction that
		// holds either render data or an error.
		RenderInstruction instruction = extractJSONInstruction(data);
		I error = instruction.error;
		if (error != null) {
			logger.error(error.E(), error.A());
			com.lanrarix.web.service.rest.B responseBuilder = C.A(error.J() ? Response.Status.BAD_REQUEST
					: Response.Status.INTERNAL_SERVER_ERROR)
					.C(error.E()).B(instruction.requestId);
			// The body failed to parse, so the key is recovered by scanning the raw text; this
			// lets statistics be charged to the caller rather than to the placeholder.
			String potentialAccessKey = RestUtils.attemptToExtractFieldFromJson(data, "accessKey");

			if (!StringUtilities.isEmpty(potentialAccessKey)) {
				userAccessKey = potentialAccessKey;
			}
			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.JSON, null);
			responseBuilder.A(userAccessKey, APPLICATION_AREA, requestUid);
			return responseBuilder.A();
		} else {
			// On success the key comes from the parsed data through renderData.G(), and the
			// uniqueRenderId is rebuilt from it.
			userAccessKey = instruction.renderData.G();
			final String uniqueRenderId = getUniqueRenderId(userAccessKey);
			logger.info("JSON Render instruction=[" + instruction.renderData + "] uid=[" + uniqueRenderId + "]");

			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.JSON, null);
			// The requestId used here was read from the parsed data, so a body whose requestId
			// starts with the capture prefix can trigger capture.
			if (captureRequestConfigured(userAccessKey, instruction.requestId)) {
				if (!captureAllowed(userAccessKey)) {
					final String errorMsg = "Capture request rejected - not permmitted";
					logger.info(errorMsg);
					com.lanrarix.web.service.rest.B responseBuilder =
							C.A(Response.Status.BAD_REQUEST).C(errorMsg).B(instruction.requestId);
					responseBuilder.A(userAccessKey, APPLICATION_AREA, uniqueRenderId);
					return responseBuilder.A();
				}

				// The raw body is stored unchanged, unlike the form path, which rebuilds JSON from
				// the individual fields.
				captureJSONRequest(userAccessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), data);
			}

			// renderData.D() is passed as the template name, and the user is checked first.
			Response result = validateUserAndTemplate(instruction.renderData.G(), instruction.renderData.D(),
					instruction.requestId,
					true, uniqueRenderId);
			if (result != null)
				return result;
			else {
				// userAccessKey was set from renderData.G() above, so both branches look up the
				// user with the same key.
				AuthenticatedUser user = null;
				if (WebServerContext.isCloud())
					user = WebServerContext.getUser(instruction.renderData.G());
				else {
					user = WebServerContext.getUser(userAccessKey);
				}
				return render(instruction, true, user, uniqueRenderId, null, request);
			}
		}
	}

	/**
	 * Mirrors renderJSON for an application/xml body, passing false wherever the JSON method
	 * passes true and finishing responses with D() where that method uses A().
	 */
	@POST
	@Consumes("application/xml")
	public Response renderXML(String data, @Context HttpHeaders headers, @Context HttpServletRequest request)
			throws Exception {
		logger.info("XML Render");
		if (DMProperties.getBoolean("lanrarix.service.render.logPayload"))
			logger.info("payload:" + data);

		String userAccessKey = "dummyUserAccessKey";
		// When this check stops the request the key is still extracted from the body, using the
		// helper that accepts JSON or XML.
		if (com.lanrarix.web.service.rest.H.A(headers, APPLICATION_AREA, logger)) {
			String potentialUserAccessKey = RestUtils.attemptToExtractFieldFromJsonOrXML(data, "accessKey");

			if (StringUtilities.isEmpty(potentialUserAccessKey)) {
				potentialUserAccessKey = userAccessKey;
			}

			return C.A(false, potentialUserAccessKey, APPLICATION_AREA, headers);
		}

		final String requestUid = getUniqueRenderId(userAccessKey);

		if (RestUtils.requestRequiresSecuring(request)) {
			logger.warn("Non secure request render(XML) rejected");
			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.XML, null);
			return C.A(false, userAccessKey, APPLICATION_AREA);
		}

		// Parses the XML into render data and checks field names, returning either data or an
		// error inside the instruction.
		RenderInstruction instruction = extractXMLInstruction(data);
		I error = instruction.error;
		if (error != null) {
			logger.error(error.E(), error.A());
			com.lanrarix.web.service.rest.B responseBuilder = C.A(error.J() ? Response.Status.BAD_REQUEST
					: Response.Status.INTERNAL_SERVER_ERROR)
					.C(error.E()).B(instruction.requestId);
			// The key is recovered from the raw XML text because the parse failed.
			String potentialAccessKey = RestUtils.attemptToExtractFieldFromXML(data, "accessKey");

			if (!StringUtilities.isEmpty(potentialAccessKey)) {
				userAccessKey = potentialAccessKey;
			}

			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.XML, null);

			responseBuilder.A(userAccessKey, APPLICATION_AREA, requestUid);
			return responseBuilder.D();
		} else {
			// From here the flow matches the JSON path: fresh uniqueRenderId, statistics, optional
			// capture, validation, render.
			userAccessKey = instruction.renderData.G();
			final String uniqueRenderId = getUniqueRenderId(userAccessKey);
			logger.info("XML Render instruction=[" + instruction.renderData + "] uid=[" + uniqueRenderId + "]");

			captureClientInfoAndStats(userAccessKey, headers, request, data, InputFormat.XML, null);

			if (captureRequestConfigured(userAccessKey, instruction.requestId)) {
				if (!captureAllowed(userAccessKey)) {
					final String errorMsg = "Capture request rejected - not permmitted";
					logger.info(errorMsg);
					com.lanrarix.web.service.rest.B responseBuilder = C.A(Response.Status.BAD_REQUEST).C(errorMsg)
							.B(instruction.requestId);
					responseBuilder.A(userAccessKey, APPLICATION_AREA, uniqueRenderId);
					return responseBuilder.D();
				}

				// The raw XML is stored with the "xml" extension.
				captureXMLRequest(userAccessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), data);
			}

			Response result = validateUserAndTemplate(instruction.renderData.G(), instruction.renderData.D(),
					instruction.requestId,
					false, uniqueRenderId);
			if (result != null)
				return result;
			else {
				AuthenticatedUser user = null;
				if (WebServerContext.isCloud())
					user = WebServerContext.getUser(instruction.renderData.G());
				else {
					user = WebServerContext.getUser(userAccessKey);
				}
				return render(instruction, false, user, uniqueRenderId, null, request);
			}
		}
	}

	/**
	 * Checks run in this order: authentication, account live, primary account live for a
	 * development account, then the plan's page hard limit. It returns null when none of them
	 * fails.
	 */
	private static Response validateUser(
			String accessKey,
			String requestId,
			boolean JSON,
			String uniqueRenderId) {
		Response result = null;

		AuthenticatedUser user = WebServerContext.getUser(accessKey);

		// The first two checks end the method with a response; the development-account and quota
		// checks below run one after the other instead.
		if (!user.isAuthenticated()) {
			String log = "Bad request for render. " +
					"accessKey=\"..." + getBackHalfOfAccessKey(accessKey) + "\"" + ":"
					+ user.getAuthenticationFailureMessage();

			String errorMsg = "Bad request for render:" + user.getAuthenticationFailureMessage();
			logger.info(log);
			result = C.A(Response.Status.BAD_REQUEST).C(errorMsg).B(requestId)
					.A(user.getUserId(), APPLICATION_AREA, uniqueRenderId)
					.A(JSON
							? MediaType.APPLICATION_JSON_TYPE
							: MediaType.APPLICATION_XML_TYPE);
		} else if (!user.isLive()) {
			// The disabled reason, when present, is added to both the client message and the log
			// line.
			String errorMsg = "Account is disabled";
			String log = "Account for accessKey=\"..." + getBackHalfOfAccessKey(accessKey) + "\" is disabled";
			if (user.getDisabledReason() != null) {
				errorMsg += ".  Reason:" + user.getDisabledReason();
				log += ".  Reason:" + user.getDisabledReason();
			}
			logger.info(log);
			result = C.A(Response.Status.BAD_REQUEST).C(errorMsg).B(requestId)
					.A(user.getUserId(), APPLICATION_AREA, uniqueRenderId)
					.A(JSON
							? MediaType.APPLICATION_JSON_TYPE
							: MediaType.APPLICATION_XML_TYPE);

		} else {
			if (user.isDevAccount()) {
				// For a development account the primary account is looked up by the id from
				// getDevAccountForUserId, and that account's live state decides.
				AuthenticatedUser devAccount = WebServerContext.getUser(user.getDevAccountForUserId());
				if (!devAccount.isLive()) {
					String errorMsg = "Account is disabled because the primary account is disabled";
					String log = "Account for accessKey=\"..." + getBackHalfOfAccessKey(accessKey)
							+ "\" is disabled because the primary account is disabled";
					if (devAccount.getDisabledReason() != null) {
						errorMsg += ".  Reason:" + devAccount.getDisabledReason();
						log += ".  Reason:" + devAccount.getDisabledReason();
					}
					logger.info(log);
					result = C.A(Response.Status.BAD_REQUEST).C(errorMsg).B(requestId)
							.A(user.getUserId(), APPLICATION_AREA, uniqueRenderId)
							.A(JSON
									? MediaType.APPLICATION_JSON_TYPE
									: MediaType.APPLICATION_XML_TYPE);
				}
			}

			// check the page hard limit of the user's plan
			UserProductPlan plan = WebServerContext.getUserProductPlanByUserId(user.getUserId());
			// The quota check applies only when the user has a plan and that plan enforces its
			// hard limit. It runs even after the development-account branch has set a result, so
			// when both apply the quota response is the one returned.
			if ((plan != null) && plan.isHardLimitEnforced()) {
				long hardLimit = plan.getPageHardLimit();
				// The value compared with the hard limit below, obtained for this user id.
				long pagesUsed = G.C(user.getUserId(), L.L_2);

				// A negative limit disables the check. With a hard limit of 1000, 999 pages used
				// passes while 1000 is rejected; with -1 nothing is ever rejected.
				if ((hardLimit >= 0) && (pagesUsed >= hardLimit)) {
					String log = "Account for accessKey=\"..." + getBackHalfOfAccessKey(accessKey)
							+ "\" has exceeded its page"
							+
							" hard limit. Plan=" + plan.getProductPlan().getCode() + ", hard limit=" +
							plan.getPageHardLimit()
							+ " (normal limit=" + plan.getPageSoftLimit() + ") used=" + pagesUsed;
					logger.info(log);
					result = C.A(Response.Status.BAD_REQUEST).C("Account has exceeded its hard-limit page quota.")
							.B(requestId).A(user.getUserId(), APPLICATION_AREA, uniqueRenderId)
							.A(JSON
									? MediaType.APPLICATION_JSON_TYPE
									: MediaType.APPLICATION_XML_TYPE);

				}

			}
		}
		return result;
	}

	/**
	 * Rejects only a null or empty name with 400; a whitespace-only name passes this check.
	 * Returns null when the name is acceptable.
	 */
	private static Response validateTemplateName(
			String templateName,
			String accessKey,
			String requestId,
			boolean JSON,
			String uniqueRenderId) {
		Response result = null;

		if ((templateName == null) || "".equals(templateName)) {
			String errorMsg = "You must specify templateName";
			String log = "Bad request for render. " +
					"accessKey=\"..." + getBackHalfOfAccessKey(accessKey) + "\"" + ":" + errorMsg;

			logger.info(log);
			result = C.A(Response.Status.BAD_REQUEST).C(errorMsg).B(requestId)
					.A(accessKey, APPLICATION_AREA, uniqueRenderId)
					.A(JSON
							? MediaType.APPLICATION_JSON_TYPE
							: MediaType.APPLICATION_XML_TYPE);
		}

		return result;
	}

	/**
	 * User first, then template; the first failure is returned and null means both passed.
	 */
	private static Response validateUserAndTemplate(
			String accessKey,
			String templateName,
			String requestId,
			boolean JSON,
			String uniqueRenderId) {
		Response result = null;

		result = validateUser(accessKey, requestId, JSON, uniqueRenderId);
		if (result != null)
			return result;

		result = validateTemplateName(templateName, accessKey, requestId, JSON, uniqueRenderId);
		if (result != null)
			return result;

		return null;
	}

	/**
	 * The guard result is released in the finally block whatever happens, including when
	 * renderExecute throws or the guard supplied its own response, so every A call is paired with
	 * an A(checkResult) call.
	 */
	private Response render(
			RenderInstruction instruction,
			boolean JSON,
			AuthenticatedUser user,
			String uniqueRenderId,
			B_2 providerData,
			HttpServletRequest request) {
		C_2 checkResult =
				renderGuard.A(instruction, JSON, user, uniqueRenderId, providerData,
						WebServerContext.getHostnameFriendly());
		try {
			// The render runs when the guard result or its B() is null; otherwise the guard's
			// response is returned instead of rendering.
			if ((checkResult == null) || (checkResult.B() == null))
				return renderExecute(instruction, JSON, user, uniqueRenderId, providerData, request);
			else
				return checkResult.B();
		} finally {
			renderGuard.A(checkResult);
		}
	}

	/**
	 * Three outcomes: response.C() true gives the failure response; renderData.O() false gives a
	 * response with no file body, optionally replaced by a provider hook; otherwise the output
	 * file is streamed, raw or base64 encoded.
	 */
	private Response renderExecute(
			RenderInstruction instruction,
			boolean JSON,
			AuthenticatedUser user,
			String uniqueRenderId,
			B_2 providerData,
			HttpServletRequest request) {

		// Taken before Q.A so the logged durations include the render itself.
		final long renderStartTimeMillis = System.currentTimeMillis();
		I response =
				Q.A(user, instruction.renderData, uniqueRenderId, request);

		// Two header pairs: the request id and response.G() as text. They are added to both the
		// failure and the streamed responses.
		String[][] headerData = { { FIELD_HEADER_X_LANRARIX_REQUEST_ID, instruction.requestId },
				{ FIELD_HEADER_X_LANRARIX_PAGES_RENDERED, String.valueOf(response.G()) } };

		if (response.C()) {
			// A missing template is logged as a warning without a stack trace, while other
			// failures are logged as errors with the exception.
			if (response.A() instanceof TemplateNotFoundException)
				logger.warn(
						"Render complete requestId=[" + response.N() + "] uid=[" + uniqueRenderId + "] "
								+ response.E(),
								null);

			else
				logger.error(
						"Render complete requestId=[" + response.N() + "] uid=[" + uniqueRenderId + "] "
								+ response.E(),
								response.A());
			return response.A(JSON,
					user.getUserId(), APPLICATION_AREA, uniqueRenderId, headerData);
		} else if (!instruction.renderData.O()) {
			final long renderEndTimeMillis = System.currentTimeMillis();
			logger.info("Render complete requestId=[" + response.N() +
					"] uid=[" + uniqueRenderId + "] duration=" + (renderEndTimeMillis - renderStartTimeMillis)
					+
					" ms - no stream back requested");

			// Provider data may carry a hook that builds its own response; a null result from that
			// hook falls back to the standard one.
			if ((providerData != null) && (providerData.B() != null)) {
				Response resp = providerData.B().A(response, instruction, user, uniqueRenderId);
				if (resp != null)
					return resp;
			}
			return response.A(JSON,
					user.getUserId(), APPLICATION_AREA, uniqueRenderId, headerData);
		} else {
			// For base64 output the result is written into a new temporary file through the
			// builder chain, and that file is streamed instead of the raw output.
			boolean isBase64Encoded = instruction.getRenderData().A();
			File fileToStream = null;
			if (isBase64Encoded) {
				logger.info("Returning base64 encoded render result");
				try {
					fileToStream = FileUtilities.createTempFile("dmr", ".rsp");
					C.A(Response.Status.OK).B(instruction.getRequestId()).
							C(response.M()).A(response.I()).A(JSON
									? MediaType.APPLICATION_JSON_TYPE
									: MediaType.APPLICATION_XML_TYPE, fileToStream, response.H());
				} catch (IOException e) {
					String message = "An error occurred base64 encoding the result to return";
					logger.error(message, e);
					// If encoding fails the temporary file is deleted and I.A(response) is called
					// here, because the streaming block that would otherwise do both never runs.
					FileUtilities.delete(fileToStream);
					I.A(response);
					return C.A(Response.Status.INTERNAL_SERVER_ERROR)
							.C(message).B(instruction.getRequestId())
							.A(instruction.getRenderData().G(), APPLICATION_AREA, uniqueRenderId).A(
									(JSON
											? MediaType.APPLICATION_JSON_TYPE
											: MediaType.APPLICATION_XML_TYPE));
				}
			} else {
				// The raw output file from the render is streamed as it is.
				fileToStream = response.H();
			}

			// Final copies are needed because the anonymous StreamingOutput captures them, and its
			// write runs later, when the container sends the entity, after this method has
			// returned.
			final File fileBeingStreamed = fileToStream;
			final I finalResponse = response;
			StreamingOutput stream;
			stream = new StreamingOutput() {
				@Override
				public void write(OutputStream output)
						throws FileNotFoundException, IOException {
					FileInputStream fileInputStream = null;
					try {
						// The file is copied to the client in 8192-byte chunks.
						fileInputStream = new FileInputStream(fileBeingStreamed);
						FileUtilities.streamOut(fileInputStream, output, new byte[BUFFER_SIZE]);

						final long renderEndTimeMillis = System.currentTimeMillis();
						logger.info("Render streaming complete requestId=[" + finalResponse.N() +
								"] uid=[" + uniqueRenderId + "] duration (including stream)=" +
								(renderEndTimeMillis - renderStartTimeMillis) +
								" ms" + " size=" + fileBeingStreamed.length());
					} catch (IOException e) {
						String message = "An error occurred streaming back the result";
						logger.error(message, e);

						// record the error details
						B record = B.A(
								user.getUserId(), message, APPLICATION_AREA);
						// The error record carries the requestId, the uniqueRenderId and the
						// exception class with its message, before it is passed to A_2.A.
						record.J(instruction.requestId);
						record.E(uniqueRenderId);
						record.G("" + e.getClass() + ":" + e.getMessage());
						com.lanrarix.service.user.A.A_2.A(record);

						// Rethrown after recording so the container sees that the transfer failed.
						throw e;
					} finally {
						// Runs on success and on failure: it closes the input, calls I.A on the
						// response, then deletes the streamed file, so that file only exists until
						// streaming ends.
						FileUtilities.close(fileInputStream);
						I.A(finalResponse);
						FileUtilities.delete(fileBeingStreamed);
					}
				}
			};

			// This duration stops before streaming starts; the streaming block logs a second
			// duration that includes the transfer.
			final long renderEndTimeMillis = System.currentTimeMillis();
			logger.info("Render complete requestId=[" + response.N() +
					"] uid=[" + uniqueRenderId + "] duration=" + (renderEndTimeMillis - renderStartTimeMillis)
					+
					" ms - streaming back result");

			Response.ResponseBuilder rsp;
			final String contentType;
			// A base64 result is sent as JSON or XML to match the request; a raw file is sent as
			// an octet stream.
			if (isBase64Encoded) {
				contentType = JSON ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_XML;
			} else {
				contentType = MediaType.APPLICATION_OCTET_STREAM;
			}

			// The entity is the StreamingOutput, so the "ok" string passed to Response.ok is
			// replaced by the stream.
			rsp = Response.ok("ok").entity(stream).type(contentType);
			com.lanrarix.web.service.rest.B.A(rsp);
			response.A(rsp);

			// headerData is always set in this method, so both headers are always added here.
			if (headerData != null) {
				for (int headerPair = 0; headerPair < headerData.length; headerPair++) {
					rsp.header(headerData[headerPair][0], headerData[headerPair][1]);
				}
			}

			if (instruction.renderData.L()) {
				rsp.header(FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED, String.valueOf(response.K()));
			}

			// Only a raw file is sent as a download attachment, with the filename from
			// response.D() in quotes; a base64 result is returned inline.
			if (!isBase64Encoded) {
				rsp.header("Content-Disposition", "attachment; filename=\""
						+ response.D() + "\"");
				rsp.header(HttpHeaders.CONTENT_TYPE, contentType);
			}

			// The length is read from the file when the response is built. For base64 output that
			// is the size of the encoded temporary file, and it is 0 when there is no file.
			rsp.header(HttpHeaders.CONTENT_LENGTH, fileToStream == null ? 0L : fileToStream.length());

			return rsp.build();
		}
	}

	/**
	 * Parses into a fresh builder with no known requestId, then checks the parsed top-level keys
	 * against the known render parameters. The success path takes its requestId from
	 * renderData.X(), while errors use the requestId read from the data.
	 */
	private static RenderInstruction extractJSONInstruction(String jsonInstruction) {

		K builder = new K();

		// Returns early with the parse error; no key check happens on unparsed input.
		RenderInstruction initialState = addJSONData(builder, jsonInstruction, null);

		if (initialState != null) {
			return initialState;
		}

		// May be null when the builder's provider is not a MemoryDataProvider, in which case
		// validateUnexpectedParams skips its loop and reports no error.
		Set<String> requestParams = getKeysFromData(builder);

		String requestId = builder.getDataProvider().getString("requestId");
		I error =
				validateUnexpectedParams(requestParams, requestId, true,
						builder.getDataProvider().getString("ignoreUnknownParams"), CASE_SENSITIVE);
		if (error != null)
			return new RenderInstruction(null, error, requestId);
		else {
			final N renderData = new N(builder.getDataProvider());
			return new RenderInstruction(renderData, null, renderData.X());
		}
	}

	/**
	 * Returns null on success and adds the JSON content to the builder. On a JSONException it
	 * returns an error instruction with code "2000", and the message says whether the input looks
	 * truncated or simply invalid.
	 */
	private static RenderInstruction addJSONData(DataProviderBuilder builder, String jsonInstruction, String requestId) {

		RenderInstruction initialState = null;

		try {
			builder.addJSONString(jsonInstruction);
		} catch (JSONException e) {
			String message = JSONUtilities.isJSONTruncated(jsonInstruction)
					? "JSON data truncated"
					: "JSON data format is invalid";
			message += ((e.getMessage() != null) ? ":" + e.getMessage() : "");
			// A requestId supplied by the caller wins; otherwise one is pulled from the raw text,
			// so even a broken body can have its requestId echoed back.
			final String finalRequestId = requestId == null
					? RestUtils.attemptToExtractFieldFromJson(jsonInstruction, "requestId")
					: requestId;
			initialState = new RenderInstruction(null,
					new H(e, message, "2000", true, finalRequestId), finalRequestId);
			logger.info("Bad JSON in request.");
		}
		return initialState;
	}

	/**
	 * Returns only the string-valued keys, and only for a memory-backed provider; any other
	 * provider gives null.
	 */
	private static Set<String> getKeysFromData(DataProviderBuilder builder) {
		Set<String> keys = null;
		if (builder.getDataProvider() instanceof MemoryDataProvider) {
			keys = ((MemoryDataProvider) builder.getDataProvider()).getStringKeys();
		}
		return keys;
	}

	/**
	 * The XML counterpart of extractJSONInstruction; the false flag passed to the key check makes
	 * its error response XML.
	 */
	private static RenderInstruction extractXMLInstruction(String xmlInstruction) {
		K builder = new K();

		RenderInstruction initialState = addXMLData(builder, xmlInstruction, null);

		if (initialState != null) {
			return initialState;
		}

		Set<String> requestParams = getKeysFromData(builder);

		String requestId = builder.getDataProvider().getString("requestId");
		I error =
				validateUnexpectedParams(requestParams, requestId, false,
						builder.getDataProvider().getString("ignoreUnknownParams"), CASE_SENSITIVE);
		if (error != null)
			return new RenderInstruction(null, error, requestId);
		else {
			final N renderData = new N(builder.getDataProvider());
			return new RenderInstruction(renderData, null, renderData.X());
		}
	}

	/**
	 * Null input is treated as success and adds nothing. Failures map to codes: "3000" for
	 * IOException, "2000" for SAXException and "3001" for ParserConfigurationException, and each
	 * failure logs the whole bad XML.
	 */
	private static RenderInstruction addXMLData(DataProviderBuilder builder, String xmlInstruction,
			String overrideRequestId) {

		RenderInstruction initialState = null;

		if (xmlInstruction != null) {
			String message = "Unable to process XML data ";
			String xmlRequestId = null;
			try {
				// The text is encoded as UTF-8 before parsing; an UnsupportedEncodingException
				// from getBytes is an IOException and so lands in the first catch with code
				// "3000".
				builder.addXMLStream(
						new ByteArrayInputStream(
								xmlInstruction.getBytes("utf-8")), null, false);
			} catch (IOException e) {
				message += ((e.getMessage() != null) ? ":" + e.getMessage() : "");
				xmlRequestId = overrideRequestId == null
						? RestUtils.attemptToExtractFieldFromXML(xmlInstruction, "requestId")
						: overrideRequestId;
				initialState = new RenderInstruction(null,
						new H(e, message, "3000", false, xmlRequestId), xmlRequestId);
				logger.info("Bad XML start:\n" + xmlInstruction + "\nBad XML end");
			} catch (SAXException e) {
				// Only this branch changes the message prefix; the other two keep "Unable to
				// process XML data".
				message = "XML data format is invalid ";
				message += ((e.getMessage() != null) ? ":" + e.getMessage() : "");
				xmlRequestId = overrideRequestId == null
						? RestUtils.attemptToExtractFieldFromXML(xmlInstruction, "requestId")
						: overrideRequestId;
				initialState = new RenderInstruction(null,
						new H(e, message, "2000", true, xmlRequestId), xmlRequestId);
				logger.info("Bad XML start:\n" + xmlInstruction + "\nBad XML end");
			} catch (ParserConfigurationException e) {
				message = "Unable to process XML data ";
				message += ((e.getMessage() != null) ? ":" + e.getMessage() : "");
				xmlRequestId = overrideRequestId == null
						? RestUtils.attemptToExtractFieldFromXML(xmlInstruction, "requestId")
						: overrideRequestId;
				initialState = new RenderInstruction(null,
						new H(e, message, "3001", false, xmlRequestId), xmlRequestId);
				logger.info("Bad XML start:\n" + xmlInstruction + "\nBad XML end");
			}
		}

		return initialState;
	}

	/**
	 * Every instance created in this class has exactly one of renderData and error set, and
	 * callers tell success from failure by testing error for null.
	 */
	public static class RenderInstruction {
		protected final N renderData;
		protected final I error;
		protected final String requestId;

		public RenderInstruction(N renderData,
				I error,
				String requestId) {
			this.renderData = renderData;
			this.error = error;
			this.requestId = requestId;
		}

		public N getRenderData() {
			return renderData;
		}

		public I getError() {
			return error;
		}

		public String getRequestId() {
			return requestId;
		}

	}

	/**
	 * Returns null when ignoreUnknownParams is affirmative or every name is known; otherwise it
	 * returns an error with code "1001" for the first unknown name. For a field "foo" the message
	 * reads Unknown render parameter: "foo". Valid params:["a", "b"], listing every name from
	 * common.L.F().
	 */
	private static H validateUnexpectedParams(Collection<String> params, String requestId,
			boolean isJSON, String ignoreUnknownParams, boolean caseSensitive) {

		if (RestUtils.isAffirmative(ignoreUnknownParams))
			return null;

		// A null collection, as getKeysFromData can return, is treated as having no unknown names.
		if (params != null)
			for (String unknownParam : params) {
				if (!com.lanrarix.web.service.common.L.A(unknownParam, caseSensitive)) {
					final StringBuilder message = new StringBuilder();
					message.append("Unknown render parameter: \"").
							append(unknownParam).append("\". ");
					message.append("Valid params:[");

					boolean notFirst = false;
					for (String paramName : (Set<String>) com.lanrarix.web.service.common.L.F()) {
						if (notFirst)
							message.append(", ");
						else
							notFirst = true;
						message.append("\"").append(paramName).append("\"");
					}
					message.append(']');
					return new H(null, message.toString(), "1001", true, requestId);
				}
			}
		return null;
	}

	/**
	 * Back half of the key, milliseconds and a random double up to 10000, joined with underscores.
	 * For "abcdef" this gives something like "def_<millis>_1234.56". A null key becomes "null_..."
	 * through string concatenation.
	 */
	protected static String getUniqueRenderId(String accessKey) {
		return getBackHalfOfAccessKey(accessKey) + "_" + System.currentTimeMillis() + "_" + Math.random() * 10000;
	}

	private static String getBackHalfOfAccessKey(String accessKey) {
		if (accessKey == null)
			return null;

		// For an odd length the back part is the longer one: "abcdefg" has length 7, 7/2 is 3,
		// giving "defg". An empty key gives "".
		return accessKey.substring(accessKey.length() / 2);
	}

	// hides a secret value in log output, showing only whether it was given
	private static String maskSecret(String value) {
		return value == null ? null : "****";
	}

	/**
	 * Only in the cloud. Any of three triggers turns capture on: the isCaptureRequested hook, a
	 * requestId that starts with the capture prefix, or the user's own capture setting.
	 */
	private boolean captureRequestConfigured(String accessKey, String requestId) {
		return WebServerContext.isCloud() &&
				(isCaptureRequested() ||
						((requestId != null) && (requestId.startsWith(CAPTURE_DATA_PREFIX))) ||
						(isCaptureSetForUser(accessKey)));
	}

	/**
	 * A null user means no capture; otherwise the user's isCaptureRenderData setting decides.
	 */
	private boolean isCaptureSetForUser(String accessKey) {
		accessKey = RestUtils.sanitize(accessKey);
		User user = WebServerContext.getUser(accessKey);
		if (user == null)
			return false;
		return user.isCaptureRenderData();
	}

	/**
	 * Decided only by whether storage is permitted for the user found under the sanitised key.
	 */
	private boolean captureAllowed(String accessKey) {
		accessKey = RestUtils.sanitize(accessKey);
		User user = WebServerContext.getUser(accessKey);
		return WebServerContext.lanrarixInfrastructureStoragePermitted(user);
	}

	/**
	 * Always false here; a subclass can override it to force capture for every cloud request.
	 */
	protected boolean isCaptureRequested() {
		return (false);
	}

	/**
	 * Builds a JSON-style text by hand from the form fields and stores it under the "text.json"
	 * extension. escapeQuotes returns null for a missing field and StringBuilder appends that as
	 * the word null, so the field is stored as "null" in quotes.
	 */
	private void captureRequest(
			final String uniqueRenderId,
			final String hostname,
			final String data,
			final String accessKey,
			final String templateName,
			final String outputName,
			final String storeTo,
			final String outputFormat,
			final String isSystemTemplate,
			final String compressSingleFormat,
			final String billingKey, final String devMode,
			final String requestId,
			final String mailSubject,
			final String mailBodyHtml,
			final String mailBodyText,
			final String mailNoZipAttachments,
			final String sourceId,
			final String stylesInText,
			final String passwordProtect,
			final String pdfArchiveMode,
			final String pdfWatermark,
			final String pdfTagged,
			final String pdfRestrictPassword,
			final String pdfRestrictPrinting,
			final String pdfRestrictEditing,
			final String pdfRestrictCopy,
			final String pdfRestrictAllowAccessibilty,
			final String ignoreUnknownParams,
			final String tags,
			final String streamResultInResponse,
			B_2 providerData) {

		StringBuilder toStore = new StringBuilder();
		toStore.append('{');
		toStore.append('"').append("accessKey").append("\":\"").
				append(escapeQuotes(accessKey)).append("\",");
		toStore.append('"').append("templateName").append("\":\"").
				append(escapeQuotes(templateName)).append("\",");
		toStore.append('"').append("outputName").append("\":\"").append(
				escapeQuotes(outputName)).append("\",");
		toStore.append('"').append("storeTo").append("\":\"").append(escapeQuotes(storeTo)).append("\",");
		// The raw payload is stored escaped as one string value rather than nested as an object.
		toStore.append('"').append("data").append("\":\"").append(escapeQuotes(data)).append("\",");
		toStore.append('"').append("outputFormat").append("\":\"").append(
				escapeQuotes(outputFormat)).append("\",");
		toStore.append('"').append("isSystemTemplate").append("\":\"").append(
				escapeQuotes(isSystemTemplate)).append("\",");
		toStore.append('"').append("compressSingleFormat").
				append("\":\"").append(escapeQuotes(compressSingleFormat)).append("\",");
		toStore.append('"').append("billingKey").append("\":\"").append(
				escapeQuotes(billingKey)).append("\",");
		toStore.append('"').append("devMode").append("\":\"").append(escapeQuotes(devMode)).append("\",");
		toStore.append('"').append("requestId").append("\":\"").append(
				escapeQuotes(requestId)).append("\",");
		toStore.append('"').append("mailSubject").append("\":\"").append(escapeQuotes(mailSubject)).append("\",");
		toStore.append('"').append("mailBodyHtml").append("\":\"").
				append(escapeQuotes(mailBodyHtml)).append("\",");
		toStore.append('"').append("mailBodyText").append("\":\"").append(
				escapeQuotes(mailBodyText)).append("\",");
		toStore.append('"').append("mailNoZipAttachments").
				append("\":\"").append(escapeQuotes(mailNoZipAttachments)).append("\",");
		toStore.append('"').append("sourceId").append("\":\"").append(escapeQuotes(sourceId)).append("\",");
		toStore.append('"').append("stylesInText").append("\":\"").
				append(escapeQuotes(stylesInText)).append("\",");
		toStore.append('"').append("passwordProtect").append("\":\"").append(
				escapeQuotes(passwordProtect)).append("\",");
		toStore.append('"').append("pdfArchiveMode").append("\":\"").append(
				escapeQuotes(pdfArchiveMode)).append("\",");
		toStore.append('"').append("pdfWatermark").append("\":\"").append(escapeQuotes(pdfWatermark)).append("\",");
		toStore.append('"').append("pdfTagged").append("\":\"").
				append(escapeQuotes(pdfTagged)).append("\",");
		toStore.append('"').append("pdfRestrictPassword").
				append("\":\"").append(escapeQuotes(pdfRestrictPassword)).append("\",");
		toStore.append('"').append("pdfRestrictPrinting").
				append("\":\"").append(escapeQuotes(pdfRestrictPrinting)).append("\",");
		toStore.append('"').append("pdfRestrictEditing").
				append("\":\"").append(escapeQuotes(pdfRestrictEditing)).append("\",");
		toStore.append('"').append("pdfRestrictCopy").
				append("\":\"").append(escapeQuotes(pdfRestrictCopy)).append("\",");
		toStore.append('"').append("pdfRestrictAllowAccessibilty").
				append("\":\"").append(escapeQuotes(pdfRestrictAllowAccessibilty)).append("\",");
		toStore.append('"').append("ignoreUnknownParams").
				append("\":\"").append(escapeQuotes(ignoreUnknownParams)).append("\",");
		toStore.append('"').append("tags").append("\":\"").
				append(escapeQuotes(tags)).append("\",");
		toStore.append('"').append("streamResultInResponse").
				append("\":\"").append(escapeQuotes(streamResultInResponse)).append("\",");

		// Provider data is written as a nested object: its providerId first, then each of its
		// fields escaped as string pairs.
		if (providerData != null) {
			toStore.append('"').append("providerSpecificData").append("\":{");
			toStore.append("\"providerId\":\"").
					append(escapeQuotes(providerData.C())).append("\",");
			Map<String, String> params = providerData.D();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					toStore.append('"').append(escapeQuotes(entry.getKey())).append("\":\"").
							append(escapeQuotes(entry.getValue())).append("\",");
				}
			}
			toStore.append("}");
		}

		toStore.append('}');

		storeCapture(RestUtils.sanitize(accessKey), uniqueRenderId, hostname, toStore.toString(), "text.json");
	}

	/**
	 * Returns null for null. Otherwise backslashes, quotes, newlines, returns and tabs are escaped
	 * for JSON. For example, a"b gives a\"b.
	 */
	private static String escapeQuotes(String str) {
		// Backslashes are doubled before the other replacements; done afterwards, the backslashes
		// those replacements add would be doubled as well, turning a newline into \\n instead of
		// \n.
		if (str == null)
			return (null);
		else
			return (str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
	}

	/**
	 * The raw JSON body is stored unchanged under the "json" extension.
	 */
	private void captureJSONRequest(String accessKey, String uniqueRenderId, String hostname, String data) {
		storeCapture(accessKey, uniqueRenderId, hostname, data, "json");
	}

	/**
	 * The raw XML body is stored unchanged under the "xml" extension.
	 */
	private void captureXMLRequest(String accessKey, String uniqueRenderId, String hostname, String data) {
		storeCapture(accessKey, uniqueRenderId, hostname, data, "xml");
	}

	/**
	 * Writes the data to a temporary file, uploads it under the key
	 * "render.<userId>.<uniqueRenderId>.<extension>" and, by default, sends a notification. Any
	 * exception is logged and swallowed, so a failed capture never stops the render.
	 */
	private static void storeCapture(final String accessKey, final String uniqueRenderId, String hostname,
			String data, final String extension) {
		AuthenticatedUser user = WebServerContext.getUser(accessKey);
		// Unauthenticated keys are attributed to user id 1, both in the object key and in the log.
		long userId = user.isAuthenticated() ? user.getUserId() : 1;
		logger.info("capturing data for userId=" + userId + " urid=[" + uniqueRenderId + "]");

		File tempFile = null;
		try {
			tempFile = FileUtilities.createTempFile("dmcapture", ".txt");
			// data.length() is passed as the size, which counts characters rather than bytes.
			FileUtilities.storeToFile(new StringReader(data), tempFile, data.length());
			S3Helper.uploadFile(com.lanrarix.web.service.init.B.F(), "render." + userId + "." + uniqueRenderId + "." +
					extension, tempFile, true, false);

			// The notification names the user id and email only when the user is authenticated;
			// otherwise it says "unknown".
			if (ServiceProperties.getBoolean(NOTIFY_ADMIN_PROPERTY, true)) {
				String userDescription = "unknown";
				if (user.isAuthenticated())
					userDescription = userId + " (" + user.getEmail() + ")";
				com.lanrarix.web.service.util.B_2.A(NOTIFY_ADMIN_EMAIL_PROPERTY,
						"techadmin@company.example", "Lanrarix User Created Data Capture",
						"Hello Support.\n\n" +
								"User " + userDescription +
								" created a data capture " +
								"which has been stored in the S3 capture bucket.\n\n" +
								"Unique Identifier: [" + uniqueRenderId + "]\n\n" +
								"Regards,\n" +
								"Lanrarix Cloud Services",
								null);
			}
		} catch (Exception e) {
			logger.error("Unable to capture data for uid=[" + uniqueRenderId + "]", e);
			// The temporary file is deleted here only when something failed after it was created.
			if (tempFile != null)
				FileUtilities.delete(tempFile);
		}
	}

	/**
	 * Does nothing outside the cloud. For each request it adds one to a general counter and one to
	 * a counter chosen by input format, records three size statistics from the payload length,
	 * then adds counters for the server name, this host and the provider when present.
	 */
	private static void captureClientInfoAndStats(String accessKey, HttpHeaders headers,
			HttpServletRequest request, String data, InputFormat format, B_2 providerData) {
		if (!WebServerContext.isCloud()) {
			return;
		}

		long dataSize = (data == null) ? 0 : data.length();
		// The stated Content-Length is only logged; a missing or non-numeric header logs as 0
		// through getLong.
		long headerSize = getLong("content-length", request.getHeader("content-length"));
		Long reportedSize = RestUtils.getLongFromHeader(headers, "X-Lanrarix-Payload-Size");
		logger.info("render data size:" +
				dataSize + ", request raw size:" + reportedSize
				+ ", request stated size:" + headerSize);
		AuthenticatedUser user = WebServerContext.getUser(accessKey);
		// Unauthenticated callers are counted under user id 1; note that recordPayloadStats below
		// is given user.getUserId() rather than this value.
		long userId = user.isAuthenticated() ? user.getUserId() : 1;

		G.D(userId, L.C, 1);
		// Exactly one format counter is incremented per call.
		switch (format) {
		case JSON:
			G.D(userId, L.i, 1);
			break;
		case XML:
			G.D(userId, L.Æ, 1);
			break;
		case MULTIPART:
			G.D(userId, L.È, 1);
			break;
		case ENCODED_FORM:
			G.D(userId, L.µ, 1);
			break;
		}

		G.A(userId, L.m,
				dataSize);
		G.B(userId, L.Ä, dataSize);
		G.D(userId, L.R,
				dataSize);

		RestUtils.recordAgentAndEncodingStats(userId, L.C, headers);
		RestUtils.recordPayloadStats(user.getUserId(), APPLICATION_AREA, headers);

		String serverName = request.getServerName();
		// An empty server name is counted as "??", so these requests still share one counter key.
		if (StringUtilities.isEmpty(serverName))
			serverName = "??";
		G.D(userId, L.A(L.C, serverName), 1);

		String hostname = WebServerContext.getHostnameFriendly();
		G.D(userId, L.A(L.C, hostname), 1);

		if (providerData != null)
			G.D(userId, L.A(L.C,
					"Provider=" + providerData.C()), 1);
	}

	/**
	 * Returns 0 for an empty value, and also for a value that is not a valid long, after logging
	 * the name and the bad value; for example "12a" gives 0.
	 */
	private static long getLong(String name, String value) {
		if (StringUtilities.isEmpty(value))
			return (0);

		try {
			return (Long.valueOf(value));
		} catch (NumberFormatException e) {
			logger.error("Unable to get long value for key [" + name + "], value was [" + value + "]");
			return (0);
		}
	}

	/**
	 * Hook for the multipart path; returning null here means no provider data, so every field must
	 * come from the form itself.
	 */
	protected B_2 extractProviderSpecificData(FormDataMultiPart formParams) {
		return (null);
	}

	/**
	 * Hook for the url-encoded path; an override that throws this exception makes the caller
	 * answer 400 using the placeholder access key.
	 */
	protected B_2 extractProviderSpecificData(MultivaluedMap<String, String> map)
			throws com.lanrarix.web.service.rest.render.E.E {
		return (null);
	}

	/**
	 * Chooses which per-format counter captureClientInfoAndStats increments, and records which
	 * path a request came in on.
	 */
	private enum InputFormat {
		JSON,
		XML,
		MULTIPART,
		ENCODED_FORM;
	}
}
