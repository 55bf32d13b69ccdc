/*
 * Serves POST /render in four request shapes: url-encoded form, multipart form, JSON and XML. Each
 * shape becomes a render job whose result is delivered and returned. The two form handlers merge
 * explicit fields with generic provider data and hand them to renderForm, while the JSON and XML
 * handlers parse the whole payload into one data provider wrapped in a RenderInstruction. Every
 * path checks payload size, transport, access and template name, may capture the request to
 * storage, and then calls renderCheckMultipleTemplates, which sends each job through
 * renderWithQueueDefence. processRenderResult records statistics, attaches an e-invoice when
 * asked, delivers the document and returns either a JSON/XML status or a streamed file, while one
 * static QueueDefenceManager is shared by every request.
 */
package com.lanrarix.web.service.rest.render;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML_TYPE;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentError.DocumentationVisibility;
import com.lanrarix.service.account.error.AccountEnvironmentErrorRecorder;
import com.lanrarix.service.account.plan.AccountProductPlan;
import com.lanrarix.service.account.plan.ProductPlanHelper;
import com.lanrarix.service.data.zugferd.ZugferdAttacher;
import com.lanrarix.service.data.einvoice.EInvoiceAttachment;
import com.lanrarix.service.usage.UsageCounters;
import com.lanrarix.service.usage.UsageKey;
import com.lanrarix.service.user.permission.Permission;
import com.lanrarix.service.user.permission.PermissionArea;
import com.lanrarix.service.user.permission.PermissionCheckResult;
import com.lanrarix.service.user.permission.RequestPermissionsRequired;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.template.population.MutableDataProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.FileUtilities.FileCleanupOnFinalize;
import com.lanrarix.util.JSONUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.RenderResponseModel;
import com.lanrarix.web.documentation.models.ResponseModel;
import com.lanrarix.web.service.common.RenderError;
import com.lanrarix.web.service.common.RenderOutcome;
import com.lanrarix.web.service.common.RenderRequest;
import com.lanrarix.web.service.common.RenderResult;
import com.lanrarix.web.service.common.DocumentResult;
import com.lanrarix.web.service.common.RenderDeliverer;
import com.lanrarix.web.service.common.RenderDispatcher;
import com.lanrarix.web.service.common.RenderJob;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServerInfo;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestResponseBuilder;
import com.lanrarix.web.service.rest.ServiceDocumentation;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.PayloadStats;
import com.lanrarix.web.service.rest.render.QueueDefenceManager;
import com.lanrarix.web.service.rest.render.defence.QueueState;
import com.lanrarix.web.service.rest.render.params.ExtractionException;
import com.lanrarix.web.service.rest.render.params.ParamKeys;
import com.lanrarix.web.service.rest.render.queue.QueueInfo;
import com.lanrarix.web.service.util.ContentDispositionHelper;
import com.lanrarix.web.service.util.DataMasking.MaskType;
import com.lanrarix.web.service.util.MailHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Encoding;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.server.CloseableService;
import org.json.JSONException;
import org.xml.sax.SAXException;

/**
 * Jersey resource for /render, tagged with the RENDER area and public visibility for the service
 * documentation. Apart from the injected closer, all state is static and shared across requests:
 * the queue defence, the case-sensitivity flag and the request timeout. Each endpoint method
 * builds its own builders, providers and temp files and cleans them up itself.
 */
@Path("/render")
@ServiceDocumentation(area = ApplicationArea.RENDER, visibility = DocumentationVisibility.PUBLIC)
public class RenderRestfulService {

	/**
	 * Area attached to every error body, environment error and response built in this class, so
	 * all render failures are filed under RENDER.
	 */
	protected final static ApplicationArea APPLICATION_AREA = ApplicationArea.RENDER;

	private static final Logger LOGGER = LogManager.getLogger(RenderRestfulService.class);

	/**
	 * Size in bytes of the copy buffer that the StreamingOutput in processRenderResult allocates
	 * once per streamed response.
	 */
	public static final int BUFFER_SIZE = 8192;

	/**
	 * Injected by Jersey. processRenderResult registers the result file's input stream here so the
	 * container closes it when the request ends, even if the StreamingOutput is never written. The
	 * null check there lets the class also run where nothing is injected.
	 */
	@Context
	CloseableService closer;

	public static final String FIELD_USERNAME = "user";
	/**
	 * JSON field names with their surrounding double quotes, in the form the keys take inside a
	 * raw JSON payload.
	 */
	public static final String FIELD_TEMPLATE_NAME_QUOTED = "\"templateName\"";
	public static final String FIELD_OUTPUT_NAME_QUOTED = "\"outputName\"";
	public static final String FIELD_OUTPUT_FORMAT_QUOTED = "\"outputFormat\"";
	public static final String FIELD_SOURCE_ID_QUOTED = "\"sourceId\"";
	public static final String FIELD_TAGS_QUOTED = "\"tags\"";

	/**
	 * Response header names. The OpenAPI annotations reference them, and processRenderResult sets
	 * the document-errors and zip headers through these constants. It writes the request id, pages
	 * and queue headers as string literals with the same text, so renaming a constant here means
	 * changing those literals as well.
	 */
	public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID = "X-Lanrarix-RequestId";
	public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED = "X-Lanrarix-PagesRendered";
	public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED = "X-Lanrarix-Document-Errors-Detected";
	public static final String FIELD_HEADER_X_LANRARIX_ZIP_CREATED = "X-Lanrarix-Zip-Created";
	public static final String FIELD_HEADER_X_LANRARIX_QUEUE_REJECTED = "X-Lanrarix-Queue-Rejected";
	public static final String FIELD_HEADER_X_LANRARIX_QUEUE_AVAILABLE_PERCENT = "X-Lanrarix-Queue-Available-Pct";
	public static final String FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS = "X-Lanrarix-Queue-Delay-Seconds";

	/**
	 * In cloud mode, a requestId that starts with this prefix turns on request capture (see
	 * captureRequestConfigured). For example requestId "dm_capture_data-42" is captured, while
	 * "42" is captured only if the environment or a subclass asks for it.
	 */
	private static final String CAPTURE_DATA_PREFIX = "dm_capture_data";

	public static final String FIELD_REQUEST_ID_FORCE_DOCX_TEMPLATE_INTERNAL = "dm_docx-template-internal=";
	public static final String FIELD_REQUEST_ID_ALLOW_TEMPLATE_PADDED_FIELDS = "dm_template-allow-padding=";

	/**
	 * Service properties read by storeCapture. The first decides whether an admin mail follows a
	 * capture and defaults to true. The second names the property that holds the recipient, with a
	 * built-in fallback address.
	 */
	private static final String NOTIFY_ADMIN_PROPERTY = "render.dataCapture.notifyAdmin";
	private static final String NOTIFY_ADMIN_EMAIL_PROPERTY = "render.dataCapture.notifyAdminEmail";

	/**
	 * When true, which is the default, the streamed result's content type is derived from the
	 * output name. When false it is always application/octet-stream. Base64 envelopes ignore this
	 * setting and use the JSON or XML type.
	 */
	public static final String PROP_SET_RESULT_CONTENT_TYPE = "render.result.setContentType";

	private static final String FALSE_STRING = "false";
	/**
	 * One queue defence for all requests in the JVM. Every checkQueue result taken in
	 * renderWithQueueDefence is handed back through release in its finally block, including after
	 * a rejection or an exception.
	 */
	private static final QueueDefenceManager QUEUE_DEFENCE = new QueueDefenceManager();
	/**
	 * Read once when the class loads. It decides whether RenderRequest.fieldIsKnown matches
	 * parameter names case-sensitively, in the unknown-parameter checks and when provider data is
	 * extracted from payloads.
	 */
	private static final boolean DATA_PROVIDER_CASE_SENSITIVE = DMProperties
			.getBoolean("lanrarix.data.provider.case.sensitive");
	
	/**
	 * Property seconds converted to milliseconds. The default -1 gives -1000, which fails the
	 * REQUEST_TIMEOUT_MS > -1 test in the multi-template loop, so the timeout is off. A value of
	 * 30 gives 30000 ms. A value of 0 gives 0, which passes the test, so any elapsed millisecond
	 * between children ends the request.
	 */
	private static final int REQUEST_TIMEOUT_MS = 1000 * ServiceProperties.getInt("service.enviroment.requestTimeout.approx.seconds", -1);

	/**
	 * Kind of request body. It is passed to RenderStatistics.recordClientInfo so client statistics
	 * record which endpoint the request came through.
	 */
	enum PayloadType {
		JSON,
		XML,
		MULTIPART,
		ENCODED_FORM
	}

