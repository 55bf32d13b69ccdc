/*
 * Turns one render request into a checked job: the constructor reads and sanitizes the request
 * parameters, and validate checks them in a fixed order and fills in the computed state. That
 * state is the template location (an S3 id in the cloud, a template identifier otherwise), the
 * delivery destinations with an optional custom mail gateway, the output formats, an optional
 * virus-scanned eInvoice attachment and the ConversionInstruction. validate returns the first
 * RenderError it meets, or null when every check passes. getMutable, getS3FileId and
 * getTemplateIdentifier throw IllegalStateException until validate has set their field. A mail
 * gateway built during validation stays open until shutdownMailGateway is called.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.mail.MailGatewayConfig;
import com.lanrarix.service.data.einvoice.EInvoiceAttachment;
import com.lanrarix.service.data.einvoice.EInvoiceSpec;
import com.lanrarix.service.security.virus.VirusScanResult;
import com.lanrarix.service.security.virus.VirusScanner;
import com.lanrarix.service.validation.ValidationResult;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.destination.DefaultMailSender;
import com.lanrarix.web.service.common.destination.Destination;
import com.lanrarix.web.service.common.destination.DestinationFactory;
import com.lanrarix.web.service.common.destination.MailGateway;
import com.lanrarix.web.service.common.destination.MailSender;
import com.lanrarix.web.service.common.destination.MailSenderAdapter;
import com.lanrarix.web.service.common.destination.NamedDestination;
import com.lanrarix.web.service.init.ServerInfo;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.TemplatePathParser;
import com.lanrarix.web.service.rest.render.RenderLimits;
import com.lanrarix.web.service.util.MailHelper;

import jakarta.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Fields in the provided block are fixed by the constructor. Fields in the computed block start
 * unset and are written by validate and buildDestinations, so the getters for them reflect how far
 * the last validate call got.
 */
public class RenderJob
{
    private static final Logger logger = LogManager.getLogger(RenderJob.class);

    /** Maximum length of source identifier  */
    private static final int MAX_SOURCE_ID_LENGTH = 150;

    /**
     * Tags are only checked against this limit at the end of validate, and only when tags is
     * non-empty.
     */
    private static final int MAX_TAGS_LENGTH = RenderLimits.MAX_TAGS_LENGTH;

    /**
     * Splits both storeTo and outputFormat. Pattern.split drops trailing empty strings, so a value
     * made only of semicolons splits to an empty array.
     */
    public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");

    /**
     * Used only when a semicolon split of outputFormat yields a single element that contains a
     * comma.
     */
    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Property key of the first of the two regexes nameValidator is built from.
     */
    private static final String templateNameRegexKey = "render.template.name.validation.regex";

    /**
     * Property key of the second of the two regexes nameValidator is built from.
     */
    private static final String templateNameAndPathRegexKey = "render.template.nameAndPath.validation.regex";

    /**
     * Transport pool size used for a custom mail gateway.
     */
    private static final int mailPoolSize = ServiceProperties.getInt("mail.custom.transportPool.size", 1);

    /**
     * Wait duration (ms) on the transport pool of a custom mail gateway after which a warning is given.
     */
    private static final int mailPoolWaitWarnMs = ServiceProperties.getInt("mail.custom.transportPool.waitDurationWarnMS",
            1000);

    /**
     * Read in scanForVirus with a default of true, so scanning runs unless the property turns it
     * off.
     */
    private static final String virusScanEnabledKey = "data.einvoice.attachment.virusscan.enabled";

    /**
     * Default true: when the scanner throws IOException, the render goes on without a scan result.
     * When false, validate returns error "9001".
     */
    private static final String virusScanBrokenContinueKey = "data.einvoice.attachment.virusscan.broken.continue";

    /**
     * Default true: a detected virus mails the admin before validate returns error "2001".
     */
    private static final String virusScanDetectionNotifyKey = "data.einvoice.attachment.virusscan.detection.notify";

    /**
     * Passed as the property key to MailHelper.notifyAdmin when a virus is reported.
     */
    private static final String virusScanNotifyAdminEmailKey = "data.einvoice.attachment.virusscan.notifyAdminEmail";

    /**
     * Limit on the base64 text length of the attachment after any data URI header is removed. The
     * default is 512000 characters, about 384000 decoded bytes (512000 * 3 / 4).
     */
    private static final String maxEInvoiceLengthKey = "data.einvoice.attachment.maxLen";

    /**
     * One validator per job, applied to templateName, to each part of a template path, and to
     * outputName.
     */
    private final RegexPairValidator nameValidator = RegexPairValidator.fromPropertyKeys(templateNameRegexKey, templateNameAndPathRegexKey);

    /**
     * With BASE64_MARKER, detects a data URI so that only the payload after ";base64," is decoded.
     * For "data:text/xml;base64," followed by the payload, only the payload is kept.
     */
    public static final String DATA_URI_PREFIX = "data:";

    public static final String BASE64_MARKER = ";base64,";

    /* ======================  <provided instance state> ============ */
    private final String templateName;

    private final boolean isSystemTemplate;

    private final String outputFormat;

    private final String outputName;

    private final String compressSingleFormat;

    private final boolean devMode;

    private final String requestId;

    private final String storeTo;

    private final String mailSubject;

    private final String mailBodyHtml;

    private final String mailBodyText;

    private final boolean mailNoZipAttachments;

    private final String mailGatewayName;

    /** The custom mail gateway the destinations send through, when one was built. */
    private MailGateway customMailGateway;

    private final String accessKey;

    private final String sourceId;

