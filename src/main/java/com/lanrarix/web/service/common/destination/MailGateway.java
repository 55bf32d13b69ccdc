package com.lanrarix.web.service.common.destination;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.security.PasswordCipher;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.attachment.AttachmentFile;
import com.lanrarix.web.service.rest.RestUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.activation.FileTypeMap;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A mail gateway takes the SMTP configuration properties and handles one
 * mail system connection/send email with support for attachments.
 * <p/>
 * Requires an initialise call.
 *
 */
public class MailGateway
{

    private static final Logger logger = LogManager.getLogger(MailGateway.class);

    /**
     * Shared by all gateways. Maps a file name to its content type, with octet-stream as the
     * fallback for unknown extensions.
     */
    private static FileTypeMap contentTypeMap = new FileTypeMap() {
        public String getContentType(String filename) {
            return RestUtils.getContentTypeWithOctetDefault(filename);
        }

        public String getContentType(File file) {
            return RestUtils.getContentTypeWithOctetDefault(file.getPath());
        }
    };
    private Session session;
    private volatile boolean initialised;
    private InternetAddress defaultFromAddress;
    private MailSystemGatewayProperties properties;
    private volatile MailTransport transport;
    /**
     * Retry settings are only stored here and handed to the transport when it is created in
     * initialise.
     */
    private final int retryCount;
    private final long retryDelay;
    private final PasswordCipher passwordCipher;
    // transports kept connected for the senders; 0 connects one for each send
    private int transportPoolSize;
    private int poolWaitWarnMs;

    /**
     * Constructor
     *
     * @param sysProps  the mail system properties
     * @param cipher    decrypts the configured password, may be null
     */
    public MailGateway(MailSystemGatewayProperties sysProps,
                       int retryCount,
                       long retryDelay,
                       PasswordCipher cipher) {
        properties = sysProps;
        this.retryCount = retryCount;
        this.retryDelay = retryDelay;
        this.passwordCipher = cipher;
        // The whole configuration is logged here, so its toString decides what appears in the log.
        logger.info("Mail gateway config:" + sysProps);
    }

    /**
     * Constructor for a custom gateway. Retries follow the settings "mail.retry.count" and
     * "mail.retry.delayMS"; the password is decrypted with the key of "mail.custom.password.key",
     * or used as it is when no key is set.
     *
     * @param sysProps              the mail system properties
     * @param transportPoolSize     the number of connected transports kept when the pool is enabled
     * @param poolWaitWarnMs        a wait (ms) for a pooled transport beyond this is logged
     * @param transportPoolEnabled  false connects a transport for each send
     */
    public MailGateway(MailSystemGatewayProperties sysProps, int transportPoolSize, int poolWaitWarnMs,
                       boolean transportPoolEnabled) {
        this(sysProps, MailTransport.retryCountSetting(), MailTransport.retryDelaySetting(), PasswordCipher.fromSettings());
        this.transportPoolSize = transportPoolEnabled ? transportPoolSize : 0;
        this.poolWaitWarnMs = poolWaitWarnMs;
    }

    /**
     * @return  the properties of the gateway
     */
    public MailSystemGatewayProperties getProperties() {
        return properties;
    }

    /**
     * Initialise the mail system using the configured properties
     *
     * @throws MessagingException   if the initialisation fails
     */
    public synchronized void initialise() throws MessagingException {
        // Repeated calls do nothing. The method is synchronized with shutdown so the two cannot
        // interleave.
        if ( initialised ) {
            return;
        }
        logger.info("Mail Gateway [" + properties.gatewayName + "] initialising");
        long begin = System.currentTimeMillis();

        Properties props = new Properties();

        // mail.smtp.host       : the SMTP server
        // mail.smtp.port       : the SMTP server port
        props.setProperty("mail.smtp.host", properties.host);
        props.setProperty("mail.smtp.port", properties.port);

        // envelope sender address; without a default sender each message's from-address is used
        if ( properties.defaultFromAddr != null ) {
            props.setProperty("mail.smtp.from", extractAddress(properties.defaultFromAddr));
        }


        // authentication if configured
        Authenticator authenticator = null;
        if (properties.auth) {
            props.setProperty("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {

                    // The password is decrypted each time the session asks for credentials, not
                    // stored in decrypted form. Without a cipher, or when the password is null or
                    // empty, the configured value is passed through unchanged.
                    return new PasswordAuthentication(properties.username,
                            passwordCipher == null ? properties.password :
                            (StringUtilities.hasValue(properties.password) ?
                                    passwordCipher.decrypt(properties.password) :
                                    properties.password)
                    );
                }
            };
        }

