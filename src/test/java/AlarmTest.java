/*
 * Runs the motion alarm against a webcam whose frames come from a PNG that the tests rewrite. Each
 * test loads its own copy of the shipped settings and then sets the detection values it needs.
 * show() swaps the scene. runs() finds the numbered folders under logs that the alarm creates.
 * close() deletes only the folders that were not there before the test, so older runs survive.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import video.JMFVideo;

/**
 * Tests test mode, armed runs, the darkness rule and the sound alarm; the fields are reset before
 * each test.
 */
class AlarmTest {
	@TempDir
	Path dir;
	Path frames;
	JMFVideo video = null;
	/**
	 * Snapshot of the numbered run folders taken in setup, used to tell this test's runs from
	 * older ones.
	 */
	File[] logsBefore;
	
	@BeforeEach
	void settingsAndAnEmptyScene() throws Exception {
		PropertyTest.loadShippedSettings(dir);
		Property.priority = 100;
		// With no waits the alarm reacts to the first difference; the grace-period test sets its
		// own wait.
		Property.waitBeforeEnablingAlarms = 0;
		Property.soundAlarmWaitToFire = 0;
		Property.timeBetweenKeyFrames = 600;
		Property.threshold = 100;
		frames = Files.createDirectory(dir.resolve("frames"));
		// The black scene is written before the frames folder is named in "webcam.frames", so a
		// scene is already there when a test opens the webcam.
		show(null);
		System.setProperty("webcam.frames", frames.toString());
		logsBefore = runs();
	}
	
	@AfterEach
	void close() {
		if (video != null) {
			video.close();
		}
		System.clearProperty("webcam.frames");
		for (File run : runs()) {
			if (!Arrays.asList(logsBefore).contains(run)) {
				EyeOfHorus.deleteDirectory(run);
			}
		}
	}
	