    /**
     * Boxed on purpose: null means stylesInText was not sent at all, which is kept distinct from
     * an explicit false.
     */
    private final Boolean processTextStyles;

    private final String passwordProtect;

    private final String pdfRestrictPassword;

    private final String pdfWatermark;

    private final String pdfWatermarkColor;

    /**
     * Null when pdfWatermarkFontSize was absent or empty. The instruction setter is then skipped.
     */
    private final Integer pdfWatermarkFontSize;

    private final String pdfWatermarkFontName;

    private final Integer pdfWatermarkRotation;

    private final boolean pdfArchiveMode;
    /**
     * Parsed from pdfVersion by validate. It stays null when no version was given, and the
     * eInvoice check relies on that.
     */
    private ConversionInstruction.PdfVersion pdfVersionValue;

    private final String pdfVersion;

    private boolean pdfUniversalAccessibility;

    private final boolean pdfTagged;

    private final boolean pdfSkipEmptyPages;

    private final boolean pdfCreateForm;

    /**
     * Null when absent, so no printing restriction is passed on. The same applies to
     * pdfRestrictEditing.
     */
    private final Integer pdfRestrictPrinting;

    private final Integer pdfRestrictEditing;

    private final boolean pdfRestrictCopy;

    private final boolean pdfRestrictAllowAccessibility;

    private final String pdfImageCompression;

    private final String pdfImageResolution;

    private final String pdfEInvoiceSpec;

    private final String pdfEInvoiceAttachment;

    private final String tags;

    private final boolean streamResultInResponse;

    /**
     * The "data" child at index 0 of the request, as opposed to instructionData, which is the
     * whole request.
     */
    private final DataProvider dataProvider;

    private final DataProvider instructionData;

    /* ====================== </provided instance state> ============ */

    /* ======================= <computed instance state> =============== */

    private ConversionInstruction instruction;

    /**
     * Set only in the cloud branch of validate.
     */
    private S3FileId s3FileId;

    /**
     * Set only in the non-cloud branch of validate.
     */
    private TemplateIdentifier templateIdentifier;

    /**
     * Null until buildDestinations succeeds. It also stays null when storeTo held only semicolons.
     */
    private List<Destination> destinations;

    /**
     * Cleared to false when validate builds the instruction.
     */
    private boolean unresolved;

    private boolean allowTemplatePadding;

    /**
     * Set only when an eInvoice spec and attachment pass every check in validate.
     */
    private EInvoiceAttachment eInvoiceAttachment = null;

    private boolean documentErrorsDetected;

    /**
     * A random UUID chosen when the job is created, so two jobs built from the same request still
     * get different ids.
     */
    private final String instructionId = UUID.randomUUID().toString();

    /* ======================= </computed instance state> =============== */

    public RenderJob(DataProvider dataProvider, String templateName, String outputName, String outputFormat)
    {
        // Names, flags and text are sanitized or read with isAffirmative. passwordProtect,
        // pdfRestrictPassword, pdfVersion, tags and stylesInText are stored as read.
        this.templateName = RestUtils.sanitize(templateName);
        this.outputName = RestUtils.sanitize(outputName);
        this.outputFormat = RestUtils.sanitize(outputFormat);
        this.isSystemTemplate = RestUtils.isAffirmative(dataProvider.getString("isSystemTemplate"));
        this.compressSingleFormat = RestUtils.sanitize(dataProvider.getString("compressSingleFormat"));
        this.devMode = RestUtils.isAffirmative(dataProvider.getString("devMode"));
        this.requestId = RestUtils.sanitize(dataProvider.getString("requestId"));
        this.storeTo = RestUtils.sanitize(dataProvider.getString("storeTo"));
        this.mailSubject = RestUtils.sanitize(dataProvider.getString("mailSubject"));
        this.mailBodyHtml = RestUtils.sanitize(dataProvider.getString("mailBodyHtml"));
        this.mailBodyText = RestUtils.sanitize(dataProvider.getString("mailBodyText"));
        this.mailNoZipAttachments = RestUtils.isAffirmative(dataProvider.getString("mailNoZipAttachments"));
        this.mailGatewayName= RestUtils.sanitize(dataProvider.getString("mailGatewayName"));
        this.accessKey = RestUtils.sanitize(dataProvider.getString("accessKey"));
        this.sourceId = RestUtils.sanitize(dataProvider.getString("sourceId"));
        String stylesInText = dataProvider.getString("stylesInText");
        // Missing stylesInText gives null rather than false, so a caller can tell "not asked" from
        // "asked for no".
        this.processTextStyles = stylesInText == null ? null : RestUtils.isAffirmative(stylesInText);
        this.passwordProtect = dataProvider.getString("passwordProtect");
        this.pdfRestrictPassword = dataProvider.getString("pdfRestrictPassword");
        this.pdfWatermark = RestUtils.sanitize(dataProvider.getString("pdfWatermark"));
        this.pdfWatermarkColor = RestUtils.sanitize(dataProvider.getString("pdfWatermarkColor"));
        // An absent or empty value gives null. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor, before validate runs. The same holds for
        // the other Integer fields.
        this.pdfWatermarkFontSize = StringUtilities.isEmpty(dataProvider.getString("pdfWatermarkFontSize")) ? null
                                                                                                                   : Integer.parseInt(dataProvider.getString("pdfWatermarkFontSize"));
        this.pdfWatermarkFontName = RestUtils.sanitize(dataProvider.getString("pdfWatermarkFontName"));
        this.pdfWatermarkRotation = StringUtilities.isEmpty(dataProvider.getString("pdfWatermarkRotation")) ? null
                                                                                                                  : Integer.parseInt(dataProvider.getString("pdfWatermarkRotation"));
        this.pdfArchiveMode = RestUtils.isAffirmative(dataProvider.getString("pdfArchiveMode"));
        this.pdfVersion = dataProvider.getString("pdfVersion");
        this.pdfUniversalAccessibility = RestUtils.isAffirmative(dataProvider.getString("pdfUniversalAccessibility"));
        this.pdfTagged = RestUtils.isAffirmative(dataProvider.getString("pdfTagged"));
        // Unlike most flags here, isAffirmative is given true as a second argument for this one.
        this.pdfSkipEmptyPages = RestUtils.isAffirmative(dataProvider.getString("pdfSkipEmptyPages"), true);
        this.pdfCreateForm = RestUtils.isAffirmative(dataProvider.getString("pdfCreateForm"), ConversionInstruction.DEFAULT_PDF_CREATE_FORM);
        this.pdfRestrictPrinting = StringUtilities.isEmpty(dataProvider.getString("pdfRestrictPrinting")) ? null
                                                                                                      : Integer.parseInt(dataProvider.getString("pdfRestrictPrinting"));
        this.pdfRestrictEditing = StringUtilities.isEmpty(dataProvider.getString("pdfRestrictEditing")) ? null
                                                                                                        : Integer.parseInt(dataProvider.getString("pdfRestrictEditing"));
        this.pdfRestrictCopy = RestUtils.isAffirmative(dataProvider.getString("pdfRestrictCopy"));
        this.pdfRestrictAllowAccessibility = RestUtils.isAffirmative(dataProvider.getString("pdfRestrictAllowAccessibilty"));
        this.pdfImageCompression = RestUtils.sanitize(dataProvider.getString("pdfImageCompression"));
        this.pdfImageResolution = RestUtils.sanitize(dataProvider.getString("pdfImageResolution"));
        this.pdfEInvoiceSpec = RestUtils.sanitize(dataProvider.getString("pdfEInvoiceSpec"));
        this.pdfEInvoiceAttachment = RestUtils.sanitize(dataProvider.getString("pdfEInvoiceAttachment"));
        this.tags = dataProvider.getString("tags");
        this.streamResultInResponse = RestUtils.isAffirmative(dataProvider.getString("streamResultInResponse"));
        // Only the first "data" entry is taken as the template data.
        this.dataProvider = dataProvider.getDataProvider("data", 0);
        this.instructionData = dataProvider;
    }

