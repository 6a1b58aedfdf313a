/*
 * Lazily created singleton that builds a fresh mail session for each send from the current host
 * and port settings, then sends one HTML message.
 */
package pb.utils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends HTML mail through the SMTP server of global.properties (mail.smtp.host,
 * mail.smtp.port, mail.from, mail.to: comma separated); a system property of the same
 * name overrides a setting.
 */
public class MailUtil {

	static Logger log = Logger.getLogger(MailUtil.class.getName());

	private static MailUtil instance;

	public static synchronized MailUtil getInstance() {
		if (instance == null) {
			instance = new MailUtil();
		}
		return instance;
	}

	private static String setting(String key) {
		// GlobalProperties is read on every call, and its value is used only when no system
		// property of that name is set.
		return System.getProperty(key, GlobalProperties.getProperty(key));
	}

	public void sendMailHtml(String subject, String html) {
		Properties props = new Properties();
		// Properties.setProperty rejects null, so a missing host or port setting throws here,
		// outside the try, and reaches the caller.
		props.setProperty("mail.smtp.host", setting("mail.smtp.host"));
		props.setProperty("mail.smtp.port", setting("mail.smtp.port"));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(setting("mail.from")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(setting("mail.to")));
			message.setSubject(subject);
			message.setContent(html, "text/html");
			Transport.send(message);
			log.info("Mail sent: " + subject);
		} catch (Exception e) {
			log.error("Cannot send mail: " + subject, e);
		}
	}
}
