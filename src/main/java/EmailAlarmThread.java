/*
 * Sends alarm emails from a background thread, one message per queued file, each with the
 * configured text and that file attached. The constructor copies the non-null entries of
 * Property.emailAlarmToAddress into a compact recipient array and fails if there are none. run
 * optionally waits, then takes files from the front of attachmentsBuffer; for each one it builds a
 * fresh session and message (createMessage), adds the text part (addText), adds the file
 * (addAttachment) and sends (sendMessage). The message and multipart fields carry the message
 * being built through these four calls, so they must run in that order. Other threads can queue
 * files with addFile, change recipients with setEmailTo and end the loop with stopThread.
 */
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailAlarmThread extends Thread {
	
	/**
	 * Queue of file paths still to send; index 0 is sent next. addFile appends to it from other
	 * threads, which Vector's synchronized methods allow.
	 */
	private Vector<String> attachmentsBuffer = null;
	private int type = -1;
	private int log = -1;
	/**
	 * Message and part list under construction; createMessage creates or clears them and
	 * sendMessage consumes them.
	 */
	private MimeMessage message = null;
	private Multipart multipart = null;
	/**
	 * Loop flag cleared by stopThread or after the first email of a ONCE alarm; once false, send
	 * errors are no longer logged.
	 */
	private boolean alive = true;
	/**
	 * Recipients read by each createMessage call; setEmailTo can replace the whole array between
	 * messages.
	 */
	private InternetAddress emailTo[] = null;
	
	
	/**
	 * Throws EmailException code 1 when every configured recipient is null, so a started thread
	 * always has at least one address.
	 */
	public EmailAlarmThread(String fileToAttach, int alarmType, int logType) throws EmailException{
		
		setName("EAT");
		attachmentsBuffer = new Vector<String>();
		
		attachmentsBuffer.add(fileToAttach);
		type = alarmType; 
		log = logType;
		
		// Two passes over the configured addresses, one to count and one to copy; for [a, null, b]
		// total becomes 2 and emailTo is [a, b].
		int total = 0;
		for(int i=0; i<Property.emailAlarmToAddress.length; i++)
			if(Property.emailAlarmToAddress[i] != null)
				total++;
		
		if(total == 0)
			throw new EmailException("No email to send to.",1);
		
		emailTo = new InternetAddress[total];
		
		total = 0;
		for(int i=0; i<Property.emailAlarmToAddress.length; i++)
			if(Property.emailAlarmToAddress[i] != null){
				emailTo[total] = Property.emailAlarmToAddress[i];
				total++;
			}
	}
	
	
	public void run(){
		
		int sentEmails = 0;
		// TILL_ALARM_END delays the first email by emailAlarmWaitToFire seconds, e.g. 30 gives a
		// 30000 ms sleep; stopThread's interrupt cuts the wait short.
		if(type == Property.TILL_ALARM_END)
			try{ Thread.sleep(Property.emailAlarmWaitToFire*1000); }catch(InterruptedException exc){ }

		// The loop ends as soon as the buffer is empty, so files added after that are not sent by
		// this thread.
		while(alive && attachmentsBuffer.size() > 0){
			
            
			String file = attachmentsBuffer.get(0);
			attachmentsBuffer.remove(0);

			// Past the limit, files are still removed and counted but not emailed; with
			// emailAlarmMaxEmails 3, a fourth queued file is dropped without a message.
			if(sentEmails < Property.emailAlarmMaxEmails){
				try{
					// Create message and add attachment
					createMessage();
					addText();
					addAttachment(file);
					
					
					// Send email to the recipient list
					sendMessage();
				}
				catch(EmailException excep){
					if(alive)
						Property.logError(excep,log);
				}
			}
			
			// Counted whether or not the send succeeded, so failed attempts also use up the limit.
			sentEmails++;
			if(type == Property.ONCE)
				alive = false;
			
			// Wait before sending the next email
			if(alive && sentEmails < Property.emailAlarmMaxEmails)
				try{ Thread.sleep(Property.priority); }catch(InterruptedException exc){ }
		}
	}
	

    ////////////////////////////////////////////
	// Authenticator for outgoing email server
	////////////////////////////////////////////
	private class SMTPAuthenticator extends Authenticator{
		/**
		 * Called by JavaMail when the SMTP server asks for login; credentials are read from
		 * Property at that moment rather than stored.
		 */
		public PasswordAuthentication getPasswordAuthentication(){
			String username = Property.emailAlarmSmtpUser;
			String password = Property.emailAlarmSmptPwd;
			return new PasswordAuthentication(username, password);
		}
	}
	
	
	////////////////////////////////////////////
	// Creation of outgoing message
	////////////////////////////////////////////
	private void createMessage() throws EmailException{

        // Set properties
        Properties props = new Properties();
        // A new Properties object per message, so changes to the Property settings apply to the
        // next email; mail.smtp.auth true makes JavaMail use the SMTPAuthenticator below.
        props.put("mail.smtp.host", Property.emailAlarmSmtpHost);
        props.put("mail.smtp.port", Property.emailAlarmSmtpPort);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.timeout", Property.emailAlarmTimeout);
        props.put("mail.smtp.connectiontimeout", Property.emailAlarmTimeout);
        
        // Start password-based authentication of SMTP host 
        Authenticator auth = new SMTPAuthenticator();
        // getInstance builds a new Session from these properties for each message instead of the
        // shared default session.
        Session session = Session.getInstance(props, auth);
        session.setDebug(false);
        
        // MessageCreation, with no parts yet
        message = new MimeMessage(session);
        // Clearing multipart here drops parts left behind when an earlier attempt failed before
        // sendMessage reset it.
        multipart = null;
        
        // Sets the from: address
        try{
        	message.setFrom(new InternetAddress(Property.emailAlarmFromAddress));
    	}catch(AddressException exc){
    		throw new EmailException("Invalid address \"" + Property.emailAlarmFromAddress + "\" on the \"From\" field.",2);
    	}catch(MessagingException exc){
    		throw new EmailException("Error setting address \"" + Property.emailAlarmFromAddress + "\" on the \"From\" field.",3);
    	}
    	
    	// Sets the to: address
    	try{
    		// Every recipient goes on the To line; a failure here is reported as code 4.
    		message.setRecipients(Message.RecipientType.TO, emailTo);
    	}catch(MessagingException exc){
    		throw new EmailException("Error setting the addresses on the \"To\" field.",4);
    	}
    	
    	// Sets the subject
    	try{
    		message.setSubject(Property.emailAlarmSubject);
    	}catch(MessagingException exc){
    		throw new EmailException("Error setting subject.",5);
    	}
    }
	
	
	////////////////////////////////////////////
	// Add text to email
	////////////////////////////////////////////
	private void addText() throws EmailException{
		
		// multipart persists between calls until createMessage resets it, so addText must come
		// before addAttachment to put the text first.
		if(multipart == null)
			multipart = new MimeMultipart();
		
		// Adds a plain-text part with the configured body; codes 11 and 12 separate failing to set
		// the text from failing to add the part.
		MimeBodyPart part = new MimeBodyPart();
  	  	try{
  	  		part.setText(Property.emailAlarmText);
  	  	}catch(MessagingException exc){
  	  		throw new EmailException("Error setting message text.",11);
  	  	}
  	  	try{
  	  		multipart.addBodyPart(part);
  	  	}catch(MessagingException exc){
  		 	throw new EmailException("Error adding text to message.",12);
  	  	}	
	}
	
	
	////////////////////////////////////////////
	// Add attachment to email
	////////////////////////////////////////////
	private void addAttachment(String filename) throws EmailException{

		if(multipart == null)
			multipart = new MimeMultipart();
		
 	  	// The attachment part reads the file through a FileDataSource; the path is also used as
 	  	// the attachment's file name.
 	  	MimeBodyPart part = new MimeBodyPart();
 	  	DataSource fileSource = new FileDataSource(filename);
 	  	try{
 	  		part.setDataHandler(new DataHandler(fileSource));
 	  	}catch(MessagingException exc){
 		  	throw new EmailException("Error setting handler for attachment \"" + filename + "\".",8);
 	  	}
 	  	try{
 	  		part.setFileName(filename);
 	  	}catch(MessagingException exc){
 		  	throw new EmailException("Error setting filename for attachment \"" + filename + "\".",9);
 	  	}
 	  	try{
 	  		multipart.addBodyPart(part);
 	  	}catch(MessagingException exc){
 		 	throw new EmailException("Error adding attachment \"" + filename + "\" to the message.",10);
 	  	}
 	  	
	}

	
	////////////////////////////////////////////
	// Send message
	////////////////////////////////////////////
	private void sendMessage() throws EmailException{
		
		try{
			// The part list, text first and then the file, becomes the message body just before
			// sending.
			message.setContent(multipart);
		}catch(MessagingException exc){
		   	throw new EmailException("Error setting message content.",6);
		}
		
		// Actually send the message
		try{
			// Transport.send connects to the configured host using the session's authenticator and
			// sends to every recipient; any failure becomes code 7 and leaves multipart set.
			Transport.send(message);
		}catch(MessagingException exc){
			throw new EmailException("Error sending message.",7);
		}
		// Reset after a successful send; createMessage resets it after a failed one too.
		multipart = null;
	}
	
	
	////////////////////////////////////////////
	// Stop thread
	////////////////////////////////////////////
	public void stopThread(){
		// alive is cleared before the interrupt so the loop sees it when the sleep wakes; join
		// then blocks the caller until run has returned.
		alive = false;
		interrupt();
		try{ join(); }catch(InterruptedException exc){ }
	}

	////////////////////////////////////////////
	// Set email to
	////////////////////////////////////////////
	public void setEmailTo(InternetAddress address){
		
		// Replaces every recipient with this single address, starting with the next message built.
		emailTo = new InternetAddress[1];
		emailTo[0] = address;
	}

	////////////////////////////////////////////
	// Add a new file to send
	////////////////////////////////////////////
	public void addFile(String file){
		// Queues another file; it is sent only while run is still looping.
		attachmentsBuffer.add(file);
	}

}