	/** Shows a black scene on the stand-in webcam, with a white square at 40..79 when given. */
	void show(Color square) throws IOException {
		BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		if (square != null) {
			Graphics2D g = picture.createGraphics();
			g.setColor(square);
			g.fillRect(40, 40, 40, 40);
			g.dispose();
		}
		ImageIO.write(picture, "png", dir.resolve("next.png").toFile());
		// Writing to another name and then moving atomically means the frames folder never holds a
		// half-written PNG.
		Files.move(dir.resolve("next.png"), frames.resolve("scene.png"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
	
	static File[] runs() {
		// A run is a folder whose name is only digits; listFiles gives null when logs does not
		// exist, hence the empty array.
		File[] runs = new File("logs").listFiles((parent, name) -> name.matches("\\d+"));
		return runs == null ? new File[0] : runs;
	}
	
	@Test
	void testModeCountsDifferentPixelsInsideTheRegionOnlyAndTheSonarFollows() throws Exception {
		video = WebcamTest.openWebcam();
		Sonar sonar = new Sonar(new DrawingGlassPane());
		sonar.initialize();
		TestThread testThread = new TestThread(video, null, sonar);
		sonar.setTestThread(testThread);
		sonar.startSonar();
		testThread.start();
		Thread.sleep(500);
		
		// The region 20..100 on both axes contains the square 40..79, so all 40 × 40 = 1600 of its
		// pixels differ from the black key frame.
		Property.startX = Property.startY = 20;
		Property.endX = Property.endY = 100;
		show(Color.WHITE);
		WindowTest.waitUntil(() -> testThread.getCurrentDif() == 1600);
		// The private bar array is read by reflection; its expected 22 is 90/4 = 22.5 truncated.
		Field bar = Sonar.class.getDeclaredField("bar");
		bar.setAccessible(true);
		// 1600 of the region's 6400 pixels: a quarter of the sonar's 90 pixels of height.
		WindowTest.waitUntil(() -> ((int[]) get(bar, sonar))[39] == 22);
		
		// Moving the region to x 200..300 leaves the unchanged square outside it, so the count
		// must fall to 0; this shows the thread rereads the region from Property.
		Property.startX = 200;
		Property.endX = 300;
		WindowTest.waitUntil(() -> testThread.getCurrentDif() == 0);
		testThread.stopThread();
		sonar.stopSonar();
	}
	
	@Test
	void anArmedAlarmSavesTheKeyFrameAndTheMovingFramesWithTheirPage() throws Exception {
		Property.maxFilesSavedToHD = 3;
		AlarmThread alarm = armUntilMotion();
		Thread.sleep(1500);
		alarm.stopThread();
		
		File run = newRun();
		String[] saved = run.list((parent, name) -> name.endsWith(".jpg"));
		// maxFilesSavedToHD is 3, so the run holds the key frame plus three moving frames: four
		// JPEGs.
		assertEquals(4, saved.length);
		String page = Files.readString(run.toPath().resolve(run.getName() + ".html"));
		for (String picture : saved) {
			assertTrue(page.contains("<IMG SRC=\"" + picture + "\">"), picture);
		}
		// The page lists every saved picture, and the key frame comes first.
		assertTrue(page.startsWith("<IMG SRC=\"keyframe.jpg\">"));
	}
	
	@Test
	void aRunStoppedWithinItsGracePeriodIsDeleted() throws Exception {
		// Sixty seconds of grace: stopping right after the run folder appears must remove the
		// folder.
		Property.soundAlarmWaitToFire = 60;
		AlarmThread alarm = armUntilMotion();
		File run = newRun();
		alarm.stopThread();
		assertFalse(run.exists());
	}
	
	@Test
	void inTotalDarknessABlackFrameRaisesNoAlarmAndBecomesTheKeyFrame() {
		Property.totalDarkness = true;
		AlarmThread alarm = new AlarmThread(null, null);
		BufferedImage scene = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		scene.setRGB(10, 10, 0xFFFFFF);
		BufferedImage black = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		// The key frame has a single white pixel at (10,10) and the current frame is all black.
		alarm.keyFrame = scene.getData();
		alarm.currentFrame = black.getData();
		alarm.setPixelsData(alarm.currentFrame);
		assertTrue(alarm.getCurrentDif() <= alarm.getMaxDifferentPixels());
		// In total darkness the black frame stays within the maximum and is taken as the new key
		// frame.
		alarm.setKeyFrame();
		assertEquals(alarm.currentFrame, alarm.keyFrame);
		
		Property.totalDarkness = false;
		alarm.keyFrame = scene.getData();
		alarm.setPixelsData(alarm.currentFrame);
		// Without darkness the same pair differs in exactly that one pixel.
		assertEquals(1, alarm.getCurrentDif());
	}
	
	@Test
	void aSoundPlaysOnceToItsEndAndAMissingFileIsSoundError2() throws Exception {
		SoundAlarmThread sound = new SoundAlarmThread("sounds/alarm_enabled.wav", Property.ONCE);
		sound.start();
		sound.join(5000);
		assertFalse(sound.isAlive());
		// A missing file fails in the constructor, before any thread starts.
		SoundException e = assertThrows(SoundException.class, () -> new SoundAlarmThread("sounds/missing.wav", Property.ONCE));
		assertEquals("Sound Error #2", e.getIdentifier());
	}
	
	/** Arms the alarm on the empty scene, then puts something in it until a run begins. */
	AlarmThread armUntilMotion() throws Exception {
		video = WebcamTest.openWebcam();
		AlarmThread alarm = new AlarmThread(video, null);
		alarm.start();
		// The alarm gets a second on the empty scene before the square appears.
		Thread.sleep(1000);
		show(Color.WHITE);
		// A new run folder under logs marks the start of the alarm's run.
		WindowTest.waitUntil(() -> runs().length > logsBefore.length);
		return alarm;
	}
	
	/**
	 * Returns the first run folder absent from the setup snapshot, or null when there is none.
	 */
	File newRun() {
		File[] now = runs();
		for (File run : now) {
			if (!Arrays.asList(logsBefore).contains(run)) {
				return run;
			}
		}
		return null;
	}
	
	/**
	 * Wraps the checked exception so the lookup can run inside a waitUntil lambda.
	 */
	static Object get(Field field, Object owner) {
		try {
			return field.get(owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