	/**
	 * Url-encoded form endpoint. Each render option arrives as a separate form parameter, and the
	 * whole form map is also read as provider-specific data, so options left out fall back to it
	 * through formDataToParam. Failures before renderForm answer 400. Any RuntimeException becomes
	 * a 500 through captureUnexpectedSafely, in whichever format had been detected by then. The
	 * OpenAPI annotation documents all four content types, although this method consumes only the
	 * url-encoded one.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(summary = "Render", description = "The /render service is the document production ‘work-horse’, and it is expected to be the main service "
			+ "that all applications will use.\n\nSee notes above for more details on key parameters.\n", method = "POST", tags = "Render", requestBody = @RequestBody(content = {
					@Content(mediaType = MediaType.APPLICATION_FORM_URLENCODED, schema = @Schema(implementation = RenderRequest.class), encoding = @Encoding(contentType = MediaType.APPLICATION_FORM_URLENCODED)),
					@Content(mediaType = MediaType.MULTIPART_FORM_DATA, schema = @Schema(implementation = RenderRequest.class), encoding = @Encoding(contentType = MediaType.MULTIPART_FORM_DATA)),
					@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = RenderRequest.class), examples = {
							@ExampleObject(name = "JSON Render to File", description = "Example JSON Render Request which returns a file", value = "{"
									+ "\"accessKey\":\"XXXXXXXXXXXX\",\n"
									+ " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n"
									+ " \"outputName\":\"output.pdf\",\n"
									+ " \"data\":    {\n"
									+ "      \"title\": \"Hello from OpenApi\",\n"
									+ "      \"messages\": [\n"
									+ "        {\"msg\": \"This Lanrarix experience is better than I thought.\"},\n"
									+ "        {\"msg\": \"The sun is shining.\"},\n"
									+ "        {\"msg\": \"Right, now back to work.\"}\n"
									+ "      ]\n"
									+ "    }}"),
							@ExampleObject(name = "JSON Render to S3 Bucket", description = "Example JSON Render Request which stores the result in an S3 Bucket", value = "{"
									+ "\"accessKey\":\"XXXXXXXXXXXX\",\n"
									+ " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n"
									+ " \"outputName\":\"output.pdf\",\n"
									+ " \"storeTo\":\"s3:my.amazon.bucket,mydocument1.pdf\",\n"
									+ " \"data\":    {\n"
									+ "      \"title\": \"Hello from OpenApi\",\n"
									+ "      \"messages\": [\n"
									+ "        {\"msg\": \"This Lanrarix experience is better than I thought.\"},\n"
									+ "        {\"msg\": \"The sun is shining.\"},\n"
									+ "        {\"msg\": \"Right, now back to work.\"}\n"
									+ "      ]\n"
									+ "    }}"),
							@ExampleObject(name = "JSON Render to Email", description = "Example JSON Render Request which sends the result via email", value = "{\"accessKey\":\"XXXXXXXXXXXX\",\n"
									+ " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n"
									+ " \"outputName\":\"output.pdf\",\n"
									+ " \"storeTo\":\"mailto:email@example.com\",\n"
									+ " \"mailSubject\":\"Email from Lanrarix Web Services\",\n"
									+ " \"mailBodyText\":\"Hi You,\\n\\nPlease find attached your rendered Document from Lanrarix Web Services.\\n\\nHave a nice day!\\n\\nRegards,\\nLanrarix\",\n"
									+ " \"data\":    {\n"
									+ "      \"title\": \"Hello from OpenApi\",\n"
									+ "      \"messages\": [\n"
									+ "        {\"msg\": \"This Lanrarix experience is better than I thought.\"},\n"
									+ "        {\"msg\": \"The sun is shining.\"},\n"
									+ "        {\"msg\": \"Right, now back to work.\"}\n"
									+ "      ]\n"
									+ "    }}") }),
					@Content(mediaType = MediaType.APPLICATION_XML, schema = @Schema(implementation = RenderRequest.class), examples = {
							@ExampleObject(name = "XML Render to File", description = "Example XML Render Request which returns a file", value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
									+ "<render accessKey=\"XXXXXXXXXXXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\">\n"
									+ "  <data>\n"
									+ "    <title>Hello from OpenApi</title>\n"
									+ "    <messages>\n"
									+ "      <msg>This Lanrarix experience is better than I thought.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>The sun is shining.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>Right, now back to work.</msg>\n"
									+ "    </messages>\n"
									+ "  </data>\n"
									+ "</render>"),
							@ExampleObject(name = "XML Render to S3 Bucket", description = "Example XML Render Request which stores the result in an S3 Bucket", value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
									+ "<render accessKey=\"XXXXXXXXXXXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"s3:my.amazon.bucket,mydocument1.pdf\">\n"
									+ "  <data>\n"
									+ "    <title>Hello from OpenApi</title>\n"
									+ "    <messages>\n"
									+ "      <msg>This Lanrarix experience is better than I thought.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>The sun is shining.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>Right, now back to work.</msg>\n"
									+ "    </messages>\n"
									+ "  </data>\n"
									+ "</render>"),
							@ExampleObject(name = "XML Render to Email", description = "Example XML Render Request which sends the result via email", value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
									+ "<render accessKey=\"XXXXXXXXXXXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"mailto:email@example.com\" mailSubject=\"Email from Lanrarix Web Services\">"
									+ "<mailBodyText>Hi You,\n"
									+ "\n"
									+ "Please find attached your rendered Document from Lanrarix Web Services.\n"
									+ "\n"
									+ "Have a nice day!\n"
									+ "\n"
									+ "Regards,\n"
									+ "Lanrarix</mailBodyText>\n"
									+ "  <data>\n"
									+ "    <title>Hello from OpenApi</title>\n"
									+ "    <messages>\n"
									+ "      <msg>This Lanrarix experience is better than I thought.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>The sun is shining.</msg>\n"
									+ "    </messages>\n"
									+ "    <messages>\n"
									+ "      <msg>Right, now back to work.</msg>\n"
									+ "    </messages>\n"
									+ "  </data>\n"
									+ "</render>") }) }), responses = {
									@ApiResponse(responseCode = "200",

											description = "If storeTo includes \"stream\" then the body of the response is the binary document stream. If storeTo excludes \"stream\" then the body of the response is a JSON or XML object.",
											content = { @Content(schema = @Schema(type = "string", format = "binary"), mediaType = "application/octet-stream"),
													@Content(schema = @Schema(oneOf = { ResponseModel.class, RenderResponseModel.class }), mediaType = MediaType.APPLICATION_JSON),
													@Content(schema = @Schema(oneOf = { ResponseModel.class, RenderResponseModel.class }), mediaType = MediaType.APPLICATION_XML) },
											headers = {
													@Header(name = "X-Lanrarix-Server", ref = "X-Lanrarix-Server"),
													@Header(name = "X-Lanrarix-RequestId", ref = FIELD_HEADER_X_LANRARIX_REQUEST_ID),
													@Header(name = "X-Lanrarix-PagesRendered", ref = FIELD_HEADER_X_LANRARIX_PAGES_RENDERED),
													@Header(name = "X-Lanrarix-Document-Errors-Detected", ref = FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED),
													@Header(name = "X-Lanrarix-Zip-Created", ref = FIELD_HEADER_X_LANRARIX_ZIP_CREATED),
													@Header(name = "X-Lanrarix-Queue-Rejected", ref = FIELD_HEADER_X_LANRARIX_QUEUE_REJECTED),
													@Header(name = "X-Lanrarix-Queue-Available-Pct", ref = FIELD_HEADER_X_LANRARIX_QUEUE_AVAILABLE_PERCENT),
													@Header(name = "X-Lanrarix-Queue-Delay-Seconds", ref = FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS),
													@Header(name = "Retry-After", ref = "Retry-After") }),

									@ApiResponse(responseCode = "400",
											description = "Bad Request.",
											content = {
													@Content(schema = @Schema(oneOf = { ResponseModel.class, RenderResponseModel.class }), mediaType = MediaType.APPLICATION_JSON),
													@Content(schema = @Schema(oneOf = { ResponseModel.class, RenderResponseModel.class }), mediaType = MediaType.APPLICATION_XML) },
											headers = {
													@Header(name = "X-Lanrarix-Server", ref = "X-Lanrarix-Server"),
													@Header(name = "X-Lanrarix-RequestId", ref = FIELD_HEADER_X_LANRARIX_REQUEST_ID),
													@Header(name = "X-Lanrarix-Queue-Rejected", ref = FIELD_HEADER_X_LANRARIX_QUEUE_REJECTED),
													@Header(name = "X-Lanrarix-Queue-Available-Pct", ref = FIELD_HEADER_X_LANRARIX_QUEUE_AVAILABLE_PERCENT),
													@Header(name = "X-Lanrarix-Queue-Delay-Seconds", ref = FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS),
													@Header(name = "Retry-After", ref = "Retry-After") }) })
	public Response render(
			@FormParam("accessKey") String accessKey,
			@FormParam("templateName") String templateName,
			@FormParam("outputName") String outputName,
			@FormParam("storeTo") String storeTo,
			@FormParam("data") String data,
			@FormParam("outputFormat") String outputFormat,
			@FormParam("isSystemTemplate") String isSystemTemplate,
			@FormParam("compressSingleFormat") String compressSingleFormat,
			@FormParam("billingKey") String billingKey,
			@FormParam("devMode") String devMode,
			@FormParam("requestId") String requestId,
			@FormParam("mailSubject") String mailSubject,
			@FormParam("mailBodyHtml") String mailBodyHtml,
			@FormParam("mailBodyText") String mailBodyText,
			@FormParam("mailNoZipAttachments") String mailNoZipAttachments,
			@FormParam("mailGatewayName") String mailGatewayName,
			@FormParam("sourceId") String sourceId,
			@FormParam("stylesInText") String stylesInText,
			@FormParam("passwordProtect") String passwordProtect,
			@FormParam("pdfArchiveMode") String pdfArchiveMode,
			@FormParam("pdfVersion") String pdfVersion,
			@FormParam("pdfUniversalAccessibility") String pdfUniversalAccessibility,
			@FormParam("pdfWatermark") String pdfWatermark,
			@FormParam("pdfWatermarkColor") String pdfWatermarkColor,
			@FormParam("pdfWatermarkFontSize") String pdfWatermarkFontSize,
			@FormParam("pdfWatermarkFontName") String pdfWatermarkFontName,
			@FormParam("pdfWatermarkRotation") String pdfWatermarkRotation,
			@FormParam("pdfTagged") String pdfTagged,
			@FormParam("pdfSkipEmptyPages") String pdfSkipEmptyPages,
			@FormParam("pdfCreateForm") String pdfCreateForm,
			@FormParam("pdfRestrictPassword") String pdfRestrictPassword,
			@FormParam("pdfRestrictPrinting") String pdfRestrictPrinting,
			@FormParam("pdfRestrictEditing") String pdfRestrictEditing,
			@FormParam("pdfRestrictCopy") String pdfRestrictCopy,
			@FormParam("pdfRestrictAllowAccessibilty") String pdfRestrictAllowAccessibilty,
			@FormParam("pdfImageCompression") String pdfImageCompression,
			@FormParam("pdfImageResolution") String pdfImageResolution,
			@FormParam("pdfEInvoiceSpec") String pdfEInvoiceSpec,
			@FormParam("pdfEInvoiceAttachment") String pdfEInvoiceAttachment,
			@FormParam("strictParams") String strictParams,
			@FormParam("tags") String tags,
			@FormParam("streamResultInResponse") String streamResultInResponse,
			@Context HttpServletRequest request,  @Context HttpHeaders headers,
			MultivaluedMap<String, String> map
	) {
		// Start as JSON with a blank render id, so an exception thrown before payload detection
		// still gets a JSON error body.
		boolean isJsonInput = true;
		String uniqueRenderId = "";
		try {
			// The access key, the two passwords and the e-invoice attachment are masked through
			// WebServerContext.maskData before logging; the attachment keeps its first ten
			// characters. Every other field, mail texts included, is logged as received.
			LOGGER.info("UrlEncoded Form Render [" +
				"accessKey=" + WebServerContext.maskData(accessKey) + 
				", compressSingleFormat=" + compressSingleFormat + 
				", devMode=" + devMode + 
				", outputFormat=" + outputFormat + 
				", isSystemTemplate=" + isSystemTemplate + 
				", mailBodyHtml=" + mailBodyHtml + 
				", mailBodyText=" + mailBodyText + 
				", mailNoZipAttachments=" + mailNoZipAttachments + 
				", mailGatewayName=" + mailGatewayName + 
				", mailSubject=" + mailSubject + 
				", outputName=" + outputName + 
				", requestId=" + requestId + 
				", storeToString=" + storeTo +
				", templateName=" + templateName + 
				", sourceId=" + sourceId +
				", stylesInText=" + stylesInText +
				", passwordProtectString=" + WebServerContext.maskData(passwordProtect) +
				", pdfArchiveMode=" + pdfArchiveMode +
				", pdfVersion=" + pdfVersion +
				", pdfUniversalAccessibility=" + pdfUniversalAccessibility +
				", pdfWatermark=" + pdfWatermark +
				", pdfWatermarkColor=" + pdfWatermarkColor +
				", pdfWatermarkFontSize=" + pdfWatermarkFontSize +
				", pdfWatermarkFontName=" + pdfWatermarkFontName +
				", pdfWatermarkRotation=" + pdfWatermarkRotation +
				", pdfTagged=" + pdfTagged +
				", pdfSkipEmptyPages=" + pdfSkipEmptyPages +
				", pdfCreateForm=" + pdfCreateForm +
				", pdfRestrictPassword=" + WebServerContext.maskData(pdfRestrictPassword) +
				", pdfRestrictPrinting=" + pdfRestrictPrinting +
				", pdfRestrictEditing=" + pdfRestrictEditing +
				", pdfRestrictCopy=" + pdfRestrictCopy +
				", pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty +
				", pdfImageCompression=" + pdfImageCompression +
				", pdfImageResolution=" + pdfImageResolution +
				", pdfEInvoiceSpec=" + pdfEInvoiceSpec +
				", pdfEInvoiceAttachment=" + WebServerContext.maskData(pdfEInvoiceAttachment, MaskType.MASK_SHOW_FIRST_TEN_CHARS) +
				", strictParams=" + strictParams +
				", tags=" + tags +
				", streamResultInResponse=" + streamResultInResponse +
				"]");

			// Logging the raw payload is opt-in through this property, and the value is read again
			// on every request.
			if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
				LOGGER.info("payload:" + data);
			}
			ProviderSpecificData providerData = null;
			try {
				// The version of extractProviderSpecificData in this class returns a record for
				// any map, so providerData is normally non-null on this path. A key carried in
				// provider data replaces the form key only when the accessKey field is empty.
				providerData = extractProviderSpecificData(map);
				if (providerData != null && StringUtilities.isEmpty(accessKey)) {
					accessKey = providerData.getAccessKey();
					LOGGER.info("accessKey provided by provider specific data:" + WebServerContext.maskData(accessKey));
				}
			} catch (ExtractionException e) {
				// On extraction failure the real key is unknown. "dummyAccessKey" is the value
				// captureClientInfoAndStats skips lookup for, so stats go to the dummy
				// environment.
				accessKey = "dummyAccessKey";
				captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.ENCODED_FORM, providerData);
				String failure = "Extraction of form data failed:" + e.getMessage();
				LOGGER.warn(failure);
				// Extraction failures always answer in JSON with no unique render id, because
				// neither the payload format nor the render id has been worked out yet.
				return RestResponseBuilder
						.status(Status.BAD_REQUEST).message(failure).requestId(requestId).errorBody(accessKey, APPLICATION_AREA, null)
						.json(APPLICATION_JSON_TYPE);
			}

			// a payload whose first non-whitespace character is '<' is treated as XML
			boolean isJsonPayload = true;
			// For example a data value of "  \n<render>" is XML because its first non-blank
			// character is '<', while "{...}", an all-blank string or a null data field stays
			// JSON.
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					final char c = data.charAt(i);
					if (!Character.isWhitespace(c)) {
						if (c == '<') {
							isJsonPayload = false;
						}
						break;
					}
				}
			}
			// Kept outside the try so the RuntimeException catch at the end of this method can answer
			// in the payload's format.
			isJsonInput = isJsonPayload;

			// The key is resolved against the request headers by RestUtils.headerValue and then
			// sanitized. The unique render id is built only after that, so log lines and error
			// bodies carry the id of the final key.
			accessKey = RestUtils.headerValue("accessKey", accessKey, headers);
			accessKey = RestUtils.sanitize(accessKey);
			requestId = RestUtils.sanitize(requestId);
			uniqueRenderId = getUniqueRenderId(accessKey);

			// Every form field name is checked against RenderRequest, so any field outside it
			// fails with 400 unless strictParams holds a non-affirmative value. The error answers
			// in the detected payload format.
			if (map != null) {
				RenderError invalidParamError = validateUnexpectedParams(map.keySet(), requestId, isJsonPayload, strictParams,
						DATA_PROVIDER_CASE_SENSITIVE);

				if (invalidParamError != null) {
					captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.ENCODED_FORM, providerData);
					LOGGER.info("url-encoded render failed:" + invalidParamError.getMessage());
					return RestResponseBuilder
							.status(Status.BAD_REQUEST)
							.message(invalidParamError.getMessage()).requestId(requestId).errorBody(accessKey, APPLICATION_AREA, uniqueRenderId)
							.json(isJsonPayload ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
				}
			}

			// Each option comes from its own form parameter when present and from provider data
			// otherwise. The detected format, the render id and the payload type go along with it
			// to renderForm.
			return renderForm(accessKey,
					formDataToParam(templateName, providerData, "templateName"),
					formDataToParam(outputName, providerData, "outputName"),
					formDataToParam(storeTo, providerData, "storeTo"),
					formDataToParam(data, providerData, "data"),
					formDataToParam(outputFormat, providerData, "outputFormat"),
					formDataToParam(isSystemTemplate, providerData, "isSystemTemplate"),
					formDataToParam(compressSingleFormat, providerData, "compressSingleFormat"),
					formDataToParam(billingKey, providerData, "billingKey"),
					formDataToParam(devMode, providerData, "devMode"),
					formDataToParam(requestId, providerData, "requestId"),
					formDataToParam(mailSubject, providerData, "mailSubject"),
					formDataToParam(mailBodyHtml, providerData, "mailBodyHtml"),
					formDataToParam(mailBodyText, providerData, "mailBodyText"),
					formDataToParam(mailNoZipAttachments, providerData, "mailNoZipAttachments"),
					formDataToParam(mailGatewayName, providerData, "mailGatewayName"),
					formDataToParam(sourceId, providerData, "sourceId"),
					formDataToParam(stylesInText, providerData, "stylesInText"),
					formDataToParam(passwordProtect, providerData, "passwordProtect"),
					formDataToParam(pdfArchiveMode, providerData, "pdfArchiveMode"),
					formDataToParam(pdfVersion, providerData, "pdfVersion"),
					formDataToParam(pdfUniversalAccessibility, providerData, "pdfUniversalAccessibility"),
					formDataToParam(pdfWatermark, providerData, "pdfWatermark"),
					formDataToParam(pdfWatermarkColor, providerData, "pdfWatermarkColor"),
					formDataToParam(pdfWatermarkFontSize, providerData, "pdfWatermarkFontSize"),
					formDataToParam(pdfWatermarkFontName, providerData, "pdfWatermarkFontName"),
					formDataToParam(pdfWatermarkRotation, providerData, "pdfWatermarkRotation"),
					formDataToParam(pdfTagged, providerData, "pdfTagged"),
					formDataToParam(pdfSkipEmptyPages, providerData, "pdfSkipEmptyPages"),
					formDataToParam(pdfCreateForm, providerData, "pdfCreateForm"),
					formDataToParam(pdfRestrictPassword, providerData, "pdfRestrictPassword"),
					formDataToParam(pdfRestrictPrinting, providerData, "pdfRestrictPrinting"),
					formDataToParam(pdfRestrictEditing, providerData, "pdfRestrictEditing"),
					formDataToParam(pdfRestrictCopy, providerData, "pdfRestrictCopy"),
					formDataToParam(pdfRestrictAllowAccessibilty, providerData, "pdfRestrictAllowAccessibilty"),
					formDataToParam(pdfImageCompression, providerData, "pdfImageCompression"),
					formDataToParam(pdfImageResolution, providerData, "pdfImageResolution"),
					formDataToParam(pdfEInvoiceSpec, providerData, "pdfEInvoiceSpec"),
					formDataToParam(pdfEInvoiceAttachment, providerData, "pdfEInvoiceAttachment"),
					formDataToParam(strictParams, providerData, "strictParams"),
					formDataToParam(tags, providerData, "tags"),
					formDataToParam(streamResultInResponse, providerData, "streamResultInResponse"),
					providerData, isJsonInput, uniqueRenderId, PayloadType.ENCODED_FORM, headers, request);
		} catch (RuntimeException e) {
			// uniqueRenderId is still blank here if the failure happened before it was computed,
			// and isJsonInput keeps its JSON default until detection has run.
			return captureUnexpectedSafely(accessKey, e, APPLICATION_AREA, uniqueRenderId, requestId, isJsonInput);
		}
	}

	/**
	 * Multipart endpoint, following the url-encoded one step by step with three differences.
	 * Provider data comes from the FormDataMultiPart parts, a failure to read them is only logged,
	 * and the unknown-parameter check runs on the multipart field names. Its log line leaves out
	 * pdfVersion and pdfUniversalAccessibility.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response render(
			@FormDataParam("accessKey") String accessKey,
			@FormDataParam("templateName") String templateName,
			@FormDataParam("outputName") String outputName,
			@FormDataParam("storeTo") String storeTo,
			@FormDataParam("data") String data,
			@FormDataParam("outputFormat") String outputFormat,
			@FormDataParam("isSystemTemplate") String isSystemTemplate,
			@FormDataParam("compressSingleFormat") String compressSingleFormat,
			@FormDataParam("billingKey") String billingKey,
			@FormDataParam("devMode") String devMode,
			@FormDataParam("requestId") String requestId,
			@FormDataParam("mailSubject") String mailSubject,
			@FormDataParam("mailBodyHtml") String mailBodyHtml,
			@FormDataParam("mailBodyText") String mailBodyText,
			@FormDataParam("mailNoZipAttachments") String mailNoZipAttachments,
			@FormDataParam("mailGatewayName") String mailGatewayName,
			@FormDataParam("sourceId") String sourceId,
			@FormDataParam("stylesInText") String stylesInText,
			@FormDataParam("passwordProtect") String passwordProtect,
			@FormDataParam("pdfArchiveMode") String pdfArchiveMode,
			@FormDataParam("pdfVersion") String pdfVersion,
			@FormDataParam("pdfUniversalAccessibility") String pdfUniversalAccessibility,
			@FormDataParam("pdfWatermark") String pdfWatermark,
			@FormDataParam("pdfWatermarkColor") String pdfWatermarkColor,
			@FormDataParam("pdfWatermarkFontSize") String pdfWatermarkFontSize,
			@FormDataParam("pdfWatermarkFontName") String pdfWatermarkFontName,
			@FormDataParam("pdfWatermarkRotation") String pdfWatermarkRotation,
			@FormDataParam("pdfTagged") String pdfTagged,
			@FormDataParam("pdfSkipEmptyPages") String pdfSkipEmptyPages,
			@FormDataParam("pdfCreateForm") String pdfCreateForm,
			@FormDataParam("pdfRestrictPassword") String pdfRestrictPassword,
			@FormDataParam("pdfRestrictPrinting") String pdfRestrictPrinting,
			@FormDataParam("pdfRestrictEditing") String pdfRestrictEditing,
			@FormDataParam("pdfRestrictCopy") String pdfRestrictCopy,
			@FormDataParam("pdfRestrictAllowAccessibilty") String pdfRestrictAllowAccessibilty,
			@FormDataParam("pdfImageCompression") String pdfImageCompression,
			@FormDataParam("pdfImageResolution") String pdfImageResolution,
			@FormDataParam("pdfEInvoiceSpec") String pdfEInvoiceSpec,
			@FormDataParam("pdfEInvoiceAttachment") String pdfEInvoiceAttachment,
			@FormDataParam("strictParams") String strictParams,
			@FormDataParam("tags") String tags,
			@FormDataParam("streamResultInResponse") String streamResultInResponse,
			FormDataMultiPart part, @Context HttpHeaders headers, @Context HttpServletRequest request
	) {
		boolean isJsonInput = true;
		String uniqueRenderId = "";
		try {
			LOGGER.info("Multipart Render [" +
				"accessKey=" + WebServerContext.maskData(accessKey) + 
				", compressSingleFormat=" + compressSingleFormat + 
				", devMode=" + devMode + 
				", outputFormat=" + outputFormat + 
				", isSystemTemplate=" + isSystemTemplate + 
				", mailBodyHtml=" + mailBodyHtml + 
				", mailBodyText=" + mailBodyText + 
				", mailNoZipAttachments=" + mailNoZipAttachments + 
				", mailGatewayName=" + mailGatewayName + 
				", mailSubject=" + mailSubject + 
				", outputName=" + outputName + 
				", requestId=" + requestId + 
				", storeToString=" + storeTo + 
				", templateName=" + templateName + 
				", sourceId=" + sourceId + 
				", stylesInText=" + stylesInText +
				", passwordProtectString=" + WebServerContext.maskData(passwordProtect) +
				" pdfArchiveMode=" + pdfArchiveMode +
				", pdfWatermark=" + pdfWatermark +
				", pdfWatermarkColor=" + pdfWatermarkColor +
				", pdfWatermarkFontSize=" + pdfWatermarkFontSize +
				", pdfWatermarkFontName=" + pdfWatermarkFontName +
				", pdfWatermarkRotation=" + pdfWatermarkRotation +
				", pdfTagged=" + pdfTagged +
				", pdfSkipEmptyPages=" + pdfSkipEmptyPages +
				", pdfCreateForm=" + pdfCreateForm +
				", pdfRestrictPassword=" + WebServerContext.maskData(pdfRestrictPassword) +
				", pdfRestrictPrinting=" + pdfRestrictPrinting +
				", pdfRestrictEditing=" + pdfRestrictEditing +
				", pdfRestrictCopy=" + pdfRestrictCopy +
				", pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty +
				", pdfImageCompression=" + pdfImageCompression +
				", pdfImageResolution=" + pdfImageResolution +
				", pdfEInvoiceSpec=" + pdfEInvoiceSpec +
				", pdfEInvoiceAttachment=" + WebServerContext.maskData(pdfEInvoiceAttachment, MaskType.MASK_SHOW_FIRST_TEN_CHARS) +
				", strictParams=" + strictParams +
				", tags=" + tags +
				", streamResultInResponse=" + streamResultInResponse +
				"]");

			if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
				LOGGER.info("payload:" + data);
			}

			ProviderSpecificData providerData = null;
			// Unlike the url-encoded endpoint, a multipart extraction failure is only logged (see
			// extractProviderSpecificData(FormDataMultiPart)). The render continues with no provider
			// data instead of returning 400.
			providerData = extractProviderSpecificData(part);
			if (providerData != null && StringUtilities.isEmpty(accessKey)) {
				accessKey = providerData.getAccessKey();
				LOGGER.info("accessKey provided by provider specific data:" + WebServerContext.maskData(accessKey));
			}

			// a payload whose first non-whitespace character is '<' is treated as XML
			boolean isJsonPayload = true;
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					final char c = data.charAt(i);
					if (!Character.isWhitespace(c)) {
						if (c == '<') {
							isJsonPayload = false;
						}
						break;
					}
				}
			}
			isJsonInput = isJsonPayload;

			accessKey = RestUtils.headerValue("accessKey", accessKey, headers);
			accessKey = RestUtils.sanitize(accessKey);
			requestId = RestUtils.sanitize(requestId);

			uniqueRenderId = getUniqueRenderId(accessKey);

			// A request with no parts or no field map skips the unknown-parameter check; otherwise
			// the multipart field names are checked just like form parameter names.
			if (part != null && part.getFields() != null) {
				RenderError invalidParamError = validateUnexpectedParams(part.getFields().keySet(), requestId, isJsonPayload, strictParams,
						DATA_PROVIDER_CASE_SENSITIVE);
				if (invalidParamError != null) {
					captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.MULTIPART, providerData);
					LOGGER.info("multipart render failed:" + invalidParamError.getMessage());
					return RestResponseBuilder
							.status(Status.BAD_REQUEST)
							.message(invalidParamError.getMessage()).requestId(requestId).errorBody(accessKey, APPLICATION_AREA, uniqueRenderId)
							.json(isJsonPayload ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
				}
			}

			return renderForm(accessKey,
					formDataToParam(templateName, providerData, "templateName"),
					formDataToParam(outputName, providerData, "outputName"),
					formDataToParam(storeTo, providerData, "storeTo"),
					formDataToParam(data, providerData, "data"),
					formDataToParam(outputFormat, providerData, "outputFormat"),
					formDataToParam(isSystemTemplate, providerData, "isSystemTemplate"),
					formDataToParam(compressSingleFormat, providerData, "compressSingleFormat"),
					formDataToParam(billingKey, providerData, "billingKey"),
					formDataToParam(devMode, providerData, "devMode"),
					formDataToParam(requestId, providerData, "requestId"),
					formDataToParam(mailSubject, providerData, "mailSubject"),
					formDataToParam(mailBodyHtml, providerData, "mailBodyHtml"),
					formDataToParam(mailBodyText, providerData, "mailBodyText"),
					formDataToParam(mailNoZipAttachments, providerData, "mailNoZipAttachments"),
					formDataToParam(mailGatewayName, providerData, "mailGatewayName"),
					formDataToParam(sourceId, providerData, "sourceId"),
					formDataToParam(stylesInText, providerData, "stylesInText"),
					formDataToParam(passwordProtect, providerData, "passwordProtect"),
					formDataToParam(pdfArchiveMode, providerData, "pdfArchiveMode"),
					formDataToParam(pdfVersion, providerData, "pdfVersion"),
					formDataToParam(pdfUniversalAccessibility, providerData, "pdfUniversalAccessibility"),
					formDataToParam(pdfWatermark, providerData, "pdfWatermark"),
					formDataToParam(pdfWatermarkColor, providerData, "pdfWatermarkColor"),
					formDataToParam(pdfWatermarkFontSize, providerData, "pdfWatermarkFontSize"),
					formDataToParam(pdfWatermarkFontName, providerData, "pdfWatermarkFontName"),
					formDataToParam(pdfWatermarkRotation, providerData, "pdfWatermarkRotation"),
					formDataToParam(pdfTagged, providerData, "pdfTagged"),
					formDataToParam(pdfSkipEmptyPages, providerData, "pdfSkipEmptyPages"),
					formDataToParam(pdfCreateForm, providerData, "pdfCreateForm"),
					formDataToParam(pdfRestrictPassword, providerData, "pdfRestrictPassword"),
					formDataToParam(pdfRestrictPrinting, providerData, "pdfRestrictPrinting"),
					formDataToParam(pdfRestrictEditing, providerData, "pdfRestrictEditing"),
					formDataToParam(pdfRestrictCopy, providerData, "pdfRestrictCopy"),
					formDataToParam(pdfRestrictAllowAccessibilty, providerData, "pdfRestrictAllowAccessibilty"),
					formDataToParam(pdfImageCompression, providerData, "pdfImageCompression"),
					formDataToParam(pdfImageResolution, providerData, "pdfImageResolution"),
					formDataToParam(pdfEInvoiceSpec, providerData, "pdfEInvoiceSpec"),
					formDataToParam(pdfEInvoiceAttachment, providerData, "pdfEInvoiceAttachment"),
					formDataToParam(strictParams, providerData, "strictParams"),
					formDataToParam(tags, providerData, "tags"),
					formDataToParam(streamResultInResponse, providerData, "streamResultInResponse"),
					providerData, isJsonInput, uniqueRenderId, PayloadType.MULTIPART, headers, request);
		} catch (RuntimeException e) {
			return captureUnexpectedSafely(accessKey, e, APPLICATION_AREA, uniqueRenderId, requestId, isJsonInput);
		}
	}

	/**
	 * An explicitly supplied parameter always wins. Provider-specific data only fills fields that
	 * are null.
	 */
	private static String formDataToParam(String value, ProviderSpecificData providerData, String fieldName) {
		// An empty string counts as supplied, so "" is never replaced by provider data. A key
		// missing from provider data gives null, just as if no provider record existed.
		if (providerData != null && value == null) {
			return providerData.getData().get(fieldName);
		}
		return value;
	}

