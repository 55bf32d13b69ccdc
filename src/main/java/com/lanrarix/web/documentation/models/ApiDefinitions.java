package com.lanrarix.web.documentation.models;

/**
 * This holds definitions for the APIs that will be documented.
 */
public class ApiDefinitions {
    /**
     * Descriptions of the service endpoints.
     */
    public class Endpoints {
        public static final String RENDER_DESC = ("" +
                "The /render service is the document production \u2018work-horse\u2019, and it is " +
                "expected to be the main service that all applications will use.\n\n") +
                "See notes above for more details on key parameters.\n";

        /**
         * One plain paragraph with no line breaks; the double spaces after full stops collapse to
         * one space once Markdown is rendered to HTML, so they do not show in the output.
         */
        public static final String CONVERT_DESC = ("" +
                "The convert service allows files to be converted between formats.  " +
                "The process is a simple conversion with no concept of templates and data.  " +
                "It applies to spreadsheet, presentation and drawing types of document.");

        public static final String GET_SAMPLE_DATA_DESC = ("" +
                "The get sample data service allows sample data to be generated for a template " +
                "based on the current structures in the template.   The sample data can be created " +
                "in JSON or XML format which can then be fed back to the render service to generate " +
                "populated documents.\n\n") +
                "The service creates values like \u201cvalue1\u201d, \u201cvalue2\u201d for each field element.\n\n" +
                "If the template has an error in it, Lanrarix will generate a blank data set.\n\n";

        /**
         * A single paragraph describing what the structure response contains (fields, repeating
         * and conditional sections), so its wording should follow any change to that response.
         */
        public static final String GET_TEMPLATE_STRUCTURE_DESC = ("" +
                "Get Template Structure retrieves the structure of a template that has been uploaded.  " +
                "The structure returned describes fields, repeating and conditional sections etc.  " +
                "The primary purpose of this method is to allow automated processing based on what is " +
                "currently in a template (such as creating dynamic data forms etc).");

        /**
         * Success is described as an empty body plus status 200; keep this in line with
         * RESPONSE_200_DESC and with the status-code tables in both introductions, which also give
         * 200 as the only success code.
         */
        public static final String PING_DESC = ("" +
                "The ping service provides a direct check that the services are online and reachable.  " +
                "This is useful for diagnostics and for monitoring purposes.  The response is empty, " +
                "and the HTTP response code \u201c200\u201d is the success indicator.");

        /**
         * Shortest endpoint text; it has no trailing newline, unlike RENDER_DESC and
         * GET_SAMPLE_DATA_DESC, so it should not be followed directly by more Markdown without a
         * separator.
         */
        public static final String STATUS_DESC = ("" +
                "The Status service allows monitoring systems to determine the operational status of " +
                "the system, including whether it is ready to render documents.");
    }

    /**
     * Useful annotations.
     */
    public class Extensions {

        /**
         * The name of the property which holds x-codeSamples.
         */
        public static final String CODE_SAMPLES_KEY = "x-codeSamples";
    }

