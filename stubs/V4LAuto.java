/*
 * Stand-in for JMF's Video4Linux device detection, which the cross-platform JMF jar lacks.
 * DetectDevicesThread loads it by name; creating it registers the stand-in webcam of
 * com.sun.media.protocol.v4l.DataSource, as the real one registers each webcam it finds.
 */
import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;

import com.sun.media.protocol.v4l.DataSource;

public class V4LAuto {
	public V4LAuto() throws IOException {
		CaptureDeviceInfo webcam = new DataSource().getCaptureDeviceInfo();
		// Found again, it replaces the one registered before.
		CaptureDeviceManager.removeDevice(CaptureDeviceManager.getDevice(DataSource.DEVICE_NAME));
		CaptureDeviceManager.addDevice(webcam);
		CaptureDeviceManager.commit();
	}
}
