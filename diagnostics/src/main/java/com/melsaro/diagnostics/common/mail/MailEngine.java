/*
 * Sends alert emails over SMTP, with optional background retry and duplicate suppression. The
 * public send overloads build a Body from a Groovy template, a resource manager or plain text, and
 * hand it to sendImpl. sendImpl builds the MIME message, connects, sends and records the send. The
 * sendWithRetry overloads wrap the same call in a Sender and run it on a new thread for up to the
 * configured number of attempts. Server, port, sender, retry interval and attempt count come from
 * an optional alerting properties file and are refreshed through propertiesChanged. A static map
 * shared by all instances holds a hash of each sent message, so an identical message is skipped
 * for a day.
 */
package com.melsaro.diagnostics.common.mail;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.scripting.exec.ScriptExecutor;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Handles the retry of emails for SMTP alerting.
 *
 */
public class MailEngine implements DynamicPropertiesUtil.Listener {
	/**
	 * Binding names under which processTemplate hands the template and its values to the Groovy
	 * script.
	 */
	private static final String TEMPLATE_FILE = "template";
	private static final String TEMPLATE_VALUES = "values";

	/**
	 * Simple interface to send an email.  Main benefit to this is that it ties together
	 * the parameters of a send request.
	 */
	private interface Sender {
		/**
		 * Send the email.
		 * @return True if successful
		 */
		boolean sendEmail();
	}

	/**
	 * An interface for defining the body of the email to be sent.
	 */
	private interface Body {
		/**
		 * @return The MIME-type of the text body (e.g. 'text/plain')
		 * @see MimeMessage#setContent(Object, String)
		 */
		String getContentType();

		/**
		 * @return the text of the email body
		 * @throws Exception to indicate a problem generating the text
		 */
		String createBodyText() throws Exception;
	}

	/** UTF-8 - Unicode 8-bit character set */
	private static final String UNICODE_CHARSET = "UTF-8";
	/** Content types for the email body */
	private static final String TYPE_HTML = "text/html";
	private static final String TYPE_PLAIN = "text/plain";
	/** Email protocol to use */
	private static final String PROTOCOL = "smtp";
	/** Keys for the InfrequentLoggers */
	private static final String LOGGING_FAILURE_KEY = "SMTP Logging Failure";
	private static final String LOGGING_SUCCESS_KEY = "SMTP Logging Success";

	////////
	// fields for encapsulation of dynamic properties for smtp settings
	//////
	private static final int DEFAULT_SMTP_PORT = 25;
	/**
	 * The interval is in seconds; sendWithRetryImpl multiplies it by 1000 for Thread.sleep, so 300
	 * waits five minutes between attempts.
	 */
	private static final int DEFAULT_SMTP_RETRY_INTERVAL = 300;
	private static final int DEFAULT_SMTP_MAX_RETRIES = 3;

	/**
	 * Volatile so that values written by propertiesChanged are seen by the retry threads started
	 * in sendWithRetryImpl.
	 */
	private volatile int smtpRetryInterval = DEFAULT_SMTP_RETRY_INTERVAL;
	private final String SMTP_RETRY_INTERVAL_KEY = "alerts.smtp_retry_interval";
	private volatile int smtpMaxRetries = DEFAULT_SMTP_MAX_RETRIES;
	private final String SMTP_MAX_RETRIES_KEY = "alerts.smtp_max_retries";
	private volatile String smtpServer;
	private final String SMTP_SERVER_KEY = "alerts.smtp_server";
	private volatile int smtpPort = DEFAULT_SMTP_PORT;
	private final String SMTP_PORT_KEY = "alerts.smtp_port";
	/**
	 * When this is null or empty, createFromAddress falls back to a fixed no-reply sender.
	 */
	private volatile String smtpFromAddress;
	private final String SMTP_FROM_ADDRESS_KEY = "alerts.smtp_from_address";

	/////////
	// end of dynamic properties


	//////
	// fields for encapsulation of dynamic properties for smtp settings
	//////
	private static final String PROP_SMTP_ADMIN_EMAIL_ADDRESSES = "alerts.smtp_admin_email_addresses";

	////////
	//end of dynamic properties
	///

	private final String processTemplateGroovy;

	/**
	 * Null unless the alerting properties path resolves and loading it succeeds.
	 */
	private DynamicPropertiesUtil alertingProperties;

