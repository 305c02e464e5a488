/*
 * Holds the program's settings as static fields and moves them between those fields and a
 * properties file. loadProperties reads and decrypts every value, and saveProperties encrypts and
 * writes them all back under the same keys. Error and info messages go to a modal Swing dialog, to
 * a log file, or to both. The log file counts repeated messages instead of writing them again.
 * Questions are asked through input dialogs run on the Swing event thread. saveToHardDrive can
 * stamp a date onto a frame, placed and coloured from these settings, and writes the frame as
 * JPEG.
 */
import encryption.PasswordEncrypter;
import encryption.PasswordEncryptionException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import video.VideoException;

public class Property {
	
	public static int ONCE = 1; //alarm only fires once
	public static int TILL_ALARM_END = 2; //alarm only fires once until the alarm ends. after that, it can fire again
	public static int FOREVER = 3; //alarm fires as long as the alarm lasts
	
	/**
	 * Log targets for the logType argument of logError and logInfo. They are compared with ==, so
	 * NONE or any other int makes those methods do nothing. NONE shares the value 1 with ONCE, so
	 * values from the two groups must not be swapped.
	 */
	public static int NONE = 1; //won't show any output
	public static int WINDOW = 2; //shows a window with the error message 
	public static int FILE = 3; //writes the error message to the logfile
	public static int FILE_AND_WINDOW = 4; //does the same as option 2 and 3
	
	/**
	 * Stays false until writeToFile first opens the log in this run. That first open truncates the
	 * file, and every later open appends.
	 */
	private static boolean alreadyLoggedToFile = false;
	
	/**
	 * Position names that saveToHardDrive matches against its position argument, ignoring case. A
	 * name outside this list leaves the stamp at (-1, -1).
	 */
	public static String TIMESTAMP_BOTTOM_LEFT = "Bottom Left";
	public static String TIMESTAMP_BOTTOM_CENTER = "Bottom Center";
	public static String TIMESTAMP_BOTTOM_RIGHT = "Bottom Right";
	public static String TIMESTAMP_TOP_LEFT = "Top Left";
	public static String TIMESTAMP_TOP_CENTER = "Top Center";
	public static String TIMESTAMP_TOP_RIGHT = "Top Right";
	public static String TIMESTAMP_MIDDLE_LEFT = "Middle Left";
	public static String TIMESTAMP_MIDDLE_CENTER = "Middle Center";
	public static String TIMESTAMP_MIDDLE_RIGHT = "Middle Right";
	
	/**
	 * Colour names that saveToHardDrive matches, ignoring case. Red and green map to the lighter
	 * custom colours declared before that method, and the rest map to java.awt.Color constants.
	 */
	public static String TIMESTAMP_RED = "Red";
	public static String TIMESTAMP_GREEN = "Green";
	public static String TIMESTAMP_BLUE = "Blue";
	public static String TIMESTAMP_WHITE = "White";
	public static String TIMESTAMP_BLACK = "Black";
	public static String TIMESTAMP_GRAY = "Gray";
	public static String TIMESTAMP_YELLOW = "Yellow";
	public static String TIMESTAMP_ORANGE = "Orange";
	public static String TIMESTAMP_PINK = "Pink";
		
	/** This is the name of the program */
	public static String programName = "Eye of Horus";
	public static String programWebsite = "http://software.example/eyeofhorus/";
	
	/** filename of the properties file that will be used to load/save the program settings*/
	public static String propertiesFilename = "eyeofhorus.properties";
	
	/** name of the log file Eye of Horus will create*/
	public static String logFilename = "eyeofhorus.log";
	
	public static String lookAndFeel = null;

	/**
	 * The settings below keep their -1, null or false start values until loadProperties replaces
	 * them with what the file holds.
	 */
	public static String videoLocker = null;
	public static int videoLockerDelay = -1;
	public static String password = null;
	public static boolean totalDarkness = false;
	/**
	 * Read from and written to the "ftpPwd" key in the properties file, not a key of its own name.
	 * loadProperties and saveProperties must keep using the same key.
	 */
	public static String serial = null;
	
	public static int maxFilesSavedToHD = -1;
	
	public static String camera = null;
	public static String videoEncoding = null;
	public static int videoWidth = -1;
	public static int videoHeight = -1;
	public static int sensitivity = -1;
	public static int threshold = -1;
	public static int startX = -1;
	public static int endX = -1;
	public static int startY = -1;
	public static int endY = -1;
	public static int priority = -1;
	public static int waitBeforeEnablingAlarms = -1;
	public static boolean detectMovement = false;
	public static boolean detectPresence = false;
	public static int timeBetweenKeyFrames = -1;
	