    /**
     * Introductory and render overview text for the API documents.
     */
    public class Introduction {
        /**
         * This is the introductory text.
         */
        public static final String CLOUD_INTRODUCTION = ("" +
                "# Introduction\n\n") +
                "## Overview\n\n" +
                "Lanrarix Cloud Service provides an easy way to generate dynamic documents from virtually any application.\n\n" +
                "This Cloud API documentation contains details of all available endpoints and allows live requests to the API to be executed.\n\n" +
                "### Related Reading\n\n" +
                "Read more about _[features of the Lanrarix Cloud](https://www.lanrarix.com/products/cloud/)_. \n\n" +
                "Download the full _[Cloud Documentation](https://resources.lanrarix.com/documentation/cloud/dws4)_. \n\n" +
                "## Key Concepts\n\n" +
                "### HTTP Methods\n\n" +
                "All requests to the Cloud API should be made using the HTTPS POST method.\n\n" +
                "### Content-Type\n\n" +
                "The content-type varies depending on the service being used.  All services accept multi-part/form-data.  The /render service is the most versatile and can also accept application/json, application/xml and application/x-www-form-urlencoded.\n\n" +
                "### Parameters\n\n" +
                "Requests must include the API access key in either the header or body parameters.  All other parameters should be body parameters.  The API does not use query string parameters.\n\n" +
                "### Character Encoding\n\n" +
                "All data passed to the Cloud API should be UTF-8 encoded. If data is passed containing special characters, it must be UTF-8 encoded, otherwise unexpected characters may appear in resulting documents.\n\n" +
                "### Fonts in Templates\n\n" +
                "Templates should only use fonts that are available on the Cloud Service. If fonts are used which are not installed, unexpected font substitutions may occur in PDF documents or inaccurate page references when using indexes or tables of content.\n\n" +
                "Please see _[DWS4 Font List](https://resources.lanrarix.com/content/faq/is-there-a-list-of-fonts-for-lanrarix-cloud-dws4)_ for a list of available fonts.\n\n" +
                "### Production vs Development Mode\n\n" +
                "Some API endpoints provide the option to operate in a forgiving manner (development mode) or in a very strict manner (production mode).\n\n" +
                "The intention is that, in development mode, requests to the endpoints will succeed even if errors are detected, helping users to locate the error and make the necessary adjustments.\n\n" +
                "In production mode, requests will fail with diagnostic information returned in the response to the calling application.\n\n\n" +
                "# The Service API\n\n" +
                "## Endpoint URLs and Processing Locations\n\n" +
                "When calling the API the Base URL determines the location that will process the request.\n\n" +
                "The available locations are:\n\n" +
                "| **Location** | **Base URL** |\n" +
                "| --- | --- |\n" +
                "| United States | https://<area>us1.dws4.lanrarix.com/api/ |\n" +
                "| Europe | https://<area>eu1.dws4.lanrarix.com/api/ |\n" +
                "| Australia | https://<area>au1.dws4.lanrarix.com/api/ |\n\n" +
                "Each processing location is independent of the others and each Cloud Account has access to all locations.\n\n" +
                "Each location has its own templates and all processing is confined to that location to support data-sovereignty and privacy requirements as well as optimizing performance.\n\n" +
                "For example, to upload a template to the Cloud Service in the US and then render it, these two API URLs would be used:\n\n" +
                "https://**us1**.dws4.lanrarix.com/api/**uploadTemplate**\n\n" +
                "https://**us1**.dws4.lanrarix.com/api/**render**\n\n" +
                "Since each Lanrarix location is independent of the others the templates must be stored in the same location as the location being used for rendering.\n\n" +
                "## Response Codes and Messages\n\n" +
                "For every request made to the Cloud API, the first action should be to check the response status code to determine whether " +
                "the call succeeded or failed. The choice can then be made whether to check for further information in the response body.\n\n" +
                "The API returns status codes as follows:\n\n" +
                "| **Status Code** | **Definition** |\n" +
                "| --- | --- |\n" +
                "| 200 | Successful operation |\n" +
                "| 400 | The request is not valid or indicates a not-ready status. |\n" +
                "| 500 | A server error has occurred |\n" +
                "| 404 | Invalid URL (not found) |\n" +
                "| 429 | Too many requests |\n\n" +
                "Other 4\\*\\* and 5\\*\\* response codes may also occur. Applications should always confirm that they received a 200 response before assuming success and processing the result.\n\n" +
                "The Cloud Service also returns information about the result in JSON or XML as follows:\n\n" +
                "| **Field** | **Value** |\n" +
                "| --- | --- |\n" +
                "| Succeeded | &quot;true&quot; or &quot;false&quot;. |\n" +
                "| shortMsg | A short message about the result. In the case of an error this will be a short error message. It may be blank in the case of a successful operation. |\n" +
                "| longMsg | A more descriptive message about the result. In the case of an error this will be a long error message. It may be blank. |\n\n" +
                "Each service may also return additional information in the response information, as indicated in the sections to follow.\n\n" +
                "In the case of some errors, the response body will NOT include the data structure containing &quot;succeeded&quot;, &quot;shortMsg&quot; etc. " +
                "This is because some errors indicate the call failed to even reach the Cloud Service. For example, a status code 404 indicates a bad URL " +
                "in which case the status code alone is enough to indicate the nature of the problem.\n\n\n" +
                "## Troubleshooting\n\n" +
                "There are many resources available on the [Lanrarix Resources website](https://resources.lanrarix.com) including FAQs, examples and tutorials that may help with troubleshooting problems.\n";


        /**
         * This is the introductory text.
         */
        public static final String TORNADO_INTRODUCTION = ("" +
                "# Introduction\n\n") +
                "## Overview\n\n" +
                "Tornado provides an easy way to generate dynamic documents from virtually any application.\n\n" +
                "This API documentation contains details of all available endpoints and allows live requests to the API to be executed.\n\n" +
                "### Related Reading\n\n" +
                "Download the latest [<i>Tornado software</i>](https://resources.lanrarix.com/software-downloads/tornado/latest).\n\n" +
                "Read more about [<i>downloading and installing Tornado</i>](https://resources.lanrarix.com/documentation/tornado/installation-guide/latest).\n\n" +
                "## Key Concepts\n\n" +
                "### HTTP Methods\n\n" +
                "During the initial setup and free trial, without SSL configured, API requests may use the HTTP GET or POST methods. For production use, users are encouraged to configure SSL, after which all API communication should transition exclusively to the HTTPS GET or POST methods.\n\n" +
                "### Content-Type\n\n" +
                "The content-type varies depending on the service being used.  All services accept multi-part/form-data.  The /render service is the most versatile and can also accept application/json, application/xml and application/x-www-form-urlencoded.\n\n" +
                "### Parameters\n\n" +
                "All parameters should be body parameters. The API does not use query string parameters.\n\n" +
                "If an API access key is specified in the Tornado configuration, all requests must include the access key in either the header or body parameters.\n\n" +
                "### Character Encoding\n\n" +
                "All data passed to the API should be UTF-8 encoded. If data is passed containing special characters, it must be UTF-8 encoded, otherwise unexpected characters may appear in resulting documents.\n\n" +
                "### Fonts in Templates\n\n" +
                "Templates should only use fonts that are available on the server running Tornado. If fonts are used which are not installed, unexpected font substitutions may occur in PDF documents or inaccurate page references when using indexes or tables of content.\n\n" +
                "### Production vs Development Mode\n\n" +
                "Some API endpoints provide the option to operate in a forgiving manner (development mode) or in a very strict manner (production mode).\n\n" +
                "The intention is that, in development mode, requests to the endpoints will succeed even if errors are detected, helping users to locate the error and make the necessary adjustments.\n\n" +
                "In production mode, requests will fail with diagnostic information returned in the response to the calling application.\n\n\n" +
                "# The Service API\n\n" +
                "## Endpoint URLs\n\n" +
                "When calling the API, the URL will depend on how and where Tornado is hosted.\n\n" +
                "An example /render URL is visible in the Tornado web console on the Status tab.\n\n" +
                "Example: [http://localhost:8080/api/render](http://localhost:8080/api/render)\n\n" +
                "## Response Codes and Messages\n\n" +
                "For every request made to the API, the first action should be to check the response status code to determine whether " +
                "the call succeeded or failed. The choice can then be made whether to check for further information in the response body.\n\n" +
                "The API returns status codes as follows:\n\n" +
                "| **Status Code** | **Definition** |\n" +
                "| --- | --- |\n" +
                "| 200 | Successful operation |\n" +
                "| 400 | The request is not valid or indicates a not-ready status. |\n" +
                "| 500 | A server error has occurred |\n" +
                "| 404 | Invalid URL (not found) |\n" +
                "| 429 | Too many requests |\n\n" +
                "Other 4\\*\\* and 5\\*\\* response codes may also occur. Applications should always confirm that they received a 200 response before assuming success and processing the result.\n\n" +
                "Tornado also returns information about the result in JSON or XML as follows:\n\n" +
                "| **Field** | **Value** |\n" +
                "| --- | --- |\n" +
                "| Succeeded | &quot;true&quot; or &quot;false&quot;. |\n" +
                "| shortMsg | A short message about the result. In the case of an error this will be a short error message. It may be blank in the case of a successful operation. |\n" +
                "| longMsg | A more descriptive message about the result. In the case of an error this will be a long error message. It may be blank. |\n\n" +
                "Each service may also return additional information in the response information, as indicated in the sections to follow.\n\n" +
                "In the case of some errors, the response body will NOT include the data structure containing &quot;succeeded&quot;, &quot;shortMsg&quot; etc. " +
                "This is because some errors indicate the call failed to even reach Tornado. For example, a status code 404 indicates a bad URL " +
                "in which case the status code alone is enough to indicate the nature of the problem.\n\n\n" +
                "## Troubleshooting\n\n" +
                "There are many resources available on the [Lanrarix Resources website](https://resources.lanrarix.com) including FAQs, examples and tutorials that may help with troubleshooting problems.\n";

