import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import browser.Browser;
import video.JMFVideo;
import video.VideoException;

/**
 * Starts the program: loads the settings, checks the serial and builds the main window, which
 * joins the webcam, the drawn region and the sonar.
 */
public class EyeOfHorus {
	/** Parent of every dialog. */
	public static JFrame frame = null;
	
	private static JMFVideo video = null;
	private static DrawingGlassPane glass = null;
	private static Sonar sonar = null;
	private static JLayeredPane videoPane = null;
	private static JMenu webcamMenu = null;
	private static JMenu alarmMenu = null;
	private static JMenu testMenu = null;
	private static JCheckBoxMenuItem testModeItem = null;
	private static JMenuItem armItem = null;
	private static JMenuItem disarmItem = null;
	private static TestThread testThread = null;
	private static AlarmThread alarmThread = null;
	
	public static void main(String[] args) {
		try {
			Property.loadProperties();
		} catch (IOException e) {
			Property.logError("Could not load the settings from \"" + Property.propertiesFilename + "\".", "Error", Property.WINDOW);
			System.exit(1);
		}
		
		if (Property.lookAndFeel != null && !Property.lookAndFeel.equals("")) {
			try {
				UIManager.setLookAndFeel(Property.lookAndFeel);
			} catch (Exception e) {
				Property.logError("Could not apply the look and feel \"" + Property.lookAndFeel + "\".", "Error", Property.FILE);
			}
		}
		
		if (Property.isFirstStart()) {
			showBrowser(Property.programWebsite);
		}
		
		if (!Property.isSerialGood(Property.serial)) {
			String answer = Property.askForInput("Please enter your serial number.");
			if (!Property.isSerialGood(answer)) {
				Property.logError("The serial number is not valid.", "Error", Property.WINDOW);
				System.exit(1);
			}
			// Stored, encrypted, when the settings are saved on exit.
			Property.serial = answer;
		}
		
		start();
	}
	
	/**
	 * Builds and shows the main window, after the settings are loaded and the serial is checked.
	 */
	public static void start() {
		// FtpAlarmThread saves its frame there without creating the folders.
		new File("logs/ftp").mkdirs();
		
		if (NamesOfAvailableWebcams().isEmpty()) {
			new DetectDevicesThread().detectWebcams();
		}
		
		frame = new JFrame(Property.programName);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		
		JMenuBar menuBar = new JMenuBar();
		webcamMenu = new JMenu("Webcam");
		menuBar.add(webcamMenu);
		fillWebcamMenu();
		menuBar.add(createAlarmMenu());
		menuBar.add(createTestMenu());
		menuBar.add(createModemMenu());
		frame.setJMenuBar(menuBar);
		
		// The glass pane lies exactly over the video, so its mouse coordinates are video pixels.
		glass = new DrawingGlassPane();
		videoPane = new JLayeredPane();
		videoPane.add(glass, JLayeredPane.PALETTE_LAYER);
		frame.getContentPane().add(videoPane, BorderLayout.CENTER);
		
		// Painted only once test mode has initialized it.
		sonar = new Sonar(glass);
		sonar.setVisible(false);
		frame.getContentPane().add(sonar, BorderLayout.SOUTH);
		
		setVideoSize();
		frame.pack();
		center(frame);
		frame.setVisible(true);
		
		if (Property.camera != null && !Property.camera.equals("")) {
			openWebcam();
		}
	}
	