	public static boolean sound = false;
	public static String soundAlarmFile = null;
	public static int soundAlarmDuration = -1;
	public static int soundAlarmWaitToFire = -1;
	
	public static boolean phone = false;
	/**
	 * Both recipient arrays are created with MAX_RECIPIENTS slots by loadProperties. Unused slots
	 * stay null.
	 */
	public static String[] phoneAlarmNumbers = null;
	public static String phoneAlarmModemPort = null;
	public static int phoneAlarmTimeout = -1;
	public static int phoneAlarmBaud = -1;
	public static int phoneAlarmNumTries = -1;
	public static int phoneAlarmTimeBetweenTries = -1;
	public static int phoneAlarmWaitToFire = -1;
		
	public static boolean email = false;
	public static String emailAlarmFromAddress = null;
	public static InternetAddress[] emailAlarmToAddress = null;
	public static String emailAlarmSmtpHost = null;
	public static String emailAlarmSmtpPort = null;
	public static String emailAlarmSmtpUser = null;
	public static String emailAlarmSmptPwd = null;
	public static String emailAlarmSubject = null;
	public static String emailAlarmText = null;
	public static int emailAlarmWaitToFire = -1;
	public static int emailAlarmMaxEmails = -1;
	public static String emailAlarmTimeout = null;
	
	public static boolean ftp = false;
	public static String ftpAlarmHost = null;
	public static int ftpAlarmHostPort = -1;
	public static int ftpAlarmTimeout = -1;
	public static int ftpAlarmBuffer = -1;
	public static String ftpAlarmUser = null;
	public static String ftpAlarmPwd = null;
	public static String ftpAlarmRemoteDirectory = null;
	public static String ftpAlarmRemoteFilename = null;	
	public static boolean ftpAlarmAddTimestamp = false;
	public static int ftpAlarmTimeBetweenFtp = -1;
	public static String ftpAlarmTimestampPosition = null;
	public static String ftpAlarmTimestampColor = null;
	
	/**
	 * Filled by loadProperties and applied to every stamp drawn by saveToHardDrive. If no load has
	 * run, the map is empty and the Graphics2D defaults are used.
	 */
	public static Hashtable<RenderingHints.Key,Object> renderingHints = new Hashtable<RenderingHints.Key,Object>();
	
	/**
	 * Slot count of the phone and email recipient arrays. A stored list with more entries than
	 * this would index past the array inside loadProperties.
	 */
	public static final int MAX_RECIPIENTS = 15;
	
