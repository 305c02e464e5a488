/*
 * Stand-in for the Java Communications API.
 */
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;
}