        public static final String STORE_TO = "" +
                "# Key Render Parameters\n" +
                "## Sending Data\n\n" +
                "The \u201cdata\u201d parameter should contain the data, that will be merged with the template, in JSON or XML format.\n\n" +
                "## Sending Data as Parameters\n\n" +
                "By default, only the parameters listed below should be included when calling the /render service. This is known as \u201cstrict\u201d mode and sending unknown parameters to the service will result in an error.\n\n" +
                "The parameter \"strictParams\" can be set to \"false\" to disable this behavior.\n\n" +
                "In this case unknown parameters will be treated as data and will be merged with the template.\n\n" +
                "## Output Format\n\n" +
                "The format of the generated document will be determined by:\n\n" +
                "\u2022\tThe parameter \"outputName\" and the file extension used in the file name. Eg \u201cresume.pdf\u201d will result in a PDF file being generated.\n\n" +
                "\u2022\tThe parameter \"outputFormat\".\n\n" +
                "\"outputFormat\" overrides any format implied by \"outputName\".\n\n" +
                "## Dev/Prod Mode\n\n" +
                "The /render service works in production mode by default.  Any errors that occur during the document generation process are considered fatal and the call will fail.\n\n" +
                "This may be overridden by setting the \u201cdevMode\u201d parameter to \u201ctrue\u201d.  In this case the service will do its best to generate a document and where possible errors will be highlighted in the generated document.\n\n" +
                "## Sending Images\n\n" +
                "Inserting an image in to a document requires two things:\n\n" +
                "\u2022\tThe template requires a \u201cplaceholder image\u201d, that controls where the image will appear.\n\n" +
                "\u2022\tThe data determines what image is to appear.\n\n" +
                "Please refer to the [sending image data FAQ](https://resources.lanrarix.com/content/faq/how-to-send-image-data-or-retrieve-images-from-a-file-or-url) for more information.\n\n" +
                "## Document Delivery\n\n" +
                "The \u201cstoreTo\u201d parameter controls how the generated document will be delivered.\n\n" +
                "The default behavior is \u201cstream\u201d.  In this case the document will be streamed back to the calling application.\n\n" +
                "The calling application can read the returned binary or base64 encoded stream to obtain the document.\n\n" +
                "The service can deliver the generated document to several destinations at once, and optionally send different formats for delivery to each destination. As a simple example:\n\n" +
                "stream:pdf;mailto:bob@example.com,docx\n\n" +
                "This indicates a PDF document will be streamed back to the caller, and a DOCX document will be emailed.\n";