	/**
	 * Needs the file named by propertiesFilename to exist and to hold every numeric key. A missing
	 * key makes Integer.parseInt(null) throw NumberFormatException, and any fields not yet read
	 * keep their earlier values. A missing boolean key reads as false, and a missing string key
	 * reads as null.
	 */
	public static void loadProperties() throws IOException {
		// Hashtable.put replaces the value for an existing key, so repeated loads keep the map at
		// these five entries.
		renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		
		Properties p = new Properties();
		
		// Throws FileNotFoundException, an IOException, when the file is absent. The stream is
		// closed in the finally block even if load fails.
		FileInputStream input = new FileInputStream(propertiesFilename);
		try {
			p.load(input);
		} finally {
			input.close();
		}
		
		lookAndFeel = p.getProperty("lookAndFeel");
		videoLocker = p.getProperty("videoLocker");
		videoLockerDelay = Integer.parseInt(p.getProperty("videoLockerDelay"));
		
		PasswordEncrypter pe = null;
		password = p.getProperty("password");
		try {
			// If the encrypter cannot be built, pe stays null and every stored password below is
			// kept exactly as read.
			pe = new PasswordEncrypter("DESEDE");
		} catch (PasswordEncryptionException e) {
			logError("Could not decrypt passwords. We will assume they were saved in clear text.", "Error", WINDOW);
		}
		// Null or empty values are not decrypted and are kept as they are.
		if (pe != null && password != null && !password.equals("")) {
			try {
				password = pe.decryptPassword(password);
			} catch (PasswordEncryptionException e) {
				logError("Could not decrypt alarm password. We will assume it was saved in clear text.", "Error", WINDOW);
			}
		}
		totalDarkness = Boolean.parseBoolean(p.getProperty("totalDarkness"));
		// A decryption failure here is ignored without any message, and the stored text is kept as
		// the serial.
		serial = p.getProperty("ftpPwd");
		if (pe != null && serial != null && !serial.equals("")) {
			try {
				serial = pe.decryptPassword(serial);
			} catch (PasswordEncryptionException e) { }
		}
		
		maxFilesSavedToHD = Integer.parseInt(p.getProperty("maxFilesSavedToHD"));
		
		camera = p.getProperty("camera");
		videoEncoding = p.getProperty("videoEncoding");
		videoWidth = Integer.parseInt(p.getProperty("videoWidth"));
		videoHeight = Integer.parseInt(p.getProperty("videoHeight"));
		// A camera name not in the current list of webcams is replaced by the empty string, and
		// that is the value saveProperties would write back.
		if (!EyeOfHorus.NamesOfAvailableWebcams().contains(camera)) {
			camera = "";
		}
		sensitivity = Integer.parseInt(p.getProperty("sensitivity"));
		threshold = Integer.parseInt(p.getProperty("threshold"));
		startX = Integer.parseInt(p.getProperty("startX"));
		endX = Integer.parseInt(p.getProperty("endX"));
		startY = Integer.parseInt(p.getProperty("startY"));
		endY = Integer.parseInt(p.getProperty("endY"));
		priority = Integer.parseInt(p.getProperty("priority"));
		waitBeforeEnablingAlarms = Integer.parseInt(p.getProperty("waitBeforeEnablingAlarms"));
		detectMovement = Boolean.parseBoolean(p.getProperty("detectMovement"));
		detectPresence = Boolean.parseBoolean(p.getProperty("detectPresence"));
		timeBetweenKeyFrames = Integer.parseInt(p.getProperty("timeBetweenKeyFrames"));
		
		sound = Boolean.parseBoolean(p.getProperty("sound"));
		soundAlarmFile = p.getProperty("soundAlarmFile");
		soundAlarmDuration = Integer.parseInt(p.getProperty("soundAlarmDuration"));
		soundAlarmWaitToFire = Integer.parseInt(p.getProperty("soundAlarmWaitToFire"));
		
		phone = Boolean.parseBoolean(p.getProperty("phone"));
		phoneAlarmNumbers = new String[MAX_RECIPIENTS];
		// A missing key throws NullPointerException on split. split drops trailing empty strings,
		// so the saved form "a,b," gives {"a","b"} in slots 0 and 1.
		String numbers[] = p.getProperty("phoneAlarmNumbers").split(",");
		for (int i = 0; i < numbers.length; i ++) {
			phoneAlarmNumbers[i] = numbers[i];
		}
		phoneAlarmModemPort = p.getProperty("phoneAlarmModemPort");
		phoneAlarmTimeout = Integer.parseInt(p.getProperty("phoneAlarmTimeout"));
		phoneAlarmBaud = Integer.parseInt(p.getProperty("phoneAlarmBaud"));
		phoneAlarmNumTries = Integer.parseInt(p.getProperty("phoneAlarmNumTries"));
		phoneAlarmTimeBetweenTries = Integer.parseInt(p.getProperty("phoneAlarmTimeBetweenTries"));
		phoneAlarmWaitToFire = Integer.parseInt(p.getProperty("phoneAlarmWaitToFire"));
	
		email = Boolean.parseBoolean(p.getProperty("email"));
		emailAlarmFromAddress = p.getProperty("emailAlarmFromAddress");
		
		emailAlarmToAddress = new InternetAddress[MAX_RECIPIENTS];
		String emails[] = p.getProperty("emailAlarmToAddress").split(",");
		
		for (int i = 0; i < emails.length; i ++) {
			try {
				emailAlarmToAddress[i] = new InternetAddress(emails[i]);
			} catch (AddressException e) {
				//invalid addresses are skipped
			}
		}

		emailAlarmSmtpHost = p.getProperty("emailAlarmSmtpHost");
		emailAlarmSmtpPort = p.getProperty("emailAlarmSmtpPort");
		emailAlarmSmtpUser = p.getProperty("emailAlarmSmtpUser");
		emailAlarmSmptPwd = p.getProperty("emailAlarmSmptPwd");
		if (pe != null && emailAlarmSmptPwd != null && !emailAlarmSmptPwd.equals("")) {
			try {
				emailAlarmSmptPwd = pe.decryptPassword(emailAlarmSmptPwd);
			} catch (PasswordEncryptionException e) {
				logError("Could not decrypt smtp password. We will assume it was saved in clear text.", "Error", WINDOW);
			}
		}
		emailAlarmSubject = p.getProperty("emailAlarmSubject");
		emailAlarmText = p.getProperty("emailAlarmText");
		emailAlarmWaitToFire = Integer.parseInt(p.getProperty("emailAlarmWaitToFire"));
		emailAlarmMaxEmails = Integer.parseInt(p.getProperty("emailAlarmMaxEmails"));
		// Keeps at least as many files on disk as emails may be sent, unless -1 is stored. For
		// example, maxFilesSavedToHD 5 with emailAlarmMaxEmails 20 becomes 20. Because this runs
		// after maxFilesSavedToHD is read, the raised value is what saveProperties writes back.
		if (emailAlarmMaxEmails > maxFilesSavedToHD && maxFilesSavedToHD != -1) {
			maxFilesSavedToHD = emailAlarmMaxEmails;
		}
		emailAlarmTimeout = p.getProperty("emailAlarmTimeout");
		
		ftp = Boolean.parseBoolean(p.getProperty("ftp"));
		ftpAlarmHost = p.getProperty("ftpAlarmHost");
		ftpAlarmHostPort = Integer.parseInt(p.getProperty("ftpAlarmHostPort"));
		ftpAlarmTimeout = Integer.parseInt(p.getProperty("ftpAlarmTimeout"));
		ftpAlarmBuffer = Integer.parseInt(p.getProperty("ftpAlarmBuffer"));
		ftpAlarmUser = p.getProperty("ftpAlarmUser");
		ftpAlarmPwd = p.getProperty("ftpAlarmPwd");
		if (pe != null && ftpAlarmPwd != null && !ftpAlarmPwd.equals("")) {
			try {
				ftpAlarmPwd = pe.decryptPassword(ftpAlarmPwd);
			} catch (PasswordEncryptionException e) {
				logError("Could not decrypt ftp password. We will assume it was saved in clear text.", "Error", WINDOW);
			}
		}
		ftpAlarmRemoteDirectory = p.getProperty("ftpAlarmRemoteDirectory");
		ftpAlarmRemoteFilename = p.getProperty("ftpAlarmRemoteFilename");
		ftpAlarmAddTimestamp = Boolean.parseBoolean(p.getProperty("ftpAlarmAddTimestamp"));
		ftpAlarmTimeBetweenFtp = Integer.parseInt(p.getProperty("ftpAlarmTimeBetweenFtp"));
		ftpAlarmTimestampPosition = p.getProperty("ftpAlarmTimestampPosition");
		ftpAlarmTimestampColor = p.getProperty("ftpAlarmTimestampColor");
	
	}
	
