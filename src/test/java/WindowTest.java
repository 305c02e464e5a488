import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(OrderAnnotation.class)
class WindowTest {
	/**
	 * The folder is static, so every test, and the settings saved at the end, use the same one.
	 */
	@TempDir
	static Path dir;
	
	/** Turns System.exit into an exception, so that the program's ends can be tested. */
	static class ExitRefused extends SecurityException {
		private static final long serialVersionUID = 1L;
	}
	
	@BeforeAll
	static void shippedSettingsAndOneRedPicture() throws Exception {
		// Loading asks JMF for the webcams: JMF decides when first used whether a security
		// manager confines it, as in an applet.
		PropertyTest.loadShippedSettings(dir);
		// One red picture: the start test looks for red in the middle of the live video.
		WebcamTest.feedWebcam(Files.createDirectory(dir.resolve("frames")), Color.RED);
	}
	
	/** The call ends the program; only here is System.exit turned into an exception. */
	static void assertExits(Executable call) {
		System.setSecurityManager(new SecurityManager() {
			// Allowing everything here, including the later setSecurityManager(null), means that
			// only exits are refused.
			public void checkPermission(Permission permission) { }
			
			public void checkExit(int status) {
				throw new ExitRefused();
			}
		});
		try {
			assertThrows(ExitRefused.class, call);
		} finally {
			// The finally removes the manager whether or not the call exited.
			System.setSecurityManager(null);
		}
	}
	
	@AfterAll
	static void closeAll() {
		System.clearProperty("webcam.frames");
		for (Frame window : Frame.getFrames()) {
			window.dispose();
		}
	}
	
	@Test
	@Order(1)
	void aWrongSerialIsRefusedAndTheProgramDoesNotStart() throws Exception {
		// The future yields what Dialogs.closeNext returns after the typed answer; the test
		// expects the error's title.
		Future<String> answered = Dialogs.answerNext("not a serial", "OK").thenApply(title -> Dialogs.closeNext().join());
		assertExits(() -> EyeOfHorus.main(new String[0]));
		assertEquals("Error", answered.get());
		assertNull(EyeOfHorus.frame);
		// The first start showed the welcome page in the browser window.
		findBrowserWindow().dispose();
	}
	
	@Test
	@Order(2)
	void startShowsTheLiveVideoUnderTheGlassPaneAndTheSonar() throws Exception {
		Property.loadProperties();
		// Points the alarm settings at the local SMTP and FTP servers and empties their records,
		// for the alarm tests that follow.
		Servers.pointSettingsAtServers();
		Property.camera = WebcamTest.WEBCAM;
		EyeOfHorus.start();
		
		JLayeredPane videoPane = Dialogs.find(EyeOfHorus.frame, JLayeredPane.class, null);
		assertNotNull(Dialogs.find(videoPane, DrawingGlassPane.class, null));
		assertNotNull(Dialogs.find(EyeOfHorus.frame, Sonar.class, null));
		assertEquals(2, videoPane.getComponentCount());
		
		Thread.sleep(1000);
		Point video = videoPane.getLocationOnScreen();
		// Point 160, 120 is the middle of a 320 × 240 video; the loose bounds allow for colour
		// shifts in scaling and display.
		Color shown = new Robot().getPixelColor(video.x + 160, video.y + 120);
		assertTrue(shown.getRed() > 150 && shown.getGreen() < 60 && shown.getBlue() < 60, shown.toString());
	}
	
