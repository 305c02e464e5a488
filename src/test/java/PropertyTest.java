/*
 * Checks that settings survive a save and reload, with passwords and the serial stored encrypted.
 * Also covers the password encrypter, JPEG saving with a timestamp, error logging and directory
 * deletion. Each test works on its own copy of eyeofhorus.properties in a temporary folder, and
 * the log file is redirected there too. Dialogs.closeNext is started before any call that opens a
 * modal dialog, so the test is not blocked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import encryption.PasswordEncrypter;
import encryption.PasswordEncryptionException;

class PropertyTest {
	@TempDir
	Path dir;
	Path settings;
	
	/** Each test starts from the shipped settings, in a copy of its own. */
	@BeforeEach
	void loadShippedSettings() throws IOException {
		// The copy is kept so that tests can read or edit the saved file.
		settings = loadShippedSettings(dir);
	}
	
	/** Loads a copy of the shipped settings in the folder, where the log is written too. */
	static Path loadShippedSettings(Path dir) throws IOException {
		// Copied from the working directory, and both file names are redirected, so saving and
		// logging never touch the shipped file.
		Path settings = Files.copy(Path.of("eyeofhorus.properties"), dir.resolve("eyeofhorus.properties"));
		Property.propertiesFilename = settings.toString();
		Property.logFilename = dir.resolve("eyeofhorus.log").toString();
		Property.loadProperties();
		return settings;
	}
	
	@Test
	void savedSettingsLoadBackWithPasswordsAndSerialEncrypted() throws Exception {
		Property.password = "alarmsecret";
		Property.emailAlarmSmptPwd = "smtpsecret";
		Property.ftpAlarmPwd = "ftpsecret";
		Property.serial = "serialtext";
		Property.startX = 12;
		Property.endY = 200;
		Property.phoneAlarmNumbers[1] = "5550199";
		// Saves four secrets and a few plain values; the file must then contain none of the
		// secrets in clear text.
		Property.saveProperties();
		
		String text = Files.readString(settings);
		for (String clear : new String[] {"alarmsecret", "smtpsecret", "ftpsecret", "serialtext"}) {
			assertFalse(text.contains(clear), clear);
		}
		
		// Clears the values before reloading, so each value checked must have come from the file.
		Property.password = Property.ftpAlarmPwd = Property.emailAlarmSmptPwd = Property.serial = null;
		Property.startX = Property.endY = -1;
		Property.loadProperties();
		assertEquals("alarmsecret", Property.password);
		assertEquals("smtpsecret", Property.emailAlarmSmptPwd);
		assertEquals("ftpsecret", Property.ftpAlarmPwd);
		assertEquals("serialtext", Property.serial);
		assertEquals(12, Property.startX);
		assertEquals(200, Property.endY);
		assertEquals("5550199", Property.phoneAlarmNumbers[1]);
		// This address comes from the shipped settings and survives the round trip.
		assertEquals("owner@localhost", Property.emailAlarmToAddress[0].getAddress());
	}
	
	@Test
	void clearTextPasswordInTheFileIsReadAsItIs() throws Exception {
		// Replaces the empty ftpAlarmPwd entry with clear text. Loading reports it in an "Error"
		// dialog but keeps the text as it is.
		Files.writeString(settings, Files.readString(settings).replace("ftpAlarmPwd=\n", "ftpAlarmPwd=typedbyhand\n"));
		Future<String> dialog = Dialogs.closeNext();
		Property.loadProperties();
		assertEquals("typedbyhand", Property.ftpAlarmPwd);
		assertEquals("Error", dialog.get());
	}
	
	@Test
	void passwordEncrypterDecryptsOnlyWhatItEncrypted() throws Exception {
		PasswordEncrypter encrypter = new PasswordEncrypter("DESEDE");
		// The long text checks that Base64 output spread over several lines still decrypts.
		String encrypted = encrypter.encryptPassword("a long password that spans several lines of base64 text when encoded");
		assertEquals("a long password that spans several lines of base64 text when encoded", encrypter.decryptPassword(encrypted));
		// A Base64 string that the encrypter did not produce must throw rather than return text.
		assertThrows(PasswordEncryptionException.class, () -> encrypter.decryptPassword("bm55WUThB4C1mDMcDP=="));
	}
	
	@Test
	void savedPictureIsAJpegWithTheTimestampWhereThePositionSays() throws IOException {
		BufferedImage black = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		// A white timestamp at the top left on a black picture: the top 40 rows must hold over 50
		// bright pixels, and rows 120 to 239 none.
		Property.saveToHardDrive(black, "frame.jpg", dir + "/pictures", true, true, new Date(), true, Property.TIMESTAMP_TOP_LEFT, Property.TIMESTAMP_WHITE);
		
		BufferedImage saved = ImageIO.read(new File(dir + "/pictures/frame.jpg"));
		assertEquals(320, saved.getWidth());
		assertTrue(brightPixels(saved, 0, 40) > 50);
		assertEquals(0, brightPixels(saved, 120, 240));
	}
	
	@Test
	void aFolderThatCannotBeCreatedIsAnIOException() throws IOException {
		// A plain file stands where a folder must be created, so saving fails.
		Files.createFile(dir.resolve("plainfile"));
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		assertThrows(IOException.class, () -> Property.saveToHardDrive(image, "frame.jpg", dir + "/plainfile/pictures", true, false, null, false, null, null));
	}
	
	@Test
	void aRepeatedErrorIsWrittenOnceThenWithItsCount() throws IOException {
		for (int i = 0; i < 3; i++) {
			Property.logError("Webcam lost", "Error", Property.FILE);
		}
		String log = Files.readString(Path.of(Property.logFilename));
		// Splitting with limit -1 gives one more piece than there are matches, so this counts the
		// entries: three identical errors are written only once.
		assertEquals(1, log.split("Webcam lost", -1).length - 1);
		
		Property.writeErrorsTotalToFile();
		// The total written afterwards carries the repeat count.
		assertTrue(Files.readString(Path.of(Property.logFilename)).contains("\"Webcam lost (occurred 3 times)\""));
	}
	
	@Test
	void infoAndErrorsAreShownInDialogs() throws Exception {
		Future<String> dialog = Dialogs.closeNext();
		Property.logInfo("Pictures saved", "Info", Property.WINDOW);
		assertEquals("Info", dialog.get());
		
		dialog = Dialogs.closeNext();
		// The dialog title comes from the exception's identifier, "Sound Error #" plus its number.
		Property.logError(new SoundException("No sound", 3), Property.WINDOW);
		assertEquals("Sound Error #3", dialog.get());
	}
	
	@Test
	void deleteDirectoryRemovesFilesAndSubfolders() throws IOException {
		// Nested folders with files in each level check that the deletion recurses.
		Path run = Files.createDirectories(dir.resolve("logs/run/sub"));
		Files.writeString(run.resolve("a.jpg"), "a");
		Files.writeString(run.getParent().resolve("b.html"), "b");
		EyeOfHorus.deleteDirectory(run.getParent().toFile());
		assertFalse(Files.exists(run.getParent()));
	}
	
	/**
	 * Counts pixels in rows fromY up to toY, excluding toY, whose blue byte exceeds 128.
	 */
	private static int brightPixels(BufferedImage image, int fromY, int toY) {
		int count = 0;
		for (int y = fromY; y < toY; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xFF) > 128) {
					count++;
				}
			}
		}
		return count;
	}
}
