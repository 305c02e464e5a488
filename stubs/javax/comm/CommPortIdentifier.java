/*
 * Stand-in for the Java Communications API, which no package registry serves. It offers one
 * serial port, whose other end is the stand-in modem of StandInModemPort.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;
	
	/** Name of the one serial port; the shipped settings point phoneAlarmModemPort at it. */
	static final String MODEM_PORT_NAME = "/dev/ttyS0";
	private static final CommPortIdentifier modemPort = new CommPortIdentifier(MODEM_PORT_NAME);
	
	private String name;
	private CommPort owner = null;
	
	private CommPortIdentifier(String portName) {
		name = portName;
	}
	
	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		ports.add(modemPort);
		return ports.elements();
	}
	
	public String getName() {
		return name;
	}
	
	public int getPortType() {
		return PORT_SERIAL;
	}
	
	/**
	 * Opens the port; a port that is still open is in use.
	 */
	public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
		if (owner != null) {
			throw new PortInUseException();
		}
		owner = new StandInModemPort(this);
		return owner;
	}
	
	synchronized void release() {
		owner = null;
	}
}