	/**
	 * One item for each webcam found, after the item that detects them again.
	 */
	private static void fillWebcamMenu() {
		webcamMenu.removeAll();
		JMenuItem detect = new JMenuItem("Detect webcams");
		detect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new DetectDevicesThread().detectWebcams();
				fillWebcamMenu();
			}
		});
		webcamMenu.add(detect);
		webcamMenu.addSeparator();
		for (final String name : NamesOfAvailableWebcams()) {
			JMenuItem item = new JMenuItem(name);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Property.camera = name;
					// Off the event thread: the progress dialog is modal and the locker is joined.
					new Thread("open webcam") {
						public void run() {
							openWebcam();
						}
					}.start();
				}
			});
			webcamMenu.add(item);
		}
	}
	
	/**
	 * Closes the old video, lets the locker process open and release Property.camera while a
	 * progress bar runs, then shows the camera's live video.
	 */
	private static void openWebcam() {
		if (video != null) {
			alarmMenu.setEnabled(false);
			testMenu.setEnabled(false);
			videoPane.remove(video.getVideoAWTComponent());
			video.close();
			video = null;
		}
		
		ShowProgressBarDialogThread progress = new ShowProgressBarDialogThread(frame, "Opening webcam", Property.videoLockerDelay * 1000 / 20);
		BlockWebcamThread locker = new BlockWebcamThread(Property.camera);
		progress.start();
		locker.start();
		try {
			locker.join();
		} catch (InterruptedException e) { /* Ignore */ }
		progress.stopThread(false);
		
		if (!locker.getSuccess() || locker.getReturnCode() != 0) {
			Property.logError("Cannot open the webcam \"" + Property.camera + "\".", "Error", Property.WINDOW);
			return;
		}
		
		try {
			video = new JMFVideo(Property.camera, new VideoFormat(Property.videoEncoding, new Dimension(Property.videoWidth, Property.videoHeight), Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED), false);
		} catch (VideoException e) {
			Property.logError(e, Property.WINDOW);
			return;
		}
		videoPane.add(video.getVideoAWTComponent(), JLayeredPane.DEFAULT_LAYER);
		setVideoSize();
		frame.pack();
		alarmMenu.setEnabled(true);
		testMenu.setEnabled(true);
	}
	
	/**
	 * Test mode and armed mode watch the open video; the menu never runs both at once.
	 */
	private static JMenu createAlarmMenu() {
		alarmMenu = new JMenu("Alarm");
		alarmMenu.setEnabled(false);
		
		testModeItem = new JCheckBoxMenuItem("Test mode");
		testModeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (testModeItem.isSelected()) {
					if (!sonar.isInitialized()) {
						sonar.initialize();
					}
					testThread = new TestThread(video, glass, sonar);
					sonar.setTestThread(testThread);
					sonar.setVisible(true);
					frame.pack();
					sonar.startSonar();
					testThread.start();
				} else {
					testThread.stopThread();
					testThread = null;
					sonar.stopSonar();
				}
				armItem.setEnabled(!testModeItem.isSelected());
				webcamMenu.setEnabled(!testModeItem.isSelected());
			}
		});
		alarmMenu.add(testModeItem);
		
		armItem = new JMenuItem("Arm");
		armItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				alarmThread = new AlarmThread(video, glass);
				alarmThread.start();
				setArmed(true);
			}
		});
		alarmMenu.add(armItem);
		
		disarmItem = new JMenuItem("Disarm");
		disarmItem.setEnabled(false);
		disarmItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Property.password != null && !Property.password.equals("")) {
					String answer = Property.askForPasswordInput("Please enter the alarm password.");
					if (!Property.password.equals(answer)) {
						Property.logError("Wrong password: the alarm stays armed.", "Error", Property.WINDOW);
						return;
					}
				}
				alarmThread.stopThread();
				alarmThread = null;
				setArmed(false);
			}
		});
		alarmMenu.add(disarmItem);
		return alarmMenu;
	}
	
	/**
	 * Tries each alarm once on its own, with the current frame as the picture.
	 */
	private static JMenu createTestMenu() {
		testMenu = new JMenu("Test");
		testMenu.setEnabled(false);
		
		JMenuItem email = new JMenuItem("Email...");
		email.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String address = Property.askForInput("Send a test email to which address?");
				if (address != null && saveTestFrame()) {
					try {
						EmailAlarmThread emailAlarmThread = new EmailAlarmThread(TEST_FRAME, Property.ONCE, Property.WINDOW);
						emailAlarmThread.setEmailTo(new InternetAddress(address));
						emailAlarmThread.start();
					} catch (EmailException ex) {
						Property.logError(ex, Property.WINDOW);
					} catch (AddressException ex) {
						Property.logError("Invalid address \"" + address + "\".", "Error", Property.WINDOW);
					}
				}
			}
		});
		testMenu.add(email);
		
		JMenuItem phone = new JMenuItem("Phone...");
		phone.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String number = Property.askForInput("Call which phone number?");
				if (number != null) {
					try {
						PhoneAlarmThread phoneAlarmThread = new PhoneAlarmThread(Property.ONCE, Property.WINDOW);
						phoneAlarmThread.setNumber(number);
						phoneAlarmThread.start();
					} catch (PhoneException ex) {
						Property.logError(ex, Property.WINDOW);
					}
				}
			}
		});
		testMenu.add(phone);
		
		JMenuItem ftp = new JMenuItem("FTP");
		ftp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (saveTestFrame()) {
					new FtpAlarmThread(TEST_FRAME, Property.ONCE, Property.WINDOW).start();
				}
			}
		});
		testMenu.add(ftp);
		return testMenu;
	}
	
	private static final String TEST_FRAME = "logs/test.jpg";
	
	private static boolean saveTestFrame() {
		try {
			Property.saveToHardDrive(video.getVideoFrame(), "test.jpg", "logs", false, false, null, false, null, null);
			return true;
		} catch (IOException e) {
			Property.logError("Could not save file \"" + TEST_FRAME + "\".", "I/O Error", Property.WINDOW);
			return false;
		}
	}
	
	/**
	 * One item for each serial port; the chosen one is the modem's.
	 */
	private static JMenu createModemMenu() {
		JMenu modemMenu = new JMenu("Modem");
		ButtonGroup ports = new ButtonGroup();
		for (final String port : PhoneAlarmThread.getAvailablePorts()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(port, port.equals(Property.phoneAlarmModemPort));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Property.phoneAlarmModemPort = port;
				}
			});
			ports.add(item);
			modemMenu.add(item);
		}
		return modemMenu;
	}
	
	private static void setArmed(boolean armed) {
		testModeItem.setEnabled(!armed);
		armItem.setEnabled(!armed);
		disarmItem.setEnabled(armed);
		webcamMenu.setEnabled(!armed);
	}
	
	private static void setVideoSize() {
		Dimension size = new Dimension(Property.videoWidth, Property.videoHeight);
		videoPane.setPreferredSize(size);
		for (Component layer : videoPane.getComponents()) {
			layer.setBounds(0, 0, size.width, size.height);
		}
		// The sonar is half the video's height, and its bars and dots side by side as wide as
		// one and a half videos.
		setSize(sonar, new Dimension(size.width * 3 / 2 + 8, size.height / 2));
	}
	
	/**
	 * Stops the alarm threads, closes the video, saves the settings and ends the program.
	 */
	private static void exit() {
		if (testThread != null) {
			testThread.stopThread();
		}
		if (alarmThread != null) {
			alarmThread.stopThread();
		}
		if (video != null) {
			video.close();
		}
		try {
			Property.saveProperties();
		} catch (IOException e) {
			Property.logError("Could not save the settings to \"" + Property.propertiesFilename + "\".", "Error", Property.WINDOW);
		}
		System.exit(0);
	}
	
	/**
	 * Opens the browser window on the address.
	 */
	static void showBrowser(String address) {
		try {
			JFrame browserFrame = new JFrame(Property.programName);
			browserFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			browserFrame.getContentPane().add(new Browser(new URL(address), Property.programName));
			browserFrame.setSize(800, 600);
			center(browserFrame);
			browserFrame.setVisible(true);
		} catch (MalformedURLException e) {
			Property.logError("Invalid address \"" + address + "\".", "Error", Property.WINDOW);
		}
	}
	
	/**
	 * Names of the JMF capture devices that deliver video.
	 */
	public static Vector<String> NamesOfAvailableWebcams() {
		Vector<String> names = new Vector<String>();
		for (Object device : CaptureDeviceManager.getDeviceList(new VideoFormat(null, null, Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED))) {
			names.add(((CaptureDeviceInfo) device).getName());
		}
		return names;
	}
	
	/**
	 * Deletes the directory and everything in it.
	 */
	public static void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		directory.delete();
	}
	
	/**
	 * Fixes the minimum, maximum and preferred size of the component.
	 */
	public static void setSize(Component component, Dimension size) {
		component.setMinimumSize(size);
		component.setMaximumSize(size);
		component.setPreferredSize(size);
	}
	
	/**
	 * Centres the window on the screen.
	 */
	public static void center(Window window) {
		window.setLocationRelativeTo(null);
	}
}