        // transport configuration
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(properties.starttls));
        props.setProperty("mail.smtp.ssl.enable", String.valueOf(properties.ssl));
        // time outs
        props.setProperty("mail.smtp.connectiontimeout", properties.timeout);
        props.setProperty("mail.smtp.timeout", properties.timeout);

        // allowable ssl protocols
        if ( ! StringUtilities.isEmpty(properties.sslProtocols) ) {
            props.setProperty("mail.smtp.ssl.protocols",
                    properties.sslProtocols);
        }

        // Parsed after the session properties are built. An unparseable default address aborts
        // initialise before any transport is created.
        defaultFromAddress = properties.defaultFromAddr == null ? null : parseAddress(properties.defaultFromAddr, properties);

        //
        // SMTP session debugging follows the logger's debug level
        //
        session = Session.getInstance(props, authenticator);
        // Protocol tracing is on only while debug logging is on when initialise runs. A later
        // change to the log level needs a fresh initialise.
        session.setDebug(false);
        if ( logger.isDebugEnabled() ) {
            session.setDebug(true);
        }
        transport = new MailTransport(properties, session, retryCount, retryDelay);
        transport.usePool(transportPoolSize, poolWaitWarnMs);
        transport.initialise();
        transport.start();
        // The flag is set only after the transport has started. If transport set-up throws, the
        // gateway stays uninitialised and initialise can be called again.
        initialised = true;

        logger.info("Mail Gateway [" + properties.gatewayName + "] initialised in:" + (System.currentTimeMillis() - begin));
    }

    /**
     * From Headers are in the format of:
     * From: "Display Name" &lt;address&gt;
     * but the mail processor just needs the address portion of the <...> characters
     * @param in    the header for processing
     * @return      the address or the same as the in if no <...> characters are found
     */
    private static String extractAddress(String in) {
        // No default sender configured gives null here.
        if ( in == null  ) { return null; }
        int firstOpenBracket = in.indexOf("<");
        int firstCloseBracket = in.indexOf(">");
        // Without both a '<' and a '>', the input is used as it is, for example a bare address.
        if ( firstOpenBracket == -1 || firstCloseBracket == -1 ) {
            return in;
        }
        String out = in.substring(firstOpenBracket+1);
        // The closing bracket is searched again in the text after '<', so a '>' that appears
        // earlier in the display name is ignored.
        firstCloseBracket = out.indexOf(">");
        out = out.substring(0, firstCloseBracket).trim();
        return out;
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Shut down the connection to the mail system
     */
    public synchronized void shutdown() {
        if ( !initialised ) { return; }
        logger.info("Mail Gateway [" + properties.gatewayName + "] shutting down");
        // The transport is stopped before the fields are cleared. After this, transmit throws
        // until initialise is called again.
        transport.shutdown();
        transport = null;
        session = null;
        initialised = false;
    }




    // ==========================================================================================
    // PUBLIC BINARY FILE MAIL INTERFACE
    // ==========================================================================================



    /**
     * Send an email with one attachment.
     *
     * @param file      the temp file to attach to the email
     * @param fileName  the name for the email attachment
     * @param toEmails  the list of addresses to send to
     * @param subject   the subject of the mail
     * @param body      the plain text version of the body
     * @param htmlBody  the html version of the mail body. Can be null
     * @param accountEnv    the account environment
     *
     * @throws MessagingException  if a mail system error occurs
     */
    public void sendFileMail(File file,
                             String fileName,
                             String[] toEmails,
                             String subject,
                             String body,
                             String htmlBody,
                             AccountEnvironment accountEnv)
            throws MessagingException, IOException
    {
        sendFileMailWithHtml(file, fileName, toEmails, subject, body, htmlBody, null, accountEnv);
    }

    /**
     * Send an email with one attachment.
     *
     * @param file      the temp file to attach to the email
     * @param fileName  the name for the email attachment
     * @param toEmails  the list of addresses to send to
     * @param subject   the subject of the mail
     * @param body      the plain text version of the body
     * @param htmlBody  the html version of the mail body. Can be null
     * @param fromEmail the address to send this email under. If null the default system gateway will be used
     * @param accountEnv    the account environment
     *
     * @throws MessagingException  if a mail system error occurs
     */
    public void sendFileMailWithHtml(File file,
                             String fileName,
                             String[] toEmails,
                             String subject,
                             String body,
                             String htmlBody,
                             String fromEmail,
                             AccountEnvironment accountEnv)
            throws MessagingException, IOException
    {
        AttachmentFile[] attachmentFiles = new AttachmentFile[] {
                new AttachmentFile(file, fileName)
        };
        sendAttachments(attachmentFiles, toEmails, subject, body, htmlBody, fromEmail, accountEnv);
    }

    /**
     * Send an email with one or more attachments
     *
     * @param attachments   the files to attach
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param body          the plain text version of the body
     * @param htmlBody      the html version of the mail body. Can be null
     * @param accountEnv    the account environment
     *
     * @throws MessagingException   if an email processing error occurs
     * @throws java.io.IOException  if there is a problem reading the attachments
     */
    public void sendAttachments(AttachmentFile[] attachments,
                                String[] toEmails,
                                String subject,
                                String body,
                                String htmlBody,
                                AccountEnvironment accountEnv)
            throws MessagingException, IOException
    {
        sendAttachments(attachments, toEmails, subject, body, htmlBody, null, accountEnv);
    }

    /**
     * Send an email with one or more attachments
     *
     * @param attachments   the files to attach
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param body          the plain text version of the body
     * @param htmlBody      the html version of the mail body. Can be null
     * @param fromEmail     the address to send this email under. If null the default system gateway will be used
     * @param accountEnv    the account environment
     *
     * @throws MessagingException   if an email processing error occurs
     * @throws java.io.IOException  if there is a problem reading the attachments
     */
    public void sendAttachments(AttachmentFile[] attachments,
                                String[] toEmails,
                                String subject,
                                String body,
                                String htmlBody,
                                String fromEmail,
                                AccountEnvironment accountEnv)
            throws MessagingException, IOException
    {
        sendAttachmentsInternal(attachments, toEmails, subject, body, htmlBody, fromEmail, accountEnv, null, null);
    }

    /**
     * Send an email with one or more attachments
     *
     * @param attachments   the files to attach
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param body          the plain text version of the body
     * @param htmlBody      the html version of the mail body. Can be null
     * @param fromEmail     the from email address to use (Optional)
     * @param accountEnv    the account environment
     * @param ccs           the CC recipients, can be null
     * @param bccs          the BCC recipients, can be null
     *
     * @throws MessagingException   if an email processing error occurs
     * @throws java.io.IOException  if there is a problem reading the attachments
     */
    public void sendAttachments(AttachmentFile[] attachments,
                                String[] toEmails,
                                String subject,
                                String body,
                                String htmlBody,
                                String fromEmail,
                                AccountEnvironment accountEnv,
                                String[] ccs, String[] bccs)
            throws MessagingException, IOException
    {
        sendAttachmentsInternal(attachments, toEmails, subject, body, htmlBody, fromEmail, accountEnv, ccs, bccs);
    }

    /**
     * Send an email with one or more attachments
     *
     * @param attachments   the files to attach
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param body          the plain text version of the body
     * @param htmlBody      the html version of the mail body. Can be null
     * @param fromEmail     the from email address to use (Optional)
     * @param accountEnv    the account environment (Optional, for email headers)
     * @throws MessagingException   if an email processing error occurs
     * @throws java.io.IOException  if there is a problem reading the attachments
     */
    private void sendAttachmentsInternal(AttachmentFile[] attachments,
                                         String[] toEmails,
                                         String subject,
                                         String body,
                                         String htmlBody,
                                         String fromEmail,
                                         AccountEnvironment accountEnv,
                                         String[] ccs, String[] bccs)
            throws MessagingException, IOException
    {
        Message message = buildMessage(toEmails, subject, body, htmlBody, fromEmail, accountEnv, ccs, bccs);

        // The attachments array must not be null; each attachment is appended after the body part
        // in array order.
        for (AttachmentFile attachment : attachments) {
            attachFile(attachment.getFile(), attachment.getFileName(), message);
        }
        transmit(message);
    }

    /**
     * Attach a file to the message
     *
     * @param file  the file to attach
     * @param fileName the name for the file
     * @param msg       the email message
     * @throws java.io.IOException  if the file is not readable
     * @throws jakarta.mail.MessagingException    if the file cannot be stored
     */
    private void attachFile(File file, String fileName, Message msg) throws IOException, MessagingException
    {
        // get the multipart container - the first part is the body
        Multipart multiPart = (Multipart) msg.getContent();

        // create and fill the attachment part
        MimeBodyPart part = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(file);
        fds.setFileTypeMap(contentTypeMap);
        part.setDataHandler(new DataHandler(fds));
        part.setFileName(fileName);

        // attach the together
        multiPart.addBodyPart(part);
        // The content ID is set after addBodyPart so that getCount includes this part. Part 1 is
        // always the body, so the first attachment gets an ID like "dmatt2.12345". The suffix is a
        // random number from 0 to 99999, which makes the ID differ between sends.
        part.setContentID("dmatt" + multiPart.getCount() + "." + (int) (Math.random() * 100000.0));
    }

    // +
    // + MIME SUPPORT
    // +


    /**
     * Send email mime parts
     */
    public void sendMimeParts(MimeBodyPartSource mimeBodyParts,
                              String[] toEmails,
                              String subject,
                              String body,
                              String htmlBody,
                              String fromAddress,
                              AccountEnvironment accountEnv,
                              String[] ccs, String[] bccs)
            throws MessagingException, IOException
    {
        Message message = buildMessage(toEmails, subject, body, htmlBody, fromAddress, accountEnv, ccs, bccs);

        // Parts are appended in the order given by the source, after the body part.
        for (MimeBodyPart part : mimeBodyParts.getParts()) {
            addPart(part, message);
        }
        transmit(message);
    }

    /**
     * Add a mime part to the message
     *
     * @param msg       the email message
     * @param part      the mime body part to add to the message
     * @throws java.io.IOException  if the message content is not readable
     * @throws jakarta.mail.MessagingException    if the part cannot be stored
     */
    public void addPart(MimeBodyPart part, Message msg)
            throws IOException, MessagingException
    {
        // get the multipart container - the first part is the body
        Multipart multiPart = (Multipart) msg.getContent();

        // attach the together
        multiPart.addBodyPart(part);
        // The generated ID uses the same numbering as attachFile. It is only applied when the
        // caller left the content ID unset.
        if ( part.getContentID() == null ) {
            // if the application sets the contentID, respect it
            part.setContentID("dmatt" + multiPart.getCount() + "." + (int) (Math.random() * 100000.0));
        }
    }


    // ==========================================================================================
    // SEND JUST TEXT
    // ==========================================================================================
    
    
    /**
     * Send a just text email message (no attachments)
     *
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param textBody      the plain text version of the body
     * @param htmlBody      the html version of the HTML body (can be null)
     * @param accountEnv    the account environment
     * @throws MessagingException   if an email processing error occurs
     */
    public void sendText(String[] toEmails,
                         String subject,
                         String textBody,
                         String htmlBody,
                         AccountEnvironment accountEnv)
            throws MessagingException
    {
        sendTextFrom(toEmails, subject, textBody, htmlBody, null, accountEnv);
    }

    /**
     * Send a just text email message (no attachments)
     *
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param textBody      the plain text version of the body
     * @param htmlBody      the html version of the HTML body (can be null)
     * @param fromEmail     the from email address (can be null)
     * @param accountEnv    the account environment
     * @throws MessagingException   if an email processing error occurs
     */
    public void sendTextFrom(String[] toEmails,
                         String subject,
                         String textBody,
                         String htmlBody,
                         String fromEmail,
                         AccountEnvironment accountEnv)
           throws MessagingException
    {
        sendTextInternal(toEmails, subject, textBody, htmlBody, fromEmail, accountEnv, null, null);
    }

    /**
     * Send a just text email message (no attachments)
     *
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param textBody      the plain text version of the body
     * @param htmlBody      the html version of the HTML body (can be null)
     * @param fromEmail     the from email address (can be null)
     * @param accountEnv    the account environment
     * @param ccEmails     the CC recipients, can be null
     * @param bccEmails    the BCC recipients, can be null
     * @throws MessagingException   if an email processing error occurs
     */
    public void sendTextFull(String[] toEmails,
                             String subject,
                             String textBody,
                             String htmlBody,
                             String fromEmail,
                             AccountEnvironment accountEnv,
                             String[] ccEmails, String[] bccEmails)
                       throws MessagingException
    {
        sendTextInternal(toEmails, subject, textBody, htmlBody, fromEmail, accountEnv, ccEmails, bccEmails);
    }

    /**
     * Build and send an email
     * @param toEmails      the recipients of the email
     * @param subject       the subject of the mail
     * @param body          the plain text version of the body
     * @param htmlBody      the html version of the body
     * @param fromEmail     the from email address (can be null)
     * @param accountEnv    the account environment
     * @param ccEmails      the CC recipients, can be null
     * @param bccEmails     the BCC recipients, can be null
     * @throws MessagingException   if an email processing error occurs
     */
    private void sendTextInternal(String[] toEmails, String subject, String body, String htmlBody, String fromEmail, AccountEnvironment accountEnv, String[] ccEmails, String[] bccEmails) throws MessagingException
    {
        transmit(buildMessage(toEmails, subject, body, htmlBody, fromEmail, accountEnv, ccEmails, bccEmails));
    }

    //-------------------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------------------

    /**
     * Build the base email message
     * <p/>
     * Allows: a) one plain text; b) one HTML text; c) multi-part text for both plain and HTML; AND d) attachments.
     *
     * @param     toEmails    the addresses to send to
     * @param     subject     the plain text subject
     * @param     body        the plain text body or null
     * @param     htmlBody    the HTML body or null
     * @param     fromEmail   the from email
     * @param     accountEnv  the account environment for email headers
     * @return   the built message
     * @throws   MessagingException  if there is a message building problem
     */
    private Message buildMessage(String[] toEmails, String subject, String body, String htmlBody, String fromEmail, AccountEnvironment accountEnv, String[] ccEmails, String[] bccEmails) throws MessagingException
    {
        Message message = new MimeMessage(session);
        if (fromEmail != null) {
            // An explicit sender is parsed for each message; null uses the default parsed at
            // initialise.
            message.setFrom(parseAddress(fromEmail, properties));

        } else {
            message.setFrom(defaultFromAddress);
        }

        // set the recipients / to / cc / bcc
        addRecipients(message, Message.RecipientType.TO, toEmails);
        addRecipients(message, Message.RecipientType.CC, ccEmails);
        addRecipients(message, Message.RecipientType.BCC, bccEmails);

        // add any configured custom headers
        Map<String,String> headers = buildHeaders(accountEnv);
        if ( headers != null ) {
            for (Map.Entry<String,String> entry: headers.entrySet() ) {
                message.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // set subject in UTF-8
        if (subject != null) {
            try {
                // The subject is B-encoded as UTF-8 so that non-ASCII subjects survive mail
                // transport. A null subject leaves the header unset.
                message.setSubject(MimeUtility.encodeText(subject, "UTF-8", "B"));
            } catch (UnsupportedEncodingException e) {
                logger.error("["+properties.gatewayName+"] Unable to set message subject to UTF-8 encoding", e);
                message.setSubject(subject);
            }
        }

        // SECTION 4 : one simple text block OR PART 1 for multi-part text block
        BodyPart section4 = null;
        if (! StringUtilities.isEmpty(body)) {
            section4 = new MimeBodyPart();
            ByteArrayDataSource textDataSource = textDataSource(body, "text/plain", properties);
            section4.setDataHandler(new DataHandler(textDataSource));
        }

        // SECTION 5 : one simple HTML block OR PART 2 for multi-part text block
        BodyPart section5 = null;
        // The HTML part is also built when there is no plain text body. As a result at least one
        // of section4 and section5 always exists, and the message always has a body part at index
        // 1.
        if (! StringUtilities.isEmpty(htmlBody) || StringUtilities.isEmpty(body) ) {
            // HTML part, also used as the body when there is no plain text body
            section5 = new MimeBodyPart();
            // A null HTML body becomes empty HTML. So a message with neither body still gets a
            // valid, empty text/html part.
            ByteArrayDataSource htmlBodyDataSource = textDataSource(htmlBody == null ? "" : htmlBody, "text/html", properties);
            section5.setDataHandler(new DataHandler(htmlBodyDataSource));
        }

        // SECTION 2 : a multi-part message with a simple text block AND binary attachment
        Multipart section2 = new MimeMultipart("mixed");
        message.setContent(section2, "alternative");

        // SECTION 3 : the multi-part alternative text block
        if ( section4 != null && section5 != null ) {
            // Plain text is added before HTML, since mail clients show the last alternative they
            // support.
            Multipart section3 = new MimeMultipart("alternative");
            section3.addBodyPart(section4);
            section3.addBodyPart(section5);
            BodyPart textPart = new MimeBodyPart();
            textPart.setContent(section3);
            section2.addBodyPart(textPart);

        } else if (section4 != null || section5 != null ){

            // don't want a multi-part wrapping a single part
            section2.addBodyPart(section4 != null ? section4 : section5);
        }

        return message;
    }

    private static ByteArrayDataSource textDataSource(String text, String mime, MailSystemGatewayProperties props)
    {
        try {
            // Declaring the charset in the MIME type keeps it matched with the bytes, which are
            // encoded as UTF-8.
            return new ByteArrayDataSource(text.getBytes("UTF-8"), mime+"; charset=UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("["+props.gatewayName+"] Unable to UTF-8 encode text", e);
            // Fallback path: platform default bytes with no charset declared.
            return new ByteArrayDataSource(text.getBytes(), mime);
        }
    }
    //-------------------------------------------------------------------------------------
    //
    //-------------------------------------------------------------------------------------


    /**
     * Parse the raw address into an internet address object
     *
     * @param address    the address to parse (either a bare address or Name &lt;address&gt;)
     * @param propertiesIn  the gateway properties (for logging)
     * @return  an Internet Address
     * @throws jakarta.mail.internet.AddressException if the address cannot be parsed
     */
    private static InternetAddress parseAddress(String address, MailSystemGatewayProperties propertiesIn)
            throws AddressException
    {
        try {
            // Strict parsing first. Only the first address is kept when the string holds several.
            // An empty result is treated like a parse failure, so it falls into the lenient path
            // below.
            InternetAddress[] addresses = InternetAddress.parse(address, true);
            if (addresses.length > 0) {
                InternetAddress addr = addresses[0];
                try {
                    // Re-sets the display name with UTF-8 so that non-ASCII names are encoded
                    // correctly in the header.
                    addr.setPersonal(addr.getPersonal(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.warn("["+propertiesIn.gatewayName+"] Unable to set UTF-8 on address:["+address+"]" );
                }
                return addr;

            } else {
                throw new AddressException("Unable to parse email address ["+address+"]");
            }
        } catch (AddressException ae) {
            logger.warn("["+propertiesIn.gatewayName+"] Unable to strictly parse email address ["+address+"]", ae );
            // Lenient fallback. If this also rejects the address, its AddressException reaches the
            // caller.
            return new InternetAddress(address);
        }
    }

    /**
     * Add a list of recipients to the passed message (eg. to the TO header, CC header or BCC header)
     *
     * @param msg       the message to add to
     * @param type      the type of recipient
     * @param addresses the addresses to add
     * @throws MessagingException   if there is an addressing problem
     */
    private void addRecipients(Message msg, Message.RecipientType type, String[] addresses) throws MessagingException {
        // A null or empty list adds no header of this type.
        if ( addresses == null || addresses.length == 0 ) {
            return;
        }

         // Every address is parsed before any is set, so one bad address fails the whole list and
         // no partial recipient header is written.
         InternetAddress[] target = new InternetAddress[addresses.length];
         for (int i = 0; i < addresses.length; i++) {
             target[i] = parseAddress(addresses[i], properties);
         }
         // setRecipients replaces any existing recipients of this type instead of appending to
         // them.
         msg.setRecipients(type, target);
    }

    /**
     * Transmit the email message via the gateway
     *
     * @param msg   the message to send
     * @throws jakarta.mail.MessagingException  if an email system exception occurs
     */
    private void transmit(Message msg)
            throws MessagingException
    {
        // Sending is refused before initialise and after shutdown, since the transport only exists
        // between those calls. It is read once, as a shutdown in another thread clears it.
        MailTransport current = transport;
        if ( ! initialised || current == null ) {
            throw new MessagingException("Mail System has not been initialised");
        }
        // saveChanges updates the generated headers, such as the MIME headers and Message-ID,
        // before the debug dump and the send. Without it the dump would not match what is sent.
        msg.saveChanges();
        // The debug dump serialises the whole message, including every attachment, so large mails
        // cost memory here when debug logging is on.
        if ( logger.isDebugEnabled() ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                msg.writeTo(out);
                logger.debug("[" + properties.gatewayName + "] Email Start===================================================");
                // The raw bytes are turned into text with the platform default charset; this is
                // only for the log.
                logger.debug(new String(out.toByteArray()));
                logger.debug("[" + properties.gatewayName + "] Email End  ===================================================");
            } catch (IOException e) {
                logger.error("[" + properties.gatewayName + "] Error dumping email msg", e);
            }
        }
        // Delivery, including any retries, is delegated to the transport built in initialise with
        // the configured retry count and delay.
        current.send(msg);
    }

    /**
     * Build the headers for the mail process.
     *
     * @param accountEnv    the account environment for the send
     * @return  null if no headers are needed, otherwise a map of headers.
     */
    private Map<String,String> buildHeaders(AccountEnvironment accountEnv) {
        // Returns null rather than an empty map when nothing is to be added, and both callers
        // check for null.
        Map<String,String> headers = null;
        // add headers
        if ( properties.propertyAddMailHeaders ) {
            headers = new HashMap<String,String>();
            // add the account id
            if ( ! StringUtilities.isEmpty(properties.propertyCustomMailHeaderName) && accountEnv != null) {
                headers.put(properties.propertyCustomMailHeaderName, encodeId(accountEnv.getId()));
            }
            // Adding mail headers can be switched on while still producing no header; in that case
            // null is returned as well.
            if ( headers.isEmpty() ) {
                headers = null;
            }
        }
        return headers;
    }

    /**
     * Encode an Id by putting a random digit in front of each of its digits
     *
     * @param id    the id to encode
     * @return  the encoded id
     */
    public static String encodeId(Long id) {
        StringBuilder builder = new StringBuilder();
        // Worked example: id 42 becomes "x4y2", where x and y are random digits from 0 to 8
        // (Math.random()*9 truncated). The output is always twice as long as the decimal form of
        // the id, and a negative id also has its minus sign padded. decodeId reverses this.
        char[] chars = String.valueOf(id).toCharArray();
        for (Character c : chars) {
            builder.append( (int) (Math.random()*9) );
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Remove the noise from an encoded ID
     *
     * @param noisyId       the encoded id
     * @param propertiesIn  the gateway properties (for logging)
     * @return  the id, or 0 if it is empty or not numeric
     */
    public static Long decodeId(String noisyId, final MailSystemGatewayProperties propertiesIn) {
        // A null or empty value decodes to 0 rather than failing, so callers must treat 0 as "no
        // id".
        if ( StringUtilities.isEmpty(noisyId) ) {
            return 0L;
        }
        StringBuilder builder = new StringBuilder();
        // Keeps only the characters at odd positions, which are the real digits that encodeId
        // wrote after each random one. For example "3482" gives "42". The input is expected to
        // have even length as produced by encodeId.
        for (int i = 0; i < noisyId.length(); i++) {
            if ( i % 2 != 0 ) {
                builder.append(noisyId.charAt(i));
            }
        }

        try {
            // Any non-digit in an odd position, or a result beyond the long range, ends up here
            // and also yields 0.
            return Long.valueOf(builder.toString());
        } catch (NumberFormatException e) {
            logger.error("["+propertiesIn.gatewayName+"] Unexpected non-numeric id to unwrap:", e);
            return 0L;
        }
    }



    /**
     * Send mail from a given content
     * @param toEmails      the recipients of the email
     * @param content       the content to send
     * @param accountEnv    the account environment
     * @param ccs           the CC recipients, can be null
     * @param bccs          the BCC recipients, can be null
     * @throws MessagingException   if an email processing error occurs
     * @throws IOException  if there is a problem reading the attachments
     */
    public void sendContent(String[] toEmails,
                                MailContent content,
                                AccountEnvironment accountEnv,
                                String[] ccs, String[] bccs)
            throws MessagingException, IOException {
        // No sender is passed, so content mail always goes out from the default address.
        transmit(buildContentMessage(toEmails, content, null, accountEnv, ccs, bccs));
    }

    /**
     * Build the base email message
     * <p/>
     * The format for this email
     *  * mixed
     *  *  - related
     *  *     - alternative
     *  *        - text
     *  *        - html
     *  *     - inline-part ( with a CID)
     *  *  - attachment part
     *  *  - attachment part
     *
     * @param toEmails      the recipients to send to
     * @param content       the content to send
     * @param fromEmail     the from email
     * @param accountEnv    the acount environment
     * @param ccEmails      the list of additional CC'd
     * @param bccEmails     the list of BCC''d
     * @return   the built message
     * @throws   MessagingException  if there is a message building problem
     */
    private Message buildContentMessage(String[] toEmails,
                                        MailContent content,
                                        String fromEmail,
                                        AccountEnvironment accountEnv,
                                        String[] ccEmails, String[] bccEmails)
            throws MessagingException, IOException
    {
        String subject = content.getSubject();
        String htmlBody = content.getHtmlBody();
        String body = content.getTextBody();

        // Built on the current session; call this only after initialise.
        Message message = new MimeMessage(session);

        if (fromEmail != null) {
            message.setFrom(parseAddress(fromEmail, properties));
        } else {
            message.setFrom(defaultFromAddress);
        }

        // set the recipients / to / cc / bcc
        addRecipients(message, Message.RecipientType.TO, toEmails);
        addRecipients(message, Message.RecipientType.CC, ccEmails);
        addRecipients(message, Message.RecipientType.BCC, bccEmails);

        // add any configured custom headers
        Map<String,String> headers = buildHeaders(accountEnv);
        if ( headers != null ) {
            for (Map.Entry<String,String> entry: headers.entrySet() ) {
                message.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // set subject in UTF-8
        if (subject != null) {
            try {
                message.setSubject(MimeUtility.encodeText(subject, "UTF-8", "B"));
            } catch (UnsupportedEncodingException e) {
                logger.error("["+properties.gatewayName+"] Unable to set message subject to UTF-8 encoding", e);
                message.setSubject(subject);
            }
        }

        // -----------------------------------------------------------------------------------------------

        // SECTION 4 : one simple text block OR PART 1 for multi-part text block
        BodyPart section4 = null;
        if (! StringUtilities.isEmpty(body)) {
            section4 = new MimeBodyPart();
            ByteArrayDataSource textDataSource = textDataSource(body, "text/plain", properties);
            section4.setDataHandler(new DataHandler(textDataSource));
        }

        // SECTION 5 : one simple HTML block OR PART 2 for multi-part text block
        BodyPart section5 = null;
        // Same rule as in buildMessage: with no plain text body an HTML part is always made, so
        // the alternative block below is never skipped.
        if (! StringUtilities.isEmpty(htmlBody) || StringUtilities.isEmpty(body) ) {
            // HTML part, also used as the body when there is no plain text body
            section5 = new MimeBodyPart();
            ByteArrayDataSource htmlBodyDataSource = textDataSource(htmlBody == null ? "" : htmlBody, "text/html", properties);
            section5.setDataHandler(new DataHandler(htmlBodyDataSource));
        }

        // SECTION 2 : a multi-part message with a simple text block AND binary attachment
        Multipart mixedPart = new MimeMultipart("mixed");
        // The root is multipart/mixed, holding the related body block first and normal attachments
        // after it.
        message.setContent(mixedPart);

        // SECTION 3 : the multi-part alternative text block
        if ( section4 != null || section5 != null ) {
            Multipart alternativePart = new MimeMultipart("alternative");
            if ( section4 != null ) {
                alternativePart.addBodyPart(section4);
            }
            if ( section5 != null ) {
                alternativePart.addBodyPart(section5);
            }
            MimeBodyPart wrappedAlternativePart = new MimeBodyPart();
            wrappedAlternativePart.setContent(alternativePart);

            // wrap the alternative block in a related part so inline attachments can sit beside it
            Multipart relatedPart = new MimeMultipart("related");
            relatedPart.addBodyPart(wrappedAlternativePart);
            MimeBodyPart wrappedRelatedPart = new MimeBodyPart();
            wrappedRelatedPart.setContent(relatedPart);
            mixedPart.addBodyPart(wrappedRelatedPart);

            // attachments - inline and normal
            for (MailAttachment attachment : content.getAttachments() ) {
                // Only "inline" and "attachment" are used; any other disposition value drops the
                // attachment. Switching on a null String throws NullPointerException, so every
                // attachment needs a disposition.
                switch ( attachment.getDisposition() ) {

                    case "inline" :
                        // Inline parts go into the related container next to the HTML, so that
                        // cid: references in the HTML can resolve to them by content ID.
                        relatedPart.addBodyPart(toAttachmentPart(attachment));
                        break;
                    case "attachment" :
                        mixedPart.addBodyPart(toAttachmentPart(attachment));
                        break;
                    default:
                        break;
                }
            }

        }

        return message;
    }

    /**
     * Convert the attachment into a Mime body part
     * @param attachment    the attachment to convert
     * @return  the mime body part
     * @throws IOException  if the attachment file cannot be read
     * @throws MessagingException   if the part cannot be built
     */
    private MimeBodyPart toAttachmentPart(MailAttachment attachment) throws IOException, MessagingException
    {
        MimeBodyPart part = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(attachment.getFile());
        DataHandler dh;
        if ( "inline".equals(attachment.getDisposition()) && attachment.getContentType() != null ) {
            dh = new DataHandler(new ByteArrayDataSource(fds.getInputStream(), attachment.getContentType()));
        } else {
            // Normal attachments, and inline ones without a declared type, get their content type
            // from the file name, falling back to octet-stream.
            fds.setFileTypeMap(contentTypeMap);
            dh = new DataHandler(fds);
        }
        part.setDataHandler(dh);
        part.setFileName(attachment.getFileName());
        part.setDisposition(attachment.getDisposition());
        // The content ID comes from the attachment as given, with no generated default, so inline
        // parts need one set by the caller.
        part.setContentID(attachment.getContentId());
        return part;
    }

}
