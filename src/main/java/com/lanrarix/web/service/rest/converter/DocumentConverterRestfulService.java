/*
 * Handles a multipart POST that converts an uploaded document into the format given by the
 * extension of outputName, and streams the result back. convertFile resolves the access key,
 * rejects insecure or oversized requests and checks both file names, then passes the still-unread
 * stream to doConvert. doConvert checks the key, expiry, outputName, environment and account in
 * that order. It then copies the upload to a temp file and converts it while holding a
 * per-environment converter slot. It returns a StreamingOutput that owns the output temp file, and
 * the private helpers turn failures into 400 or 500 responses.
 */
package com.lanrarix.web.service.rest.converter;

import com.lanrarix.document.DocumentConversionResult;
import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.service.stats.StatKey;
import com.lanrarix.service.stats.StatsRecorder;
import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.UsageRecorder;
import com.lanrarix.service.account.environment.AccessCheckedAccountEnvironment;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.concurrency.ConverterSemaphore;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentError.DocumentationVisibility;
import com.lanrarix.service.account.error.AccountEnvironmentErrorRecorder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.ConvertRequestModel;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.RestResponseBuilder;
import com.lanrarix.web.service.rest.ServiceDocumentation;
import com.lanrarix.web.service.rest.PayloadStats;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.RenderRestfulService;
import com.lanrarix.web.service.util.ContentDispositionHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Encoding;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/convert")
@Stateless
@ServiceDocumentation(area = ApplicationArea.CONVERT_FILE,
    visibility = DocumentationVisibility.PUBLIC)
public class DocumentConverterRestfulService
{

  /**
   * Passed to every response builder and to converter acquisition, so errors, limits and
   * documentation are all attributed to the convert area.
   */
  private static final ApplicationArea applicationArea =
      ApplicationArea.CONVERT_FILE;
  private static final Logger logger =
      LogManager.getLogger(DocumentConverterRestfulService.class);

  /**
   * Shared by every bean instance because it is static; it is read and incremented only inside the
   * synchronized getUniqueConvertId.
   */
  private static long uniqueIdCounter = 0;
  
  /**
   * The same constant names the header in the OpenAPI annotation and in the real response, so the
   * documented and sent header names cannot drift apart.
   */
  public static final String FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT =
      "X-Lanrarix-BytesOutput";

  /**
   * Container-injected; it is used only when WebServerContext.isCloud() is true.
   */
  @EJB
  private UsageRecorder usageRecorder;

