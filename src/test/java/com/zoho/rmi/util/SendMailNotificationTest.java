/*
 * Runs each test against a local GreenMail SMTP server on a free loopback port, started before and
 * stopped after every test. The tests check the port-exception notice's subject, sender and
 * recipient. They also check that SendMail delivers one message per comma-separated address and
 * returns false once the server is gone.
 */
package com.zoho.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zoho.rmi.Programs;

import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SendMailNotificationTest {
	private GreenMail mail;

	@Before
	public void startMailServer() throws Exception {
		mail = new GreenMail(new ServerSetup(Programs.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The chosen port is published as mail.smtp.port, which the senders under test must read
		// to reach this server.
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
	}

	@After
	public void stopMailServer() {
		mail.stop();
	}

	@Test
	public void portConnectionExceptionMailReachesTheTeam() throws Exception {
		SendMailNotification.portConnectionException(new ConcurrentHashMap<String, Object>(), "winserver:9100");
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals(SendMailNotification.conExpSubject, message.getSubject());
		assertEquals(SendMailNotification.from, message.getFrom()[0].toString());
		assertEquals(SendMailNotification.to, message.getRecipients(Message.RecipientType.TO)[0].toString());
	}

	@Test
	public void mailGoesToEachAddressAndFailsWithoutServer() throws Exception {
		assertTrue(new SendMail(Constants.FROM_MAIL, "one@company.example,two@company.example", "subject", "body").send());
		// Two comma-separated recipients yield two received messages.
		assertEquals(2, mail.getReceivedMessages().length);
		// Stopping the server here makes the next send fail, and the @After method then calls stop
		// on a server that is already stopped.
		mail.stop();
		assertFalse(new SendMail(Constants.FROM_MAIL, Constants.TO_MAIL, "subject", "body").send());
	}
}