	@PicoConstructor
	public MailEngine(PropertiesUtil properties) {
		//extract our internal dependencies
		processTemplateGroovy = properties.getResolvedProperty("groovy.process_template", 
												"${server.dir}/bin/process_template.groovy");

		// Any failure while loading the alerting properties is swallowed, which leaves the SMTP
		// fields at their initial values.
		try{
			String alertingPropertiesPath = properties.getResolvedProperty("alerts.alerting_properties", null);
			if(alertingPropertiesPath != null){
				alertingProperties = DynamicPropertiesUtil.createDynamicPropertiesUtil(new File(alertingPropertiesPath));
				alertingProperties.addListener(this, 30);
				// Called once directly so the SMTP fields reflect the file now, not only after its
				// first change.
				propertiesChanged(alertingProperties);
			}
		}catch(Exception e){
			//do nothing
		}
	}

	/**
	 * Each call starts its own thread, so the caller returns at once and concurrent retried sends
	 * do not wait on each other.
	 */
	private void sendWithRetryImpl(final Sender sender) {
		new Thread(MailEngine.class.getName()) {
			@Override
			public void run() {
				// smtpMaxRetries counts total attempts, and a sleep follows every failure,
				// including the last. With 3, sendEmail runs at most three times. With zero or
				// less it never runs, and only the max-retries line is logged.
				for (int attempts = 1; attempts <= smtpMaxRetries; attempts++) {
					// True covers a real send, a blocked duplicate and a partial delivery; all of
					// them end the retries.
					if (sender.sendEmail()) {
						return;
					}
					Loggers.ALERTING.debug("Will retry in approximately " + smtpRetryInterval + " seconds");
					try {
						Thread.sleep(smtpRetryInterval * 1000);
					} catch (InterruptedException ie) {
						// An interrupt is logged, but the loop goes on, so the next attempt starts
						// without waiting.
						Loggers.ALERTING.warning("SendMail interrupted for "+toString()+".  Mail not sent.",ie);
					}
				}
				Loggers.ALERTING.debug("Max retries (" + smtpMaxRetries + ") reached for "+toString());
			}
		}.start();
	}

	/**
	 * Returns false only when a retry makes sense: no usable from address, no connected transport,
	 * or any exception other than SendFailedException.
	 */
	private boolean sendImpl(String subject,Body body,String server,int port,String from,String... to) {
		InternetAddress fromAddress = createFromAddress(from,subject,body);
		if (null == fromAddress) {
			return false;
		}
		// Declared outside the try so the SendFailedException handler can record it; the hash is
		// already set by the time sendMessage can fail.
		long hash = 0;
		try {
			String bodyText = body.createBodyText();
			// The hash covers subject, body, server, port, sender and recipients, so the same
			// alert sent to a different address is not a duplicate.
			hash = spamHash(subject,bodyText,server,port,from,to);
			// If we get a spam, it will return true, so that we don't retry.
			if (blockSpam(hash)) {
				return true;
			}
			Session session = getSession(server,port);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(fromAddress);
			for (String toAddress: to) {
				// Unusable recipients are logged and dropped, and the rest are kept.
				InternetAddress toAddr = createToAddress(toAddress,subject,bodyText);
				if (null != toAddr) {
					message.addRecipient(Message.RecipientType.TO,toAddr);
				}
			}
			message.setSubject(subject,UNICODE_CHARSET);
			// Uses the same body text that went into the hash, so what is sent matches what is
			// deduplicated.
			message.setContent(bodyText,body.getContentType());
			message.saveChanges();
			Transport transport = connect(session,server);
			if (null != transport) {
				try {
					transport.sendMessage(message,message.getAllRecipients());
				} finally {
					try {
						transport.close();
					} catch (MessagingException me) {
						// the outcome of the send is already determined
					}
				}
				// Recorded only after sendMessage returns, so a failed send leaves no entry and
				// can be tried again.
				recordSent(hash);
				logDispatch(to,subject,body,true,null);
				return true;
			}
		} catch (SendFailedException e) {
			// Because mail.smtp.sendpartial is set, this exception can still mean some recipients
			// got the mail. handleSendFailed then returns true, which stops retries and records
			// the hash.
			boolean sent = handleSendFailed(subject,body,e);
			if (sent) {
				recordSent(hash);
			}
			return sent;
		} catch (Exception e) {
			logDispatch(to,subject,body,false,e);
			return false;
		}

		// Reached when connect returned null; reported as a failure so the caller retries.
		logDispatch(to,subject,body,false,null);
		return false;
	}