  // @formatter:off
  @POST
  @Consumes (MediaType.MULTIPART_FORM_DATA)
  @Operation(summary = "Convert",
      description = "The convert service allows files to be converted between formats.  The process "
          + "is a simple conversion with no concept of templates and data.  It applies to spreadsheet, "
          + "presentation and drawing types of document.",
      method = "POST",
      tags =
      { "Convert" },
      operationId = "convert",
      requestBody = @RequestBody(
          content = @Content(mediaType = MediaType.MULTIPART_FORM_DATA,
              schema = @Schema(implementation = ConvertRequestModel.class),
               encoding = @Encoding(contentType = MediaType.MULTIPART_FORM_DATA))),
      responses = @ApiResponse(responseCode = "200",
          description = "Request succeeded",
          content = @Content(
              schema = @Schema(type = "string", format = "binary"),
              mediaType = MediaType.APPLICATION_OCTET_STREAM),
          headers=
          {
              @Header(name = "X-Lanrarix-Server", ref = "X-Lanrarix-Server"),
              @Header(name = FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT, description = "Number of bytes output.", schema = @Schema(type = "string")),
              @Header(name = "X-Lanrarix-PagesRendered", ref = "X-Lanrarix-PagesRendered")
          })
   )
  // @formatter:on
  /**
   * A RESTlet for converting a document from one format to another.
   * 
   * @param in the InputStream containing a document to be converted
   * @param inputFileInfo FormDataContentDisposition describing the in supplied
   * @param outputName the name of the output file (resulting file is to be
   * streamed back to the caller)
   * @param accessKey the Account's accessKey
   * 
   * @param httpHeaders The request headers supplied by the caller
   * 
   * @param request The servlet request 
   * 
   * @return A Response containing either an error description or a
   * StreamingOutput representing the converted output
   */
  public Response convertFile(
      @FormDataParam ("file") InputStream in,
      @FormDataParam ("file") FormDataContentDisposition inputFileInfo,
      @FormDataParam ("outputName") String outputName,
      @FormDataParam ("accessKey") String accessKey,
      @Context HttpHeaders httpHeaders,
      @Context HttpServletRequest request)
  {
    // The key may come from the form field or from a request header, as resolved by
    // RestUtils.headerValue, and it is sanitized before any log line or response uses it.
    accessKey =
        RestUtils.sanitize(RestUtils.headerValue("accessKey", accessKey,
            httpHeaders));

    // The transport check comes first, so an insecure request is rejected before its payload size
    // or form fields are examined.
    if (RestUtils.requestRequiresSecuring(request)) {
      logger.warn("Non secure request convert() rejected");
      return RestResponseBuilder.insecure(true, accessKey, applicationArea);
    }

    // The size is judged from the request headers, and the body stream is not read here.
    if (PayloadStats.exceedsLimit(httpHeaders,
        applicationArea, logger)) {

      return RestResponseBuilder.payloadTooLarge(true, accessKey, applicationArea, httpHeaders);
    }

    String origInputFileName;

    // The name must be non-blank after trimming: "  report.xlsx " becomes "report.xlsx", while a
    // missing disposition or "   " gives 400.
    if (inputFileInfo != null && inputFileInfo.getFileName() != null
        && !"".equals(inputFileInfo.getFileName().trim())) {
      origInputFileName = inputFileInfo.getFileName().trim();
    }
    else {
      String errMsg = "Unable to determine input file name";
      logger.info(errMsg);

      return RestResponseBuilder
          .status(Response.Status.BAD_REQUEST)
          .message(errMsg)
          .errorBody(accessKey, applicationArea, null)
          .build();
    }

    // No environment has been looked up yet, so this 400 is built with errorBody from the raw
    // access key instead of forEnvironment.
    if (outputName == null || "".equals(outputName.trim())) {
      String errMsg = "outputName not specified";
      logger.info(errMsg);

      return RestResponseBuilder
          .status(Response.Status.BAD_REQUEST)
          .message(errMsg)
          .errorBody(accessKey, applicationArea, null)
          .build();
    }
    else {
      outputName = outputName.trim();
    }

    // The input stream is passed on unread, and doConvert is the only code that consumes it.
    return doConvert(in, origInputFileName, outputName, accessKey, httpHeaders);
  }