	/**
	 * Shared tail of both form endpoints. The order is fixed: size and transport checks, then
	 * client statistics, then capture, then access and template validation, and only then are the
	 * fields sanitized and packed into a request-level data provider. Capture runs before access
	 * validation, so a request that validation later rejects may already have been stored. The
	 * isJson flag decides both how the data field is parsed and the format of every error answer.
	 */
	private Response renderForm(
			String accessKey,
			String templateName,
			String outputName,
			String storeTo,
			String data,
			String outputFormat,
			String isSystemTemplate,
			String compressSingleFormat,
			String billingKey,
			String devMode,
			String requestId,
			String mailSubject,
			String mailBodyHtml,
			String mailBodyText,
			String mailNoZipAttachments,
			String mailGatewayName,
			String sourceId,
			String stylesInText,
			String passwordProtect,
			String pdfArchiveMode,
			String pdfVersion,
			String pdfUniversalAccessibility,
			String pdfWatermark,
			String pdfWatermarkColor,
			String pdfWatermarkFontSize,
			String pdfWatermarkFontName,
			String pdfWatermarkRotation,
			String pdfTagged,
			String pdfSkipEmptyPages,
			String pdfCreateForm,
			String pdfRestrictPassword,
			String pdfRestrictPrinting,
			String pdfRestrictEditing,
			String pdfRestrictCopy,
			String pdfRestrictAllowAccessibilty,
			String pdfImageCompression,
			String pdfImageResolution,
			String pdfEInvoiceSpec,
			String pdfEInvoiceAttachment,
			String strictParams,
			String tags,
			String streamResultInResponse,
			ProviderSpecificData providerData,
			boolean isJson,
			String uniqueRenderId,
			PayloadType payloadType,
			@Context HttpHeaders headers, @Context HttpServletRequest request
	) {
		requestId = RestUtils.sanitize(requestId);

		// Decided from the headers alone, before any statistics or account lookups, and answered
		// by payloadTooLarge in the detected format.
		if (PayloadStats.exceedsLimit(headers, APPLICATION_AREA, LOGGER)) {
			return RestResponseBuilder.payloadTooLarge(isJson, accessKey, APPLICATION_AREA, headers);
		}

		// RestUtils decides from the servlet request whether it had to arrive over a secured
		// connection. Rejected requests still count in client statistics.
		if (RestUtils.requestRequiresSecuring(request)) {
			LOGGER.warn("Non secure request render (form) rejected");
			captureClientInfoAndStats(accessKey, headers, request, data, payloadType, providerData);
			return RestResponseBuilder.insecure(isJson, accessKey, APPLICATION_AREA);
		}

		LOGGER.info("RenderForm instruction" + 
					" uid=[" + uniqueRenderId + "]"				
		);

		// Client statistics are recorded once for every form request that passed the size and
		// transport checks, so later access or template failures are still counted.
		captureClientInfoAndStats(accessKey, headers, request, data, payloadType, providerData);

		// Capture needs two conditions: captureRequestConfigured must ask for it, and
		// captureAllowed must permit storage for the key's environment. If capture is asked for
		// but not allowed, the render is refused with 400 instead of running uncaptured.
		if (captureRequestConfigured(accessKey, requestId)) {
			if (!captureAllowed(accessKey)) {
				LOGGER.info("Capture request rejected - not permitted");
				RestResponseBuilder response = RestResponseBuilder
						.status(Status.BAD_REQUEST)
						.message("Capture request rejected - not permitted").requestId(requestId);
				response.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
				return response.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			}
			// The capture stores the form values as received, before any sanitizing, together with
			// the provider data.
			captureRequest(uniqueRenderId,
					WebServerContext.getHostnameFriendly(), data, accessKey, 
					templateName, 
					outputName, 
					storeTo, 
					outputFormat, 
					isSystemTemplate, 
					compressSingleFormat,
					billingKey, 
					devMode, 
					requestId, 
					mailSubject, 
					mailBodyHtml, 
					mailBodyText, 
					mailNoZipAttachments, 
					mailGatewayName, 
					sourceId,
					stylesInText,
					passwordProtect,
					pdfArchiveMode,
					pdfVersion,
					pdfUniversalAccessibility,
					pdfWatermark,
					pdfWatermarkColor,
					pdfWatermarkFontSize,
					pdfWatermarkFontName,
					pdfWatermarkRotation,
					pdfTagged,
					pdfSkipEmptyPages,
					pdfCreateForm,
					pdfRestrictPassword, 
					pdfRestrictPrinting, 
					pdfRestrictEditing,
					pdfRestrictCopy, 
					pdfRestrictAllowAccessibilty,
					pdfImageCompression, 
					pdfImageResolution,
					pdfEInvoiceSpec, 
					pdfEInvoiceAttachment,
					strictParams,
					tags,
					streamResultInResponse,
					providerData);
		}		

		// validateAccess returns null when the key may render; any other value is a finished 400
		// response carrying environment details.
		Response response = validateAccess(accessKey, requestId, isJson, uniqueRenderId);
		if (response != null) {
			return response;
		}

		// The environment is looked up again after validation and passed down for queue defence,
		// statistics and delivery.
		AccountEnvironment accountEnvironment = WebServerContext.getAccountEnvironment(accessKey).getAccountEnvironment();

		String templateNameSanitized = RestUtils.sanitize(templateName);

		// The sanitized template name is both the one checked and the one stored in the request
		// provider.
		response = validateTemplateName(templateNameSanitized, accessKey, requestId, isJson, uniqueRenderId);
		if (response != null) {
			return response;
		}

		// Sanitized copies of the option fields. The mail subject and bodies, sourceId,
		// passwordProtect, pdfRestrictPassword, pdfUniversalAccessibility and tags are not
		// sanitized and go into the provider as received.
		String outputNameSanitized = RestUtils.sanitize(outputName);
		String storeToSanitized = RestUtils.sanitize(storeTo);

		String outputFormatSanitized = RestUtils.sanitize(outputFormat);
		String isSystemTemplateSanitized = RestUtils.sanitize(isSystemTemplate);
		String compressSingleFormatSanitized = RestUtils.sanitize(compressSingleFormat);
		String billingKeySanitized = RestUtils.sanitize(billingKey);
		String devModeSanitized = RestUtils.sanitize(devMode);
		String mailNoZipAttachmentsSanitized = RestUtils.sanitize(mailNoZipAttachments);
		String mailGatewayNameSanitized = RestUtils.sanitize(mailGatewayName);
		String stylesInTextSanitized = RestUtils.sanitize(stylesInText);
		String pdfArchiveModeSanitized = RestUtils.sanitize(pdfArchiveMode);
		String pdfVersionSanitized = RestUtils.sanitize(pdfVersion);
		String pdfWatermarkSanitized = RestUtils.sanitize(pdfWatermark);
		String pdfWatermarkColorSanitized = RestUtils.sanitize(pdfWatermarkColor);
		String pdfWatermarkFontSizeSanitized = RestUtils.sanitize(pdfWatermarkFontSize);
		String pdfWatermarkFontNameSanitized = RestUtils.sanitize(pdfWatermarkFontName);
		String pdfWatermarkRotationSanitized = RestUtils.sanitize(pdfWatermarkRotation);

		String pdfTaggedSanitized = RestUtils.sanitize(pdfTagged);
		String pdfSkipEmptyPagesSanitized = RestUtils.sanitize(pdfSkipEmptyPages);
		String pdfCreateFormSanitized = RestUtils.sanitize(pdfCreateForm);
		String pdfRestrictPrintingSanitized = RestUtils.sanitize(pdfRestrictPrinting);
		String pdfRestrictEditingSanitized = RestUtils.sanitize(pdfRestrictEditing);
		String pdfRestrictCopySanitized = RestUtils.sanitize(pdfRestrictCopy);
		String pdfRestrictAllowAccessibiltySanitized = RestUtils.sanitize(pdfRestrictAllowAccessibilty);
		String pdfImageCompressionSanitized = RestUtils.sanitize(pdfImageCompression);
		String pdfImageResolutionSanitized = RestUtils.sanitize(pdfImageResolution);
		String pdfEInvoiceSpecSanitized = RestUtils.sanitize(pdfEInvoiceSpec);
		String pdfEInvoiceAttachmentSanitized = RestUtils.sanitize(pdfEInvoiceAttachment);
		String streamResultInResponseSanitized = RestUtils.sanitize(streamResultInResponse);

		// Request-level provider with one key per render option. The parsed payload is attached
		// further down as its child named "data", and the render job reads its options from this
		// provider.
		DataProviderBuilder requestDataProviderBuilder = new DataProviderBuilder();
		requestDataProviderBuilder.add("accessKey", accessKey);
		requestDataProviderBuilder.add("templateName", templateNameSanitized);
		requestDataProviderBuilder.add("outputName", outputNameSanitized);
		requestDataProviderBuilder.add("storeTo", storeToSanitized);
		requestDataProviderBuilder.add("outputFormat", outputFormatSanitized);
		requestDataProviderBuilder.add("isSystemTemplate", isSystemTemplateSanitized);
		requestDataProviderBuilder.add("compressSingleFormat", compressSingleFormatSanitized);
		requestDataProviderBuilder.add("billingKey", billingKeySanitized);
		requestDataProviderBuilder.add("devMode", devModeSanitized);
		requestDataProviderBuilder.add("requestId", requestId);
		requestDataProviderBuilder.add("mailSubject", mailSubject);
		requestDataProviderBuilder.add("mailBodyHtml", mailBodyHtml);
		requestDataProviderBuilder.add("mailBodyText", mailBodyText);
		requestDataProviderBuilder.add("mailNoZipAttachments", mailNoZipAttachmentsSanitized);
		requestDataProviderBuilder.add("mailGatewayName", mailGatewayNameSanitized);
		requestDataProviderBuilder.add("sourceId", sourceId);
		requestDataProviderBuilder.add("stylesInText", stylesInTextSanitized);
		requestDataProviderBuilder.add("passwordProtect", passwordProtect);
		requestDataProviderBuilder.add("pdfArchiveMode", pdfArchiveModeSanitized);
		requestDataProviderBuilder.add("pdfVersion", pdfVersionSanitized);
		requestDataProviderBuilder.add("pdfUniversalAccessibility", pdfUniversalAccessibility);
		requestDataProviderBuilder.add("pdfWatermark", pdfWatermarkSanitized);
		requestDataProviderBuilder.add("pdfWatermarkColor", pdfWatermarkColorSanitized);
		requestDataProviderBuilder.add("pdfWatermarkFontSize", pdfWatermarkFontSizeSanitized);
		requestDataProviderBuilder.add("pdfWatermarkFontName", pdfWatermarkFontNameSanitized);
		requestDataProviderBuilder.add("pdfWatermarkRotation", pdfWatermarkRotationSanitized);
		requestDataProviderBuilder.add("pdfTagged", pdfTaggedSanitized);
		requestDataProviderBuilder.add("pdfSkipEmptyPages", pdfSkipEmptyPagesSanitized);
		requestDataProviderBuilder.add("pdfCreateForm", pdfCreateFormSanitized);
		requestDataProviderBuilder.add("pdfRestrictPassword", pdfRestrictPassword);
		requestDataProviderBuilder.add("pdfRestrictPrinting", pdfRestrictPrintingSanitized);
		requestDataProviderBuilder.add("pdfRestrictEditing", pdfRestrictEditingSanitized);
		requestDataProviderBuilder.add("pdfRestrictCopy", pdfRestrictCopySanitized);
		requestDataProviderBuilder.add("pdfRestrictAllowAccessibilty", pdfRestrictAllowAccessibiltySanitized);
		requestDataProviderBuilder.add("pdfImageCompression", pdfImageCompressionSanitized);
		requestDataProviderBuilder.add("pdfImageResolution", pdfImageResolutionSanitized);
		requestDataProviderBuilder.add("pdfEInvoiceSpec", pdfEInvoiceSpecSanitized);
		requestDataProviderBuilder.add("pdfEInvoiceAttachment", pdfEInvoiceAttachmentSanitized);
		requestDataProviderBuilder.add("tags", tags);
		requestDataProviderBuilder.add("streamResultInResponse", streamResultInResponseSanitized);


		// The payload gets its own provider and is parsed as JSON or XML according to the
		// first-character check made by the endpoint.
		DataProviderBuilder dataDataProviderBuilder = new DataProviderBuilder();

		RenderInstruction error;
		if (isJson) {
			error = addJSONData(dataDataProviderBuilder, data, requestId);
		} else {
			error = addXMLData(dataDataProviderBuilder, data, requestId);
		}

		// Provider keys outside RenderRequest's field set are added to the payload data so the
		// template can use them. For form requests these are the fields that got past
		// validateUnexpectedParams, for example when strictParams switched checking off. This runs
		// before the parse error check, but an error discards the builder anyway.
		Set<String> keysKnown = RenderRequest.getFields();
		Map<String, String> providedData = providerData == null ? null : providerData.getData();
		if (providedData != null) {
			for (final String key : providedData.keySet()) {
				if (!keysKnown.contains(key)) {
					dataDataProviderBuilder.add(key, providedData.get(key));
				}
			}
		}

		// A payload parse error answers with its own status, 400 for client errors and 500
		// otherwise, in the format of the payload.
		if (error != null) {
			RenderOutcome renderError = error.error;
			LOGGER.error(renderError.getMessage(), renderError.getException());
			RestResponseBuilder builder = RestResponseBuilder
					.status(renderError.isClientError() ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR)
					.message(renderError.getMessage()).requestId(requestId);

			builder.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
			return builder.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
		}

		// The payload provider becomes the "data" child. The instruction has no fallback key
		// because accessKey is already stored in the request provider.
		requestDataProviderBuilder.add(dataDataProviderBuilder.getDataProvider(), "data");
		return renderCheckMultipleTemplates(new RenderInstruction(requestDataProviderBuilder, null, requestId), isJson, accountEnvironment,
				uniqueRenderId, providerData, request, headers);
	}