	/**
	 * 
	 * @return the preconfigured admin email address for Saas alerts
	 */
	public String getSaasAdminEmail() {
		// Splits the comma-separated list on each call and returns its first entry, or null when
		// the list is empty.
		String[] saasAdminEmailAddresses = alertingProperties.getPropertyList(PROP_SMTP_ADMIN_EMAIL_ADDRESSES, new String[0], ",");
		if(saasAdminEmailAddresses.length == 0){
			return null;
		}
		return saasAdminEmailAddresses[0];
	}

	public void propertiesChanged(DynamicPropertiesUtil properties) {
		if(properties == alertingProperties){
			smtpRetryInterval = alertingProperties.getProperty(SMTP_RETRY_INTERVAL_KEY, DEFAULT_SMTP_RETRY_INTERVAL);
			smtpMaxRetries = alertingProperties.getProperty(SMTP_MAX_RETRIES_KEY, DEFAULT_SMTP_MAX_RETRIES);
			smtpServer = alertingProperties.getProperty(SMTP_SERVER_KEY);
			smtpPort = alertingProperties.getProperty(SMTP_PORT_KEY, DEFAULT_SMTP_PORT);
			smtpFromAddress = alertingProperties.getProperty(SMTP_FROM_ADDRESS_KEY);
		}

	}

	public void propertiesScanned(DynamicPropertiesUtil properties) {
		// do nothing
	}

	private Session getSession(String server,int port) {
		Properties props = new Properties();
		props.put("mail.transport.protocol",PROTOCOL);
		props.put("mail.smtp.host",server);
		props.put("mail.smtp.port",port);
		// Allow alerts to be dispatched to as many valid recipients as possible
		props.put("mail.smtp.sendpartial","true");
		// A new Session is created for each send so that its host and port match the given
		// server and port.
		return Session.getInstance(props);
	}

	/**
	 * Returns a connected transport, or null when no SMTP provider exists, the server is null or
	 * empty, or connecting fails. Each of these cases is logged under its own key.
	 */
	private Transport connect(Session session,String server) {
		// Get a transport handle, which will be connected to.
		Transport transport = null;
		try {
			transport = session.getTransport();
		} catch (NoSuchProviderException nspe) {
			Loggers.ALERTING.severe("Unable to alert via email: no SMTP Transport available",nspe);
		}
		if (null == transport ) {
			// The exception should have already been logged by callee
			return null;
		}
		else if (null == server || server.length() == 0) {
			// The key passed to infrLogger is prefixed with MailEngine, which gives this site its
			// own logger.
			infrLogger("c1").warning(
					"Unable to send SMTP alerts: no SMTP server configured");
			return null;
		}

		try {
			// Setting to null uses the username and password set in the session.
			// However, if they are not set, it will use the default.
			transport.connect(server,null,null);
		} catch (MessagingException me) {
			infrLogger("c2").warning(
					"Unable to connect to SMTP server: "+server,me);
			return null;
		}
		return transport;
	}

	/**
	 * Returns true when at least one address was sent to, so a partial delivery is never repeated
	 * to recipients who already have it. A total failure returns false and is retried.
	 */
	private boolean handleSendFailed(String subject,Body content,SendFailedException sfe) {
		// If there were any successful sends, we won't retry any of them.
		boolean partialFailure = false;
		Address[] validSent = sfe.getValidSentAddresses();
		if (null != validSent && validSent.length > 0) {
			partialFailure = true;
		}
		String failureString = partialFailure ? "Partial failure " : "Failure ";

		StringBuilder messageBuf = new StringBuilder(failureString);
		messageBuf.append("dispatching alert email:\n");
		messageBuf.append(subject);
		messageBuf.append("\n");
		appendBody(messageBuf,content);
		messageBuf.append("\n\n");
		if (partialFailure) {
			messageBuf.append("Message will not be retried.\n\n");
		}
		appendToFailureMessage(messageBuf,"Successful",validSent);
		appendToFailureMessage(messageBuf,"Unsuccessful",sfe.getValidUnsentAddresses());
		appendToFailureMessage(messageBuf,"Invalid",sfe.getInvalidAddresses());
		infrLogger("hSF").warning(messageBuf.toString());
		return partialFailure;
	}

