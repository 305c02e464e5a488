/*
 * Stand-in for the Java Communications API: the members PhoneAlarmThread calls.
 */
package javax.comm;

public abstract class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	
	public abstract void setDTR(boolean dtr);
	
	public abstract void setRTS(boolean rts);
	
	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException;
}