	@Test
	@Order(3)
	void aDragOverTheVideoSetsTheRegionAndAClickResetsIt() throws Exception {
		// The mouse reaches the glass pane wherever it is over the video.
		Component glass = SwingUtilities.getDeepestComponentAt(Dialogs.find(EyeOfHorus.frame, JLayeredPane.class, null), 20, 30);
		assertTrue(glass instanceof DrawingGlassPane);
		// The press, two drags and the release set the region from the press point to the last
		// drag point.
		mouse(glass, MouseEvent.MOUSE_PRESSED, 20, 30);
		mouse(glass, MouseEvent.MOUSE_DRAGGED, 60, 80);
		mouse(glass, MouseEvent.MOUSE_DRAGGED, 100, 120);
		mouse(glass, MouseEvent.MOUSE_RELEASED, 100, 120);
		assertArrayEquals(new int[] {20, 30, 100, 120}, new int[] {Property.startX, Property.startY, Property.endX, Property.endY});
		
		// A press and release at one point, then a click, reset the region to the whole 320 × 240
		// picture.
		mouse(glass, MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(glass, MouseEvent.MOUSE_RELEASED, 50, 50);
		mouse(glass, MouseEvent.MOUSE_CLICKED, 50, 50);
		assertArrayEquals(new int[] {0, 0, 320, 240}, new int[] {Property.startX, Property.startY, Property.endX, Property.endY});
	}
	
	private static void mouse(Component target, int id, int x, int y) throws Exception {
		// invokeAndWait returns only after the event has been handled, so the region is read after
		// it changed.
		SwingUtilities.invokeAndWait(() -> target.dispatchEvent(new MouseEvent(target, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}
	
	@Test
	@Order(4)
	void theAlarmMenuRunsTestModeArmsAndDisarmsOnlyWithThePassword() throws Exception {
		// Test mode runs as the thread named TT and the armed alarm as AT; while one runs, the
		// other's menu item is disabled.
		click("Test mode");
		assertTrue(running("TT"));
		assertTrue(Dialogs.find(EyeOfHorus.frame, Sonar.class, null).isShowing());
		assertFalse(menuItem("Arm").isEnabled());
		click("Test mode");
		assertFalse(running("TT"));
		
		Property.password = "secret";
		click("Arm");
		assertTrue(running("AT"));
		assertFalse(menuItem("Test mode").isEnabled());
		Future<String> refused = Dialogs.answerNext("wrong", "OK").thenApply(title -> Dialogs.closeNext().join());
		// invokeLater rather than click: the item's question stays open until Dialogs answers it,
		// so the test thread must not wait on the click.
		SwingUtilities.invokeLater(menuItem("Disarm")::doClick);
		assertEquals("Error", refused.get());
		assertTrue(running("AT"));
		
		Future<String> accepted = Dialogs.answerNext("secret", "OK");
		SwingUtilities.invokeLater(menuItem("Disarm")::doClick);
		accepted.get();
		// The alarm thread may end a little after the right password is given, so this polls.
		waitUntil(() -> !running("AT"));
		assertTrue(menuItem("Arm").isEnabled());
	}
	
	static JMenuItem menuItem(String text) {
		JMenuBar menuBar = EyeOfHorus.frame.getJMenuBar();
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			for (int j = 0; j < menuBar.getMenu(i).getItemCount(); j++) {
				JMenuItem item = menuBar.getMenu(i).getItem(j);
				// Separators come back as null items.
				if (item != null && item.getText().equals(text)) {
					return item;
				}
			}
		}
		return null;
	}
	
	static void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(menuItem(text)::doClick);
	}
	
	static boolean running(String threadName) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(threadName) && thread.isAlive());
	}
	
