/*
 * Stand-in for a serial port with a modem on its other end (there is no modem here). The modem
 * prints each AT command it gets to standard output and answers it with the verbose reply of a
 * blank line and "OK".
 */
package javax.comm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

class StandInModemPort extends SerialPort {
	private CommPortIdentifier identifier;
	private LinkedList<Integer> replies = new LinkedList<Integer>();
	private ByteArrayOutputStream command = new ByteArrayOutputStream();
	
	StandInModemPort(CommPortIdentifier portIdentifier) {
		identifier = portIdentifier;
	}
	
	public void setDTR(boolean dtr) { }
	
	public void setRTS(boolean rts) { }
	
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (baudrate <= 0) {
			throw new UnsupportedCommOperationException();
		}
	}
	
	public InputStream getInputStream() {
		return new InputStream() {
			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0];
			}
			
			// Blocks until the modem has replied, then hands on what is there.
			public int read(byte[] b, int off, int len) {
				synchronized (replies) {
					while (replies.isEmpty()) {
						try {
							replies.wait();
						} catch (InterruptedException e) {
							return -1;
						}
					}
					int n = 0;
					while (n < len && !replies.isEmpty()) {
						b[off + n++] = replies.removeFirst().byteValue();
					}
					return n;
				}
			}
			
			public int available() {
				synchronized (replies) {
					return replies.size();
				}
			}
		};
	}
	
	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				if (b == '\n') {
					answer(command.toString().trim());
					command.reset();
				} else {
					command.write(b);
				}
			}
		};
	}
	
	private void answer(String atCommand) {
		if (atCommand.length() == 0) {
			return;
		}
		System.out.println("Modem on " + identifier.getName() + ": " + atCommand);
		synchronized (replies) {
			for (byte b : "\r\nOK\r\n".getBytes()) {
				replies.add((int) b);
			}
			replies.notifyAll();
		}
	}
	
	public void close() {
		identifier.release();
	}
}