        /**
         * The same sections as STORE_TO, in the same order, but with curly quotes around every
         * parameter name and a delivery example that uses a "file:" destination with a server path
         * instead of mailto. This matches TORNADO_RENDER_STORE_TO_DESC, which lists file among the
         * valid options where RENDER_STORE_TO_DESC lists s3.
         */
        public static final String STORE_TO_TORNADO = "" +
                "# Key Render Parameters\n" +
                "## Sending Data\n\n" +
                "The \u201cdata\u201d parameter should contain the data, that will be merged with the template, in JSON or XML format.\n\n" +
                "## Sending Data as Parameters\n\n" +
                "By default, only the parameters listed below should be included when calling the /render service. This is known as \u201cstrict\u201d mode and sending unknown parameters to the service will result in an error.\n\n" +
                "The parameter \u201cstrictParams\u201d can be set to \u201cfalse\u201d to disable this behavior.\n\n" +
                "In this case unknown parameters will be treated as data and will be merged with the template.\n\n" +
                "## Output Format\n\n" +
                "The format of the generated document will be determined by:\n\n" +
                "\u2022\tThe parameter \u201coutputName\u201d and the file extension used in the file name. Eg: \u201cresume.pdf\u201d will result in a PDF file being generated.\n\n" +
                "\u2022\tThe parameter \u201coutputFormat\u201d.\n\n" +
                "Note: the parameter \u201coutputFormat\u201d will override any format implied by \u201coutputName\u201d.\n\n" +
                "## Dev/Prod Mode\n\n" +
                "The /render service works in production mode by default.  Any errors that occur during the document generation process are considered fatal and the call will fail.\n\n" +
                "This may be overridden by setting the \u201cdevMode\u201d parameter to \u201ctrue\u201d.  In this case the service will do its best to generate a document and where possible errors will be highlighted in the generated document.\n\n" +
                "## Sending Images\n\n" +
                "Inserting an image in to a document requires two things:\n\n" +
                "\u2022\tThe template requires a \u201cplaceholder image\u201d, that controls where the image will appear.\n\n" +
                "\u2022\tThe data determines what image is to appear.\n\n" +
                "Please refer to the [sending image data FAQ](https://resources.lanrarix.com/content/faq/how-to-send-image-data-or-retrieve-images-from-a-file-or-url) for more information.\n\n" +
                "## Document Delivery\n\n" +
                "The \u201cstoreTo\u201d parameter controls how the generated document will be delivered.\n\n" +
                "The default behavior is \u201cstream\u201d. In this case the document will be returned in the HTTP Response to the calling application.\n\n" +
                "The calling application should read the returned binary or base64 encoded stream to obtain the document.\n\n" +
                "The service can deliver the generated document to several destinations at once, and optionally send different formats for delivery to each destination. As a simple example:\n\n" +
                "stream:pdf;file:/documents/letter.pdf\n\n" +
                "This indicates a PDF document should be streamed back to the caller, and a fail called letter.pdf will also be saved to the server in the /documents folder (the folder must already exist).\n";
    }

    /**
     * These are the responses that are likely to come back from the service
     * endpoints.
     */
    public class Responses {
        /**
         * Short per-status summaries. They cover 200, 400, 404, 415 and 500, whereas the tables in
         * both introductions list 429 and leave out 415, so the two sets are not interchangeable.
         */
        public static final String RESPONSE_200_DESC = "Request succeeded";

        /**
         * This is shorter than the introduction tables' 400 entry, which also says a 400 can mean
         * a not-ready status.
         */
        public static final String RESPONSE_400_DESC = "Bad Request.";

        /**
         * A 404 means the request never reached a handler, which the introductions give as the
         * case where no succeeded/shortMsg body comes back.
         */
        public static final String RESPONSE_404_DESC = "Check the url.";

        /**
         * Standard HTTP 415 Unsupported Media Type. It ties to the Content-Type paragraph of the
         * introductions, which says every service accepts multipart form data and only /render
         * also takes JSON, XML and URL-encoded forms.
         */
        public static final String RESPONSE_415_DESC = "The content type is unsupported.";

        /**
         * The longest summary; it is plain text with no Markdown, like the other response
         * descriptions.
         */
        public static final String RESPONSE_500_DESC = "An unexpected error has occurred. The error has been logged and is being investigated.";
    }

    /**
     * These are common HTTP response headers.
     */
    public class ResponseHeaders {
        /**
         * Header descriptions follow a FIELD_HEADER_..._DESC naming pattern in which the middle
         * part spells the header name. The Retry-After text below shows that pattern, naming its
         * header X-Lanrarix-Queue-Delay-Seconds.
         */
        public static final String FIELD_HEADER_X_LANRARIX_SVR_DESC =
                "An identifier for this service, eg \u201cdws4\u201d or \u201ctornado\u201d.";
        /**
         * Echoes the caller's value; it pairs with RENDER_REQUEST_ID_DESC, which describes the
         * request side of the same identifier.
         */
        public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID_DESC =
                "Returned if the original request provided a requestId.";
        /**
         * Counts pages rather than documents, so with several templates or formats it describes
         * the whole render, not each file.
         */
        public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED_DESC =
                "The number of pages rendered";
        /**
         * Intended to be read together with RENDER_DEV_MODE_DESC: in dev mode a document is still
         * produced, so this header is the way to tell that it contains highlighted errors.
         */
        public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED_DESC =
                "Whether or not errors were detected in the document rendering.  " +
                        "This is useful in \u201cdev mode\u201d to be able to quickly determine " +
                        "whether the document created is known to have errors.";
        /**
         * A zip can arise in several ways described by the parameter texts: several templates
         * (RENDER_TEMPLATE_NAME_DESC), several output formats (RENDER_OUTPUT_FORMAT_DESC) or
         * compressSingleFormat (RENDER_COMPRESS_SINGLE_FORMAT_DESC).
         */
        public static final String FIELD_HEADER_X_LANRARIX_ZIP_CREATED_DESC =
                "Set to true if the result being returned is a zip file.";
        /**
         * A byte count of the output. It sits beside the page count above, but the two measure
         * different things.
         */
        public static final String FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT_DESC =
                "Number of bytes output.";
        /**
         * Rejection is tied to the queue being at capacity; the following three headers describe
         * how full the queue is and how long to wait before retrying.
         */
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_REJECTED_DESC =
                "Set to true if queue rejection has occurred (because queue is at capacity)";
        /**
         * The '%' is literal text; it is not a format specifier unless the string is later passed
         * through a formatter such as String.format.
         */
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_AVAILABLE_PERCENT_DESC =
                "Estimated % of queue available.";
        /**
         * The value is a number of seconds, the same unit the Retry-After text below states.
         */
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS_DESC =
                "A suggested back off time in seconds.";
        /**
         * This refers to the queue-delay header by name. Keep the header name in this text in step
         * with FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS_DESC.
         */
        public static final String FIELD_HEADER_RETRY_AFTER_DESC =
                "A suggested back off time in seconds. Identical to header:X-Lanrarix-Queue-Delay-Seconds";
    }

