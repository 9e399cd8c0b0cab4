/*
 * Serves one remote HTTPS video to a local player through a loopback HTTP server. The caller sets
 * the local path, remote URL, recorder name and context, then calls start, which runs run on a new
 * thread. That loop accepts connections on the shared loopback socket and checks each request with
 * processRequest. On the first GET for the local path, it hands the socket to
 * StreamToMediaPlayerTask and stops accepting. The task fetches the remote URL with the recorder's
 * cookie, writes an HTTP/1.0 header and copies the body to the client. The setters write static
 * fields, so every instance shares one target.
 */
package com.fendalor.fortirecorder;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class StreamProxy implements Runnable {
   /**
    * Fixed loopback port; PreviewActivity builds its playback URL on it.
    */
   static final int SERVER_PORT = 8888;
   private Thread thread;
   /**
    * Written by stop on the caller's thread and read by the accept loop, hence volatile.
    */
   private volatile boolean isRunning = false;
   private Context ctx;
   /**
    * Static, so one bound listening socket serves every instance; binding the same port again
    * would fail while it is open.
    */
   private static ServerSocket socket = null;
   private static String remote_url = "";
   private static String nvr_name = null;
   private static String local_path = null;

   public StreamProxy() {
       initSocket();
   }
   
   /**
    * Binds only when no socket exists yet. A failed bind leaves socket null, and run retries on
    * its next pass.
    */
   private void initSocket() {
	   
		if (socket == null) {
			try {  
				socket = new ServerSocket(SERVER_PORT, 0, // port, backlog
						InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
				// The 5-second accept timeout makes accept return with an exception periodically,
				// so the loop gets to recheck isRunning.
				socket.setSoTimeout(5000);
				
			} catch (Exception e) {
				System.out.print("initSocket err: " + e.toString());
			}
		}
   }
   
   public void set_nvr(String nvr) {
	   nvr_name = nvr;
   }
   
   public void set_ctx(Context context) {
	   this.ctx = context;
   }
   
   public void set_remote_url(String url) {
	   remote_url = url;
   }

   public void set_local_path(String path) {
	   local_path = path;
   }

   
   /**
    * Creates a new thread on every call.
    */
   public void start() {
       try {
           thread = new Thread(this);
           thread.start();
       } 
       catch (Exception e) {
    	   System.out.println("start() err: " + e.toString());
       }
   }

   /**
    * Clears the flag, interrupts the thread and waits up to 5 seconds; the loop notices within one
    * accept timeout. Only valid after start, since thread is null before it.
    */
   public void stop() {
	   isRunning = false;
	   thread.interrupt();
	   try {
		   thread.join(5000);
	   } catch (InterruptedException e) {
		   e.printStackTrace();
	   }
   }
   
   /**
    * Copies in 1024-byte chunks until end of stream and flushes each chunk, so the player gets
    * data as it arrives. Any error, such as the player closing its socket, ends the copy with a
    * log line.
    */
   public void pass_through(InputStream is, OutputStream os) {
	   
	   int bufsz = 1024;
	   byte[] bytes = new byte[bufsz];
	   
	   try {
		   while(true) {
	        int count = is.read(bytes, 0, bufsz);
	        if (count == -1) {
	            break;
	        }
	        os.write(bytes, 0, count);
	        os.flush();
		   }
	   } catch (Exception e) {
    	   System.out.println("pass_through err: " + e.toString());
	   }
   }
   
   public void run() {
	   // Gives this thread a message queue. Each run gets a fresh thread from start, so the
	   // single-call rule of Looper.prepare holds.
	   Looper.prepare();
	   isRunning = true;
	   
	    while (isRunning) {
	    	
	    	initSocket();
	    	if (socket == null)
	    		continue;
	    	
	        Socket client;
			try {
				client = socket.accept();
		    	if (client == null)
		    		continue;
		    	
		        StreamToMediaPlayerTask task = new StreamToMediaPlayerTask(client);
		        
		        // Only a matching GET ends the loop; any other request is closed and accepting
		        // goes on.
		        if (task.processRequest()) {
		            
		            //if successful, the task will handle connecting to remote host
		            // and piping the data back into its local player
		            task.execute();
		            // After one handoff the thread exits, so each playback needs a new start.
		            isRunning = false;
		            break;
		        }
		        client.close();
			} catch (Exception e) {
	    	   System.out.println("socket accept err: " + e);
	    	   continue;
			}
	    }
	}
   
    private class StreamToMediaPlayerTask extends AsyncTask<String, Void, Integer> {
       
        Socket client;

        public StreamToMediaPlayerTask(Socket client) {
            this.client = client;
        }
       
        /**
         * Blocks for the first byte, then reads only what available reports, so it returns
         * whatever part of the request has arrived so far. The bytes are decoded with the platform
         * default charset.
         */
        private String readTextStreamAvailable(InputStream inputStream) throws IOException {
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
            int available;
            //read the first byte (blocking)
            outputStream.write(inputStream.read());
            int cbToRead, cbRead;
            for (available = inputStream.available(); available > 0; available -= cbRead) {
                cbToRead = Math.min(buffer.length, available);
                cbRead = inputStream.read(buffer, 0, cbToRead);
                if (cbRead <= 0) {
                    throw new IOException("Unexpected end of stream");
                }
                outputStream.write(buffer, 0, cbRead);
            }
            return new String(outputStream.toByteArray());
        }
     
        /**
         * Accepts only a GET whose path, with any query string removed, equals local_path. For
         * example, "GET /vid171-abc.mp4?x=1 HTTP/1.1" matches "/vid171-abc.mp4". A read failure,
         * or no local path set, gives false.
         */
        public boolean processRequest() {
            
            String wholeRequest;
            try {
                wholeRequest = readTextStreamAvailable(client.getInputStream());
            } catch (IOException e) {
            	System.out.println("processRequest err: " + e);
                return false;
            }
        
            //'remote_url' was set by main thread which created this object
            String[] headerLines = wholeRequest.split("\n");
            String firstLine = headerLines[0];
            
            if (!firstLine.startsWith("GET ")) {
                return false;
            }
            String[] parts = firstLine.trim().split(" ");
            if (parts.length < 2 || local_path == null) {
                return false;
            }
            String target = parts[1];
            int q = target.indexOf('?');
            if (q >= 0) {
                target = target.substring(0, q);
            }
            return target.equals(local_path);
        }
        
        /**
         * Returns 1 in every case; the work is the streaming itself.
         */
        @Override
        protected Integer doInBackground(String... params) {
            OutputStream output = null;
            HttpsURLConnection conn = null;
            int ret = 1;

        	try {
                URL url = new URL(remote_url);
                conn = (HttpsURLConnection)url.openConnection();				
                conn.setConnectTimeout(5000);
                // The read timeout is longer than the connect timeout, leaving room for the
                // recorder to start sending a large clip.
                conn.setReadTimeout(20000);
                
                String cookie;        
    			if ( (cookie = FRecUtil.load_cookie(ctx, nvr_name)) != null) {
    				conn.setRequestProperty("Cookie", cookie);		
    			}
                
    			conn.connect();
    			
    			InputStream is = conn.getInputStream();
				// The remote length is passed on as the local Content-Length, so the player sees
				// the real clip size. A reply without one (chunked) gets none either.
				String fileSize = conn.getHeaderField("Content-Length");

                // Only Content-Type and an optional Content-Length are relayed. Connection: close
                // tells the player that the body ends when the socket closes.
                String headers = "HTTP/1.0 200 OK\r\n";
                headers += "Content-Type: " + conn.getContentType() + "\r\n";
                if (fileSize != null)
                    headers += "Content-Length: " + fileSize + "\r\n";
                headers += "Connection: close\r\n";
                headers += "\r\n";

                output = new BufferedOutputStream(client.getOutputStream(), 1024);
                output.write(headers.getBytes());
                output.flush();

                pass_through(is, output);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

        	// The client socket and the remote connection are closed whether or not streaming
        	// succeeded.
        	if (conn != null)
        		conn.disconnect();
        	try {
        		if (output != null)
					output.close();
				client.close();
			} catch (IOException e) {
			}
		
            return ret;
        }
    }
}