	/**
	 * JSON endpoint. The whole payload, options and data together, is parsed into one provider,
	 * and an accessKey header is only a fallback for payloads that carry no key. Early errors take
	 * the key from the payload text where they can, so that error bodies and statistics belong to
	 * the right environment. Any RuntimeException becomes a JSON 500.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response renderJSON(String payload, @Context HttpHeaders headers, @Context HttpServletRequest request) throws Exception {
		LOGGER.info("JSON Render");
		// Dummy key until a header or payload key is found; captureClientInfoAndStats skips the
		// lookup for exactly this value.
		String accessKey = "dummyAccessKey";
		String uniqueRenderId = "";
		String requestId = null;
		try {
			if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
				LOGGER.info("payload:" + payload);
			}

			String headerAccessKey = RestUtils.headerValue("accessKey", null, headers);
			if (!StringUtilities.isEmpty(headerAccessKey)) {
				accessKey = headerAccessKey;
			}

			// An oversized payload is never parsed. Only the access key is pulled from the raw
			// text, so the 413-style answer built by payloadTooLarge can name the environment.
			if (PayloadStats.exceedsLimit(headers, APPLICATION_AREA, LOGGER)) {
				String accessKeyFromPayload = RestUtils.attemptToExtractFieldFromJsonOrXML(payload, "accessKey");
				if (!StringUtilities.isEmpty(accessKeyFromPayload)) {
					accessKey = accessKeyFromPayload;
				}
				return RestResponseBuilder.payloadTooLarge(true, accessKey, APPLICATION_AREA, headers);
			}

			// A provisional id based on the header or dummy key for early errors. It is recomputed
			// below once the real key is known.
			uniqueRenderId = getUniqueRenderId(accessKey);

			if (RestUtils.requestRequiresSecuring(request)) {
				LOGGER.warn("Non secure request render(JSON) rejected");
				captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.JSON, null);
				return RestResponseBuilder.insecure(true, accessKey, APPLICATION_AREA);
			}

			// Parses the payload and checks its top-level keys for unknown ones. The header key is
			// kept inside the instruction as the fallback.
			RenderInstruction renderInstruction = extractJSONInstruction(payload, headerAccessKey);
			RenderOutcome error = renderInstruction.error;
			if (error != null) {
				LOGGER.error(error.getMessage(), error.getException());
				RestResponseBuilder response = RestResponseBuilder
						.status(error.isClientError() ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR)
						.message(error.getMessage()).requestId(renderInstruction.requestId);
				// An error instance holds no provider, so the key is taken from the raw text for
				// the error body and the statistics.
				String accessKeyFromPayload = RestUtils.attemptToExtractFieldFromJson(payload, "accessKey");
				if (!StringUtilities.isEmpty(accessKeyFromPayload)) {
					accessKey = accessKeyFromPayload;
				}
				captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.JSON, null);
				response.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
				// This endpoint answers with build(), and the XML endpoint with buildXml(),
				// because the response format is fixed by the content type.
				return response.build();
			}
			requestId = renderInstruction.requestId;
			// Unknown top-level keys of the payload become provider data. Any failure while
			// re-parsing gives null instead of an error.
			ProviderSpecificData providerData = extractProviderSpecificData(payload, true);

			// From here on the key is the one the instruction resolves: the payload value first,
			// then the header value. The render id is rebuilt to match it.
			accessKey = renderInstruction.getAccessKey();
			uniqueRenderId = getUniqueRenderId(accessKey);
			LOGGER.info("JSON Render instruction=[" + new RenderJob(
					renderInstruction.dataProviderBuilder.getDataProvider()) + "]" + " uid=[" + uniqueRenderId + "]"

			);


			captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.JSON, null);

			// In cloud mode with capture configured, the unmodified payload text is stored with
			// the suffix json, before any access validation.
			if (captureRequestConfigured(accessKey, renderInstruction.requestId)) {
				if (!captureAllowed(accessKey)) {
					LOGGER.info("Capture request rejected - not permitted");
					RestResponseBuilder response = RestResponseBuilder
							.status(Status.BAD_REQUEST)
							.message("Capture request rejected - not permitted").requestId(renderInstruction.requestId);
					response.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
					return response.build();
				}
				captureJSONRequest(accessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), payload);
			}

			// Access and template checks use the instruction's sanitized values. A non-null
			// response ends the request.
			Response response = validateUserAndTemplate(renderInstruction.getAccessKey(), renderInstruction.getTemplateName(), renderInstruction.requestId,
					true, uniqueRenderId);
			if (response != null) {
				return response;
			}

			AccountEnvironment accountEnvironment;
			// accessKey was assigned from the instruction above, so both branches look up the
			// same key.
			if (WebServerContext.isCloud()) {
				accountEnvironment = WebServerContext.getAccountEnvironment(renderInstruction.getAccessKey()).getAccountEnvironment();
			} else {
				accountEnvironment = WebServerContext.getAccountEnvironment(accessKey).getAccountEnvironment();
			}

			// Provider data is written into the "data" child as strings, so unknown top-level keys
			// reach the template alongside the payload's own data.
			appendExtraData(renderInstruction, providerData);

			return renderCheckMultipleTemplates(renderInstruction, true, accountEnvironment, uniqueRenderId, providerData, request, headers);
		} catch (RuntimeException e) {
			return captureUnexpectedSafely(accessKey, e, APPLICATION_AREA, uniqueRenderId, requestId, true);
		}
	}

	/**
	 * XML endpoint. It follows renderJSON step by step, but parses the payload as XML, reads
	 * fallback fields with the XML extractors and answers every error in XML.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_XML)
	public Response renderXML(String payload, @Context HttpHeaders headers, @Context HttpServletRequest request) throws Exception {
		LOGGER.info("XML Render");
		String accessKey = "dummyAccessKey";
		String uniqueRenderId = "";
		String requestId = null;
		try {
			if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
				LOGGER.info("payload:" + payload);
			}

			String headerAccessKey = RestUtils.headerValue("accessKey", null, headers);
			if (!StringUtilities.isEmpty(headerAccessKey)) {
				accessKey = headerAccessKey;
			}

			if (PayloadStats.exceedsLimit(headers, APPLICATION_AREA, LOGGER)) {
				String accessKeyfromPayload = RestUtils.attemptToExtractFieldFromJsonOrXML(payload, "accessKey");
				if (!StringUtilities.isEmpty(accessKeyfromPayload)) {
					accessKey = accessKeyfromPayload;
				}
				return RestResponseBuilder.payloadTooLarge(false, accessKey, APPLICATION_AREA, headers);
			}

			uniqueRenderId = getUniqueRenderId(accessKey);

			if (RestUtils.requestRequiresSecuring(request)) {
				LOGGER.warn("Non secure request render(XML) rejected");
				captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.XML, null);
				return RestResponseBuilder.insecure(false, accessKey, APPLICATION_AREA);
			}

			RenderInstruction renderInstruction = extractXMLInstruction(payload, headerAccessKey);
			RenderOutcome error = renderInstruction.error;
			if (error != null) {
				LOGGER.error(error.getMessage(), error.getException());
				RestResponseBuilder response = RestResponseBuilder
						.status(error.isClientError() ? Status.BAD_REQUEST : Status.INTERNAL_SERVER_ERROR)
						.message(error.getMessage()).requestId(renderInstruction.requestId);
				String accessKeyFromPayload = RestUtils.attemptToExtractFieldFromXML(payload, "accessKey");
				if (!StringUtilities.isEmpty(accessKeyFromPayload)) {
					accessKey = accessKeyFromPayload;
				}

				captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.XML, null);
				response.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
				return response.buildXml();
			}
			requestId = renderInstruction.requestId;
			ProviderSpecificData providerData = extractProviderSpecificData(payload, false);

			accessKey = renderInstruction.getAccessKey();
			uniqueRenderId = getUniqueRenderId(accessKey);
			LOGGER.info(
					"XML Render instruction=[" + new RenderJob(renderInstruction.dataProviderBuilder.getDataProvider()) + "]" + " uid=[" + uniqueRenderId + "]"

			);

			captureClientInfoAndStats(accessKey, headers, request, payload, PayloadType.XML, null);

			if (captureRequestConfigured(accessKey, renderInstruction.requestId)) {
				if (!captureAllowed(accessKey)) {
					LOGGER.info("Capture request rejected - not permitted");
					RestResponseBuilder response = RestResponseBuilder
							.status(Status.BAD_REQUEST)
							.message("Capture request rejected - not permitted").requestId(renderInstruction.requestId);
					response.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId);
					return response.buildXml();
				}
				captureXMLRequest(accessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), payload);
			}

			Response response = validateUserAndTemplate(renderInstruction.getAccessKey(), renderInstruction.getTemplateName(), renderInstruction.requestId,
					false, uniqueRenderId);
			if (response != null) {
				return response;
			}

			AccountEnvironment accountEnvironment;
			if (WebServerContext.isCloud()) {
				accountEnvironment = WebServerContext.getAccountEnvironment(renderInstruction.getAccessKey()).getAccountEnvironment();
			} else {
				accountEnvironment = WebServerContext.getAccountEnvironment(accessKey).getAccountEnvironment();
			}

			appendExtraData(renderInstruction, providerData);
			return renderCheckMultipleTemplates(renderInstruction, false, accountEnvironment, uniqueRenderId, providerData, request, headers);
		} catch (RuntimeException e) {
			return captureUnexpectedSafely(accessKey, e, APPLICATION_AREA, uniqueRenderId, requestId, false);
		}
	}

	/**
	 * Returns null when the key may render, otherwise a 400 response. Outside cloud mode only the
	 * access check counts. In cloud mode the checks run in this order: account disabled,
	 * environment disabled, account expired, plan hard limit, environment page quota. The first
	 * failure wins.
	 */
	private static Response validateAccess(String accessKey, String requestId, boolean isJson, String uniqueRenderId) {
		Response errorResponse = null;
		AccessCheckedAccountEnvironment accCheckEnv = WebServerContext.getAccountEnvironment(accessKey);
		AccountEnvironment env = accCheckEnv.getAccountEnvironment();
		if (!accCheckEnv.isAccessible()) {
			String accessFailureMessage = accCheckEnv.getAccessFailureMessage();
			// The log line carries the masked key and the failure text; the client gets the
			// failure text from the access check alone.
			String message = "Bad request for render." + " accessKey=\"" + WebServerContext.maskData(accessKey) + "\":" + accessFailureMessage;
			LOGGER.info(message);
			errorResponse = RestResponseBuilder
					.status(Status.BAD_REQUEST)
					.message(accessFailureMessage).requestId(requestId)
					.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
					.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
		} else if (WebServerContext.isCloud()) {
			Account account = WebServerContext.getAccount(env.getAccountId());
			if (account.isDisabled()) {
				String message = "Account for accessKey=\"" + WebServerContext.maskData(accessKey) + "\" is disabled";
				String errorMessage = "Account is disabled.";
				// A disabled reason goes only to the log. The client always sees the fixed
				// message.
				if (account.getDisabledReason() != null) {
					message += ".  Reason:" + account.getDisabledReason();
				}
				LOGGER.info(message);
				errorResponse = RestResponseBuilder
						.status(Status.BAD_REQUEST)
						.message(errorMessage).requestId(requestId)
						.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
						.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			} else if (env.isDisabled()) {
				String message = "Environment for accessKey=\"" + WebServerContext.maskData(accessKey) + "\" is disabled";
				String errorMessage = "Environment is disabled.";
				if (env.getDisabledReason() != null) {
					message += ".  Reason:" + env.getDisabledReason();
				}
				LOGGER.info(message);
				errorResponse = RestResponseBuilder
						.status(Status.BAD_REQUEST)
						.message(errorMessage).requestId(requestId)
						.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
						.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			} else if (WebServerContext.isAccountExpired(account)) {
				String message = "Account for accessKey=\"" + WebServerContext.maskData(accessKey) + "\" has expired";
				LOGGER.info(message);
				errorResponse = RestResponseBuilder
						.status(Status.BAD_REQUEST)
						.message("Your account has expired.").requestId(requestId)
						.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
						.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			} else {
				// Plan limits apply only while hard limit enforcement is on. isPageHardLimited(1L)
				// is asked first; when it answers false, the counted usage from ProductPlanHelper
				// is compared with the plan's page hard limit.
				final AccountProductPlan apl = WebServerContext.getAccountProductPlanByAccountEnvId(env.getId());
				if (apl.isHardLimitEnforced()) {
					if (apl.isPageHardLimited(1L)) {
						String message = "Account for accessKey=\"" + WebServerContext.maskData(accessKey)
								+ "\" has exceeded its page hard limit. Hard limit=" + 0;
						LOGGER.info(message);
						errorResponse = RestResponseBuilder
								.status(Status.BAD_REQUEST)
								.message("Account over quota.  Hard limit applied.").requestId(requestId)
								.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
								.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);

					} else {
						final long hardLimit = apl.getPageHardLimit();
						final long used = ProductPlanHelper.currentUsage(apl);

						// A negative limit switches this check off. With limit 500, 499 pages used
						// still renders and 500 pages used is refused, because the comparison is
						// >=.
						if (hardLimit >= 0L && used >= hardLimit) {
							String message = "Account for accessKey=\"" + WebServerContext.maskData(accessKey)
									+ "\" has exceeded its page hard limit. Hard limit=" + hardLimit + " used=" + used;
							LOGGER.info(message);
							errorResponse = RestResponseBuilder
									.status(Status.BAD_REQUEST)
									.message("Account over quota.  Hard limit applied.").requestId(requestId)
									.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
									.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
						}
					}
				}
				
				// The environment quota is checked only when the plan check passed, and it works
				// the same way. With quota 1000, noAvoidForJava of 999 renders, 1000 is refused,
				// and a negative quota never refuses.
				if (errorResponse == null && env.isPageQuotaEnforced()) {
					long pageQuota = env.getPageQuota();
					long noAvoidForJava = UsageCounters.get(env, UsageKey.ENVIRONMENT_PAGES_USED);
					if (pageQuota >= 0L && noAvoidForJava >= pageQuota) {
						String message = "Account Environment for accessKey=\"" + WebServerContext.maskData(accessKey)
								+ "\" has exceeded its page hard limit. Hard limit=" + pageQuota + " used=" + noAvoidForJava;
						LOGGER.info(message);
						errorResponse = RestResponseBuilder
								.status(Status.BAD_REQUEST)
								.message("Environment has exceeded its hard-limit quota.").requestId(requestId)
								.forEnvironment(env, APPLICATION_AREA, uniqueRenderId)
								.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
					}
				}				
			}
		}