    /**
     * These are common parameters that are likely to be supported across the
     * service endpoints.
     */
    public class Parameters {
        /**
         * Both introductions say the key may be sent as a header or as a body parameter; this text
         * covers only its purpose, not where it goes.
         */
        public static final String ACCESS_KEY_DESC =
                "The access key identifies and authenticates the client, ensuring only authorized clients can access the API.";

        public static final String ACCESS_KEY_EXAMPLE = "XXXXXXXXXXXX";

        /**
         * Template examples are absolute paths in the templates area; this one sits under a
         * samples folder, while PERSONAL_TEMPLATE_EXAMPLE shows a user folder.
         */
        public static final String WELCOME_TEMPLATE_EXAMPLE =
                "/samples/WelcomeTemplate.docx";

        /**
         * A user-folder path with a .docx extension, matching the form of
         * WELCOME_TEMPLATE_EXAMPLE.
         */
        public static final String PERSONAL_TEMPLATE_EXAMPLE =
                "/MyFolder/MyTemplate.docx";

        /**
         * Image paths take the same rooted form as template paths, ending in the image file name.
         */
        public static final String IMAGE_EXAMPLE =
                "/MyImageFolder/MyImage.png";

        /**
         * Worked example for RENDER_OUTPUT_NAME_DESC: with no outputFormat given, the ".pdf"
         * extension of "output.pdf" selects PDF output.
         */
        public static final String OUTPUT_EXAMPLE =
                "output.pdf";

        /**
         * Worked example of the rule: templateName "a.docx;b.docx" with outputName "x.pdf" yields
         * one combined PDF, while the same two templates with any non-PDF output, or with several
         * output names, yield a ZIP holding one document per template.
         */
        public static final String RENDER_TEMPLATE_NAME_DESC = ("" +
                "The name of the template to use.  The template must have been " +
                "previously loaded to the templates area.\n\n") +
                "Multiple templates can be specified using the ; character to " +
                "separate the templates.  With multiple template names, a single " +
                "outputName for PDF output results in a single combined PDF.  In " +
                "all other cases, a ZIP file will be returned containing each rendered document.";

        /**
         * Worked example: outputName "resume1" with outputFormat "PDF;DOCX" implies a zip, so the
         * result is named resume1.zip and holds resume1.pdf and resume1.docx, following the naming
         * rules in RENDER_OUTPUT_FORMAT_DESC.
         */
        public static final String RENDER_OUTPUT_NAME_DESC = ("" +
                "The name to give the rendered document.  If no format is " +
                "specified (see outputFormat), the format of the resulting " +
                "document is derived from the extension of this name.  For " +
                "example, \"resume1.pdf\" implies a PDF format document.  " +
                "  The name may be supplied without an extension (eg \"resume1\") " +
                "and the outputFormat parameter will specify the format(s) to return.\n\n") +
                "If multiple template names are specified, multiple (matching) " +
                "output names can be specified to create a zip of named outputs.";

        /**
         * Worked example: outputName "report" with the single format PDF and this flag set yields
         * report.zip containing report.pdf. With "PDF;DOCX" the flag is ignored, because several
         * formats already produce a zip. The list of positive values is the only place here that
         * says matching is case-insensitive.
         */
        public static final String RENDER_COMPRESS_SINGLE_FORMAT_DESC = ("" +
                "Optionally choose to zip the result when a single output " +
                "document is produced.  The zip archive will contain a document " +
                "in the specified format with a name based on outputName + " +
                "outputFormat.  The resulting zip file name will be the " +
                "outputName with the .zip extension appended as required.  This " +
                "option is ignored if more than one outputFormat is specified.  " +
                "Positive values are \"y\", \"yes\" and \"true\" (case-insensitive). " +
                "Default = false.");

        /**
         * Lists stream, mailto and s3 as destinations; TORNADO_RENDER_STORE_TO_DESC has the same
         * wording but lists file instead of s3, so shared edits must go into both.
         */
        public static final String RENDER_STORE_TO_DESC = ("" +
                "Specify where to send the resulting document.  If no " +
                "specification is given, \"stream\" is assumed and the result " +
                "will be streamed back to the requester, otherwise the \u2018;\u2019 " +
                "semi-colon delimited list of destinations will receive the " +
                "result.\n\n") +
                "Valid options are stream, mailto, s3.  Default = stream.";

        /**
         * Differs from RENDER_STORE_TO_DESC only in its final sentence of valid options, which
         * matches the "file:" delivery example in STORE_TO_TORNADO.
         */
        public static final String TORNADO_RENDER_STORE_TO_DESC = ("" +
                "Specify where to send the resulting document.  If no " +
                "specification is given, \"stream\" is assumed and the result " +
                "will be streamed back to the requester, otherwise the \u2018;\u2019 " +
                "semi-colon delimited list of destinations will receive the " +
                "result.\n\n") +
                "Valid options are stream, mailto, file.  Default = stream.";

        /**
         * Splits on ';' like storeTo. A value such as "PDF;DOCX" gives two formats and therefore a
         * zip; a single value such as "PDF" gives one document unless compressSingleFormat is set.
         */
        public static final String RENDER_OUTPUT_FORMAT_DESC = ("" +
                "The format(s) of the rendered document.  This can be a single " +
                "format, or a \u2018;\u2019 semi-colon delimited list.  Multiple formats imply " +
                "a zip file and outputName will have .zip appended as " +
                "required.  Files inside zip will be named using outputName " +
                "and will have the format-specific extension appended as " +
                "required.  Valid options are PDF, DOCX, ODT, TXT.");

