/*
 * Runs the email, phone and FTP alarms against the test servers and checks what each server
 * received. Setup loads a fresh copy of the shipped settings and points them at those servers.
 * Most tests join the alarm thread with a 20-second bound before asserting, so a hung alarm fails
 * the test rather than blocking it. The constructor tests check that a missing recipient and a
 * missing modem port fail with numbered identifiers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alarms that reach out, as AlarmThread runs them; the window's Test menu is in WindowTest. */
class EmailPhoneFtpTest {
	@TempDir
	Path dir;
	
	@BeforeEach
	void settingsPointingAtTheServers() throws Exception {
		PropertyTest.loadShippedSettings(dir);
		// Must follow the load, because loading would overwrite the server settings.
		Servers.pointSettingsAtServers();
	}
	
	@Test
	void anEmailAlarmMailsEachFileToEveryRecipientUpToTheMaximum() throws Exception {
		Property.emailAlarmToAddress[0] = new InternetAddress("owner@localhost");
		Property.emailAlarmToAddress[1] = new InternetAddress("neighbour@localhost");
		// Two recipients, at most two emails and no wait before firing; three files are offered.
		Property.emailAlarmMaxEmails = 2;
		Property.emailAlarmWaitToFire = 0;
		String[] files = new String[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = Files.writeString(dir.resolve("picture" + i + ".jpg"), "picture " + i).toString();
		}
		// The first file is given to the constructor and the others are added, so the maximum can
		// drop the third.
		EmailAlarmThread alarm = new EmailAlarmThread(files[0], Property.TILL_ALARM_END, Property.FILE);
		alarm.addFile(files[1]);
		alarm.addFile(files[2]);
		alarm.start();
		alarm.join(20000);
		
		// The server stores a copy for each recipient: 2 mails × 2 recipients = 4 messages, each
		// with the alarm text and one attachment.
		MimeMessage[] mails = Servers.smtp.getReceivedMessages();
		String[] attached = new String[mails.length];
		for (int i = 0; i < mails.length; i++) {
			Multipart parts = (Multipart) mails[i].getContent();
			assertEquals(Property.emailAlarmText, parts.getBodyPart(0).getContent());
			attached[i] = parts.getBodyPart(1).getFileName();
			// Each copy still names both recipients, so the alarm sends one mail addressed to
			// both.
			assertEquals(2, mails[i].getAllRecipients().length);
		}
		// One copy of each mail for each recipient; the third file is past the maximum.
		Arrays.sort(attached);
		assertArrayEquals(new String[] {files[0], files[0], files[1], files[1]}, attached);
	}
	
	@Test
	void noRecipientIsEmailError1() {
		// Clearing every address makes the constructor fail with "Email Error #1".
		Arrays.fill(Property.emailAlarmToAddress, null);
		EmailException e = assertThrows(EmailException.class, () -> new EmailAlarmThread("logs/test.jpg", Property.ONCE, Property.FILE));
		assertEquals("Email Error #1", e.getIdentifier());
	}
	
	@Test
	void aPhoneAlarmDialsEachNumberItsNumberOfTriesOrOnce() throws Exception {
		// Only two numbers are set; the others are null and skipped.
		Arrays.fill(Property.phoneAlarmNumbers, null);
		Property.phoneAlarmNumbers[0] = "5550111";
		Property.phoneAlarmNumbers[1] = "5550222";
		Property.phoneAlarmNumTries = 2;
		Property.phoneAlarmTimeBetweenTries = 0;
		Property.phoneAlarmWaitToFire = 0;
		PhoneAlarmThread alarm = new PhoneAlarmThread(Property.TILL_ALARM_END, Property.FILE);
		alarm.start();
		alarm.join(20000);
		// With TILL_ALARM_END each number gets the tone-dial command ATDT phoneAlarmNumTries
		// times, here 2; ONCE dials each number one time.
		assertEquals(2, Servers.modemGot("ATDT5550111"));
		assertEquals(2, Servers.modemGot("ATDT5550222"));
		
		// Clears the modem's record so the second run's dial commands are counted on their own.
		Servers.modem.reset();
		alarm = new PhoneAlarmThread(Property.ONCE, Property.FILE);
		alarm.start();
		alarm.join(20000);
		assertEquals(1, Servers.modemGot("ATDT5550111"));
		assertEquals(1, Servers.modemGot("ATDT5550222"));
	}
	
	@Test
	void aModemPortThatDoesNotExistIsPhoneError1() {
		Property.phoneAlarmModemPort = "/dev/nothing";
		// A port that does not exist fails in the constructor.
		PhoneException e = assertThrows(PhoneException.class, () -> new PhoneAlarmThread(Property.ONCE, Property.FILE));
		assertEquals("Phone Error #1", e.getIdentifier());
	}
	
	@Test
	void fedFramesAreEachUploadedOnce() throws Exception {
		Property.ftpAlarmTimeBetweenFtp = 0;
		// The window makes the folder where the uploaded frame is saved.
		Files.createDirectories(Path.of("logs/ftp"));
		// Deleting first makes sure the upload awaited next comes from this alarm.
		Servers.ftpFiles.delete("/webcam.jpg");
		FtpAlarmThread alarm = new FtpAlarmThread(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), new Date(1000), Property.TILL_ALARM_END, Property.FILE);
		alarm.start();
		WindowTest.waitUntil(() -> Servers.ftpFiles.exists("/webcam.jpg"));
		// After the first upload is deleted and a second passes without a new one, the same frame
		// has not been sent twice.
		Servers.ftpFiles.delete("/webcam.jpg");
		Thread.sleep(1000);
		assertFalse(Servers.ftpFiles.exists("/webcam.jpg"));
		// A new frame with a later date makes the alarm upload again.
		alarm.setData(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), new Date(2000));
		WindowTest.waitUntil(() -> Servers.ftpFiles.exists("/webcam.jpg"));
		alarm.stopThread();
	}
	
	@Test
	void aRefusedFtpLoginIsFtpError5InTheLog() throws Exception {
		Property.ftpAlarmPwd = "wrong";
		FtpAlarmThread alarm = new FtpAlarmThread("logs/test.jpg", Property.ONCE, Property.FILE);
		alarm.start();
		alarm.join(20000);
		// With FILE the failed login goes to the log file, not a dialog.
		assertTrue(Files.readString(Path.of(Property.logFilename)).contains("Ftp Error #5: Unable to login"));
	}
}