    public RenderJob(DataProvider dataProvider)
    {
        // Reads templateName, outputName and outputFormat from the same provider that holds the
        // other parameters.
        this(dataProvider, dataProvider.getString("templateName"), dataProvider.getString("outputName"),
             dataProvider.getString("outputFormat"));
    }

    /**
     * The checks run in this order: template name, template location, output name, destinations,
     * formats, pdfVersion, eInvoice, instruction, then sourceId and tags. Each failure returns at
     * once with code "1001" (bad parameter), "2001" (virus), "5002" (mail gateway) or "9001" (scan
     * failure), so fields set by earlier steps remain set.
     */
    public RenderError validate(AccountEnvironment accountEnvironment)
    {
        ValidationResult validationResult;
        // Cleared first so that getMutable throws unless this run gets as far as building the
        // conversion instruction. Any early return leaves it null.
        instruction = null;

        if (StringUtilities.isEmpty(templateName))
        {
            return new RenderError(null, "\"templateName\" must be specified",
                                                    "1001", true, requestId);
        }

        // A name the validator rejects gets a second chance as a path. For "invoices/monthly", if
        // the splitter yields two parts, each part is validated on its own, and the name passes
        // when both do. A name that does not split is rejected with the whole-name message.
        ValidationResult result = nameValidator.validate(templateName);
        if (!result.isValid())
        {
            // the name may be a path, in which case each part is validated separately
            String[] templateParts = TemplatePathParser.splitPath(templateName);
            if (templateParts.length > 1)
            {
                for (String templatePart : templateParts)
                {
                    ValidationResult templateNameResult = nameValidator.validate(templatePart);
                    if (!templateNameResult.isValid())
                    {
                        return new RenderError(null, "\"templateName\" has an invalid value ["
                                                                                + templatePart + "].  " + templateNameResult.getMessage(),
                                                                "1001", true, requestId);
                    }
                }
            }
            else
            {
                return new RenderError(null, "\"templateName\" has an invalid value ["
                                                                        + templateName + "]. " + result.getMessage(),
                                                        "1001", true, requestId);
            }
        }
        // This check applies even to a name that passed the checks above.
        if (templateName.endsWith("/"))
        {
            return new RenderError(null, "\"templateName\" has an invalid value ["
                                                                    + templateName + "].  It can't end in a '/' character.",
                                                    "1001", true, requestId);
        }

        // Only one of s3FileId and templateIdentifier is set per run. The getter for the other one
        // throws.
        boolean isCloud = WebServerContext.isCloud();
        if (isCloud)
        {
            try
            {
                s3FileId = S3FileIdFactory.getS3TemplateFileId(accountEnvironment, templateName, isSystemTemplate);

            } catch (InvalidParamException e)
            {
                final String errorMsg = "Unable to identify the template";
                logger.error(errorMsg, e);
                return new RenderError(null, errorMsg, "1001",
                                                        true, requestId);
            }
        }
        else
        {
            templateIdentifier = TemplateIdentifier.fromPath(templateName);
        }

        // The template location is already resolved at this point, so a bad outputName still
        // leaves s3FileId or templateIdentifier set.
        if (StringUtilities.isEmpty(outputName))
        {
            return new RenderError(null, "\"outputName\" must be specified",
                                                    "1001", true, requestId);
        }

        validationResult = nameValidator.validate(outputName);
        if (!validationResult.isValid())
        {
            return new RenderError(null, "\"outputName\" has an invalid value ["
                                                                    + outputName + "].  " + validationResult.getMessage(),
                                                    "1001", true, requestId);
        }

        // Destinations are built before the format and eInvoice checks, so a custom mail gateway
        // may already be initialised when a later check fails. shutdownMailGateway releases it.
        RenderError destinationsError = buildDestinations(accountEnvironment, isCloud);
        if (destinationsError != null)
        {
            return destinationsError;
        }

        // The set drops duplicates, so "pdf;pdf;odt" yields two formats. The formats array then
        // follows the set's iteration order, not the order given.
        HashSet<ConversionFormat> formatSet = new HashSet<>();
        if (StringUtilities.isEmpty(outputFormat))
        {
            // no format given, so take it from the output file extension
            ConversionFormat formatForFileName = ConversionFormat.getFormatForFileName(outputName);
            if (formatForFileName == null)
            {
                return new RenderError(null,
                                       "\"outputName\" must be specified with a known extension (eg .pdf) if \"outputFormat\" is not specified.",
                                       "1001", true, requestId);
            }
            formatSet.add(formatForFileName);
        }
        else
        {
            // "pdf;odt" splits on the semicolon. "pdf,odt" gives one element containing a comma,
            // which is then split on commas. In "pdf;odt,doc" the element "odt,doc" is passed to
            // getFormat unsplit.
            String[] formatNames = SEMICOLON_PATTERN.split(outputFormat);
            if (formatNames.length == 1 && formatNames[0].indexOf(",") != -1)
            {
                formatNames = COMMA_PATTERN.split(formatNames[0]);
            }
            for (String formatName : formatNames)
            {
                ConversionFormat format = ConversionFormat.getFormat(formatName);
                if (format == null)
                {
                    return new RenderError(null,
                                           "\"outputFormat\" has invalid format [" + formatName
                                                   + "].  A list of formats can be specified like this: pdf;odt or pdf,odt",
                                           "1001", true, requestId);
                }
                formatSet.add(format);
            }
            // Reached with an empty set only when the split gave no names, for example
            // outputFormat ";", since Pattern.split drops the trailing empty strings.
            if (formatSet.size() == 0)
            {
                return new RenderError(null,
                                       "\"outputFormat\" has invalid format [" + outputFormat
                                               + "].  A list of formats can be specified like this: pdf;odt or pdf,odt",
                                       "1001", true, requestId);
            }
        }
        ConversionFormat[] formats = new ConversionFormat[formatSet.size()];
        formatSet.toArray(formats);

        // fromParamString returning null marks an unknown version string.
        if (!StringUtilities.isEmpty(pdfVersion))
        {
            pdfVersionValue = ConversionInstruction.PdfVersion.fromParamString(pdfVersion);
            if (pdfVersionValue == null)
            {
                final String validVersions = "A-1b, A-2b, A-3b";
                return new RenderError(null, "Unknown pdfVersion given \"" + pdfVersion + "\". Valid values ["
                                                     + validVersions + "]",
                                       "1001", true, requestId);
            }
        }

        // An eInvoice needs both a spec and an attachment, exactly one output format of pdf, and
        // pdfVersion A-3b. formats[0] always exists here because every path above leaves at least
        // one format.
        if (!StringUtilities.isEmpty(pdfEInvoiceSpec))
        {
            if (StringUtilities.isEmpty(pdfEInvoiceAttachment))
            {
                return new RenderError(null,
                                       "pdfEInvoiceSpec provided, but no pdfEInvoiceAttachment specified. Provide a pdfEInvoiceAttachment.",
                                       "1001", true, requestId);
            }
            // "pdf;odt" fails this check, and so does a lone pdf with pdfVersion A-2b or with no
            // pdfVersion at all.
            if (formats.length > 1 || !formats[0].equals(ConversionFormat.FORMAT_PDF) || pdfVersionValue == null
                    || !pdfVersionValue.equals(ConversionInstruction.PdfVersion.PDF_A_3B))
            {
                return new RenderError(null, "eInvoice attachment is only valid for single output renders of format: pdf/A-3.",
                                       "1001", true, requestId);
            }
            EInvoiceSpec eInvoiceSpec;
            try
            {
                eInvoiceSpec = EInvoiceSpec.parse(pdfEInvoiceSpec);
            }
            catch (IllegalArgumentException e)
            {
                return new RenderError(null, "Unknown pdfEInvoiceSpec given \"" + pdfEInvoiceSpec, "1001", true, requestId);
            }

            String attachmentData = pdfEInvoiceAttachment;
            // Only the text after the first ";base64," is kept, so a plain base64 string without a
            // data URI header passes through unchanged.
            if (attachmentData.startsWith(DATA_URI_PREFIX) && attachmentData.contains(BASE64_MARKER))
            {
                // strip the data URI header, leaving only the base64 content
                attachmentData = attachmentData.substring(attachmentData.indexOf(BASE64_MARKER) + BASE64_MARKER.length());
            }
            logger.info("eInvoice attachment b64 size = " + attachmentData.length());
            // The limit is compared against the base64 character count, not the decoded byte
            // count.
            int maxLength = ServiceProperties.getInt(maxEInvoiceLengthKey, 512000);
            if (attachmentData.length() > maxLength)
            {
                return new RenderError(null, "pdfEInvoiceAttachment is longer (" + attachmentData.length()
                                                     + ") than max allowed (" + maxLength + ")",
                                       "1001", true, requestId);
            }
            byte[] attachmentBytes;
            try
            {
                attachmentBytes = Base64Helper.toBytes(attachmentData);
            }
            catch (IllegalArgumentException e)
            {
                return new RenderError(null, "Unable to decode provided pdfEInvoiceAttachment", "1001", true, requestId);
            }

            // A null scan result (scanning disabled, or no scanner instance) counts as no
            // detection. Only an infected result or an IOException leads to further handling.
            try
            {
                VirusScanResult scanResult = scanForVirus(attachmentBytes);
                if (scanResult != null && scanResult.isInfected())
                {
                    logger.error("Virus detected in eInvoice data [" + scanResult.getThreatName() + "]");
                    if (ServiceProperties.getBoolean(virusScanDetectionNotifyKey, true))
                    {
                        // When the account lookup returns null, the notice uses "???" as the
                        // account name instead of failing.
                        Account account = WebServerContext.getAccount(accountEnvironment.getAccountId());
                        String accountName = account == null ? "???" : account.getName();
                        MailHelper.notifyAdmin(virusScanNotifyAdminEmailKey,
                                               "techadmin@vendor.example", "eInvoice attachment virus detected",
                                               "Hello You.\n\nEnv [" + accountEnvironment.getId() + " - " + accountEnvironment.getName()
                                                       + "] in account [" + accountName + "] sent an eInvoice that has a virus signature.\n\nUser told:"
                                                       + scanResult.getMessage() + "\nOriginal template name [" + templateName + "]\non server ["
                                                       + ServerInfo.getServerName() + "]\n\n\n\nRegards,\nExample Render Services",
                                               null);
                    }
                    return new RenderError(null, "Virus detected in eInvoice data " + scanResult.getMessage(), "2001", true, requestId);
                }
            }
            catch (IOException e)
            {
                logger.error("Unable to virus scan eInvoice data", e);
                if (!ServiceProperties.getBoolean(virusScanBrokenContinueKey, true))
                {
                    return new RenderError(e,
                                           "Unable to extract eInvoice data" + (e.getMessage() != null ? ":" + e.getMessage() : ""),
                                           "9001", false, requestId);
                }
                logger.info("Virus scan failed to execute, continuing processing");
            }
            // The attachment is only built once the spec, size, decoding and scan checks are all
            // behind it.
            eInvoiceAttachment = new EInvoiceAttachment(eInvoiceSpec, attachmentBytes, null);
        }
        else if (!StringUtilities.isEmpty(pdfEInvoiceAttachment))
        {
            return new RenderError(null,
                                   "pdfEInvoiceAttachment provided, but no pdfEInvoiceSpec specified. Provide a valid pdfEInvoiceSpec.",
                                   "1001", true, requestId);
        }

        // Any IllegalArgumentException from these setters, for example from an unparsable image
        // compression string, becomes a "1001" error with the exception text. Flags are only set
        // when true and nullable values only when present, so the instruction keeps its own
        // defaults otherwise.
        ConversionInstruction conversionInstruction = new ConversionInstruction();
        try
        {
            conversionInstruction.setConversionFormats(formats);
            conversionInstruction.setOutputFileName(outputName);
            conversionInstruction.setCompressingSingleDocument(StringUtilities.isAffirmative(compressSingleFormat));
            // One password protects both the PDF and the Word outputs.
            if (passwordProtect != null)
            {
                conversionInstruction.setPdfPasswordProtect(passwordProtect);
                conversionInstruction.setWordPasswordProtect(passwordProtect);
            }
            if (pdfArchiveMode)
            {
                conversionInstruction.setPdfArchiveMode(pdfArchiveMode);
            }
            if (pdfVersionValue != null)
            {
                conversionInstruction.setPdfVersion(pdfVersionValue);
            }
            if (pdfUniversalAccessibility)
            {
                conversionInstruction.setPdfUniversalAccessibility(pdfUniversalAccessibility);
            }
            if (pdfWatermark != null)
            {
                conversionInstruction.setPdfWatermark(pdfWatermark);
            }
            if (pdfWatermarkColor != null)
            {
                conversionInstruction.setPdfWatermarkColor(pdfWatermarkColor);
            }
            if (pdfWatermarkFontSize != null)
            {
                conversionInstruction.setPdfWatermarkFontSize(pdfWatermarkFontSize);
            }
            if (pdfWatermarkFontName != null)
            {
                conversionInstruction.setPdfWatermarkFontName(pdfWatermarkFontName);
            }
            if (pdfWatermarkRotation != null)
            {
                conversionInstruction.setPdfWatermarkRotation(pdfWatermarkRotation);
            }
            if (pdfTagged)
            {
                conversionInstruction.setPdfTagged(pdfTagged);
            }
            // These two are always set, because their fields already carry the defaults applied in
            // the constructor.
            conversionInstruction.setPdfSkipEmptyPages(pdfSkipEmptyPages);
            conversionInstruction.setPdfCreateForm(pdfCreateForm);
            if (pdfRestrictPassword != null)
            {
                conversionInstruction.setPdfRestrictPassword(pdfRestrictPassword);
            }
            if (pdfRestrictPrinting != null)
            {
                conversionInstruction.setPdfRestrictPrinting(pdfRestrictPrinting);
            }
            if (pdfRestrictEditing != null)
            {
                conversionInstruction.setPdfRestrictEditing(pdfRestrictEditing);
            }
            if (pdfRestrictCopy)
            {
                conversionInstruction.setPdfRestrictCopy(pdfRestrictCopy);
            }
            if (pdfRestrictAllowAccessibility)
            {
                conversionInstruction.setPdfRestrictAllowAccessibilty(pdfRestrictAllowAccessibility);
            }
            if (pdfImageCompression != null)
            {
                conversionInstruction.setPdfImageCompressionQualityFromString(pdfImageCompression);
            }
            if (pdfImageResolution != null)
            {
                conversionInstruction.setPdfImageReduceResolutionFromString(pdfImageResolution);
            }
        }
        catch (IllegalArgumentException e)
        {
            return new RenderError(e, "Invalid Parameter:" + e.getMessage(), "1001", true, requestId);
        }

        // The instruction is set before the sourceId and tags length checks. A request that fails
        // those checks still leaves getMutable usable, even though validate returned an error.
        instruction = conversionInstruction;
        unresolved = false;
        // Resolved once per validate and read later through isAllowTemplatePadding.
        allowTemplatePadding = resolveAllowPadding(accountEnvironment, requestId);

        // Example: a 151-character sourceId fails, while one of exactly 150 characters passes.
        if (sourceId != null && sourceId.length() > MAX_SOURCE_ID_LENGTH)
        {
            return new RenderError(null, "\"sourceId\" can only be " + MAX_SOURCE_ID_LENGTH + " characters long",
                                   "1001", true, requestId);
        }
        if (!StringUtilities.isEmpty(tags) && tags.length() > MAX_TAGS_LENGTH)
        {
            return new RenderError(null, "\"tags\" can only be " + MAX_TAGS_LENGTH + " characters long",
                                   "1001", true, requestId);
        }
        // Null means the job passed every check and all computed state is set.
        return null;
    }