        /**
         * Uses the same "y", "yes", "true" positive values as the compress, styles and
         * stream-result texts; keep the accepted values identical across these descriptions.
         * Production mode, the default, means failure with no document; dev mode means a
         * best-effort document with highlighted problems.
         */
        public static final String RENDER_DEV_MODE_DESC = ("" +
                "The render service can be used in development or production " +
                "modes respectively.  If set to \"y\", \"yes\" or \"true\" this " +
                "operation will work in \"dev\" mode, meaning that if something " +
                "is incorrect in the template, data or instructions, Lanrarix " +
                "will do its best to produce a document.  Such a document may " +
                "contain errors such as missing images and data, and wherever " +
                "possible, Lanrarix will highlight problems to indicate the " +
                "failure.\n\n") +
                "In production mode, errors in document rendering will result " +
                "in a failure result only, and no document will be produced.   " +
                "The production mode is to ensure that a bad document is never " +
                "produced/delivered to a recipient.   The default mode is " +
                "production (that is, devMode is off).  Default = false.";

        /**
         * Says the type of data sent (XML or JSON) sets the response format. The text ends in
         * "\n\n" with nothing after it, so it ends on a paragraph break.
         */
        public static final String RENDER_DATA_DESC = ("" +
                "The Data that will populate the document.  This may be either " +
                "XML or JSON format.  The type of data given determines the " +
                "format of the response.\n\n");

        /**
         * The value is echoed back. See FIELD_HEADER_X_LANRARIX_REQUEST_ID_DESC.
         */
        public static final String RENDER_REQUEST_ID_DESC = ("" +
                "Any string to identify this job.  This string will be returned " +
                "in responses.");

        /**
         * One of three mail texts that apply only when storeTo includes a mailto destination;
         * RENDER_MAIL_BODY_HTML_DESC and RENDER_MAIL_BODY_TEXT_DESC set the body.
         */
        public static final String RENDER_MAIL_SUBJECT_DESC = ("" +
                "If sending email, this will be used as the subject line of the " +
                "email.");

        /**
         * The HTML body variant; it is described separately from the plain-text body below, and
         * neither text says which one wins if both are given.
         */
        public static final String RENDER_MAIL_BODY_HTML_DESC = ("" +
                "If sending email, this will be used as the body of the email " +
                "and will be sent as html format.");

        /**
         * The plain-text body variant, paired with RENDER_MAIL_BODY_HTML_DESC above.
         */
        public static final String RENDER_MAIL_BODY_TEXT_DESC = ("" +
                "If sending email, this will be used as the body of the email " +
                "and will be sent as text.");

        /**
         * Applies only when several formats are mailed. For example, with outputFormat "PDF;DOCX"
         * and this set to true, two attachments are sent instead of one zip.
         */
        public static final String RENDER_MAIL_NO_ZIP_ATTACHMENTS_DESC = ("" +
                "If this is set to true, any email attachments will be attached " +
                "as individual files rather than as a single zip (when multiple formats are being used).  Default = false.");

        /**
         * The 150-character limit exists only in this text; nothing here enforces it.
         */
        public static final String RENDER_SOURCE_ID_DESC = ("" +
                "Any ID to associate with this render.  This could be a device " +
                "id, a project code or any meaningful piece of data to associate " +
                "with this render.  This value can be reported later with " +
                "associated monthly counts.  Limited to 150 characters.");

        public static final String RENDER_STYLES_IN_TEXT_DESC = ("" +
                "If set to \"y\",\"yes\" or \"true\", tje data will be parsed looking for " +
                "html-like mark-up.   The following mark-up is supported:\n\n") +
                "-\tBold eg \"this is \\<b\\>bold\\</b\\>\".\n\n" +
                "-\tItalics eg \"this is \\<i\\>italics\\</i\\>\".\n\n" +
                "-\tUnderline eg \"this is \\<u\\>underline\\</u\\>\".\n\n" +
                "-\tCell Colouring  e.g. \"\\<bgcolor=\"#ff0000\"/\\>\".\n\n" +
                "The bgcolor mark-up must be at the beginning of the data of the " +
                "first template field inside a table-cell to take effect.";

        /**
         * Applies to PDF and DOC outputs and is cancelled for PDF by pdfArchiveMode.
         * RENDER_PDF_ARCHIVEMODE_DESC and RENDER_PDF_VERSION_DESC state the same restriction from
         * their side.
         */
        public static final String RENDER_PASSWORD_PROTECT_DESC = ("" +
                "If specified, this parameter will set the password for PDF and " +
                "DOC files created by the render.  The password is used when " +
                "opening the document.  Use with care as setting the password " +
                "means the recipient must know the password to read the document.  " +
                "Note: pdfArchiveMode will disable any password setting for PDF documents.");

        /**
         * The five watermark texts work as a group: only this one switches the watermark on, and
         * the colour, font size, font name and rotation texts below all begin with "If a watermark
         * is specified".
         */
        public static final String RENDER_PDF_WATERMARK_DESC =
                "If specified, PDF documents will have the specified text added as a watermark across the document.";

        /**
         * The colour must be given in hex form; the example "#FF0000" is red.
         */
        public static final String RENDER_PDF_WATERMARK_COLOR_DESC = ("" +
                "If a watermark is specified, this font color will be used. Must be a valid hexadecimal color, eg \"#FF0000\" for red.");

