/*
 * Stand-in for the Java Communications API: the members PhoneAlarmThread calls.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
	public abstract InputStream getInputStream() throws IOException;
	
	public abstract OutputStream getOutputStream() throws IOException;
	
	public abstract void close();
}