  /**
   * Converts the supplied document into the format implied by the extension
   * of outputName and streams the result back to the caller.
   * 
   * @param in the InputStream containing the document to be converted
   * @param origInputFileName the original name of the input file
   * @param outputName the name of the output file
   * @param accessKey the Account's accessKey
   * @param httpHeaders the request headers supplied by the caller
   * @return A Response containing either an error description or the
   * converted output
   */
  public Response doConvert(InputStream in, String origInputFileName,
      String outputName, String accessKey, HttpHeaders httpHeaders)
  {

    // The wrapper is fetched before the access check because even the failure response below is
    // built through forEnvironment from the wrapped environment.
    AccessCheckedAccountEnvironment accountEnvironment = WebServerContext
        .getAccountEnvironment(accessKey);
    AccountEnvironment environment = accountEnvironment.getAccountEnvironment();

    // doConvert is public and repeats the null handling and trimming of outputName, so it does not
    // depend on convertFile having done it.
    String outputNameTrim;
    if (outputName == null) {
      outputNameTrim = null;
    }
    else {
      outputNameTrim = outputName.trim();
    }

    // check accessKey exists
    if (!accountEnvironment.isAccessible()) {

      logger.info("Bad request for convert:" + "outputName=\""
          + outputNameTrim + "\"" + ", accessKey=\""
          + WebServerContext.maskData(accessKey) + "\":"
          + accountEnvironment.getAccessFailureMessage());

      return RestResponseBuilder
          .status(Response.Status.BAD_REQUEST)
          .message(accountEnvironment.getAccessFailureMessage())
          .forEnvironment(environment, applicationArea, null).build();
    }

    // check if account has expired
    if (WebServerContext.isAccountExpired(environment.getAccountId())) {
      String reason = "Your account has expired.";

      logger.info("Bad request for convert:" + "outputName=\""
          + outputNameTrim + "\"" + ", accessKey=\""
          + WebServerContext.maskData(accessKey) + "\":" + reason);

      return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(reason)
          .forEnvironment(environment, applicationArea, null).build();
    }

    // check outputName looks ok
    if (outputNameTrim == null || "".equals(outputNameTrim)) {
      String reason = "outputName not specified";

      logger.info("Bad request for convert:" + "outputName=\""
          + outputNameTrim + "\"" + ", accessKey=\""
          + WebServerContext.maskData(accessKey) + "\":" + reason);

      return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(reason)
          .forEnvironment(environment, applicationArea, null).build();
    }
    else if (outputNameTrim.indexOf('.') == -1
        || outputNameTrim.charAt(outputNameTrim.length() - 1) == '.') {

      // The name must contain a dot and must not end with one. "out.pdf" and ".pdf" pass, while
      // "out" and "out." are rejected.
      String reason =
          "outputName must have a recognisable extension (eg .pdf)";

      logger.info("Bad request for convert:" + "outputName=\""
          + outputNameTrim + "\"" + ", accessKey=\""
          + WebServerContext.maskData(accessKey) + "\":" + reason);

      return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(reason)
          .forEnvironment(environment, applicationArea, null).build();
    }

    // Key use is recorded only after the key, expiry and outputName checks pass, but before the
    // disabled checks. A key for a disabled environment or account is still counted as used.
    WebServerContext.recordAccessKeyUse(environment, accessKey);

    // check environment is not disabled
    if (environment.isDisabled()) {
      // The detailed reason, with the masked key and any stored disabled reason, goes only to the
      // log. The caller receives the generic userReason.
      String reason =
          "Environment for accessKey=\"" + WebServerContext.maskData(accessKey)
              + "\" is disabled";
      String userReason = "Environment is disabled.";

      if (environment.getDisabledReason() != null) {
        reason += ".  Reason:" + environment.getDisabledReason();
      }

      logger.info(reason);

      return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(userReason)
          .forEnvironment(environment, applicationArea, null).build();
    }

    // The account is looked up by the environment's account id, and its disabled state is checked
    // only after the environment's.
    Account account = WebServerContext.getAccount(environment.getAccountId());

    if (account.isDisabled()) {
      String reason =
          "Account for accessKey=\"" + WebServerContext.maskData(accessKey)
              + "\" is disabled";
      String userReason = "Account is disabled.";

      if (account.getDisabledReason() != null) {
        reason += ".  Reason:" + account.getDisabledReason();
      }

      logger.info(reason);

      return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(userReason)
          .forEnvironment(environment, applicationArea, null).build();
    }

    // The id has the form "<counter>-<epoch millis>". For example, counter value 7 gives "7-"
    // followed by the current time in milliseconds. The id ties together the start, completion and
    // streaming log lines and any recorded streaming error.
    String uniqueId = getUniqueConvertId();

    logger.info("Convert file:" + "outputName=\""
        + outputNameTrim + "\"" + ", accessKey=\""
        + WebServerContext.maskData(accessKey) + "\" uniqueId=" + uniqueId);

    // success records whether ownership of tempOut has passed to the StreamingOutput. It decides
    // whether the finally block may delete that file.
    File tempIn = null;
    File tempOut = null;
    boolean success = false;
    try {

      tempIn = FileUtilities.createTempFile("dmc", "conv");

      // The suffix is everything from the last dot of outputName, so "a.b.docx" gives ".docx".
      // tempOut carries the requested extension into DocumentConverter.convert.
      tempOut =
          FileUtilities.createTempFile("dmc",
              outputNameTrim.substring(outputNameTrim.lastIndexOf('.'),
                  outputNameTrim.length()));

      logger.info("Converter:[" + origInputFileName
          + "] to [" + outputNameTrim + "]");

      // The whole upload is written to disk before a converter slot is requested, so a slow upload
      // never holds a slot.
      FileUtilities.streamOut(in, tempIn);

      final DocumentConversionResult result;
      // try-with-resources releases the slot when the block exits, both on the 429 return and
      // after convert. The slot is held only during conversion and not while the result streams.
      try (ConverterSemaphore semaphore = WebServerContext
          .acquireConverter(environment, applicationArea)) {
        if (semaphore.acquisitionFailed()) {
          // Too many requests
          String errMsg =
              "Convert request rejected: too many competing requests";
          logger.info("Convert failed" + " outputName=\""
              + outputNameTrim + "\"" + ", accessKey=\""
              + WebServerContext.maskData(accessKey) + "\":" + errMsg);
          // Math.random() * 3.0 lies in [0, 3), and the int cast truncates it to 0, 1 or 2.
          // Retry-After is therefore 1 to 3 seconds, which spreads out retries from rejected
          // callers.
          int retryInSeconds = 1 + (int) (Math.random() * 3.0);
          String[][] headers = {
              { "Retry-After", String.valueOf(retryInSeconds) }
          };
          return RestResponseBuilder.status(Response.Status.TOO_MANY_REQUESTS).message(errMsg)
              .forEnvironment(environment, applicationArea, null)
              .headers(headers).build();
        }
        result = DocumentConverter.convert(tempIn, tempOut);
      }
      catch (InterruptedException e) {
        // Wrapping the interruption as an IOException sends it to the IOException handler below,
        // which answers with 500.
        throw new IOException("Store interrupted", e);
      }

      logger.info("Conversion Complete:[" + origInputFileName
          + "] to [" + outputNameTrim
          + "] resultBytes=" + result.getLength() + " uniqueId=" + uniqueId);

      // Usage and stats are recorded once the conversion has succeeded but before streaming
      // starts. A later streaming failure still counts as a conversion and its pages.
      if (WebServerContext.isCloud()) {
        // record usage
        usageRecorder.recordUsage(environment,
            account, result.getPageCount(), 1L);
        StatsRecorder.record(environment, StatKey.CONVERSIONS, 1L);
        StatsRecorder.record(environment, StatKey.CONVERSION_PAGES, result.getPageCount());
        RestUtils.recordPayloadStats(environment, applicationArea, httpHeaders);
      }

      // The StreamingOutput deletes the backing file once it has been
      // streamed. success records that the file is now owned by the
      // StreamingOutput, so the finally block below leaves it alone.

      final File outputFileCopy = tempOut;
      // write runs later, when the container writes the response body, after doConvert has
      // returned and after tempIn has been deleted.
      StreamingOutput output = new StreamingOutput() {

        @Override
        public void write(OutputStream out)
            throws FileNotFoundException, IOException
        {

          FileInputStream fis = null;

          try {
            fis = new FileInputStream(outputFileCopy);
            FileUtilities.streamOut(fis, out, new byte[RenderRestfulService.BUFFER_SIZE]);
            logger.info("Conversion streaming complete uid=["+uniqueId+"] size="+result.getLength());
          }
          catch (IOException e) {
            String reason =
                "An error occurred streaming back the conversion result";

            // The failure is logged and recorded with the uniqueId, then rethrown so that the
            // container also sees the streaming failure.
            logger.error(reason, e);

            AccountEnvironmentError error =
                AccountEnvironmentError.basicClientError(environment, reason,
                    applicationArea);
            error.setUniqueId(uniqueId);
            error.setErrorMessageLong(e.getClass() + ":" + e.getMessage());

            AccountEnvironmentErrorRecorder.record(error);
            throw e;
          }
          finally {
            // The close and delete run whether streaming succeeded or failed, so this is where the
            // output temp file ends its life once it has been handed over.
            FileUtilities.close(fis);
            FileUtilities.delete(outputFileCopy);
          }
        }
      };
      success = true;

      // The response headers report the byte and page counts from the conversion result.
      // Content-Type is derived from the outputName extension, with an octet-stream fallback.
      String contentDisposition =
          ContentDispositionHelper.build(outputNameTrim);
      return RestResponseBuilder
          .ok()
          .headers(
              new String[][] { 
                  { FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT, 
                    String.valueOf(result.getLength()) }, 
                  { "X-Lanrarix-PagesRendered", 
                    String.valueOf(result.getPageCount()) },
                  { HttpHeaders.CONTENT_DISPOSITION, contentDisposition },
                  { HttpHeaders.CONTENT_TYPE,
                    RestUtils.getContentTypeWithOctetDefault(outputNameTrim) } 
                  })
          .message(origInputFileName + " converted.")
          .body(output).build();

    }
    catch (IllegalArgumentException e) {
      // An IllegalArgumentException is treated as a problem with the caller's input and gives 400.
      // Its catch must precede the RuntimeException catch, or Java rejects the more specific
      // handler as unreachable.
      return getUserArgErrorResponse(e, environment, origInputFileName,
          tempIn.getName(), outputNameTrim, tempOut.getName());
    }
    catch (RuntimeException e) {
      // Any other runtime failure, and the IO and converter pool failures below, are treated as
      // service errors with status 500.
      return getUnexpectedExceptionResponse(e, environment);
    }
    catch (IOException e) {
      return getUnexpectedExceptionResponse(e, environment);
    }
    catch (ConverterPoolException e) {
      return getUnexpectedExceptionResponse(e, environment);
    }
    finally {
      // tempIn is no longer needed on any path once the conversion has finished or failed. tempOut
      // is deleted here only if it was never handed to the StreamingOutput.
      FileUtilities.delete(tempIn);
      if (!success) {
        FileUtilities.delete(tempOut);
      }
    }

  }
  
