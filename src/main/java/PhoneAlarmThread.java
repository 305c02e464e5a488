/*
 * Raises a phone alarm by dialling numbers through a modem on a serial port with AT commands. The
 * constructor finds the named serial port, opens and configures it, opens text streams on it and
 * initialises the modem; on any failure it closes what it had opened and throws PhoneException.
 * run sets the number of attempts from the alarm type, dials either the number given to setNumber
 * or each configured number, then hangs up and closes the port. Every command goes out through
 * sendToPort and is checked by receive, which expects a blank line followed by a line containing
 * the expected reply.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class PhoneAlarmThread extends Thread {
	
	private String number = null;
	private int type = -1;
	private int log = -1;
	private SerialPort serialPort = null;
	private PrintStream outputStream = null;
	private BufferedReader inputStream = null;
	/**
	 * Attempts made so far for the current number; FOREVER never increases it, so its loop runs
	 * until stopped.
	 */
	private int numCalls = 0;
	private boolean alive = true;
	
	
	/**
	 * Port setup happens here rather than in run, so a missing or busy modem is reported before
	 * the thread starts.
	 */
	public PhoneAlarmThread(int alarmType, int logType) throws PhoneException{
		
		setName("PAT");
		type = alarmType; 
		log = logType;
		
		CommPortIdentifier portId = getSerialPortIdentifier(Property.phoneAlarmModemPort);
		if(portId == null)
			throw new PhoneException("Serial port \"" + Property.phoneAlarmModemPort + "\" not found.",1);
		
		CommPort commPort = null;
		try{
			// Opens the port with the program name as owner, waiting up to phoneAlarmTimeout
			// milliseconds if another owner holds it.
			commPort = portId.open(Property.programName, Property.phoneAlarmTimeout);
		}catch(PortInUseException e){
			throw new PhoneException("Serial port \"" + Property.phoneAlarmModemPort + "\" is in use.",2);
		}
		
		// Set serialPort as commPort
		try{
			serialPort = (SerialPort)commPort;
		}catch(ClassCastException exc){
			commPort.close();
			throw new PhoneException("\"" + Property.phoneAlarmModemPort + "\" is not a serial port.",3);
		}
		
		// Set the Data Terminal Ready line of the serial port (DTR) and Request to Send line (RTS) 
		serialPort.setDTR(true);
		serialPort.setRTS(true);
		
		// Set parameters to serial port
		try{
			// Line settings are phoneAlarmBaud, 8 data bits, 1 stop bit and no parity; on failure
			// the port is closed before throwing.
			serialPort.setSerialPortParams(Property.phoneAlarmBaud,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
		}catch(UnsupportedCommOperationException exc){
			serialPort.close();
			throw new PhoneException("Invalid parameters for serial port \"" + Property.phoneAlarmModemPort + "\".",4);
		}
		
		// Open I/O streams to the serial port
		try{
			inputStream = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
			outputStream = new PrintStream(serialPort.getOutputStream());
		}catch (IOException exc) {
			// Only streams that were created are closed before the port, so a failure on the
			// second stream still releases the first.
			try{
				if(inputStream != null)
					inputStream.close();
			}catch (IOException e){ }
			if(outputStream != null)
				outputStream.close();
			serialPort.close();
			throw new PhoneException("Error opening I/O streams.",5);
		}
		
		// Initialize modem
		try{
			// A modem that does not answer closes the port and streams, and its exception is
			// passed on unchanged.
			initializeModem();
		}catch(PhoneException exc){			
			try{
				inputStream.close();
			}catch (IOException e){ }
			outputStream.close();
			serialPort.close();
			throw exc;
		}
	}
	
	public void run(){
		
		// ONCE and FOREVER start one short of phoneAlarmNumTries, so ONCE makes one attempt per
		// number; with NumTries 3, TILL_ALARM_END starts at 0 and makes three.
		if(type == Property.ONCE || type == Property.FOREVER)
			numCalls = Property.phoneAlarmNumTries - 1;
		else if(type == Property.TILL_ALARM_END){
			numCalls = 0;
			try{ Thread.sleep(Property.phoneAlarmWaitToFire*1000); }catch(InterruptedException exc){ }
		}
		
		// A number set by setNumber overrides the configured list; otherwise each listed number
		// starts from the same count, so ONCE dials each of them once.
		int firstCall = numCalls;
		// Setting the number field before each dial also puts the current number into receive's
		// error messages.
		if(number != null)
			dial(number);
		else
			for(int i=0; alive && i<Property.phoneAlarmNumbers.length; i++){
				numCalls = firstCall;
				number = Property.phoneAlarmNumbers[i];
				dial(number);
			}
		
		// Hang up phone
		try{
			// ATH0 hangs up; a bad reply is ignored so the port is still closed.
			sendToPort("ATH0");
			receive("OK");
		}catch(PhoneException exc){}
		
		// Clean up
		try{
			inputStream.close();
		}catch (IOException e){ }
		outputStream.close();
		serialPort.close();
	}
	 
	private void dial(String phoneNumber){
		
		// Null or empty entries in the number list are skipped.
		if(phoneNumber == null || phoneNumber.equals(""))
			return;
		
		while(alive && numCalls < Property.phoneAlarmNumTries){
			try{
				// Dial phone number
				sendToPort("ATDT" + phoneNumber);
				// An attempt counts as successful only if the reply contains OK; even then the
				// loop keeps dialling until numCalls reaches phoneAlarmNumTries.
				receive("OK");
			}catch (PhoneException exc){
				if(alive && numCalls < Property.phoneAlarmNumTries)
					Property.logError(exc,log);
			}

			// FOREVER redials every second until stopThread clears alive.
			if(type == Property.FOREVER){
				if(alive)
					try{ Thread.sleep(1000); }catch(InterruptedException exc){ }
			}
			else if(type == Property.ONCE || type == Property.TILL_ALARM_END){
				// Waits phoneAlarmTimeBetweenTries seconds between attempts but not after the last
				// one.
				numCalls++;
				if(alive && numCalls < Property.phoneAlarmNumTries)
					try{ Thread.sleep(Property.phoneAlarmTimeBetweenTries*1000); }catch(InterruptedException exc){ }
			}
		}
	}
	
	private void initializeModem() throws PhoneException{
		
		// Initialize modem, turn echo off
		sendToPort("ATE0");
		
		// The 500 ms pause gives the modem time to reply before ready() checks for buffered input;
		// no input is taken to mean no modem.
		try{ Thread.sleep(500); }catch(InterruptedException exc){ }
		
		boolean ableToReply = true;
		try{
			ableToReply = inputStream.ready();
		}catch (IOException e) {
			ableToReply = false;
		}
		
		if(ableToReply){
			
			try{
				// The reply to ATE0 is read but not checked, since it may not match the
				// blank-line-then-reply format receive requires.
				receive("OK");
			}catch(PhoneException exc){}
		
			// Replies using full words
			sendToPort("ATV1");
			receive("OK");
			// Turn on modem's speaker, but mute it
			sendToPort("ATL0");
			receive("OK");
			// Turn off modem's speaker AND mute
			sendToPort("ATM0");
			receive("OK");
			
		}else{
			
			throw new PhoneException("No modem connected to serial port \"" + Property.phoneAlarmModemPort + "\".",6);
		}
	}
	
	private void sendToPort(String message){

		// Each command is terminated with carriage return and line feed.
		outputStream.print(message);
		outputStream.print("\r\n");
	}
	
	private String receive(String expectedMessage) throws PhoneException{
	
		String response = null;
		
		// Read response and check length of the first line of response
		try{
			response = inputStream.readLine();
		}catch (IOException exc){
			throw new PhoneException("I/O error reading from streams.",7); 
		}
		// The first line must be empty, e.g. a reply "\r\nOK\r\n" reads as "" and then "OK";
		// anything else, or end of stream, is code 8.
		if(response == null || response.length() != 0)
			throw new PhoneException("Modem sent unexpected response \"" + response + "\".",8);
	
		// Read the line holding the actual reply
		try{
			response = inputStream.readLine();
		}
		catch (IOException exc){
			throw new PhoneException("I/O error reading from streams.",9); 
		}
		 
		// A contains test, so any reply line with the expected text in it passes.
		if(response == null || response.indexOf(expectedMessage) < 0)
			throw new PhoneException("While calling " + number + " modem replied \"" + response + "\" instead of the expected \"" + expectedMessage + "\".",10);
		
		return response;
	}

	public CommPortIdentifier getSerialPortIdentifier(String modemPort){

		// Linear scan of all ports for a serial port whose name matches ignoring case; null when
		// none matches.
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		do{
			if(!portList.hasMoreElements())
				return null;
			portId = (CommPortIdentifier)portList.nextElement();
		}while(portId.getPortType() != CommPortIdentifier.PORT_SERIAL || !portId.getName().equalsIgnoreCase(modemPort));
		return portId;
	}
	
	////////////////////////////////////////////
	// Set phone number
	////////////////////////////////////////////
	public void setNumber(String phoneNumber){
		
		// Trims whitespace; must be called before start for run to use it instead of the
		// configured list.
		number = phoneNumber.trim();
	}

	////////////////////////////////////////////
	// Stop thread
	////////////////////////////////////////////
	public void stopThread(){
		// alive is cleared before the interrupt so sleeps and dial loops end; join waits for run
		// to hang up and close the port.
		alive = false;
		interrupt();
		try{ join(); }catch(InterruptedException exc){ }
	}
	
	////////////////////////////////////////////
	// Get available serial ports
	////////////////////////////////////////////
	public static String[] getAvailablePorts(){

		// Two passes over the port list, one to size the array and one to fill it with the serial
		// port names.
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		int totalPorts = 0;
		
		while(portList.hasMoreElements()){
			portId = (CommPortIdentifier)portList.nextElement();
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				totalPorts++;
		}
		String ports[] = new String[totalPorts];
		portList = CommPortIdentifier.getPortIdentifiers();
		int i=0;
		while(portList.hasMoreElements()){
			portId = (CommPortIdentifier)portList.nextElement();
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
				ports[i] = portId.getName();
				i++;
			}
		}
		
		return ports;
	}

}
