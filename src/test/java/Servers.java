import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The SMTP and FTP servers that the alarm tests reach, started once for the test run on free
 * local ports, and what the stand-in modem printed.
 */
class Servers {
	static GreenMail smtp = null;
	static FakeFtpServer ftp = null;
	static UnixFakeFileSystem ftpFiles = new UnixFakeFileSystem();
	static ByteArrayOutputStream modem = new ByteArrayOutputStream();
	
	/** Points the loaded settings at the servers, starting them the first time. */
	static synchronized void pointSettingsAtServers() throws Exception {
		if (smtp == null) {
			try (ServerSocket free = new ServerSocket(0)) {
				smtp = new GreenMail(new ServerSetup(free.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			}
			smtp.start();
			smtp.setUser("eyeofhorus@localhost", "eyeofhorus", "smtpsecret");
			
			ftpFiles.add(new DirectoryEntry("/"));
			ftp = new FakeFtpServer();
			ftp.setServerControlPort(0);
			ftp.addUserAccount(new UserAccount("eyeofhorus", "ftpsecret", "/"));
			ftp.setFileSystem(ftpFiles);
			ftp.start();
			
			PrintStream console = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					console.write(b);
					modem.write(b);
				}
			}, true));
		}
		Property.emailAlarmSmtpHost = Property.ftpAlarmHost = "127.0.0.1";
		Property.emailAlarmSmtpPort = "" + smtp.getSmtp().getPort();
		Property.emailAlarmSmptPwd = "smtpsecret";
		Property.ftpAlarmHostPort = ftp.getServerControlPort();
		Property.ftpAlarmPwd = "ftpsecret";
		smtp.purgeEmailFromAllMailboxes();
		modem.reset();
	}
	
	/** How many times the stand-in modem got the command. */
	static long modemGot(String command) {
		return modem.toString().lines().filter(line -> line.endsWith(": " + command)).count();
	}
}