  /**
   * The static synchronized method locks the class, so concurrent requests never read the same
   * counter value. Post-increment returns the old value, so the first id starts with 0.
   */
  private static synchronized String getUniqueConvertId() {
    return (uniqueIdCounter++) + "-" + System.currentTimeMillis();
  }

  private static Response getUserArgErrorResponse(Exception e,
      AccountEnvironment environment, String origInputFileName,
      String tempInputFileName, String origOutputFileName,
      String tempOutputFileName)
  {

    // A null message becomes empty, so the replacements below cannot fail. Any occurrence of a
    // temp file's name is then swapped for the name the caller supplied, so the message refers to
    // the caller's own file names.
    String message = e.getMessage();

    if (message == null) {
      message = "";
    }

    // chunk orig input name into the message
    message = message.replace(tempInputFileName, origInputFileName);

    // chunk orig output name into the message
    message = message.replace(tempOutputFileName, origOutputFileName);

    logger.error("Unable to convert file", e);

    return RestResponseBuilder.status(Response.Status.BAD_REQUEST).message(message)
        .contentType(null)
        .forEnvironment(environment, applicationArea, null).build();
  }

  /**
   * Logs the full exception and returns 500. The exception's message is exposed to the caller, but
   * the stack trace is not.
   */
  private static Response getUnexpectedExceptionResponse(Exception e,
      AccountEnvironment environment)
  {

    // a service error
    logger.error("Unable to convert file", e);

    // String concatenation turns a null exception message into "Unexpected error:null".
    String message = "Unexpected error:" + e.getMessage();

    return RestResponseBuilder.status(Response.Status.INTERNAL_SERVER_ERROR).message(message)
            .contentType(null)
            .forEnvironment(environment, applicationArea, null)
            .build();
  }

}