	/**
	 * Properties.setProperty is backed by a Hashtable, so any null String field makes it throw
	 * NullPointerException. Every string setting must be non-null before saving, which means
	 * loadProperties or an explicit assignment must run first.
	 */
	public static void saveProperties() throws IOException {
		Properties p = new Properties();
		
		p.setProperty("lookAndFeel", lookAndFeel);
		p.setProperty("videoLocker", videoLocker);
		p.setProperty("videoLockerDelay", Integer.toString(videoLockerDelay));
		
		PasswordEncrypter pe = null;
		try {
			pe = new PasswordEncrypter("DESEDE");
		} catch (PasswordEncryptionException e) {
			logError("Could not encrypt passwords. They will show up in clear text on " + propertiesFilename + "!", "Error", WINDOW);
		}
		// Starts as the plain value, so that value is written whenever the encrypter is
		// unavailable, encryption fails, or the password is empty.
		String encryptedPassword = password;
		if (pe != null && password != null && !password.equals("")) {
			try {
				encryptedPassword = pe.encryptPassword(password);
			} catch (PasswordEncryptionException e) {
				logError("Could not encrypt alarm password. It will show up in clear text on " + propertiesFilename + "!", "Error", WINDOW);
			}
		}
		p.setProperty("password", encryptedPassword);
		p.setProperty("totalDarkness", Boolean.toString(totalDarkness));
		
		String encryptedSerial = serial;
		if (pe != null && serial != null && !serial.equals("")) {
			try {
				encryptedSerial = pe.encryptPassword(serial);
			} catch (PasswordEncryptionException e) {}
		}
		// Stored under "ftpPwd" to match the key that loadProperties reads the serial from.
		p.setProperty("ftpPwd", encryptedSerial);
		
		p.setProperty("maxFilesSavedToHD", Integer.toString(maxFilesSavedToHD));
		
		p.setProperty("camera", camera);
		p.setProperty("videoEncoding", videoEncoding);
		p.setProperty("videoWidth", Integer.toString(videoWidth));
		p.setProperty("videoHeight", Integer.toString(videoHeight));
		p.setProperty("sensitivity", Integer.toString(sensitivity));
		p.setProperty("threshold", Integer.toString(threshold));
		p.setProperty("startX", Integer.toString(startX));
		p.setProperty("endX", Integer.toString(endX));
		p.setProperty("startY", Integer.toString(startY));
		p.setProperty("endY", Integer.toString(endY));
		p.setProperty("priority", Integer.toString(priority));
		p.setProperty("waitBeforeEnablingAlarms", Integer.toString(waitBeforeEnablingAlarms));
		p.setProperty("detectMovement", Boolean.toString(detectMovement));
		p.setProperty("detectPresence", Boolean.toString(detectPresence));
		p.setProperty("timeBetweenKeyFrames", Integer.toString(timeBetweenKeyFrames));
		
		p.setProperty("sound", Boolean.toString(sound));
		p.setProperty("soundAlarmFile", soundAlarmFile);
		p.setProperty("soundAlarmWaitToFire", Integer.toString(soundAlarmWaitToFire));
		p.setProperty("soundAlarmDuration", Integer.toString(soundAlarmDuration));
		
		p.setProperty("phone", Boolean.toString(phone));
		// Joins the non-empty numbers with a comma after each one, for example "111,222,". split
		// in loadProperties drops that trailing comma again.
		String numbers = "";
		for (int i = 0; i < phoneAlarmNumbers.length; i ++) {
			String number = phoneAlarmNumbers[i]; 
			if (number != null && !number.equals("")) {
				numbers += number + ",";
			}
		}
		p.setProperty("phoneAlarmNumbers", numbers);
		p.setProperty("phoneAlarmModemPort", phoneAlarmModemPort);
		p.setProperty("phoneAlarmTimeout", Integer.toString(phoneAlarmTimeout));
		p.setProperty("phoneAlarmBaud", Integer.toString(phoneAlarmBaud));
		p.setProperty("phoneAlarmNumTries", Integer.toString(phoneAlarmNumTries));
		p.setProperty("phoneAlarmTimeBetweenTries", Integer.toString(phoneAlarmTimeBetweenTries));
		p.setProperty("phoneAlarmWaitToFire", Integer.toString(phoneAlarmWaitToFire));
		
		p.setProperty("email", Boolean.toString(email));
		p.setProperty("emailAlarmFromAddress", emailAlarmFromAddress);
		String emails = "";
		// Only non-null slots with a non-empty address are joined, in the same trailing-comma form
		// that loadProperties splits.
		for (int i = 0; i < emailAlarmToAddress.length; i ++) {
			if (emailAlarmToAddress[i] != null) {
				String email = emailAlarmToAddress[i].getAddress(); 
				if (email != null && !email.equals("")) {
					emails += email + ",";
				}
			}
		}
		p.setProperty("emailAlarmToAddress", emails);
		p.setProperty("emailAlarmSmtpHost", emailAlarmSmtpHost);
		p.setProperty("emailAlarmSmtpPort", emailAlarmSmtpPort);
		p.setProperty("emailAlarmSmtpUser", emailAlarmSmtpUser);
		String encryptedEmailAlarmSmptPwd = emailAlarmSmptPwd;
		if (pe != null && emailAlarmSmptPwd != null && !emailAlarmSmptPwd.equals("")) {
			try {
				encryptedEmailAlarmSmptPwd = pe.encryptPassword(emailAlarmSmptPwd);
			} catch (PasswordEncryptionException e) {
				logError("Could not encrypt smtp password. It will show up in clear text on " + propertiesFilename + "!", "Error", WINDOW);
			}
		}
		p.setProperty("emailAlarmSmptPwd", encryptedEmailAlarmSmptPwd);
		p.setProperty("emailAlarmSubject", emailAlarmSubject);
		p.setProperty("emailAlarmText", emailAlarmText);
		p.setProperty("emailAlarmWaitToFire", Integer.toString(emailAlarmWaitToFire));
		p.setProperty("emailAlarmMaxEmails", Integer.toString(emailAlarmMaxEmails));
		p.setProperty("emailAlarmTimeout", emailAlarmTimeout);
		
		p.setProperty("ftp", Boolean.toString(ftp));
		p.setProperty("ftpAlarmHost", ftpAlarmHost);
		p.setProperty("ftpAlarmHostPort", Integer.toString(ftpAlarmHostPort));
		p.setProperty("ftpAlarmTimeout", Integer.toString(ftpAlarmTimeout));
		p.setProperty("ftpAlarmBuffer", Integer.toString(ftpAlarmBuffer));
		p.setProperty("ftpAlarmUser", ftpAlarmUser);
		String encryptedFtpAlarmPwd = ftpAlarmPwd;
		if (pe != null && ftpAlarmPwd != null && !ftpAlarmPwd.equals("")) {
			try {
				encryptedFtpAlarmPwd = pe.encryptPassword(ftpAlarmPwd);
			} catch (PasswordEncryptionException e) {
				logError("Could not encrypt ftp password. It will show up in clear text on " + propertiesFilename + "!", "Error", WINDOW);
			}
		}
		p.setProperty("ftpAlarmPwd", encryptedFtpAlarmPwd);
		p.setProperty("ftpAlarmRemoteDirectory", ftpAlarmRemoteDirectory);
		p.setProperty("ftpAlarmRemoteFilename", ftpAlarmRemoteFilename);
		p.setProperty("ftpAlarmAddTimestamp", Boolean.toString(ftpAlarmAddTimestamp));
		p.setProperty("ftpAlarmTimeBetweenFtp", Integer.toString(ftpAlarmTimeBetweenFtp));
		p.setProperty("ftpAlarmTimestampPosition", ftpAlarmTimestampPosition);
		p.setProperty("ftpAlarmTimestampColor", ftpAlarmTimestampColor);

		// The output file is opened only after every value is set. An exception from an earlier
		// step therefore leaves the existing file untruncated.
		FileOutputStream output = new FileOutputStream(propertiesFilename);
		try {
			p.store(output, null);
		} finally {
			output.close();
		}
	}