	@Test
	@Order(5)
	void testEmailSendsTheCurrentFrameToTheTypedAddressAlone() throws Exception {
		Property.emailAlarmToAddress[0] = new InternetAddress("owner@localhost");
		ask("someone@localhost", "Email...");
		assertTrue(Servers.smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = Servers.smtp.getReceivedMessages()[0];
		assertArrayEquals(new Address[] {new InternetAddress("someone@localhost")}, mail.getAllRecipients());
		// Part 1 is the attached frame.
		assertEquals("logs/test.jpg", ((Multipart) mail.getContent()).getBodyPart(1).getFileName());
		// This pause gives a second mail, such as one to the configured owner, time to arrive;
		// there must still be only one.
		Thread.sleep(500);
		assertEquals(1, Servers.smtp.getReceivedMessages().length);
	}
	
	@Test
	@Order(6)
	void testPhoneDialsTheTypedNumberAlone() throws Exception {
		Servers.modem.reset();
		ask("5550123", "Phone...");
		// ATH0 hangs up, so its arrival marks the end of the call.
		waitUntil(() -> Servers.modemGot("ATH0") == 1);
		assertEquals(1, Servers.modem.toString().lines().filter(line -> line.contains(": ATDT")).count());
		assertEquals(1, Servers.modemGot("ATDT5550123"));
	}
	
	@Test
	@Order(7)
	void testFtpUploadsTheCurrentFrameUnderTheRemoteName() throws Exception {
		// The file is deleted first, so its appearance shows this upload.
		Servers.ftpFiles.delete("/webcam.jpg");
		click("FTP");
		waitUntil(() -> Servers.ftpFiles.exists("/webcam.jpg"));
		assertEquals(1, Servers.ftpFiles.listNames("/").size());
	}
	
	@Test
	@Order(8)
	void theModemMenuChoosesThePort() throws Exception {
		// The port is cleared, so the assertion shows that the menu item set it.
		Property.phoneAlarmModemPort = "";
		click("/dev/ttyS0");
		assertEquals("/dev/ttyS0", Property.phoneAlarmModemPort);
	}
	
	/** Answers the question that the menu item asks. */
	static void ask(String answer, String item) throws Exception {
		Future<String> answered = Dialogs.answerNext(answer, "OK");
		SwingUtilities.invokeLater(menuItem(item)::doClick);
		answered.get();
	}
	
	@Test
	@Order(10)
	void closingTheWindowSavesTheSettings() throws Exception {
		Property.startX = 40;
		Property.endY = 200;
		JFrame frame = EyeOfHorus.frame;
		// The frame is taken first; closing it ends the program, which assertExits catches before
		// the saved file is read.
		assertExits(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		
		Properties saved = new Properties();
		saved.load(Files.newInputStream(dir.resolve("eyeofhorus.properties")));
		assertEquals("40", saved.getProperty("startX"));
		assertEquals("200", saved.getProperty("endY"));
		assertEquals(WebcamTest.WEBCAM, saved.getProperty("camera"));
	}
	
	@Test
	@Order(9)
	void theBrowserLoadsATypedPathAndGoesBack() throws Exception {
		Path one = Files.writeString(dir.resolve("one.html"), "<html><body>Page one</body></html>");
		Path two = Files.writeString(dir.resolve("two.html"), "<html><body>Page two</body></html>");
		EyeOfHorus.showBrowser(one.toUri().toString());
		JFrame browser = findBrowserWindow();
		JEditorPane page = Dialogs.find(browser, JEditorPane.class, null);
		waitUntil(() -> shows(page, "Page one"));
		
		JTextField address = Dialogs.find(browser, JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// A plain path, not a URL, is typed and confirmed as if with Enter.
			address.setText(two.toString());
			address.postActionEvent();
		});
		waitUntil(() -> shows(page, "Page two"));
		
		JButton back = Dialogs.find(browser, JButton.class, "Back");
		waitUntil(back::isEnabled);
		SwingUtilities.invokeAndWait(back::doClick);
		waitUntil(() -> shows(page, "Page one"));
		String first = one.toUri().toURL().toString();
		waitUntil(() -> address.getText().equals(first));
	}
	
	/** Reads the page under its document's read lock, since the page loads on its own thread and may swap the document. */
	private static boolean shows(JEditorPane page, String text) {
		AbstractDocument document = (AbstractDocument) page.getDocument();
		document.readLock();
		try {
			// Comparing with the locked document rejects a page whose document was swapped before
			// the lock was taken.
			return page.getDocument() == document && page.getText().contains(text);
		} finally {
			document.readUnlock();
		}
	}
	
	private static JFrame findBrowserWindow() {
		JFrame found = null;
		for (Frame window : Frame.getFrames()) {
			// The last showing frame that holds a browser.Browser wins; the result is null when
			// none shows.
			if (window.isShowing() && Dialogs.find(window, browser.Browser.class, null) != null) {
				found = (JFrame) window;
			}
		}
		return found;
	}
	
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for about ten seconds, then asserts, so a timeout fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