    /**
     * Returns the same instance on every call, so changes a caller makes are seen by every later
     * user of this job.
     */
    public ConversionInstruction getMutable()
    {
        if (instruction == null)
        {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }

        return instruction;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getOutputName()
    {
        return outputName;
    }

    /**
     * Off the cloud validate never sets s3FileId, so this getter always throws there.
     */
    public S3FileId getS3FileId()
    {
        if (s3FileId == null)
        {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }

        return s3FileId;
    }

    /**
     * In the cloud validate never sets templateIdentifier, so this getter always throws there.
     */
    public TemplateIdentifier getTemplateIdentifier()
    {
        if (templateIdentifier == null)
        {
            throw new IllegalStateException("Program error: instruction has not been validated");
        }

        return templateIdentifier;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    /**
     * Joins the format names with commas in the instruction's array order. It returns "??" before
     * an instruction exists or when it holds no formats, which keeps it usable in logs for a job
     * that failed validation.
     */
    public String getOutputFormats()
    {
        String outputFormatsList = "??";
        if (instruction != null)
        {
            ConversionFormat[] formats = instruction.getConversionFormats();
            if (formats != null && formats.length != 0)
            {
                StringBuilder outputFormats = new StringBuilder();
                for (ConversionFormat format : formats)
                {
                    if (outputFormats.length() > 0)
                    {
                        outputFormats.append(",");
                    }
                    outputFormats.append(format.getFormatName());
                }
                outputFormatsList = outputFormats.toString();
            }
        }
        return outputFormatsList;
    }

    /**
     * Joins the destination names with commas, or returns "??" when no destinations have been
     * built.
     */
    public String getDestinationNames()
    {
        String destinationsList = "??";
        if (destinations != null && !destinations.isEmpty())
        {
            StringBuilder allDestinations = new StringBuilder();
            for (Destination destination : destinations)
            {
                if (allDestinations.length() > 0)
                {
                    allDestinations.append(",");
                }
                allDestinations.append(destination.getName());
            }
            destinationsList = allDestinations.toString();
        }
        return destinationsList;
    }

    public boolean isSystemTemplate()
    {
        return isSystemTemplate;
    }

    public boolean isDevMode()
    {
        return devMode;
    }

    public String getTags()
    {
        return tags;
    }

    public boolean isStreamResultInResponse()
    {
        return streamResultInResponse;
    }

    /**
     * Whether a streamed result goes back base64 encoded inside the JSON or XML response (the
     * streamResultInResponse parameter).
     */
    public boolean isBase64Encoded()
    {
        return streamResultInResponse;
    }

    public DataProvider getDataProvider()
    {
        return dataProvider;
    }

    /**
     * The request provider the job was built from: its parameters and, under "data", the data.
     */
    public DataProvider getInstructionData()
    {
        return instructionData;
    }

    /**
     * True once a dev mode render of this job left document errors in the document.
     */
    public boolean isDocumentErrorsDetected()
    {
        return documentErrorsDetected;
    }

    void setDocumentErrorsDetected(boolean documentErrorsDetected)
    {
        this.documentErrorsDetected = documentErrorsDetected;
    }

    /**
     * An id unique to this job.
     */
    public String getInstructionId()
    {
        return instructionId;
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    /**
     * Stops at the first stream destination it finds.
     */
    public boolean hasStreamDestination()
    {
        boolean hasStream = false;
        if (destinations != null)
        {
            for (Destination destination : destinations)
            {
                if (destination.isStream())
                {
                    hasStream = true;
                    break;
                }
            }
        }
        else
        {
            // without resolved destinations the result is streamed
            hasStream = true;
        }
        return hasStream;
    }

    /**
     * Unlike hasStreamDestination, null destinations give false here.
     */
    public boolean hasMailDestination()
    {
        boolean hasMail = false;
        if (destinations != null)
        {
            for (Destination destination : destinations)
            {
                if (destination.isMail())
                {
                    hasMail = true;
                    break;
                }
            }
        }
        return hasMail;
    }

    public List<Destination> getDestinations()
    {
        return destinations;
    }

    /**
     * Returns null, not an empty array, when there are no destinations or none of them is a
     * NamedDestination.
     */
    public String[] getNamedDestinations()
    {
        String[] namedDestinations = null;
        List<String> namedDestinationsList = null;

        if (this.destinations != null)
        {
            for (Destination destination : this.destinations)
            {
                if (destination instanceof NamedDestination)
                {
                    if (namedDestinationsList == null)
                    {
                        namedDestinationsList = new ArrayList<>();
                    }
                    namedDestinationsList.add(((NamedDestination) destination).getTargetName());
                }
            }

            if (namedDestinationsList != null)
            {
                namedDestinations = new String[namedDestinationsList.size()];
                namedDestinationsList.toArray(namedDestinations);
            }
        }
        return namedDestinations;
    }

    boolean isUnresolved()
    {
        return this.unresolved;
    }

    /**
     * A request id of the form "dm_template-allow-padding=yes|true" overrides the environment setting.
     */
    private static boolean resolveAllowPadding(AccountEnvironment accountEnvironment, String requestId)
    {
        boolean accountAllowPaddedFields = false;

        // "dm_template-allow-padding=Yes" lowercases to "yes" and gives true. "=no" gives false
        // whatever the environment says, since any value not starting with y or t is false. A
        // requestId without the prefix defers to the environment.
        if (requestId != null && requestId.startsWith("dm_template-allow-padding="))
        {
            String value = requestId.substring("dm_template-allow-padding=".length()).toLowerCase();
            if (value.startsWith("y") || value.startsWith("t"))
            {
                accountAllowPaddedFields = true;
            }
        }
        else
        {
            accountAllowPaddedFields = accountEnvironment.isAllowTemplatePaddedFields();
        }

        return accountAllowPaddedFields;
    }

    boolean isAllowTemplatePadding()
    {
        return this.allowTemplatePadding;
    }

    public String getMailSubject()
    {
        return mailSubject;
    }

    public String getMailBodyHtml()
    {
        return mailBodyHtml;
    }

    public String getMailBodyText()
    {
        return mailBodyText;
    }

    /**
     * Turns storeTo into Destination objects, or falls back to a single stream when storeTo is
     * empty. In the cloud it may also pick and open a custom mail gateway. It returns the first
     * error, and this.destinations is only assigned once every descriptor has produced a valid
     * destination.
     */
    private RenderError buildDestinations(AccountEnvironment accountEnvironment, boolean isCloud)
    {
        String[] destinationDesc = null;
        List<Destination> destinationsList = new ArrayList<>();
        Destination dest = null;
        int streamCount = 0;
        MailSender mailSender;
        String fromAddress = null;

        // account is dereferenced in the cloud branch with no null check, so an unknown account id
        // will fail there.
        Account account = WebServerContext.getAccount(accountEnvironment.getAccountId());

        if (!StringUtilities.isEmpty(storeTo))
        {
            // Example: a storeTo of "a;b" gives two descriptors, each passed to DestinationFactory
            // with the same from address and mail sender.
            destinationDesc = SEMICOLON_PATTERN.split(storeTo);
            // A storeTo of only semicolons splits to length 0, so no destination is built,
            // destinations stays null and no error is returned.
            if (destinationDesc.length > 0)
            {
                MailGatewayConfig mailGateway = null;
                // The default sender is kept unless a custom gateway initialises. Off the cloud it
                // is always used, with a null from address.
                mailSender = new DefaultMailSender();

                if (isCloud)
                {
                    // If there is custom mail gateway configured in accountEnvironment, use it.
                    if (!StringUtilities.isEmpty(account.getEmailFromAddress()))
                    {
                        fromAddress = account.getEmailFromAddress();
                    }

                    List<MailGatewayConfig> mailGateways = accountEnvironment.getMailGateways();
                    // A named gateway must match exactly by name and be enabled. A missing or
                    // disabled one is an error, with no fallback to a default gateway.
                    if (this.mailGatewayName != null)
                    {
                        // the user has specified the mail gateway so find it
                        Optional<MailGatewayConfig> mailGatewayOpt = mailGateways == null ? Optional.empty()
                                : mailGateways.stream()
                                .filter(gateway -> gateway.getName().equals(this.mailGatewayName))
                                .findFirst();
                        if (mailGatewayOpt.isPresent())
                        {
                            MailGatewayConfig gateway = mailGatewayOpt.get();
                            if (!gateway.isDisabled())
                            {
                                mailGateway = gateway;
                            }
                            else
                            {
                                return new RenderError(null, "Requested mail gateway \"" + mailGatewayName + "\" is disabled.",
                                                                        "1001", true, requestId);
                            }
                        }
                        else
                        {
                            return new RenderError(null, "Requested mail gateway \"" + mailGatewayName + "\" not found.",
                                                                    "1001", true, requestId);
                        }
                    }
                    else if (mailGateways != null)
                    {
                        // no gateway named, so use the first enabled default gateway
                        for (MailGatewayConfig gateway : mailGateways)
                        {
                            // Gateways are checked in list order, and the first one that is both
                            // default and enabled wins. When there is none, the default sender
                            // stays.
                            if (gateway.isDefault() && !gateway.isDisabled())
                            {
                                mailGateway = gateway;
                                break;
                            }
                        }
                    }

                    if (mailGateway != null)
                    {
                        try
                        {
                            // Shuts down any gateway left from an earlier validate call on this
                            // job before the field is replaced.
                            shutdownMailGateway();
                            customMailGateway =
                                    new MailGateway(mailGateway.getSettings(), mailPoolSize,
                                                    mailPoolWaitWarnMs, mailGateway.isTransportPoolEnabled());
                            // initialise throws MessagingException on failure. The catch turns
                            // this into error "5002" and adds the cause's message when there is
                            // one.
                            customMailGateway.initialise();
                            mailSender = new MailSenderAdapter(customMailGateway);
                        }
                        catch (MessagingException e)
                        {
                            // get the root cause of the messaging exception for the error message
                            String cause = e.getCause() == null ? "" : (" Error returned from Mail Gateway:" + e.getCause().getMessage());
                            String msg = "Unable to initialise custom mail gateway [" + mailGateway.getName() + "]." + cause;
                            logger.error(msg);
                            return new RenderError(null, msg, "5002", true, requestId);
                        }

                        // The gateway's own default from address overrides the account address
                        // when it has a value.
                        if (StringUtilities.hasValue(mailGateway.getSettings().getDefaultFromAddr()))
                        {
                            fromAddress = mailGateway.getSettings().getDefaultFromAddr();
                        }
                    }
                }

                // The first invalid descriptor returns its own error, and the list built so far is
                // discarded.
                for (String destDesc : destinationDesc)
                {
                    dest = DestinationFactory.create(this, destDesc, fromAddress,
                                                                        mailSender, accountEnvironment);
                    if (!dest.isValid())
                    {
                        return dest.getError();
                    }
                    else
                    {
                        if (dest.isStream())
                        {
                            streamCount++;
                        }
                        // Example: "stream;stream" brings the count to 2 on the second descriptor,
                        // so validation fails even though each descriptor is valid.
                        if (streamCount > 1)
                        {
                            return new RenderError(null,
                                            "At most one \"stream\" can be specific in the \"storeTo\" descriptor",
                                            "1001", true, requestId);
                        }
                    }
                    destinationsList.add(dest);
                }
                this.destinations = destinationsList;
            }
        }
        else
        {
            // With no storeTo the result is a single stream destination with no from address and
            // no mail sender.
            dest = DestinationFactory.create(this, "stream",
                                                                null, null, accountEnvironment);
            if (!dest.isValid())
            {
                return dest.getError();
            }
            destinationsList.add(dest);
            this.destinations = destinationsList;
        }
        return null;
    }

    /**
     * @return the mailNoZipAttachments
     */
    public boolean isMailNoZipAttachments()
    {
        return mailNoZipAttachments;
    }

    /**
     * @return the processTextStyles
     */
    public Boolean getProcessTextStyles()
    {
        return processTextStyles;
    }

    public String getMailGatewayName()
    {
        return this.mailGatewayName;
    }

    /**
     * Shuts down the custom mail gateway built for the destinations, closing its pooled
     * connections. Call once the deliveries are done.
     */
    public void shutdownMailGateway()
    {
        // Does nothing when no custom gateway was built. The field is not cleared afterwards, so a
        // second call calls shutdown on the same gateway again.
        if (customMailGateway != null)
        {
            customMailGateway.shutdown();
        }
    }

    public EInvoiceAttachment getEInvoiceAttachment()
    {
        return eInvoiceAttachment;
    }

    @Override
    public String toString()
    {
        // accessKey goes through maskData. Passwords, tags and the PDF options are not part of the
        // string.
        return "RenderInstruction ["
               + "accessKey=" + WebServerContext.maskData(accessKey) + ", "
               + "compressSingleFormat=" + compressSingleFormat + ", "
               + "devMode=" + devMode + ", "
               + "formatStr=" + outputFormat + ", "
               + "isSystemTemplate=" + isSystemTemplate + ", "
               + "mailBodyHtml=" + mailBodyHtml + ", "
               + "mailBodyText=" + mailBodyText + ", "
               + "mailNoZipAttachments=" + mailNoZipAttachments + ", "
               + "mailSubject=" + mailSubject + ", "
               + "outputName=" + outputName + ", "
               + "requestId=" + requestId + ", "
               + "storeToString=" + storeTo + ", "
               + "templateName=" + templateName + ", "
               + "processTextStyles=" + processTextStyles + ", "
               + "mailGatewayName=" + mailGatewayName + "]";
    }

    /**
     * Scans the given attachment data for a virus.
     *
     * @param content
     *            the data to scan
     * @return result of virus scan
     */
    private VirusScanResult scanForVirus(byte[] content)
            throws IOException
    {
        VirusScanResult threatResult = null;
        // Returns null without scanning when the property disables scanning or no scanner instance
        // exists.
        if (ServiceProperties.getBoolean(virusScanEnabledKey, true))
        {
            VirusScanner virusScanner = VirusScanner.getInstance();
            if (virusScanner != null)
            {
                // The bytes are written to a temp file because the engine scans a File. The
                // finally block deletes it even when storing or scanning throws.
                File attachment = FileUtilities.createTempFile("dmEInvoice", ".dmx");
                try
                {
                    FileUtilities.storeToFile(new ByteArrayInputStream(content), attachment);
                    threatResult = virusScanner.getEngine().scan(attachment);
                }
                finally
                {
                    FileUtilities.delete(attachment);
                }
            }
        }
        return threatResult;
    }
}
