/*
 * Uploads alarm files to an FTP server from a background thread. It runs in one of two modes: a
 * fixed file given to the constructor, or a live image that setData refreshes, which run saves
 * under logs/ftp each time its timestamp changes. Each cycle probes the connection with NOOP,
 * reconnects if needed, uploads the file under a temporary remote name and renames it onto the
 * target name. A ONCE alarm stops after one cycle; otherwise the thread sleeps
 * ftpAlarmTimeBetweenFtp seconds between cycles until stopThread. image and timestamp are shared
 * with the caller of setData, and both sides lock this object while using them.
 */
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpAlarmThread extends Thread {
	
	private int type = -1;
	private int log = -1;
	private boolean alive = true;
	/**
	 * One client is kept for the whole thread and reused across reconnects.
	 */
	private FTPClient ftpClient = null;
	private BufferedImage image = null;
	private Date timestamp = null;
	private String fileToSend = null;
	/**
	 * Timestamp of the last frame saved; run uploads a frame only when timestamp differs from it.
	 */
	private Date previousSentDate = null;
	
	
	/**
	 * Image mode: the given image object is kept, and later setData calls copy new pixels into
	 * that same object.
	 */
	public FtpAlarmThread(BufferedImage currentImage, Date currentDate, int alarmType, int logType){
		setName("FAT");
	
		image = currentImage;
		timestamp = currentDate;
		type = alarmType; 
		log = logType;
		createFtpClient();
	}


	/**
	 * File mode: the same local file is uploaded on every cycle, and setData is not used.
	 */
	public FtpAlarmThread(String filename, int alarmType, int logType){
		setName("FAT");
		
		fileToSend = filename;
		type = alarmType; 
		log = logType;
		createFtpClient();
	}
	
	
	public void run(){
		
		// A ONCE alarm whose first connection fails skips the loop and goes straight to
		// disconnecting.
		boolean connected = connectAndCheckConnected();
		if(!connected && type == Property.ONCE)
			alive = false;
		
		while(alive){
			
			// If connected, make sure connection has not dropped, otherwise, reconnect
			if(connected)
				connected = checkConnectionAlive();
			if(!connected)
				connected = connectAndCheckConnected();

			if(connected){
				String filename = null;
				if(fileToSend == null){
					// Waits for a new frame; on the first pass previousSentDate is null, so equals
					// is false and the current image is sent at once.
					while(alive && timestamp.equals(previousSentDate))
						try{ Thread.sleep(Property.priority); }catch(InterruptedException exc){ }

					// Make sure it ended this loop because time to save image and not because thread shut down
					// setData waits while the frame and its timestamp are saved together.
					if(alive) synchronized(this){
						// The timestamp is recorded before saving, so a frame whose save fails is
						// not retried.
						previousSentDate = timestamp;
						try{
							Property.saveToHardDrive(image,Property.ftpAlarmRemoteFilename,"logs/ftp",false,Property.ftpAlarmAddTimestamp,timestamp,false,Property.ftpAlarmTimestampPosition,Property.ftpAlarmTimestampColor);
							// filename is set only after the save succeeds; a failed save leaves
							// it null and the upload is skipped.
							filename = "logs/ftp/" + Property.ftpAlarmRemoteFilename;
						}catch(IOException exc){									
							if(alive)
								Property.logError("Could not save file \"" + Property.ftpAlarmRemoteFilename + "\" on directory \"logs/ftp\".", "Ftp Error", log);
						}
					}
				}else{
					filename = fileToSend;
				}

				if(alive && filename != null){
					try{
						sendFile(filename);
					}catch(FtpException excep){
						// An upload error marks the connection down, so the next cycle reconnects
						// from scratch.
						connected = false;
						if(alive)
							Property.logError(excep,log);
					}
				}
			}

			// If it's not a forever loop, stop sending
			if(type == Property.ONCE)
				alive = false;
			
			// The delay is in seconds, e.g. 10 gives 10000 ms; stopThread's interrupt ends it
			// early.
			if(alive)
				try{ Thread.sleep(Property.ftpAlarmTimeBetweenFtp*1000); }catch(InterruptedException exc){ }
		}
		
		try{
			// Reached on every exit from the loop, including a stop, so the server connection is
			// closed.
			disconnectFromServer();
		}catch(FtpException excep){
			if(alive)
				Property.logError(excep,log);
		}
	}
	

	private void createFtpClient(){
		
		ftpClient = new FTPClient();
		// commons-net takes these timeouts and the buffer size in milliseconds and bytes.
		ftpClient.setDefaultTimeout(Property.ftpAlarmTimeout);
		ftpClient.setDataTimeout(Property.ftpAlarmTimeout);
		ftpClient.setBufferSize(Property.ftpAlarmBuffer);
	}
	
	
	private boolean connectAndCheckConnected(){
		
		boolean isConnected = false;
		// Connect to server
		try{
			connectToServer();
			isConnected = true;
		}catch(FtpException excep){
			isConnected = false;
			if(alive)
				Property.logError(excep,log);
		}
		
		return isConnected;
	}
	
	
	private boolean checkConnectionAlive(){
		
		boolean isConnected = false;
		// Probe the connection with a NOOP command
		try{
			// sendNoOp is true only for a positive server reply; false or an IOException makes run
			// reconnect.
			isConnected = ftpClient.sendNoOp();
		}catch(IOException exc){
			isConnected = false;
		}
		
		return isConnected;
	}
	
	
	private void connectToServer() throws FtpException{
		
		// Clean up if a connection is open
		try{
			// Closes any stale connection first so connect always starts on a fresh socket; errors
			// here are ignored.
			disconnectFromServer();
		}catch(FtpException excep){ }
		
		// Connect to server
		boolean success = false;
		int reply;
        try{
			ftpClient.connect(Property.ftpAlarmHost,Property.ftpAlarmHostPort);
		}catch(IOException exc){
			throw new FtpException("Unable to connect to host \"" + Property.ftpAlarmHost + ":" + Property.ftpAlarmHostPort + "\".",1);
		}
		
		// Check response
        reply = ftpClient.getReplyCode();
        // Positive completion means a 2xx reply to the connection greeting.
        if (!FTPReply.isPositiveCompletion(reply))
            throw new FtpException("Bad reply from host \"" + Property.ftpAlarmHost + ":" + Property.ftpAlarmHostPort + "\".",2);
        
        // Set connection timeout
        try{
        	// The socket read timeout can only be set once connected, so this follows connect.
        	ftpClient.setSoTimeout(Property.ftpAlarmTimeout);
        }catch(SocketException e){
        	throw new FtpException("Unable to set timeout for ftp connection.",3);
        }        
        
        // Login to server
        try{
			success = ftpClient.login(Property.ftpAlarmUser, Property.ftpAlarmPwd);
		}catch(IOException exc){
            throw new FtpException("Unable to login to host \"" + Property.ftpAlarmHost + ":" + Property.ftpAlarmHostPort + "\".",4);
		}
		if(!success)
            throw new FtpException("Unable to login to host \"" + Property.ftpAlarmHost + ":" + Property.ftpAlarmHostPort + "\".",5);

		// Set to binary data
        try{
			// Binary mode sends image bytes unchanged, with no ASCII line-ending conversion.
			success = ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		}catch(IOException exc){
            throw new FtpException("Unable to set tranfer type to binary.",1);
		}
		if(!success)
            throw new FtpException("Unable to set tranfer type to binary.",2);

        // Change to be under current directory
        try{
			// The remote file names used by sendFile are relative, so they resolve inside this
			// directory.
			success = ftpClient.changeWorkingDirectory(Property.ftpAlarmRemoteDirectory);
		}catch(IOException exc){
            throw new FtpException("Unable to change to directory \"" + Property.ftpAlarmRemoteDirectory + "\" on the remote host.",6);
		}
		if(!success)
            throw new FtpException("Unable to change to directory \"" + Property.ftpAlarmRemoteDirectory + "\" on the remote host.",7);
        
	}
	
	/**
	 * Starts true; the first failed direct rename sets it false for the rest of this thread, and
	 * later uploads delete the old file before renaming.
	 */
	private boolean allowsDirectReplace = true;
	
	private void sendFile(String file) throws FtpException{
		
		// Open file
		boolean success = false;
		FileInputStream localFileInputStream = null;
		// Random suffix for the temporary remote name used during upload
		String extension = "_tmp" + (int)(Math.random()*10000);
		// The upload goes to a temporary name such as "cam.jpg_tmp4821", with a suffix from 0 to
		// 9999, so the target name never holds a partly written file.
		try{
			localFileInputStream = new FileInputStream(file);
		 }catch(FileNotFoundException e){
			 throw new FtpException("Could not find file \"" + file + "\" to send to ftp.",8);
		 }
		
		// Store file
		try{
			// storeFile returns false when the server rejects the transfer, reported as code 9; an
			// I/O failure is code 10.
			success = ftpClient.storeFile(Property.ftpAlarmRemoteFilename + extension,localFileInputStream);
			if(!success)
				throw new FtpException("Unable to store file \"" + file + "\" on the remote ftp server.",9);
		}catch(IOException e){
			throw new FtpException("Unable to store file \"" + file + "\" on the remote ftp server.",10);
		}finally{
		  	try{ localFileInputStream.close(); }catch(IOException e){ }
		}
		
		// If it knows it can rename, try to rename
		if(allowsDirectReplace)
			try{ 
				// Renames onto the existing target; a server that refuses to overwrite returns
				// false or throws, which switches to the delete-then-rename path below.
				success = ftpClient.rename(Property.ftpAlarmRemoteFilename + extension, Property.ftpAlarmRemoteFilename);
				if(!success)
					allowsDirectReplace = false;
				else{
					try{
						localFileInputStream.close();
					}catch(IOException e){ }
				}
			}catch(IOException e){
				allowsDirectReplace = false;
			}
		
		if(!allowsDirectReplace){	
			// Delete previous version of file (if any)
			try{ ftpClient.deleteFile(Property.ftpAlarmRemoteFilename); }catch(IOException e){ }

			// Rename temporary file to real filename
			try{
				// The old file has been deleted, so this rename only has to create the target
				// name; codes 11 and 12 report failure.
				success = ftpClient.rename(Property.ftpAlarmRemoteFilename + extension, Property.ftpAlarmRemoteFilename);
				if(!success)
					throw new FtpException("Unable to rename file \"" + Property.ftpAlarmRemoteFilename + extension + "\" to \"" +
							Property.ftpAlarmRemoteFilename + "\" on the remote ftp server.",11);
			}catch(IOException e){
				throw new FtpException("Unable to rename file \"" + Property.ftpAlarmRemoteFilename + extension + "\" to \"" +
						Property.ftpAlarmRemoteFilename + "\" on the remote ftp server.",12);
			}finally{
		  	  	try{ localFileInputStream.close(); }catch(IOException e){ }
			}
		}
	}

	
	private void disconnectFromServer() throws FtpException{

		// Only a connected client is disconnected, so calling this on an idle client does nothing.
		if(ftpClient.isConnected())
			try{
				ftpClient.disconnect();
			}catch(IOException e){
            	throw new FtpException("Unable to disconnect from host \"" + Property.ftpAlarmHost + ":" + Property.ftpAlarmHostPort + "\".",13);
			}
		
	}
	
	////////////////////////////////////////////
	// Stop thread
	////////////////////////////////////////////
	public void stopThread(){
		// alive is cleared before the interrupt so waits in run end and the loop exits; join
		// blocks the caller until the thread finishes.
		alive = false;
		interrupt();
		try{ join(); }catch(InterruptedException exc){ }
	}
	
	////////////////////////////////////////////
	// Update thread with new image and date
	////////////////////////////////////////////
	public synchronized void setData(BufferedImage currentImage, Date currentDate){
		// The first call allocates a buffer of the same size and type when the thread was built in
		// file mode; later calls copy pixels into the existing image. Holding this object's lock
		// means run's save block never sees a new image with an old timestamp.
		if(image == null)
			image = new BufferedImage(currentImage.getWidth(),currentImage.getHeight(),currentImage.getType());
		image.setData(currentImage.getData());
		timestamp = currentDate;
	}

}