		return errorResponse;
	}

	/**
	 * Only null and the empty string fail here. The response is a 400 with an error body in the
	 * requested format.
	 */
	private static Response validateTemplateName(String templateName, String accessKey, String requestId, boolean isJson, String uniqueRenderId) {
		Response errorResponse = null;
		if (templateName == null || "".equals(templateName)) {
			LOGGER.info("Bad request for render." + " accessKey=\"" + WebServerContext.maskData(accessKey) + "\":" + "You must specify templateName");
			errorResponse = RestResponseBuilder
					.status(Status.BAD_REQUEST)
					.message("You must specify templateName").requestId(requestId)
					.errorBody(accessKey, APPLICATION_AREA, uniqueRenderId)
					.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
		}
		return errorResponse;
	}

	/**
	 * Runs the access checks first, then the template name check. It returns the first error
	 * response, or null when both pass.
	 */
	private static Response validateUserAndTemplate(String accessKey, String templateName, String requestId, boolean isJson, String uniqueRenderId) {
		Response response = validateAccess(accessKey, requestId, isJson, uniqueRenderId);
		if (response != null) {
			return response;
		}

		response = validateTemplateName(templateName, accessKey, requestId, isJson, uniqueRenderId);
		if (response != null) {
			return response;
		}

		return null;
	}

	/**
	 * Checks console permissions, parses the template name into one or more jobs, and then takes
	 * one of three paths. A single job goes straight to processRenderResult. A queued multi job is
	 * dispatched once and its coordinated parts may be merged. Any other multi job renders each
	 * child in turn and combines the results. The finally block cleans up the request provider and
	 * shuts down the mail gateways of every parsed job, whichever path returned.
	 */
	private Response renderCheckMultipleTemplates(RenderInstruction instruction, boolean isJson, AccountEnvironment accountEnvironment,
			String uniqueRenderId, ProviderSpecificData providerData, HttpServletRequest request, HttpHeaders headers) {
		DataProvider dp = instruction.getDataProviderBuilder().getDataProvider();
		// Called before the permission check, so whatever it records happens even for a call that
		// the check then denies.
		WebServerContext.captureFirstAPIRender(instruction.getAccessKey(), accountEnvironment, headers);
		if (WebServerContext.checkUserConsoleCallToPublicEndpointApplies(instruction.getAccessKey())) {
			PermissionCheckResult permCheck = WebServerContext.checkUserConsoleCallToPublicEndpoint(instruction.getAccessKey(),
					RequestPermissionsRequired.set(Permission.CREATE, PermissionArea.RENDER),
					"Could not complete render", LOGGER);
			if (!permCheck.accessPermitted()) {
				// The denial answers 400 with the public deny message only, with no request id or
				// error body.
				return RestResponseBuilder.status(Status.BAD_REQUEST).message(permCheck.getDenyMsgPublic()).build();
			}
		}
		
		// Start time for every duration logged and recorded from here on, including the streaming
		// time that processRenderResult logs later.
		long startRequest = System.currentTimeMillis();
		// names is used only to log the template list. The jobs themselves come from parse, which
		// reads the whole provider.
		String[] names = TemplatePathParser.parseNames(instruction.getTemplateName());			
		TemplatePathParser.ParsedTemplates parsed = TemplatePathParser.parse(dp, accountEnvironment);
		RenderJob coordinatedInstruction = parsed.instruction;
		
		try {
		// For a single template the parse outcome is passed on with no result list, so
		// processRenderResult treats it as a non-multi render.
		if (!parsed.isMulti()) {
			return processRenderResult(parsed.outcome, startRequest, coordinatedInstruction, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId,
					providerData, request, null);
		}

			// A queued multi render is a single dispatch through the queue defence. When the
			// outcome is a coordinated render, its parts may be merged here before processing.
			if (parsed.isQueued()) {
				RenderStatistics.recordQueued(coordinatedInstruction, accountEnvironment);
				RenderOutcome queueOutcome = renderWithQueueDefence(parsed.instruction, instruction.getRequestId(), isJson, accountEnvironment,
						uniqueRenderId, providerData, request);			
				if (!queueOutcome.isError()) {
					DocumentResult result = ((RenderResult)queueOutcome).getRenderResult();
					if (result.getDocumentResult().isCoordinatedRender()) {
						// When errors were detected in the document, the parts are not merged; the
						// coordinated result is rewrapped with its own page count and the
						// dispatch's queue info.
						if (result.getDocumentResult().isErrorsDetectedInDocument()) {
							queueOutcome = new RenderResult(result, instruction.getRequestId(), result.getDocumentResult().getDocumentPageCount(), instruction.getTemplateName(), queueOutcome.getQueueInfo());
						} else {
							try {
								// Merging happens only for PDF output: outputFormat "pdf" in any
								// case, or an outputName ending in lower-case ".pdf". For example
								// outputName "report.PDF" with no outputFormat skips merging, and
								// its coordinated result goes out as it is.
								if ((!StringUtilities.isEmpty(instruction.getOutputFormat()) && instruction.getOutputFormat().equalsIgnoreCase("pdf"))
										|| (!StringUtilities.isEmpty(instruction.getOutputName()) && instruction.getOutputName().endsWith(".pdf"))) {
									// The job's first conversion format is the merge target, and
									// its compress setting is passed through to MultiResultSource.
									DocumentResult combined = RenderCombiner.combine(
											new MultiResultSource(result, parsed.instruction.getMutable().compressSingleDocument()), new ConversionOptions(parsed.instruction.getInstructionData(), 
											parsed.instruction.getMutable().getConversionFormats()[0]));
									// Keeps the per-part coordinated results on the merged
									// document so later statistics can count them (see processRenderResult).
									combined.getDocumentResult().setCoordinatedResults(result.getDocumentResult().getCoordinatedResults());
									queueOutcome = new RenderResult(combined, queueOutcome.getRequestId(), combined.getDocumentResult().getDocumentPageCount(), instruction.getTemplateName(), queueOutcome.getQueueInfo());
									// The unmerged coordinated file is deleted only after the
									// merged document exists, so a merge failure leaves it in
									// place.
									FileUtilities.delete(result.getResultFile());
								} else {
									queueOutcome = new RenderResult(result, instruction.getRequestId(), result.getDocumentResult().getDocumentPageCount(), instruction.getTemplateName(), queueOutcome.getQueueInfo());
								}
							} catch (IOException e) {
								LOGGER.error("Failed to combine files", e);
								// A merge failure becomes a server-side RenderError with code
								// "3000" and keeps the queue info of the dispatch.
								queueOutcome = new RenderError(e, "Failed to combine files", "3000", false, instruction.getRequestId(), queueOutcome.getQueueInfo());
							}
						}
					}
				}
				// parsed.instruction drives delivery and statistics here. No list is passed, so
				// this render counts as coordinated rather than multi.
				return processRenderResult(queueOutcome, startRequest, parsed.instruction, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId,
						providerData, request, null);
			}					

			LOGGER.info("Multi-template render of templates:" + names.length);
			StringBuilder templateNameBuilder = new StringBuilder();
			for (String s : names) {
				if (templateNameBuilder.length() > 0) {
					templateNameBuilder.append(", ");
				}
				templateNameBuilder.append(s);
			}
			LOGGER.info("template names:" + templateNameBuilder.toString());
			// A LinkedHashMap keeps the children in parse order, so both the map given to
			// combineAll and the list passed on later iterate in template order.
			Map<RenderJob, RenderResult> results = new LinkedHashMap<RenderJob, RenderResult>();
			RenderOutcome finalOutcome = null;
			boolean errored = false;

			for (RenderJob child : parsed.instructions) {
				// The timeout is checked only between child renders, so a single slow child can
				// run past it. Once exceeded, no further children are started. The error reports
				// the queue info collected from the children done so far, whose results are released.
				if (REQUEST_TIMEOUT_MS > -1 && (System.currentTimeMillis() - startRequest) > REQUEST_TIMEOUT_MS) {
					QueueInfo qi = getCollectiveQueueInfo(accountEnvironment, results.values());
					results.values().forEach(RenderResult::release);
					return processRenderResult(new RenderError(null, "Maximum request duration timeout", "4000", true,
						instruction.getRequestId(), qi), startRequest, parsed.instruction, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId,
						providerData, request, null);
				}
				// Each child is counted as queued and goes through the queue defence on its own,
				// so every child takes and releases its own slot.
				RenderStatistics.recordQueued(child, accountEnvironment);
				RenderOutcome outcome = renderWithQueueDefence(child, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId, providerData,
						request);
				if (outcome.isError()) {
					// This call records statistics and logging for the failed child. Its Response
					// is discarded, and the same outcome is returned again by the last processRenderResult
					// call, this time with the partial results list.
					processRenderResult(outcome, startRequest, child, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId, providerData,
							request, null);
					// the children rendered before it are not combined, so their results are released
					results.values().forEach(RenderResult::release);
					errored = true;
					finalOutcome = outcome;
					break;
				}
				results.put(child, (RenderResult) outcome);
			}

			if (!errored) {
				// Queue info for the whole request: rejected if any child was rejected, with the
				// summed child durations as the delay.
				QueueInfo qi = getCollectiveQueueInfo(accountEnvironment, results.values());
				try {
					DocumentResult docResult;
					// Jobs set to compress a single format cannot be combined. This is found only
					// after all children have rendered and yields a server-side error with code
					// "3000".
					if (parsed.instruction.getMutable().compressSingleDocument()) {
						LOGGER.error("Multiple Templates with Compress Single Format not supported");
						finalOutcome = new RenderError(null, "Multiple Templates with Compress Single Format not supported", "3000", false,
							instruction.getRequestId(), qi);
					} else {
						// Coordinated jobs merge the children into one document of the first
						// conversion format. Other jobs go to combineAll, which receives the whole
						// job-to-result map.
						if (parsed.isCoordinated()) {
							docResult = RenderCombiner.combine(new MultiResultSource(results.values(), parsed.instruction.getMutable().compressSingleDocument()),
									new ConversionOptions(parsed.instruction.getInstructionData(), 
											parsed.instruction.getMutable().getConversionFormats()[0]));
						} else {
							docResult = RenderCombiner.combineAll(results);
						}
						// finalOutcome holds the successful combined outcome too; the last processRenderResult
						// call passes it on whether or not it is an error.
						finalOutcome = new RenderResult(docResult, instruction.getRequestId(), docResult.getDocumentResult().getDocumentPageCount(), instruction.getTemplateName(), qi);
					}
				} catch (IOException e) {
					LOGGER.error("Failed to combine files", e);
					finalOutcome = new RenderError(e, "Failed to combine files", "3000", false, instruction.getRequestId(), qi);
				} finally {
					if (results != null) {
						for (RenderResult r : results.values()) {
							r.release();
						}
					}
				}
			}

			// Passing the list, even an empty one after the first child failed, marks the render
			// as multi in processRenderResult.
			return processRenderResult(finalOutcome, startRequest, parsed.instruction, instruction.getRequestId(), isJson, accountEnvironment, uniqueRenderId, providerData,
					request, new ArrayList<RenderResult>(results.values()));
		} finally {
			// Runs on every path through the try, including the early returns for timeout and
			// single-template renders. The cast requires the request provider to be Cleanable.
			if (dp != null) {
				((Cleanable) dp).cleanup();
			}
			// the deliveries are done: the custom mail gateways of the jobs close their connections
			parsed.instruction.shutdownMailGateway();
			parsed.instructions.forEach(RenderJob::shutdownMailGateway);
		}
	}

	/**
	 * Asks the queue defence for a slot, then either rejects at once or dispatches the job. In
	 * both cases it attaches queue information that later becomes response headers. The defence
	 * result is released in finally, after a rejection, a completed dispatch or an exception from
	 * dispatch alike.
	 */
	private RenderOutcome renderWithQueueDefence(RenderJob instruction, String rid, boolean isJson, AccountEnvironment accountEnvironment,
			String uniqueRenderId, ProviderSpecificData providerData, HttpServletRequest request) {

		QueueDefenceResult queueDefenceResult = QUEUE_DEFENCE.checkQueue(accountEnvironment, WebServerContext.getHostnameFriendly());
		try {
			// A defence result with a message means rejection. The error is a client error with
			// QueueInfo rejected=TRUE and the environment's average render time as the delay.
			if (queueDefenceResult != null && queueDefenceResult.getMessage() != null) {
				int delayMs = getAverageRenderDurationMs(accountEnvironment);
				QueueState state = QUEUE_DEFENCE.getQueueState(accountEnvironment);
				int available = state.getAvailable();
				// For code "3006" the reported available count is one lower than the queue state
				// gives.
				if (queueDefenceResult.getCode().equals("3006")) {
					available = available - 1;
				}
				return new RenderError(null, queueDefenceResult.getMessage(), queueDefenceResult.getCode(), true, instruction.getRequestId(),
						new QueueInfo(Boolean.TRUE, available, state.getPercent(), delayMs));
			}

			// Dispatch runs only after the defence has accepted the job. The queue state is read
			// again once the render has finished.
			RenderOutcome outcome = RenderDispatcher.dispatch(accountEnvironment, instruction, uniqueRenderId, request);
			QueueState state = QUEUE_DEFENCE.getQueueState(accountEnvironment);
			// A successful render reports its own duration as the delay, while a failed one falls
			// back to the environment average. For example a render that took 1800 ms reports
			// 1800.
			int delayMs = (int) outcome.getDuration();
			if (outcome.isError()) {
				delayMs = getAverageRenderDurationMs(accountEnvironment);
			}

			// Available is one below the queue state's count. Without a state, both available and
			// percent are 0.
			int available = state == null ? 0 : (state.getAvailable() - 1);
			int percent = state == null ? 0 : state.getPercent();

			// An outcome with error code "1100" is reported as rejected even though it passed the
			// defence. Other outcomes get queue info only when a queue state exists, otherwise
			// they keep whatever they carried.
			if ("1100".equals(outcome.getErrorCode())) {
				outcome.setQueueInfo(new QueueInfo(Boolean.TRUE, available, percent, delayMs));
			} else {
				if (state != null) {
					outcome.setQueueInfo(new QueueInfo(Boolean.FALSE, available, percent, delayMs));
				}
			}
			return outcome;
		} finally {
			QUEUE_DEFENCE.release(queueDefenceResult);
		}
	}

	/**
	 * Turns an outcome into the HTTP response. Errors are logged, recorded and returned with the
	 * optional headers. Successful outcomes go through these steps in order: the
	 * mailNoZipAttachments refusal, the optional e-invoice attachment, delivery, statistics, and
	 * then either a JSON/XML status or a streamed file. A non-null multi list marks a
	 * multi-template render and supplies per-template statistics.
	 */
	private Response processRenderResult(RenderOutcome outcome, long startRequest, RenderJob instruction, String rid, boolean isJson,
			AccountEnvironment accountEnvironment, String uniqueRenderId, ProviderSpecificData providerData, HttpServletRequest request, List<RenderResult> multi) {
		QueueInfo queueInfo = outcome.getQueueInfo();

		// Optional headers sent with every outcome-based response below. The queue headers appear
		// only when queue info exists, and Retry-After repeats the delay in seconds.
		List<String[]> headerList = new ArrayList<String[]>();
		headerList.add(new String[] { "X-Lanrarix-RequestId", rid });
		headerList.add(new String[] { "X-Lanrarix-PagesRendered", String.valueOf(outcome.getPagesRendered()) });

		if (queueInfo != null) {
			headerList.add(new String[] { "X-Lanrarix-Queue-Rejected", String.valueOf(queueInfo.getRejected()) });
			headerList.add(new String[] { "X-Lanrarix-Queue-Available-Pct", String.valueOf(queueInfo.getAvailablePercent()) });
			headerList.add(new String[] { "X-Lanrarix-Queue-Delay-Seconds", String.valueOf(queueInfo.getDelaySeconds()) });
			headerList.add(new String[] { "Retry-After", String.valueOf(queueInfo.getDelaySeconds()) });
		}

		String[][] optionals = headerList.toArray(new String[0][]);

		boolean isMulti = multi != null;
		boolean coordinatedRender = false;
		// A coordinated render selects the coordinated statistics below and the mailNoZipAttachments
		// refusal.
		if (outcome instanceof RenderResult) {
			coordinatedRender = ((RenderResult) outcome).getRenderResult().getDocumentResult() != null
					&& ((RenderResult) outcome).getRenderResult().getDocumentResult().isCoordinatedRender();
		}

		if (outcome.isError()) {
			// A missing template is logged as a warning without a stack trace; any other error is
			// logged with its exception.
			if (outcome.getException() instanceof TemplateNotFoundException) {
				LOGGER.warn("Render complete" + " requestId=[" + outcome.getRequestId() + "] uid=[" + uniqueRenderId + "] " + outcome.getMessage(), null);
			} else {
				LOGGER.error("Render complete" + " requestId=[" + outcome.getRequestId() + "] uid=[" + uniqueRenderId + "] " + outcome.getMessage(),
						outcome.getException());
			}
			// The code allows a null instruction on the error path, in which case the recorded
			// template name is empty.
			String name = instruction == null ? "" : instruction.getTemplateName();
			RenderStatistics.recordResult(outcome, accountEnvironment, instruction, System.currentTimeMillis() - startRequest, name);
			if (isMulti) {
				// Multi and coordinated failures also update their own counters. A plain single
				// render gets only recordResult.
				RenderStatistics.recordMultiFailure(accountEnvironment, System.currentTimeMillis() - startRequest);
			} else if (coordinatedRender) {
				RenderStatistics.recordCoordinatedFailure(accountEnvironment, System.currentTimeMillis() - startRequest);
			}
			return outcome.toResponse(isJson, accountEnvironment, APPLICATION_AREA, uniqueRenderId, optionals);
		}

		// Unzipped mail attachments are refused for multi and coordinated renders that mail their
		// result. The answer is 400 with the queue info, and nothing is delivered.
		if (instruction.isMailNoZipAttachments() && instruction.hasMailDestination() && (isMulti || coordinatedRender)) {
			LOGGER.error("eMail multi-template/coordinated render with mailNoZipAttachments is not supported");
			return RestResponseBuilder.status(Status.BAD_REQUEST)
					.message("eMail multi-template/coordinated render with mailNoZipAttachments is not supported")
					.requestId(rid).queueInfo(queueInfo)
					.errorBody(instruction.getAccessKey(), APPLICATION_AREA, uniqueRenderId)
					.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);

		}

		// When an e-invoice attachment is requested, ZugferdAttacher writes a new document from
		// the rendered file into a temp file wrapped in FileCleanupOnFinalize, and the outcome is
		// rebuilt around that file with the same pages, template name and queue info.
		EInvoiceAttachment attach = instruction.getEInvoiceAttachment();
		if (attach != null) {
			DocumentResult result = ((RenderResult) outcome).getRenderResult();
			try {
				FileCleanupOnFinalize out = new FileCleanupOnFinalize(FileUtilities.createTempFile("rend", "svc"));
				new ZugferdAttacher(attach, out, result.getResultFile()).attach();
				DocumentResult docResult = new DocumentResult(result.getDocumentResult(), out);
				outcome = new RenderResult(docResult, outcome.getRequestId(), outcome.getPagesRendered(), ((RenderResult) outcome).getTemplateName(), outcome.getQueueInfo());
			} catch (Exception e) {
				LOGGER.error("Render complete but failed to attach eInvoice" + " requestId=[" + rid + "] uid=[" + uniqueRenderId + "] " + e.getMessage(), e);
				return RestResponseBuilder
						.status(Status.INTERNAL_SERVER_ERROR)
						.message("Render complete but failed to attach eInvoice.").requestId(rid).queueInfo(queueInfo)
						.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			} finally {
				// The original render file is deleted on success and on failure alike; after a
				// success only the copy with the attachment remains.
				if (result.getResultFile() != null) {
					FileUtilities.delete(result.getResultFile());
				}
			}
		}

		// Delivery runs for every successful outcome before any response body is chosen. Its
		// outcome replaces the render outcome and is given the same queue info.
		final RenderOutcome delivered = RenderDeliverer.deliver(((RenderResult) outcome).getRenderResult(), instruction, accountEnvironment, request);
		delivered.setQueueInfo(queueInfo);

		if (delivered.isError()) {
			LOGGER.error("Render complete but delivery failed" + " requestId=[" + delivered.getRequestId() + "] uid=[" + uniqueRenderId + "] "
					+ delivered.getMessage(), delivered.getException());
			// Delivery failures skip recordResult and update only the multi or coordinated failure
			// counters.
			if (isMulti) {
				RenderStatistics.recordMultiFailure(accountEnvironment, System.currentTimeMillis() - startRequest);
			} else if (coordinatedRender) {
				RenderStatistics.recordCoordinatedFailure(accountEnvironment, System.currentTimeMillis() - startRequest);
			}
			return delivered.toResponse(isJson, accountEnvironment, APPLICATION_AREA, uniqueRenderId, optionals);
		}

		// Multi renders record each child with its own duration and template name and sum the
		// pages. For example children of 2, 3 and 1 pages give a multi completion of 3 templates
		// and 6 pages.
		if (isMulti) {
			RenderStatistics.recordMultiSuccess(accountEnvironment);
			int pages = 0;
			for (RenderResult r : multi) {
				RenderStatistics.recordResult(r, accountEnvironment, instruction, r.getDuration(), r.getTemplateName());
				pages += r.getPagesRendered();
			}
			RenderStatistics.recordMultiCompletion(accountEnvironment, System.currentTimeMillis() - startRequest, instruction.getInstructionId(), multi.size(), pages);
		} else if (coordinatedRender) {
			// The coordinated completion counts the parts held on the document result and uses the
			// document's page count.
			long dur = System.currentTimeMillis() - startRequest;
			RenderStatistics.recordResult(outcome, accountEnvironment, instruction, System.currentTimeMillis() - startRequest, instruction.getTemplateName());
			DocumentRenderResult docResult = ((RenderResult) outcome).getRenderResult().getDocumentResult();
			RenderStatistics.recordCoordinatedCompletion(accountEnvironment, dur, instruction.getInstructionId(), docResult.getCoordinatedResults().size(),
					docResult.getDocumentPageCount());
		} else {
			RenderStatistics.recordResult(outcome, accountEnvironment, instruction, System.currentTimeMillis() - startRequest, instruction.getTemplateName());
		}

		// Without a stream destination the body is a JSON or XML status. A provider response
		// handler may substitute its own response when it returns non-null.
		if (!instruction.hasStreamDestination()) {
			long end = System.currentTimeMillis();
			LOGGER.info("Render complete requestId=[" + delivered.getRequestId() + "] uid=[" + uniqueRenderId + "] duration=" + (end - startRequest)
					+ " ms - no stream destination");

			if (providerData != null && providerData.getResponseHandler() != null) {
				final Response response = providerData.getResponseHandler().handle(delivered, accountEnvironment, uniqueRenderId);
				if (response != null)
					return response;
			}

			return delivered.toResponse(isJson, accountEnvironment, APPLICATION_AREA, uniqueRenderId, optionals);
		}

		final File resultFile;
		final InputStream inputStream;
		// Base64 results are written as a JSON or XML envelope into a new temp file, which becomes
		// the file streamed back. The delivered file stays attached to the outcome and is cleaned
		// up with it.
		if (instruction.isBase64Encoded()) {
			LOGGER.info("Returning base64 encoded render result");
			File base64File = null;
			try {
				// resultFile now names the envelope, so the stream, Content-Length and the final
				// delete all act on it.
				resultFile = base64File = FileUtilities.createTempFile("dmr", ".rsp");
				RestResponseBuilder.status(Status.OK).requestId(rid).pages(delivered.getPages()).size(delivered.getSize()).queueInfo(delivered.getQueueInfo()).writeBase64Result(
						isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE,
						resultFile,
						delivered.getResultFile());
			} catch (IOException e) {
				LOGGER.error("An error occurred base64 encoding the result to return", e);
				// On failure the partly written envelope is deleted and the delivered outcome
				// cleaned up before the 500 answer.
				FileUtilities.delete(base64File);
				RenderOutcome.cleanup(delivered);
				return RestResponseBuilder
						.status(Status.INTERNAL_SERVER_ERROR)
						.message("An error occurred base64 encoding the result to return")
						.requestId(rid)
						.queueInfo(queueInfo)
						.errorBody(instruction.getAccessKey(), APPLICATION_AREA, uniqueRenderId)
						.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
			}
		} else {
			// Without base64 the delivered file itself is streamed back and then deleted once it
			// has been written.
			resultFile = delivered.getResultFile();
		}

		try {
			// Opening the file here, rather than inside the StreamingOutput, means a missing file
			// still produces a proper 500 before any 200 status is committed.
			inputStream = new FileInputStream(resultFile);
		} catch (FileNotFoundException e) {
			LOGGER.error("result file has been removed", e);
			return RestResponseBuilder
					.status(Status.INTERNAL_SERVER_ERROR).message("result file has been removed")
					.requestId(rid).queueInfo(queueInfo)
					.errorBody(instruction.getAccessKey(), APPLICATION_AREA, uniqueRenderId)
					.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
		}

		// Registered with Jersey's CloseableService so the stream is closed when the request ends
		// even if the body is never written. Closing a FileInputStream a second time has no
		// effect.
		if (closer != null) {
			closer.add(inputStream);
		}

		// Runs after this method has returned, while Jersey writes the body. All cleanup of the
		// stream, the delivered outcome and the result file happens in its finally block, so these
		// resources live until the response has been written or has failed.
		final StreamingOutput so = new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws FileNotFoundException, IOException {
				try {
					FileUtilities.streamOut(inputStream, output, new byte[BUFFER_SIZE]);
					long end = System.currentTimeMillis();
					LOGGER.info("Render streaming complete" + " requestId=[" + delivered.getRequestId() + "] uid=[" + uniqueRenderId + "] duration (including stream)="
							+ (end - startRequest) + " ms" + " size=" + resultFile.length());
				} catch (IOException e) {
					// By now the status can no longer change, so a streaming failure is recorded
					// as an environment client error with the request id and render id, and then
					// rethrown to the container.
					LOGGER.error("An error occurred streaming back the result", e);
					AccountEnvironmentError error = AccountEnvironmentError.basicClientError(accountEnvironment, "An error occurred streaming back the result",
							APPLICATION_AREA);
					error.setCustomerRequestId(rid);
					error.setUniqueId(uniqueRenderId);
					error.setErrorMessageLong(e.getClass() + ":" + e.getMessage());
					AccountEnvironmentErrorRecorder.record(error);
					throw e;
				} finally {
					FileUtilities.close(inputStream);
					RenderOutcome.cleanup(delivered);
					FileUtilities.delete(resultFile);
				}
			}
		};
		long now = System.currentTimeMillis();
		LOGGER.info("Render complete requestId=[" + delivered.getRequestId() + "] uid=[" + uniqueRenderId + "] duration=" + (now - startRequest)
				+ " ms - streaming back result");

		// The delivered output name drives the content type, Content-Disposition and the zip flag
		// below.
		String resultName = delivered.getOutputName();
		String contentType;
		// Base64 envelopes use the JSON or XML type. Otherwise the property decides between a type
		// guessed from the output name, falling back to octet-stream, and plain octet-stream.
		if (instruction.isBase64Encoded()) {
			contentType = isJson ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_XML;
		} else if (ServiceProperties.getBoolean(PROP_SET_RESULT_CONTENT_TYPE, true)) {
			contentType = RestUtils.getContentTypeWithOctetDefault(resultName);
		} else {
			contentType = MediaType.APPLICATION_OCTET_STREAM;
		}

		// The "ok" entity is replaced straight away by the StreamingOutput; only the type and the
		// headers added below reach the client.
		Response.ResponseBuilder response = Response.ok("ok").entity(so).type(contentType);
		// Headers go in this order: server header, the outcome's own headers, then the optional
		// request and queue headers.
		RestResponseBuilder.addServerHeader(response);
		delivered.addHeaders(response);

		for (int i = 0; i < optionals.length; i++) {
			response.header(optionals[i][0], optionals[i][1]);
		}
		// The header value is the delivered error count and is sent only when
		// instruction.isDocumentErrorsDetected() is true.
		if (instruction.isDocumentErrorsDetected()) {
			response.header(FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED, String.valueOf(delivered.getErrorCount()));
		}
		// Base64 envelopes get no Content-Disposition, because the body is a JSON or XML document
		// rather than the file itself.
		if (!instruction.isBase64Encoded()) {
			response.header("Content-Disposition", ContentDispositionHelper.build(resultName));
		}

		// The length is that of the file actually streamed, which for base64 is the envelope size.
		response.header("Content-Length", resultFile == null ? 0L : resultFile.length());

		// Zip output is detected by name alone: a delivered output name ending in ".zip" sets the
		// zip header to true.
		if (delivered.getOutputName().endsWith(".zip")) {
			response.header(FIELD_HEADER_X_LANRARIX_ZIP_CREATED, Boolean.TRUE.toString());
		}

		return response.build();
	}

	/**
	 * Parses a JSON payload into a fresh builder and checks its top-level keys. There are three
	 * results: the parse error instruction returned as it is, an instruction holding the
	 * unknown-parameter error and no builder, or an instruction with the builder and the header
	 * key as fallback.
	 */
	private static RenderInstruction extractJSONInstruction(String json, String fallbackAccessKey) {
		DataProviderBuilder dpb = new DataProviderBuilder();
		RenderInstruction error = addJSONData(dpb, json, null);
		if (error != null) {
			return error;
		}
		Set<String> keys = getKeysFromData(dpb);
		// requestId and strictParams are read from the payload itself, so "strictParams":"false"
		// inside the JSON turns the unknown-key check off.
		String requestId = dpb.getDataProvider().getString("requestId");
		RenderError unknownParamError = validateUnexpectedParams(keys, requestId, true, dpb.getDataProvider().getString("strictParams"),
				DATA_PROVIDER_CASE_SENSITIVE);
		if (unknownParamError != null) {
			return new RenderInstruction(null, unknownParamError, requestId);
		}
		return new RenderInstruction(dpb, null, requestId, fallbackAccessKey);
	}

	/**
	 * Returns null on success. The JSON text is added to the given builder. On failure the message
	 * says whether the text looks truncated, the request id comes from the caller or is taken from
	 * the raw text, and the error is a client error with code "2000".
	 */
	private static RenderInstruction addJSONData(DataProviderBuilder dpb, String json, String inRequestId) {
		RenderInstruction error = null;
		try {
			dpb.addJSONString(json);
		} catch (JSONException e) {
			String msg = (JSONUtilities.isJSONTruncated(json) ? "JSON data truncated" : "JSON data format is invalid")
					+ (e.getMessage() == null ? "" : ":" + e.getMessage());
			String requestId = inRequestId != null ? inRequestId : RestUtils.attemptToExtractFieldFromJson(json, "requestId");
			error = new RenderInstruction(null, new RenderError(e, msg, "2000", true, requestId), requestId);
			LOGGER.info("Bad JSON in request.");
		}
		return error;
	}

	/**
	 * Only a MemoryDataProvider can list its keys. For any other provider this returns null, and
	 * validateUnexpectedParams then has nothing to check.
	 */
	private static Set<String> getKeysFromData(DataProviderBuilder dpb) {
		Set<String> keys = null;
		if (dpb.getDataProvider() instanceof MemoryDataProvider) {
			MemoryDataProvider mdp = (MemoryDataProvider) dpb.getDataProvider();
			keys = mdp.getStringKeys();
		}
		return keys;
	}

	/**
	 * XML counterpart of extractJSONInstruction, with the same three possible results.
	 */
	private static RenderInstruction extractXMLInstruction(String xml, String fallbackAccessKey) {
		DataProviderBuilder dpb = new DataProviderBuilder();
		RenderInstruction error = addXMLData(dpb, xml, null);
		if (error != null) {
			return error;
		}
		Set<String> keys = getKeysFromData(dpb);
		String requestId = dpb.getDataProvider().getString("requestId");
		RenderError unknownParamError = validateUnexpectedParams(keys, requestId, false, dpb.getDataProvider().getString("strictParams"),
				DATA_PROVIDER_CASE_SENSITIVE);
		if (unknownParamError != null) {
			return new RenderInstruction(null, unknownParamError, requestId);
		}
		return new RenderInstruction(dpb, null, requestId, fallbackAccessKey);
	}

	/**
	 * Returns null on success, and also for a null payload, which leaves the builder empty. The
	 * UTF-8 bytes are parsed without validation. Each failure kind has its own code: I/O problems
	 * "3000" and parser configuration "3001" as server errors, malformed XML "2000" as a client
	 * error.
	 */
	private static RenderInstruction addXMLData(DataProviderBuilder dpb, String xml, String inRequestId) {
		RenderInstruction error = null;
		if (xml != null) {
			try {
				InputStream is = new ByteArrayInputStream(xml.getBytes("utf-8"));
				dpb.addXMLStream(is, null, false);
			} catch (IOException e) {
				String msg = "Unable to process XML data " + (e.getMessage() == null ? "" : ":" + e.getMessage());
				String requestId = inRequestId != null ? inRequestId : RestUtils.attemptToExtractFieldFromXML(xml, "requestId");
				error = new RenderInstruction(null, new RenderError(e, msg, "3000", false, requestId), requestId);
				LOGGER.info(msg, e);
			} catch (SAXException e) {
				String msg = "XML data format is invalid " + (e.getMessage() == null ? "" : ":" + e.getMessage());
				String requestId = inRequestId != null ? inRequestId : RestUtils.attemptToExtractFieldFromXML(xml, "requestId");
				error = new RenderInstruction(null, new RenderError(e, msg, "2000", true, requestId), requestId);
				String logMsg = "Bad XML data";
				// The bad XML text is added to the log line only when payload logging is on.
				if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
					logMsg += (":" + xml);
				}
				LOGGER.info(logMsg);
			} catch (ParserConfigurationException e) {
				String msg = "Unable to process XML data " + (e.getMessage() == null ? "" : ":" + e.getMessage());
				String requestId = inRequestId != null ? inRequestId : RestUtils.attemptToExtractFieldFromXML(xml, "requestId");
				error = new RenderInstruction(null, new RenderError(e, msg, "3001", false, requestId), requestId);
				LOGGER.info(msg, e);
			}
		}
		return error;
	}

	/**
	 * Either a parsed request holding its builder, or a failure holding its error; both carry the
	 * request id. Each getter reads the builder's provider and sanitizes the value on every call.
	 * Error instances have a null builder, so their getters cannot be used.
	 */
	public static class RenderInstruction {
		protected final DataProviderBuilder dataProviderBuilder;
		protected final RenderOutcome error;
		protected final String requestId, fallbackAccessKey;

		/**
		 * Instance with no fallback key, used for error instances and for form requests whose
		 * provider already holds accessKey.
		 */
		public RenderInstruction(DataProviderBuilder dataProviderBuilder, RenderOutcome error, String requestId) {
			this.dataProviderBuilder = dataProviderBuilder;
			this.error = error;
			this.requestId = requestId;
			this.fallbackAccessKey = null;
		}

		public RenderInstruction(DataProviderBuilder dataProviderBuilder, RenderOutcome error, String requestId, String fallbackAccessKey) {
			this.dataProviderBuilder = dataProviderBuilder;
			this.error = error;
			this.requestId = requestId;
			this.fallbackAccessKey = fallbackAccessKey;
		}

		public DataProviderBuilder getDataProviderBuilder() {
			return dataProviderBuilder;
		}

		public RenderOutcome getError() {
			return error;
		}

		public String getRequestId() {
			return requestId;
		}

		/**
		 * The payload's own key wins. The fallback, the accessKey header for JSON and XML
		 * requests, is used only when the sanitized payload value has no value.
		 */
		public String getAccessKey() {
			String ak = RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("accessKey"));
			if (!StringUtilities.hasValue(ak)) {
				ak = fallbackAccessKey;
			}
			return ak;
		}

		public String getTemplateName() {
			return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("templateName"));
		}

		public String getOutputName() {
			return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("outputName"));
		}

		public String getOutputFormat() {
			return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("outputFormat"));
		}

	}

	/**
	 * Returns null when every name is known or checking is off. Checking is off only when
	 * strictParams has a value that is not affirmative, so a missing or empty strictParams keeps
	 * it on. For example strictParams "false" with a field "foo" passes, while no strictParams
	 * with "foo" gives error "1001" listing every known field. Only the first unknown name found
	 * is reported, and a null collection passes.
	 */
	private static RenderError validateUnexpectedParams(Collection<String> providedParams, String requestId, boolean isJson, String strict, boolean caseSensitive) {
		if (StringUtilities.hasValue(strict) && !RestUtils.isAffirmative(strict)) {
			return null;
		}
		if (providedParams != null) {
			for (String provided : providedParams) {
				if (!RenderRequest.fieldIsKnown(provided, caseSensitive)) {
					StringBuilder sb = new StringBuilder();
					sb.append("Unknown render parameter: ").append(provided).append(". ");
					sb.append("Valid params:[");
					Set<String> knownParams = RenderRequest.getFields();
					boolean needsComma = false;
					for (String knownParam : knownParams) {
						if (needsComma) {
							sb.append(", ");
						} else {
							needsComma = true;
						}
						sb.append(knownParam);
					}
					sb.append(']');
					return new RenderError(null, sb.toString(), "1001", true, requestId);
				}
			}
		}
		return null;
	}

	/**
	 * Joins the back half of the masked key, the current time in milliseconds and a random double
	 * between 0 and 10000 with underscores. For a masked key of 12 characters the last 6 are used,
	 * followed by the time and a value such as 4821.37..., so two calls in the same millisecond
	 * still differ.
	 */
	protected static String getUniqueRenderId(String ak) {
		String maskedAk = WebServerContext.maskData(ak);
		return getBackHalfOfAccessKey(maskedAk) + "_" + System.currentTimeMillis() + "_" + (Math.random() * 10000);
	}

	/**
	 * Keeps the characters from index length/2 onwards: 7 characters give the last 4 and 8
	 * characters also give the last 4. A null input stays null, which the caller's string
	 * concatenation turns into the text "null".
	 */
	private static String getBackHalfOfAccessKey(String ak) {
		if (ak == null) {
			return null;
		}
		return ak.substring(ak.length() / 2);
	}

	/**
	 * Capture happens only in cloud mode, and then when a subclass forces it, when the request id
	 * starts with the capture prefix, or when the environment has render-data capture switched on.
	 */
	private boolean captureRequestConfigured(String ak, String requestId) {
		return (WebServerContext.isCloud() && (isCaptureRequested() || (requestId != null && requestId.startsWith(CAPTURE_DATA_PREFIX)) || isCaptureSetForAccountEnv(ak)));
	}

	/**
	 * A key that resolves to no environment turns capture off for this trigger.
	 */
	private boolean isCaptureSetForAccountEnv(String ak) {
		ak = RestUtils.sanitize(ak);
		AccountEnvironment env = WebServerContext.getAccountEnvironment(ak).getAccountEnvironment();
		if (env == null) {
			return false;
		}
		return env.isCaptureRenderData();
	}

	/**
	 * A requested capture may go ahead only if infrastructure storage is permitted for the key's
	 * environment.
	 */
	private boolean captureAllowed(String ak) {
		final AccountEnvironment env = WebServerContext.getAccountEnvironment(RestUtils.sanitize(ak)).getAccountEnvironment();
		return WebServerContext.lanrarixInfrastructureStoragePermitted(env);
	}

	/**
	 * Always false here; a subclass can override it to capture every cloud request.
	 */
	protected boolean isCaptureRequested() {
		return false;
	}

	/**
	 * Stores the form values, unsanitized, as a hand-built JSON text with the suffix "text.json".
	 * Each value is escaped for backslash, quote, newline, carriage return and tab. A null value
	 * is appended as the text null inside quotes. When provider data is present, it goes into a
	 * nested providerSpecificData object with its providerId and every key and value.
	 */
	private void captureRequest(String uniqueRenderId, String hostname,String data, String accessKey, 
		String templateName, 
		String outputName, 
		String storeTo, 
		String outputFormat, 
		String isSystemTemplate, 
		String compressSingleFormat, 
		String billingKey, 
		String devMode, 
		String requestId,
		String mailSubject, 
		String mailBodyHtml, 
		String mailBodyText, 
		String mailNoZipAttachments, 
		String mailGatewayName, 
		String sourceId,
		String stylesInText,
		String passwordProtect,
		String pdfArchiveMode,
		String pdfVersion,
		String pdfUniversalAccessibility,
		String pdfWatermark,
		String pdfWatermarkColor,
		String pdfWatermarkFontSize,
		String pdfWatermarkFontName,
		String pdfWatermarkRotation,
		String pdfTagged,
		String pdfSkipEmptyPages,
		String pdfCreateForm,
		String pdfRestrictPassword, 
		String pdfRestrictPrinting, 
		String pdfRestrictEditing,
		String pdfRestrictCopy, 
		String pdfRestrictAllowAccessibilty,
		String pdfImageCompression, 
		String pdfImageResolution,
		String pdfEInvoiceSpec, 
		String pdfEInvoiceAttachment,
		String strictParams,
		String tags,
		String streamResultInResponse,
		ProviderSpecificData providerData
		) {

		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append('"').append("accessKey").append("\":\"").append(escapeQuotes(accessKey)).append("\",");
		sb.append('"').append("templateName").append("\":\"").append(escapeQuotes(templateName)).append("\",");
		sb.append('"').append("outputName").append("\":\"").append(escapeQuotes(outputName)).append("\",");
		sb.append('"').append("storeTo").append("\":\"").append(escapeQuotes(storeTo)).append("\",");
		sb.append('"').append("data").append("\":\"").append(escapeQuotes(data)).append("\",");
		sb.append('"').append("outputFormat").append("\":\"").append(escapeQuotes(outputFormat)).append("\",");
		sb.append('"').append("isSystemTemplate").append("\":\"").append(escapeQuotes(isSystemTemplate)).append("\",");
		sb.append('"').append("compressSingleFormat").append("\":\"").append(escapeQuotes(compressSingleFormat)).append("\",");
		sb.append('"').append("billingKey").append("\":\"").append(escapeQuotes(billingKey)).append("\",");
		sb.append('"').append("devMode").append("\":\"").append(escapeQuotes(devMode)).append("\",");
		sb.append('"').append("requestId").append("\":\"").append(escapeQuotes(requestId)).append("\",");
		sb.append('"').append("mailSubject").append("\":\"").append(escapeQuotes(mailSubject)).append("\",");
		sb.append('"').append("mailBodyHtml").append("\":\"").append(escapeQuotes(mailBodyHtml)).append("\",");
		sb.append('"').append("mailBodyText").append("\":\"").append(escapeQuotes(mailBodyText)).append("\",");
		sb.append('"').append("mailNoZipAttachments").append("\":\"").append(escapeQuotes(mailNoZipAttachments)).append("\",");
		sb.append('"').append("mailGatewayName").append("\":\"").append(escapeQuotes(mailGatewayName)).append("\",");
		sb.append('"').append("sourceId").append("\":\"").append(escapeQuotes(sourceId)).append("\",");
		sb.append('"').append("stylesInText").append("\":\"").append(escapeQuotes(stylesInText)).append("\",");
		sb.append('"').append("passwordProtect").append("\":\"").append(escapeQuotes(passwordProtect)).append("\",");
		sb.append('"').append("pdfArchiveMode").append("\":\"").append(escapeQuotes(pdfArchiveMode)).append("\",");
		sb.append('"').append("pdfVersion").append("\":\"").append(escapeQuotes(pdfVersion)).append("\",");
		sb.append('"').append("pdfUniversalAccessibility").append("\":\"").append(escapeQuotes(pdfUniversalAccessibility)).append("\",");
		sb.append('"').append("pdfWatermark").append("\":\"").append(escapeQuotes(pdfWatermark)).append("\",");
		sb.append('"').append("pdfWatermarkColor").append("\":\"").append(escapeQuotes(pdfWatermarkColor)).append("\",");
		sb.append('"').append("pdfWatermarkFontSize").append("\":\"").append(escapeQuotes(pdfWatermarkFontSize)).append("\",");
		sb.append('"').append("pdfWatermarkFontName").append("\":\"").append(escapeQuotes(pdfWatermarkFontName)).append("\",");
		sb.append('"').append("pdfWatermarkRotation").append("\":\"").append(escapeQuotes(pdfWatermarkRotation)).append("\",");
		sb.append('"').append("pdfTagged").append("\":\"").append(escapeQuotes(pdfTagged)).append("\",");
		sb.append('"').append("pdfSkipEmptyPages").append("\":\"").append(escapeQuotes(pdfSkipEmptyPages)).append("\",");
		sb.append('"').append("pdfCreateForm").append("\":\"").append(escapeQuotes(pdfCreateForm)).append("\",");
		sb.append('"').append("pdfRestrictPassword").append("\":\"").append(escapeQuotes(pdfRestrictPassword)).append("\",");
		sb.append('"').append("pdfRestrictPrinting").append("\":\"").append(escapeQuotes(pdfRestrictPrinting)).append("\",");
		sb.append('"').append("pdfRestrictEditing").append("\":\"").append(escapeQuotes(pdfRestrictEditing)).append("\",");
		sb.append('"').append("pdfRestrictCopy").append("\":\"").append(escapeQuotes(pdfRestrictCopy)).append("\",");
		sb.append('"').append("pdfRestrictAllowAccessibilty").append("\":\"").append(escapeQuotes(pdfRestrictAllowAccessibilty)).append("\",");
		sb.append('"').append("pdfImageCompression").append("\":\"").append(escapeQuotes(pdfImageCompression)).append("\",");
		sb.append('"').append("pdfImageResolution").append("\":\"").append(escapeQuotes(pdfImageResolution)).append("\",");
		sb.append('"').append("pdfEInvoiceSpec").append("\":\"").append(escapeQuotes(pdfEInvoiceSpec)).append("\",");
		sb.append('"').append("pdfEInvoiceAttachment").append("\":\"").append(escapeQuotes(pdfEInvoiceAttachment)).append("\",");
		sb.append('"').append("strictParams").append("\":\"").append(escapeQuotes(strictParams)).append("\",");
		sb.append('"').append("tags").append("\":\"").append(escapeQuotes(tags)).append("\",");
		sb.append('"').append("streamResultInResponse").append("\":\"").append(escapeQuotes(streamResultInResponse)).append("\",");

		if (providerData != null) {
			sb.append('"').append("providerSpecificData").append("\":{");
			sb.append("\"providerId\":\"").append(escapeQuotes(providerData.getProviderId())).append("\",");
			Map<String, String> providerValues = providerData.getData();
			if (providerValues != null) {
				for (Map.Entry<String, String> entry : providerValues.entrySet()) {
					sb.append('"').append(escapeQuotes(entry.getKey())).append("\":\"").append(escapeQuotes(entry.getValue())).append("\",");
				}
			}
			sb.append("}");
		}

		sb.append('}');
		storeCapture(RestUtils.sanitize(accessKey), uniqueRenderId, hostname, sb.toString(), "text.json");
	}

	/**
	 * Backslashes are escaped first, so the backslashes added for quotes and control characters
	 * are not doubled again. For example the text say "hi" becomes say \"hi\", and a\b becomes
	 * a\\b. Null stays null.
	 */
	private static String escapeQuotes(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * JSON and XML payloads are stored exactly as received, with the suffix json or xml.
	 */
	private void captureJSONRequest(String accessKey, String uniqueRenderId, String hostname, String data) {
		storeCapture(accessKey, uniqueRenderId, hostname, data, "json");
	}

	private void captureXMLRequest(String accessKey, String uniqueRenderId, String hostname, String data) {
		storeCapture(accessKey, uniqueRenderId, hostname, data, "xml");
	}

	/**
	 * Copies the text to a temp file and uploads it to the capture bucket as
	 * render.<envId>.<uid>.<suffix>; a key with no environment is filed under environment id 1.
	 * Unless the notify property is false, an admin mail names the account and environment. Any
	 * Exception is logged and not rethrown, so a failed capture does not fail the render, and the
	 * temp file is deleted only on that failure path.
	 */
	private static void storeCapture(String accessKey, String uniqueRenderId, String hostname, String data, String fileSuffix) {
		AccountEnvironment env = WebServerContext.getAccountEnvironment(accessKey).getAccountEnvironment();
		long accountEnvId = env != null ? env.getId() : 1;
		LOGGER.info("capturing data for accountEnvId=" + accountEnvId + " urid=[" + uniqueRenderId + "]");
		File file = null;
		try {
			file = FileUtilities.createTempFile("dmcapture", ".txt");
			FileUtilities.storeToFile(new StringReader(data), file, data.length());
			String baseDir = ServerInfo.getCaptureBucket();
			String filename = "render" + "." + accountEnvId + "." + uniqueRenderId + "." + fileSuffix;
			S3Helper.uploadFile(baseDir, filename, file, true, false, null);

			if (ServiceProperties.getBoolean(NOTIFY_ADMIN_PROPERTY, true)) {
				String accountDescription = "unknown";
				if (env != null) {
					Account account = WebServerContext.getAccount(env.getAccountId());
					// For a known environment the description reads id (account name:environment
					// name); when the account lookup gives null, the account part is left out.
					accountDescription = accountEnvId + " (" + (account == null ? "" : (account.getName() + ":")) + env.getName() + ")";
				}
				MailHelper.notifyAdmin(NOTIFY_ADMIN_EMAIL_PROPERTY,
						"techadmin@notify.example",
						"Lanrarix User Created Data Capture",
						"Hello Support.\n\nUser " + accountDescription
						+ " created a data capture which has been stored in the S3 capture bucket." + "\n\nUnique Identifier: [" + uniqueRenderId + "]"
						+ "\n\nRegards,\nLanrarix Cloud Services",
						null);
			}
		} catch (Exception e) {
			LOGGER.error("Unable to capture data for uid=[" + uniqueRenderId + "]", e);
			if (file != null) {
				FileUtilities.delete(file);
			}
		}
	}

	/**
	 * Runs in cloud mode only. It logs three sizes: the payload length in characters, the
	 * payload-size request header, and the content-length header, which becomes 0 when absent or
	 * not a number. It then records client info under the key's environment, or under the dummy
	 * environment for the dummy key and for keys that resolve to no environment.
	 */
	private static void captureClientInfoAndStats(String accessKey, HttpHeaders headers, HttpServletRequest request, String data, PayloadType payloadType,
			ProviderSpecificData providerData) {
		if (!WebServerContext.isCloud()) {
			return;
		}
		long payloadSize = data == null ? 0 : data.length();
		long requestStatedSize = getLong("content-length", request.getHeader("content-length"));

		Long requestRawSize = RestUtils.getLongFromHeader(headers, "X-Lanrarix-Payload-Size");

		LOGGER.info("render data size:" + payloadSize + ", request raw size:" + requestRawSize + ", request stated size:" + requestStatedSize);
		AccountEnvironment env = null;
		boolean isFetchedWithDisabledKey = false;
		// The dummy key is never looked up, so its statistics always go to DUMMY_ACCOUNT_ENV with
		// isFetchedWithDisabledKey left false.
		if (!"dummyAccessKey".equals(accessKey)) {
			AccessCheckedAccountEnvironment accCheckEnv = WebServerContext.getAccountEnvironment(accessKey);
			env = accCheckEnv.getAccountEnvironment();
			isFetchedWithDisabledKey = accCheckEnv.isFetchedWithDisabledAccessKey();
		}

		if (env == null) {
			env = AccountEnvironment.DUMMY_ACCOUNT_ENV;
		}

		RenderStatistics.recordClientInfo(env, accessKey, isFetchedWithDisabledKey, headers, request, data, payloadType, providerData);
	}

	/**
	 * An empty value gives 0 silently. A non-number such as "12a" is logged with its key and also
	 * gives 0.
	 */
	private static long getLong(String key, String value) {
		if (StringUtilities.isEmpty(value)) {
			return 0L;
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			LOGGER.error("Unable to get long value for key [" + key + "], value was [" + value + "]");
			return 0L;
		}

	}

	/**
	 * Multipart variant. The parts are flattened by RestUtils.extractParams and then read like a
	 * form map. An extraction problem is logged and gives null instead of an exception.
	 */
	protected ProviderSpecificData extractProviderSpecificData(FormDataMultiPart part) {
		LOGGER.info("Render processing FormDataMultiPart");
		try {
			return extractProviderSpecificData(RestUtils.extractParams(part));
		} catch (ExtractionException e) {
			LOGGER.warn("Unable to extract provider specific data from request", e);
		}
		return null;

	}

	/**
	 * Builds a GENERIC provider record from every form parameter, stored under its normalised
	 * name. Keys are visited in sorted order and each value overwrites the one before it. So the
	 * last value of a repeated field wins, and of two keys that normalise to the same name, the
	 * one that sorts later wins. An empty map still gives a record, with no data.
	 */
	protected ProviderSpecificData extractProviderSpecificData(MultivaluedMap<String, String> params) throws ExtractionException {        
        Map<String, String> paramData = new LinkedHashMap<String, String>();
        List<String> keys = new ArrayList<String>(params.keySet());
        // Sorting makes the overwrite order below repeatable between requests with the same
        // parameters.
        Collections.sort(keys);
        for (String key : keys) {
            for (String keyData : params.get(key)) {
                paramData.put(ParamKeys.normalise(key), keyData);
            }
        }		
		return new ProviderSpecificData(null, paramData, "GENERIC", null);
	}

	/**
	 * Re-parses a JSON or XML payload with base64 image decoding off and keeps only the top-level
	 * keys unknown to RenderRequest. Booleans are kept as "true" or "false", strings as given, and
	 * nested structures as a key with a null value. Any failure, or a payload with no unknown
	 * keys, gives null.
	 */
	protected ProviderSpecificData extractProviderSpecificData(String payload, boolean isJson) throws ExtractionException {
		Map<String, String> paramData = new LinkedHashMap<String, String>();
		DataProviderBuilder builder = new DataProviderBuilder();
		builder.setAutoDecodeBase64Images(false);
		try {
			if (isJson) {
				builder.addJSONString(payload);
			} else {
				InputStream is = new ByteArrayInputStream(payload.getBytes("utf-8"));
				boolean validating = false;
				builder.addXMLStream(is, null, validating);
			}
			DataProvider dp = builder.getDataProvider();
			Set<String> keys = getKeysFromData(builder);
			if (keys != null) {
				for (final String key : keys) {
					if (!RenderRequest.fieldIsKnown(key, DATA_PROVIDER_CASE_SENSITIVE)) {
						if (dp.hasBooleanKey(key)) {
							paramData.put(key, String.valueOf(dp.getBoolean(key)));
						} else if (dp.hasStringKey(key)) {
							paramData.put(key, dp.getString(key));
						} else if (dp.hasDataProviderKey(key)) {
							paramData.put(key, null);
						}
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		if (paramData.size() > 0) {
			return new ProviderSpecificData(null, paramData, "GENERIC", null);
		}
		return null;
	}

	/**
	 * Combines the queue info of finished children: rejected if any child was, with the delay set
	 * to the sum of their durations, e.g. 400 ms and 600 ms give 1000. Children without queue info
	 * are skipped, and if none remain the result is null. Available and percent come from the
	 * current queue state.
	 */
	private QueueInfo getCollectiveQueueInfo(AccountEnvironment accountEnvironment, Collection<RenderResult> collection) {
		boolean rejected = false;
		long renderDur = 0;
		int count = 0;
		for (RenderResult rr : collection) {
			if (rr != null && rr.getQueueInfo() != null) {
				rejected = rr.getQueueInfo().getRejected() ? true : rejected;
				renderDur += rr.getDuration();
				count++;
			}
		}
		if (count == 0) {
			return null;
		}

		QueueState state = QUEUE_DEFENCE.getQueueState(accountEnvironment);
		return new QueueInfo(rejected, state.getAvailable(), state.getPercent(), (int) renderDur);
	}

	/**
	 * In cloud mode this is the average milliseconds per render for the environment: the primary,
	 * secondary and tertiary durations summed and divided by the summed counts, with the count
	 * raised to at least 1. For example 50000 ms over 200 renders gives 250. A zero average, from
	 * no history or e.g. 100 ms over 200 renders, falls back to the default property of 5 seconds,
	 * giving 5000. Outside cloud mode the result is 0.
	 */
	private static int getAverageRenderDurationMs(AccountEnvironment accountEnvironment) {
		long durationMs = 0;
		if (WebServerContext.isCloud()) {
			int secondsToWait = 0;
			long pages = 0;
			long duration = 0;
			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_COUNT_PRIMARY)) {
				pages += UsageCounters.get(accountEnvironment, UsageKey.RENDER_COUNT_PRIMARY);
			}
			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_COUNT_SECONDARY)) {
				pages += UsageCounters.get(accountEnvironment, UsageKey.RENDER_COUNT_SECONDARY);
			}
			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_COUNT_TERTIARY)) {
				pages += UsageCounters.get(accountEnvironment, UsageKey.RENDER_COUNT_TERTIARY);
			}

			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_DURATION_PRIMARY)) {
				duration += UsageCounters.get(accountEnvironment, UsageKey.RENDER_DURATION_PRIMARY);
			}
			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_DURATION_SECONDARY)) {
				duration += UsageCounters.get(accountEnvironment, UsageKey.RENDER_DURATION_SECONDARY);
			}
			if (UsageCounters.has(accountEnvironment, UsageKey.RENDER_DURATION_TERTIARY)) {
				duration += UsageCounters.get(accountEnvironment, UsageKey.RENDER_DURATION_TERTIARY);
			}
			if (pages < 1) {
				pages = 1;
			}

			durationMs = duration / pages;
			if (durationMs == 0) {
				secondsToWait = ServiceProperties.getInt("render.queueInfo.delay.seconds.default", 5);
				durationMs = secondsToWait * 1000;
			}
		}
		return (int) durationMs;
	}

	/**
	 * Queue snapshot for callers outside a render. Rejected is left null, and the environment's
	 * available count, percent and average render time are filled in.
	 */
	public static QueueInfo getQueueInfo(AccountEnvironment accountEnvironment) {
		QueueState state = QUEUE_DEFENCE.getQueueState(accountEnvironment);
		int ms = getAverageRenderDurationMs(accountEnvironment);
		return new QueueInfo(null, state.getAvailable(), state.getPercent(), ms);
	}

	/**
	 * Writes provider data into the instruction's "data" child as strings, first creating an empty
	 * data child when there is none. It does nothing without provider data. The casts require both
	 * the top provider and its data child to be MutableDataProvider instances.
	 */
	private void appendExtraData(RenderInstruction renderInstruction, ProviderSpecificData providerData) {
		Map<String, String> paramData = providerData == null ? null : providerData.getData();
		if (paramData == null || paramData.size() <= 0) {
			return;
		}

		DataProvider provider = renderInstruction.getDataProviderBuilder().getDataProvider();
		if (provider == null) {
			DataProviderBuilder dpb = new DataProviderBuilder();
			dpb.add(new MemoryDataProvider(), "data");
			provider = dpb.getDataProvider();
		}
		DataProvider extraDataProvider = provider.getDataProvider("data", 0);
		if (extraDataProvider == null) {
			MutableDataProvider mdp = (MutableDataProvider) provider;
			mdp.addDataProvider("data", new MemoryDataProvider());
			extraDataProvider = provider.getDataProvider("data", 0);
		}
		MutableDataProvider mdpData = (MutableDataProvider) extraDataProvider;
		for (String key : paramData.keySet()) {
			mdpData.setString(key, paramData.get(key));
		}
	}

	/**
	 * Last-resort handler for RuntimeExceptions in the four endpoints. It logs with the masked key
	 * and answers 500 with the exception message in the requested format. A failure while masking
	 * is ignored and the key is logged as ???, so masking cannot throw out of the handler, and a
	 * null render id is also shown as ???.
	 */
	private static Response captureUnexpectedSafely(String ak, RuntimeException e, ApplicationArea area,
			String urid, String requestId, boolean isJson) {
		String maskedAccessKey = "???";
		try {
			maskedAccessKey = WebServerContext.maskData(ak);
		} catch (Exception x) {
		}
		urid = urid == null ? "???" : urid;
		LOGGER.error("Unexpected failure: accessKey=[" + maskedAccessKey + "] URID=[" + urid + "]", e);
		return RestResponseBuilder
				.status(Status.INTERNAL_SERVER_ERROR)
				.message("Unexpected failure:" + e.getMessage())
				.requestId(requestId)
				.errorBody(ak, APPLICATION_AREA, urid)
				.json(isJson ? APPLICATION_JSON_TYPE : APPLICATION_XML_TYPE);
	}	
}