        /**
         * No unit or range is given for the size, unlike rotation below.
         */
        public static final String RENDER_PDF_WATERMARK_FONT_SIZE_DESC = ("" +
                "If a watermark is specified, this font size will be used.");

        /**
         * Describes a fallback to a default font instead of a failure when the named font is
         * missing on the server.
         */
        public static final String RENDER_PDF_WATERMARK_FONT_NAME_DESC = ("" +
                "If a watermark is specified, this font will be used. If the font doesnt exist on the server then the default watermark font will be used.");

        /**
         * Accepted range is 0 to 360 degrees, as the text states; nothing here checks it.
         */
        public static final String RENDER_PDF_WATERMARK_ROTATION_DESC = ("" +
                "If a watermark is specified, this rotation angle will be used. This must be a value between 0 and 360.");

        /**
         * Marked deprecated in favour of the version setting described in RENDER_PDF_VERSION_DESC.
         * Both say archive output turns off password protection and external hyperlinks.
         */
        public static final String RENDER_PDF_ARCHIVEMODE_DESC = ("" +
                "Create pdf documents in PDF-A mode for long term storage.  " +
                "Note this setting disables certain PDF features such as password " +
                "protection and external hyperlinks.  Default = false.  Deprecated - use setPdfVersion().");

        /**
         * The archive versions listed (A-1b, A-2b, A-3b) are the ones that carry the password and
         * hyperlink restrictions; the default is the system's normal PDF level.
         */
        public static final String RENDER_PDF_VERSION_DESC = ("" +
                "Create pdf documents in a specified version.  Archive versions available are A-1b, A-2b, A-3b " +
                "features such as password protection and external hyperlinks are disabled by archivemode versions.  " +
                "Default = system normal level (eg PDF 1.6).");

        /**
         * Within this text, each line that starts with "- " after a single "\n" becomes one
         * Markdown list item under "Items to check include:". Moving the '+' operators from line
         * ends to line starts changes nothing in the value. The list tells template authors what
         * to check, because with the flag set a document is produced even when these problems
         * exist.
         */
        public static final String RENDER_PDF_UNIVERSAL_ACCESSIBILITY_DESC = ("" +
                "Create pdf documents with universal accessibility settings.  " +
                "Default = false.\nNote that when set to true, a document will be generated even if "
                + "there are accessibility problems within the template. "
                + "Items to check include:\n"
                + "- The document title is set.\n"
                + "- The document language is set, or all styles in use have the language property set.\n"
                + "- All images, graphics, OLE objects have an alternate (alt) "
                + "text or a title.\n"
                + "- Tables do not contain split or merged cells.\n"
                + "- Only integrated numbering is used, no manual numbering. For "
                + "example, do not type \"1.\", \"2.\", \"3.\" at the beginning of paragraphs.\n"
                + "- Hyperlink texts without the underlying hyperlinks.\n"
                + "- The contrast between text and the background meets the WCAG "
                + "specification.\n"
                + "- No blinking text.\n"
                + "- No footnotes or endnotes.\n"
                + "- Headings must increase sequentially with no skips, for example, "
                + "there cannot be a Heading 1, Heading 3, and no Heading 2.\n"
                + "- Text does not convey additional meaning with (direct) formatting.");
        /**
         * Tagging adds structure for reading tools; it relies on the alt text also listed in the
         * accessibility checks of RENDER_PDF_UNIVERSAL_ACCESSIBILITY_DESC.
         */
        public static final String RENDER_PDF_TAGGED_DESC = ("" +
                "If specified, the PDF documents will have extra information inserted " +
                "to assist with low-vision readability tools.  The alt-text for images " +
                "in particular becomes \u201creadable\u201d.  Default = false."
        );
        /**
         * Only blank pages caused by odd/even breaks are covered. Per the text, false keeps them
         * in the PDF and the default is false.
         */
        public static final String RENDER_PDF_SKIP_EMPTY_PAGES_DESC = ("" +
                "If false, blank pages due to odd/even breaks will be included in the PDF." +
                "  Default = false.");
        /**
         * Leaves form controls editable in the result; "where possible" means some controls may
         * still come out flat.
         */
        public static final String RENDER_PDF_CREATE_FORM_DESC = ("" +
                "If true, form controls will be be modifiable in the result pdf (where possible)." +
                "  Default = false.");

        /**
         * Worked example: with strictParams false, a request carrying parameter x=1 and data
         * containing x=2 renders with x=1, because loose parameters take precedence. With the
         * default true, the same unknown x makes the request fail.
         */
        public static final String RENDER_STRICT_PARAMS_DESC = ("" +
                "If false, unknown parameters in the request are allowed and will be added to the " +
                "data available to the template (taking precedence over matching values passed via the " +
                "data parameter).  If true, the render service will return an error if a parameter is " +
                "specified that is not expected.  Default = true."
        );

        /**
         * Tags are ';'-separated like templateName, outputFormat and storeTo, so "a;b" records two
         * tags that can later be queried through getRenderTags.
         */
        public static final String RENDER_TAGS_DESC = ("" +
                "A semi-colon delimited list of tags to record against this render.  The tags can " +
                "be later queried (using the getRenderTags end point) to retrieve stats such " +
                "as page-counts and document-counts related to the tags."
        );

        /**
         * Applies only when the result is streamed, either explicitly or because storeTo was left
         * to its stream default. The document is then base64-encoded into the "resultFile" key of
         * the JSON or XML response.
         */
        public static final String RENDER_STREAM_RESULT_IN_RESPONSE_DESC = ("" +
                "If set to \"y\", \"yes\" or \"true\", the streamed result will be base64 encoded and included in the JSON or XML response " +
                "under the key \u201cresultFile\u201d.  Note this only applies if the request includes (or implies) a \u201cstream\u201d result (see the " +
                "storeTo parameter above).  Default = false."
        );