	private void appendToFailureMessage(StringBuilder messageBuf,String addressType,
			Address[] addresses) {
		if (null != addresses && addresses.length > 0) {
			messageBuf.append(addressType);
			messageBuf.append(" addresses:\n");
			for (Address address : addresses) {
				messageBuf.append('\t');
				messageBuf.append(address.toString());
				messageBuf.append('\n');
			}
		}
	}

	/**
	 * Lists the recipients, subject and body; success is logged at debug level, failure at warning
	 * level with its cause.
	 */
	private void logDispatch(String[] toAddresses,String subject,Body body,boolean success,Throwable t) {
		String messageStart = success ? "Alert email successfully dispatched to:\n"
				: "Failed to dispatch alert email to:\n";
		StringBuilder sb = new StringBuilder(messageStart);
		for (String toAddressString : toAddresses) {
			sb.append('\t');
			sb.append(toAddressString);
			sb.append('\n');
		}
		sb.append(subject);
		sb.append('\n');
		appendBody(sb,body);
		if (success) {
			InfrequentLogger.getInfrequentLogger(Loggers.ALERTING,
					LOGGING_SUCCESS_KEY,LOGGING_FAILURE_KEY,Long.MAX_VALUE).debug(sb.toString());
		}
		else {
			InfrequentLogger.getInfrequentLogger(Loggers.ALERTING,
					LOGGING_FAILURE_KEY,LOGGING_SUCCESS_KEY,Long.MAX_VALUE).warning(sb.toString(),t);
		}
	}

	// Keyed by a hash of the message fields, longs are completion times of last send.
	private static final Map<Long,Long> lastSent = new HashMap<Long,Long>();

	// Is initialized so that we don't scrub the map immediately
	private static volatile long lastScrubbed = System.currentTimeMillis();
	/**
	 * Both windows are in milliseconds: 86,400,000 per day and 604,800,000 per week.
	 */
	private static /* day in milliseconds */ final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
	// This is to prevent indefinite retention of keys but long enough to be
	// sufficient to prevent duplicate emails.
	private static /* week in milliseconds */ final long WEEK_MILLIS = 7L * DAY_MILLIS;

	/**
	 * Returns true when the same hash was recorded within the last day: a send recorded at time T
	 * blocks repeats until T + 86,400,000 ms inclusive. It is static and synchronized, so all
	 * instances and retry threads share one history.
	 */
	private static synchronized boolean blockSpam(long hash) {
		long currentTime = System.currentTimeMillis();
		Long lastSentTime = lastSent.get(hash);
		// The entry was already read above, so scrubbing here cannot change this call's answer.
		if (currentTime > (lastScrubbed + WEEK_MILLIS)) {
			scrubLastSent();
		}
		if (null != lastSentTime && currentTime <= (lastSentTime + DAY_MILLIS)) {
			return true;
		}
		return false;
	}

	/**
	 * Overwrites any earlier time for the hash, which restarts its one-day window.
	 */
	private static synchronized void recordSent(long hash) {
		lastSent.put(hash,System.currentTimeMillis());
	}

	/**
	 * Folds the fields in with distinct multipliers and skips null fields. For port 25 the hash
	 * starts at 575, and a subject whose hashCode is h gives 31*575+h. Long arithmetic wraps on
	 * overflow.
	 */
	private static long spamHash(String subject,String bodyText,String server,int port,String from,String[] to) {
		long hash = (long)(23 * port);
		if (null != subject) hash = 31 * hash + subject.hashCode();
		if (null != bodyText) hash = 41 * hash + bodyText.hashCode();
		if (null != server) hash = 53 * hash + server.hashCode();
		if (null != from) hash = 61 * hash + from.hashCode();
		// The to array itself must be non-null; only null elements are skipped.
		for (String s : to) if (null != s) hash = 71 * hash + s.hashCode();
		return hash;
	}

	/**
	 * Runs only inside synchronized blockSpam, so it holds the lock. It removes entries last sent
	 * before the previous scrub, so each entry survives at least a week. Keys are gathered first
	 * because removing during the entrySet loop would throw ConcurrentModificationException.
	 */
	private static void scrubLastSent() {
		List<Long> keysToRemove = new ArrayList<Long>();
		for (Map.Entry<Long,Long> entry : lastSent.entrySet()) {
			if (entry.getValue() < lastScrubbed) {
				keysToRemove.add(entry.getKey());
			}
		}
		for (Long key : keysToRemove) {
			lastSent.remove(key);
		}
		lastScrubbed = System.currentTimeMillis();
	}

