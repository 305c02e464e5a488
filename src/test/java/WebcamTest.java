import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceManager;
import javax.media.format.VideoFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.media.protocol.v4l.DataSource;

import video.JMFVideo;
import video.VideoException;

class WebcamTest {
	static final String WEBCAM = DataSource.DEVICE_NAME;
	
	@TempDir
	Path dir;
	JMFVideo video = null;
	
	@BeforeEach
	void loadShippedSettings() throws IOException {
		PropertyTest.loadShippedSettings(dir);
	}
	
	@AfterEach
	void close() {
		if (video != null) {
			video.close();
		}
		System.clearProperty("webcam.frames");
	}
	
	/** Writes pictures of one colour each, a different colour a file, into the stand-in's folder. */
	static void feedWebcam(Path folder, Color... colours) throws IOException {
		for (int i = 0; i < colours.length; i++) {
			BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(colours[i]);
			g.fillRect(0, 0, 160, 120);
			g.dispose();
			ImageIO.write(picture, "png", folder.resolve("frame" + i + ".png").toFile());
		}
		System.setProperty("webcam.frames", folder.toString());
	}
	
	static JMFVideo openWebcam() throws Exception {
		JMFVideo video = new JMFVideo(WEBCAM, new VideoFormat(Property.videoEncoding, new Dimension(Property.videoWidth, Property.videoHeight), -1, null, -1), false);
		Thread.sleep(500);
		return video;
	}
	
	@Test
	void detectionListsTheStandInWebcam() {
		CaptureDeviceManager.removeDevice(CaptureDeviceManager.getDevice(WEBCAM));
		assertFalse(EyeOfHorus.NamesOfAvailableWebcams().contains(WEBCAM));
		new DetectDevicesThread().detectWebcams();
		assertTrue(EyeOfHorus.NamesOfAvailableWebcams().contains(WEBCAM));
	}
	
	@Test
	void framesFollowThePicturesOfTheFolder() throws Exception {
		feedWebcam(Files.createDirectory(dir.resolve("two")), Color.RED, Color.BLUE);
		video = openWebcam();
		assertNotNull(video.getVideoAWTComponent());
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < 12; i++) {
			BufferedImage frame = video.getVideoFrame();
			assertEquals(320, frame.getWidth());
			assertEquals(240, frame.getHeight());
			// The mask drops the alpha byte, leaving 0xRRGGBB.
			colours.add(frame.getRGB(160, 120) & 0xFFFFFF);
			Thread.sleep(250);
		}
		assertEquals(Set.of(0xFF0000, 0x0000FF), colours);
	}
	
	@Test
	void framesOfOnePictureDoNotDiffer() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("one"));
		feedWebcam(folder, Color.GREEN);
		video = openWebcam();
		int[] first = pixels(video.getVideoFrame());
		Thread.sleep(1200);
		assertTrue(Arrays.equals(first, pixels(video.getVideoFrame())));
	}
	
	@Test
	void aFormatTheWebcamDoesNotOfferIsVideoError7() {
		VideoException e = assertThrows(VideoException.class, () -> new JMFVideo(WEBCAM, new VideoFormat("RGB", new Dimension(100, 100), -1, null, -1), false));
		assertEquals("Video Error #7", e.getIdentifier());
	}
	
	@Test
	void lockerProcessOpensTheWebcamByItsNameAndFailsOnAnUnknownOne() throws Exception {
		Property.videoLockerDelay = 1;
		assertEquals(0, runLocker(WEBCAM));
		assertEquals(1, runLocker("v4l:No such webcam:0"));
	}
	
	private static int runLocker(String name) throws InterruptedException {
		BlockWebcamThread locker = new BlockWebcamThread(name);
		locker.start();
		// Waits at most a minute, then requires the thread to have ended and to report success,
		// whatever its return code.
		locker.join(60000);
		assertFalse(locker.isAlive());
		assertTrue(locker.getSuccess());
		return locker.getReturnCode();
	}
	
	private static int[] pixels(BufferedImage image) {
		// Rows are packed width apart, so two frames compare element by element.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}
}
