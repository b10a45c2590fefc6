/*
 * Builds one plain-text message from the four constructor values and sends it with the JavaMail
 * Transport. Mail failures are caught and logged, and send reports them only through its false
 * result, never by throwing.
 */
package com.zoho.rmi.util;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail through the SMTP server that the System properties name
 * (mail.smtp.host, mail.smtp.port); to may be a comma-separated list.
 */
public class SendMail {
	private String from;
	private String to;
	private String subject;
	private String body;

	public SendMail(String from, String to, String subject, String body) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	public boolean send() {
		try {
			// A new Session is made from the System properties on every send, so a changed
			// mail.smtp.port takes effect on the next mail.
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(from));
			// InternetAddress.parse splits a comma-separated list. A malformed address raises an
			// AddressException, which is a MessagingException, so it also ends in the false
			// return.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setSentDate(new Date());
			message.setText(body);
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			LogManager.info("Error in sending mail '" + subject + "' to " + to + " : " + e.getMessage());
			return false;
		}
	}
}