	/**
	 * The info dialog last created by logInfo. The logError methods close it first, if it is
	 * showing, before they show an error.
	 */
	private static JDialog infoDialog = null;
	/**
	 * Not thread-safe itself, but it is used only inside writeToFile, which is synchronized on the
	 * class.
	 */
	private static SimpleDateFormat logDateformatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * The file line is the exception's identifier, then ": ", then its message. The dialog uses
	 * the identifier as its title and the message as its text.
	 */
	public static void logError(final VideoException e, int logType) {
		if (logType == FILE || logType == FILE_AND_WINDOW) {
			writeToFile(e.getIdentifier() + ": " + e.getMessage());
		}
		if (logType == WINDOW || logType == FILE_AND_WINDOW) {
			// On the event thread the dialog is shown directly. Any other thread hands it to
			// invokeAndWait and blocks until the modal dialog closes.
			if (SwingUtilities.isEventDispatchThread()) {
				disposeJDialog(infoDialog);
				JOptionPane.showMessageDialog(EyeOfHorus.frame, e.getMessage(), e.getIdentifier(), JOptionPane.ERROR_MESSAGE);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							disposeJDialog(infoDialog);
							JOptionPane.showMessageDialog(EyeOfHorus.frame, e.getMessage(), e.getIdentifier(), JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (InterruptedException | InvocationTargetException e1) {}
			}
		}
	}
	
	/**
	 * Same flow as the VideoException form, but only info goes to the file, and identifier is used
	 * only as the dialog title.
	 */
	public static void logError(final String info, final String identifier, int logType) {
		if (logType == FILE || logType == FILE_AND_WINDOW) {
			writeToFile(info);
		}
		if (logType == WINDOW || logType == FILE_AND_WINDOW) {
			if (SwingUtilities.isEventDispatchThread()) {
				disposeJDialog(infoDialog);
				JOptionPane.showMessageDialog(EyeOfHorus.frame, info, identifier, JOptionPane.ERROR_MESSAGE);
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							disposeJDialog(infoDialog);
							JOptionPane.showMessageDialog(EyeOfHorus.frame, info, identifier, JOptionPane.ERROR_MESSAGE);
						}
					});
				} catch (InterruptedException | InvocationTargetException e) {}
			}
		}
	}
	
	/**
	 * Builds the dialog through FlexibleJOptionPane and keeps it in infoDialog so that a later
	 * logError can close it. The dialog is disposed once setVisible returns.
	 */
	public static void logInfo(final String info, final String identifier, int logType) {
		if (logType == FILE || logType == FILE_AND_WINDOW) {
			writeToFile(info);
		}
		if (logType == WINDOW || logType == FILE_AND_WINDOW) {
			//check if method was called from the EDT
			if (SwingUtilities.isEventDispatchThread()) {
				infoDialog = FlexibleJOptionPane.getMessageDialog(EyeOfHorus.frame, info, identifier, JOptionPane.INFORMATION_MESSAGE, true);
				infoDialog.setVisible(true);
				infoDialog.dispose();
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							infoDialog = FlexibleJOptionPane.getMessageDialog(EyeOfHorus.frame, info, identifier, JOptionPane.INFORMATION_MESSAGE, true);
							infoDialog.setVisible(true);
							infoDialog.dispose();
						}
					});
				} catch (InterruptedException | InvocationTargetException e) {}
			}
		}
	}
	
	/**
	 * The answer passes through a static field because the Runnable cannot assign a local variable
	 * of the caller.
	 */
	private static String passwordAnswer = null;
	/**
	 * Returns what the dialog gave back for the question, taken from passwordAnswer.
	 */
	public static String askForPasswordInput(final String question) {
		if (SwingUtilities.isEventDispatchThread()) {
			passwordAnswer = FlexibleJOptionPane.showInputPasswordDialog(EyeOfHorus.frame, question, programName, JOptionPane.QUESTION_MESSAGE);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						passwordAnswer = FlexibleJOptionPane.showInputPasswordDialog(EyeOfHorus.frame, question, programName, JOptionPane.QUESTION_MESSAGE);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {}
		}
		// If invokeAndWait failed before the dialog ran, this returns the answer left by the
		// previous call.
		return passwordAnswer;
	}
	
	private static String inputAnswer = null;
	/**
	 * JOptionPane.showInputDialog returns null when the user cancels. As with the password form, a
	 * failed invokeAndWait returns the previous answer.
	 */
	public static String askForInput(final String question) {
		if (SwingUtilities.isEventDispatchThread()) {
			inputAnswer = JOptionPane.showInputDialog(EyeOfHorus.frame, question, programName, JOptionPane.QUESTION_MESSAGE);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						inputAnswer = JOptionPane.showInputDialog(EyeOfHorus.frame, question, programName, JOptionPane.QUESTION_MESSAGE);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {}
		}
		return inputAnswer;
	}
	
	/**
	 * Skips a dialog that is null or already hidden, so it is safe to call before any info dialog
	 * exists.
	 */
	private static void disposeJDialog(JDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dispose();
		}
	}
	
	/**
	 * Maps each distinct message to how many times it was logged since the last
	 * writeErrorsTotalToFile.
	 */
	private static Hashtable<String,Integer> loggedMessages = new Hashtable<String,Integer>(); 
	
	/**
	 * Only the first occurrence of a message is written, as the timestamp and then the message in
	 * double quotes with a period. Repeats only raise the count. A write error is dropped and the
	 * message still counts as logged.
	 */
	private static synchronized void writeToFile(String string) {
		//logger message has occurred before. this message will get written to the file later with the total amount
		if (loggedMessages.containsKey(string)) {
			int total = loggedMessages.get(string) + 1;
			loggedMessages.put(string, total);
		} else {
			loggedMessages.put(string, 1);
			try {
				//have we already written to the file once? In that case, we append
				FileWriter fstream = null;
				if (alreadyLoggedToFile) {
					fstream = new FileWriter(logFilename, true);
				//else we create a new file (override existent one)
				} else {
					fstream = new FileWriter(logFilename, false);
					alreadyLoggedToFile = true;
				}
				// The writer is opened and closed on every call, so each line reaches the file
				// right away.
				BufferedWriter out = new BufferedWriter(fstream);
				Date date = new Date();
				out.write(logDateformatter.format(date) + " \"" + string + "\".\n");
				out.close();
				fstream.close();
			} catch (IOException e) {
				
			}		
		}
	}
	
	/**
	 * Writes a line "message (occurred N times)" for each message seen more than once, then clears
	 * the counts. A message logged later is therefore written again as a first occurrence.
	 */
	public static synchronized void writeErrorsTotalToFile() {
		Enumeration<String> keys = loggedMessages.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			int total = loggedMessages.get(key);
			if (total > 1) {
				writeToFile(key + " (occurred " + total + " times)");
			}
			// The Hashtable key enumeration is not fail-fast, so removing keys while iterating
			// does not throw.
			loggedMessages.remove(key);
		}	
	}
	
	/**
	 * Appends html to filename, creating the file if it is absent. It never clears old content,
	 * and an IOException is dropped.
	 */
	public static void writeHTMLToFile(String filename, String html) {
		try {
			FileWriter fstream = new FileWriter(filename, true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(html);
			out.close();
			fstream.close();
		} catch (IOException e) {
			
		}					
	}
	
	/**
	 * The millisecond pattern adds ".SSS" after the seconds. The withMilli argument of
	 * saveToHardDrive chooses between the two patterns.
	 */
	private static SimpleDateFormat timestampFormatterWithMilli = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	private static SimpleDateFormat timestampFormatterNoMilli = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * Shared by every stamp. Its bounds are measured before drawing so the text can be placed
	 * against the frame edges.
	 */
	private static Font font = new Font(Font.DIALOG, Font.BOLD, 12);
	private static Color red = new Color(255,110,110);
	private static Color green = new Color(110,255,110);
	/**
	 * Writes the image as JPEG to directory/filename, with the date stamp drawn on it first if
	 * asked. When addTimestamp is true, timestampColor and position must be non-null, or
	 * equalsIgnoreCase throws.
	 */
	public static void saveToHardDrive(BufferedImage bufferedImage, String filename, String directory, boolean createDirectories, boolean addTimestamp, Date timestamp, boolean withMilli, String position, String timestampColor) throws IOException {
		if (createDirectories) {
			// File.mkdirs returns false when the directory already exists, so createDirectories
			// must be true only for a directory that is not there yet.
			boolean successCreatingDirs = new File(directory).mkdirs();
			if (!successCreatingDirs) {
				throw new IOException("Could not create directories for file " + filename);
			}
			
		}
		
		if (addTimestamp) {
			// The graphics draws into the caller's image, so the stamp stays on that BufferedImage
			// after this method returns.
			Graphics2D g = bufferedImage.createGraphics();			
			g.setRenderingHints(renderingHints);
            g.setFont(font);
            // A colour name that matches none of these branches leaves the graphics' default
            // colour in place.
            if (timestampColor.equalsIgnoreCase(TIMESTAMP_YELLOW)) {
            	g.setColor(Color.YELLOW);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_GREEN)) {
            	g.setColor(green);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_WHITE)) {
            	g.setColor(Color.WHITE);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_RED)) {
            	g.setColor(red);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_BLUE)) {
            	g.setColor(Color.blue);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_BLACK)) {
            	g.setColor(Color.BLACK);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_GRAY)) {
            	g.setColor(Color.GRAY);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_ORANGE)) {
            	g.setColor(Color.orange);
            } else if (timestampColor.equalsIgnoreCase(TIMESTAMP_PINK)) {
            	g.setColor(Color.pink);
            }
            
            String message = "";
            if (withMilli) {
            	message = timestampFormatterWithMilli.format(timestamp);
            } else {
            	message =timestampFormatterNoMilli.format(timestamp);
            }
            
            FontRenderContext fontContext = g.getFontRenderContext();
            Rectangle2D bounds = font.getStringBounds(message, fontContext);
            LineMetrics metrics = font.getLineMetrics(message, fontContext);
            // The width comes from the string bounds and the height from the line metrics. Both
            // are used to keep the text inside the frame.
            float lineWidth = (float) bounds.getWidth();
            float lineHeight = metrics.getHeight();
            
            float x = -1;
            float y = -1;
            // Placement uses videoWidth and videoHeight, not the image's own size, so the two must
            // agree. For a 640x480 frame and a 130-pixel-wide stamp, Bottom Right gives x = 640 -
            // 130 - 10 = 500 and y = 470. Bottom Center gives x = 320 - 65 = 255.
            if (position.equalsIgnoreCase(TIMESTAMP_BOTTOM_LEFT)) {
                x = 10;
                y = videoHeight - 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_BOTTOM_CENTER)) {
                x = (videoWidth/2) - (lineWidth/2);
                y = videoHeight - 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_BOTTOM_RIGHT)) {
                x = videoWidth - lineWidth - 10;
                y = videoHeight - 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_TOP_LEFT)) {
                x = 10;
                y = lineHeight + 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_TOP_CENTER)) {
                x = (videoWidth/2) - (lineWidth/2);
                y = lineHeight + 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_TOP_RIGHT)) {
                x = videoWidth - lineWidth - 10;
                y = lineHeight + 10;
            } else if (position.equalsIgnoreCase(TIMESTAMP_MIDDLE_LEFT)) {
            	x = 10;
            	// Adding half the line height to the vertical centre lowers the baseline so the
            	// text sits roughly centred. videoHeight/2 is integer division.
            	y = (videoHeight/2) + (lineHeight/2);
            } else if (position.equalsIgnoreCase(TIMESTAMP_MIDDLE_CENTER)) {
            	x = (videoWidth/2) - (lineWidth/2);
            	y = (videoHeight/2) + (lineHeight/2);
            } else if (position.equalsIgnoreCase(TIMESTAMP_MIDDLE_RIGHT)) {
            	x = videoWidth - lineWidth - 10;
            	y = (videoHeight/2) + (lineHeight/2);
            }
            
	        // y is the text baseline, which is why the top positions add lineHeight to the
	        // 10-pixel margin.
	        g.drawString(message, x, y);
	        g.dispose();
		}
        
		// The path is built with a literal "/" separator, and an existing file of that name is
		// overwritten.
		File file = new File(directory + "/" + filename);
		FileOutputStream out = new FileOutputStream(file);
		
		// next() throws NoSuchElementException if ImageIO has no JPEG writer registered.
		ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam jpegParam = encoder.getDefaultWriteParam();
		// Quality 0.85.
		jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		jpegParam.setCompressionQuality(0.85f);
		ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
		encoder.setOutput(imageOut);
		// The finally block closes the image stream, the writer and the file stream even when
		// encoding fails.
		try {
			encoder.write(null, new IIOImage(bufferedImage, null, null), jpegParam);
		} finally {
			imageOut.close();
			encoder.dispose();
			out.close();
		}
	}

	/**
	 * Returns true only when serial equals one of four fixed literals exactly, including case. A
	 * null argument returns false.
	 */
	public static boolean isSerialGood(String serial) {
		if ("eoh10di".equals(serial) || "eohdi10".equals(serial) || "eohv10di".equals(serial) || "eohdiv10".equals(serial)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the stored serial field, not an argument, with "20" ignoring case. It returns false
	 * when serial is null.
	 */
	public static boolean isFirstStart() {
		if ("20".equalsIgnoreCase(serial)) {
			return true;
		}
		return false;
	}
}