        /**
         * The three restriction texts below (printing, editing and copy) say they require this
         * password to be set.
         */
        public static final String RENDER_PDF_RESTRICT_PASSWORD_DESC = ("" +
                "Set the password for further security restrictions.  Setting this also enables the further restrictions."
        );

        /**
         * The inner parentheses around the last three lines do not change the value. The levels
         * run 0 (no printing) to 2 (full quality), and the default of 2 means no printing
         * restriction unless a lower value is given.
         */
        public static final String RENDER_PDF_RESTRICT_PRINTING_DESC = ("" +
                "Restrict printing of the created PDF:\n" +
                "\n" +
                "-\t0 = cannot be printed.\n\n" +
                ("-\t1 = print only low resolution.\n\n" +
                        "-\t2 = print in full quality.\n\n" +
                        "Requires that \u201cpdfRestrictPassword\u201d has been set.  Default = 2.")
        );

        /**
         * Levels 0 to 4 build up, with 4 allowing everything from 1 to 3 but blocking page
         * extraction. The default of 4 is therefore the least restrictive level.
         */
        public static final String RENDER_PDF_RESTRICT_EDITING_DESC = ("" +
                "Restrict editing of the created PDF:\n\n" +
                ("-\t0 = no edits allowed.\n\n") +
                ("-\t1 = pages can be inserted and rotated.\n\n") +
                ("-\t2 = form fields can be filled in.\n\n") +
                ("-\t3 = form fields can be filled and comments can be added.\n\n") +
                ("-\t4 = above 1-3 enabled, but page extraction disabled.\n\n") +
                ("Requires that \u201cpdfRestrictPassword\u201d has been set.  Default = 4.")
        );

        /**
         * Only "true" or "y" are named as disabling values, a shorter list than the
         * "y"/"yes"/"true" set in the other flag texts.
         */
        public static final String RENDER_PDF_RESTRICT_COPY_DESC = ("" +
                "Set whether copy of PDF content is disabled.\n\n" +
                ("\u201ctrue\u201d or \u201cy\u201d disables the copy.\n\n") +
                ("Requires that \u201cpdfRestrictPassword\u201d has been set.")
        );

        /**
         * Needs both the restrict password and pdfRestrictCopy set, making it the only restriction
         * text here with two prerequisites.
         */
        public static final String RENDER_PDF_RESTRICT_ALLOW_ACCESSIBILITY_DESC = ("" +
                "Set whether content can be extracted by accessibility applications.\n\n" +
                ("\u201ctrue\u201d or \u201cy\u201d disables the accessibility access.\n\n") +
                ("Requires that \u201cpdfRestrictPassword\u201d has been set and also pdfRestrictCopy must be set.")
        );

        /**
         * Accepts three kinds of value: a number from 1 to 100 as a quality percentage,
         * "lossless", or "default"/blank for the system default of about 90. For example, "10"
         * gives low quality and small images.
         */
        public static final String RENDER_PDF_IMAGE_COMPRESSION_DESC = ("" +
                "Set the pdf output image compression quality from a string value.  Any of:\n" +
                "\n" +
                "-\t1 to 100 = image quality as a percentage.  10 is low, 90 default, 100 often increases PDF size.\n\n" +
                "- \"lossless\" = don't apply image compression. Note: enabling this may drastically increase PDF size.\n\n" +
                "-\t\"default\" (or blank) = apply system default (normally 90%).");

        /**
         * Only the listed DPI values (75, 150, 300, 600, 1200) are named, plus "disabled" to leave
         * resolution unchanged and "default" or blank for the usual 300.
         */
        public static final String RENDER_PDF_IMAGE_RESOLUTION_DESC = ("" +
                "Set the pdf output image resolution to the given DPI setting:\n" +
                "\n" +
                "-\t75, 150, 300, 600,1200 = resolution DPI.\n\n" +
                "- \"disabled\" = don't change the image resolution.\n\n" +
                "-\t\"default\" (or blank) = apply system default (normally 300).\n\n" +
                "Note: adjusting this setting may greatly increase the size of the output PDF, depending on the images used.");

        /**
         * Despite the name, holds description text rather than a field name; it applies to mailTo
         * destinations in storeTo.
         */
        public static final String FIELD_MAIL_GATEWAY_NAME =
                "Nominate the custom mail gateway to use for mailTo directives";

        /**
         * Each spec name in the list is paired with the profile it uses. This text describes the
         * specification that RENDER_PDF_EINVOICE_ATTACHMENT_DESC's XML must conform to.
         */
        public static final String RENDER_PDF_EINVOICE_SPECIFICATION_DESC = ("" +
                "The eInvoice Specification (and optional Profile) to use when combining the pdfEInvoiceAttachment with the rendered pdf file. For example:\n" +
                "- ZUGFeRDv2 (Uses EN 16931 profile)\n" +
                "- ZUGFeRDv1 (Uses COMFORT profile)\n" +
                "- Order-Xv1 (Uses COMFORT profile)\n");

        /**
         * The XML arrives base64-encoded and is combined with the rendered PDF according to the
         * specification named by pdfEInvoiceSpec, so the two parameters are meant to be sent
         * together.
         */
        public static final String RENDER_PDF_EINVOICE_ATTACHMENT_DESC =
                "The xml eInvoice file in base64 format. The provided xml is expected to be valid and " +
                        "conforming to the specification provided in pdfEInvoiceSpec.";
    }

}