	/**
	 * Falls back to a fixed placeholder sender when from is empty or unparseable. Returns null
	 * only if even that fails, which makes sendImpl return false.
	 */
	private static InternetAddress createFromAddress(String from,String subject,Body body) {
		if (!StringHelper.isEmpty(from)) {
			try {
				return new InternetAddress(from);
			}
			catch (AddressException ae) {
				infrLogger("cFA2"+from).warning("Invalid 'from' email address: '"+from+"'");
			}
		}
		else {
			infrLogger("cFA1").warning("Invalid 'from' email address: null or empty");
		}
		// See if there is a 'from' address that is acceptable as a default.
		try {
			return new InternetAddress("no_reply@invalid.from.net");
		}
		catch (Exception ex) {
			StringBuilder sb = new StringBuilder();
			sb.append("Unable to determine 'from' address.  Unable to send alert email:\n");
			sb.append("From: ").append(null != from ? from : "null").append('\n');
			sb.append("Subject: ").append(subject).append('\n');
			sb.append("Body:\n");
			appendBody(sb,body);
			infrLogger("cFA3"+from).warning(sb.toString());
			return null;
		}
	}

	/**
	 * Returns null for an empty or unparseable address, after logging the address, subject and
	 * body.
	 */
	private static InternetAddress createToAddress(String to,String subject,String bodyText) {
		if (!StringHelper.isEmpty(to)) {
			try {
				return new InternetAddress(to);
			}
			catch (AddressException ae) {
				infrLogger("cTA2"+to).warning("Invalid 'to' email address: '"+to+"'");
			}
		}
		else {
			infrLogger("cTA1").warning("Invalid 'to' email address: null or empty");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Unable to determine 'to' address.  Unable to send alert email:\n");
		sb.append("To: ").append(null != to ? to : "null").append('\n');
		sb.append("Subject: ").append(subject).append('\n');
		if (null != bodyText) {
			sb.append("Body:\n");
			sb.append(bodyText);
		}
		infrLogger("cTA3"+to).warning(sb.toString());
		return null;
	}

	/**
	 * Calls createBodyText again, so a template body reruns its script each time it is logged.
	 */
	private static void appendBody(StringBuilder sb,Body body) {
		if (null != body) {
			try {
				String bodyText = body.createBodyText();
				if (!StringHelper.isEmpty(bodyText)) {
					sb.append(bodyText);
				}
				else {
					sb.append("error:body-text-is-null-or-empty");
				}
			}
			catch (Exception ex) {
				sb.append("exception-while-getting-body-text");
			}
		}
		else {
			sb.append("error:body-is-null");
		}
	}

	/**
	 * Null is allowed and later means text/plain. A type such as application/pdf throws
	 * IllegalArgumentException before anything is sent; for sendWithRetry callers it is thrown on
	 * the retry thread.
	 */
	private static void validateContentType(String contentType) {
		if (null != contentType && !contentType.startsWith("text/")) {
			throw new IllegalArgumentException("MailEngine: Invalid content type: ["
					+ contentType + ']');
		}
	}

	private static Logger infrLogger(String key) {
		return InfrequentLogger.getInfrequentLogger(Loggers.ALERTING,"MailEngine" + key, null, Long.MAX_VALUE);
	}

	//////////////////////////////
	// Template-based methods
	/////////////////////////////

	public void sendWithRetry(
			final String mailTemplate,
			final String subject,
			final Map<String, String> values,
			final String... toAddresses) {
		// The Sender captures the arguments, so every attempt rebuilds and resends the same
		// message.
		sendWithRetryImpl(new Sender() {
			public boolean sendEmail() {
				return send(mailTemplate, subject, values, toAddresses);
			}
		});
	}

	public boolean send(
			final String mailTemplate,
			final String subject,
			final Map<String, String> values,
			final String... toAddresses) {
		// Reads the current SMTP fields on each call, so an attempt made after a property change
		// uses the new values.
		return send(mailTemplate, subject, values,
				smtpServer, smtpPort, smtpFromAddress, toAddresses);
	}

	public boolean send(
			final String mailTemplate,
			final String subject,
			final Map<String, String> values,
			final String server, final int port,
			final String from, final String... to) {
		Body body = new Body() {
			public String getContentType() {
				return TYPE_HTML;
			}

			public String createBodyText() throws Exception {
				// The script runs lazily: once for the hash and send, and again whenever the body
				// is logged.
				return processTemplate(mailTemplate, values);
			}
		};
		return sendImpl(subject, body, server, port, from, to);
	}

	/**
	 * @param template
	 * @param values
	 * @return The processed template
	 * @throws Exception if the template script fails
	 */
	private String processTemplate(String template,
			Map<String,String> values)  throws Exception{
		// The script's directory and file name are passed separately; the template and values
		// reach it as the bindings named template and values.
		File groovyFile = new File(processTemplateGroovy);

		Map<String,Object> objects = new HashMap<String,Object>();
		objects.put(TEMPLATE_FILE,template);
		objects.put(TEMPLATE_VALUES,values);

		ScriptExecutor se = ScriptExecutor.Factory.create(groovyFile.getParentFile(), groovyFile.getName(),new HashMap<String, String>(),objects,Loggers.ALERTING);
		se.run();
		// A script failure is rethrown, so sendImpl logs it and returns false, which allows a
		// retry.
		if(se.getException() != null){
			throw se.getException();
		}
		StringWriter writer = new StringWriter();
		BufferedWriter out = new BufferedWriter(writer);
		// Each output line ends with the platform line separator, including the last.
		for(String line : se.getOutput()){
			out.write(line);
			out.newLine();
		}
		out.flush();
		out.close();
		return writer.toString();
	}

	/////////////////////////////////
	// Methods that take the subject and body text from a resource manager
	////////////////////////////////

	public void sendWithRetry(
			final IResourceManager resMgr,
			final String subjectKey,
			final String contentType,
			final String bodyKey,
			final String[] parameters,
			final String... toAddresses) {
		sendWithRetryImpl(new Sender() {
			public boolean sendEmail() {
				return send(resMgr, subjectKey, contentType, bodyKey,
						parameters, toAddresses);
			}
		});
	}

	public boolean send(
			final IResourceManager resMgr,
			final String subjectKey,
			final String contentType,
			final String bodyKey,
			final String[] parameters,
			final String... toAddresses) {
		return send(resMgr, subjectKey, contentType, bodyKey,
				parameters, smtpServer, smtpPort, smtpFromAddress, toAddresses);
	}

	public boolean send(
			final IResourceManager resMgr,
			final String subjectKey,
			final String contentType,
			final String bodyKey,
			final String[] parameters,
			final String server,
			final int port,
			final String from,
			final String... to) {
		validateContentType(contentType);
		Body body = new Body() {
			public String getContentType() {
				return null == contentType ? TYPE_PLAIN : contentType;
			}

			public String createBodyText() throws Exception {
				return resMgr.getFormattedString(bodyKey, parameters);
			}
		};
		// When getString returns null for the key, the key itself is used as the subject.
		String subject = resMgr.getString(subjectKey);
		if (null != subject) {
			return sendImpl(subject, body, server, port, from, to);
		}
		return sendImpl(subjectKey, body, server, port, from, to);
	}

	//////////////////////////////////////
	// send methods that specify subject, content type and text body
	/////////////////////////////////////

	public void sendWithRetry(
			final String subject,
			final String contentType,
			final String bodyText,
			final String... toAddresses) {
		sendWithRetryImpl(new Sender() {
			public boolean sendEmail() {
				return send(subject, contentType, bodyText, toAddresses);
			}
		});
	}

	public boolean send(
			final String subject,
			final String contentType,
			final String bodyText,
			final String... toAddresses) {
		return send(subject, contentType, bodyText,
				smtpServer, smtpPort, smtpFromAddress, toAddresses);
	}

	public boolean send(
			final String subject,
			final String contentType,
			final String bodyText,
			final String server,
			final int port,
			final String from,
			final String... to) {
		validateContentType(contentType);
		Body body = new Body() {
			public String getContentType() {
				return null == contentType ? TYPE_PLAIN : contentType;
			}

			public String createBodyText() throws Exception {
				// Returns the fixed text given to send, so logging re-reads the same string.
				return bodyText;
			}
		};
		return sendImpl(subject, body, server, port, from, to);
	}

}
