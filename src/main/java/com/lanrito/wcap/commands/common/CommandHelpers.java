/*
 * Runs prompt-driven exchanges over serial ports, sockets or raw stream pairs. A command is
 * written, then input is polled byte by byte until an expected substring appears or a millisecond
 * deadline passes, which raises TimeoutException. The SerialPort and Socket overloads only fetch
 * streams and delegate to the stream versions. isLoggedIn, sendWakeUp and the login commands build
 * on the list-based sendCommand, which is synchronized on the class. sendDLINKCommand and
 * checkForPrompt run their own loops.
 */
package com.lanrito.wcap.commands.common;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CommandHelpers {

	
	public static final boolean NOISY = false;
	private static final boolean LOG_TO_FILE = false;
	private static final String TRAFFIC_LOG_NAME = "jserial-traffic.log";
	/**
	 * Everything printed here is discarded because it wraps OutputStream.nullOutputStream();
	 * System.out is used only if building that stream throws.
	 */
	public final static PrintStream logStream;
	static {
		PrintStream s = null;
		try {
			s = new PrintStream(OutputStream.nullOutputStream()); // null device
		} catch(Exception e) {
			s = System.out;
		}
		logStream = s;
	}
	/**
	 * Line terminator that the login and logout commands append to user names, passwords and
	 * logout text.
	 */
	static final String CR="\r";
		
	/**
	 * ESC followed by CR; checkForPrompt sends the ESC once and the CR on every attempt.
	 */
	private static final byte[] nullCmdArray = new byte[] {(byte)0x1B, (byte)0x0D}; 


	public static boolean isLoggedIn(SerialPort port) throws IOException {
	    return isLoggedIn(port.getInputStream(), port.getOutputStream());
	}
	
	/**
	 * Sends CR and waits one second for a login or password prompt. Seeing either returns false,
	 * meaning no session; silence until the timeout returns true. After "Password:" it sends one
	 * more CR and waits up to five seconds for the login prompt, ignoring a timeout, so the device
	 * is left at login rather than mid-login. The "ogin:" substring matches with either
	 * capitalisation of the first letter.
	 */
	public static boolean isLoggedIn(InputStream is, OutputStream os) throws IOException {


	    try {
	        List<String> responses = new ArrayList<>();
	        responses.add("ogin:");
	        responses.add("Password:");
	        String resp = CommandHelpers.sendCommand(is, os, "\r", responses, 1000 /*mS*/);
	        if (resp.indexOf("Password:") >= 0) {
	            try {
	                CommandHelpers.sendCommand(is, os, "\r", "ogin:", 5000);
	            } catch (TimeoutException e) {}
	        }

	        return false;
	    } catch (TimeoutException e) {}

	    return true;
	}

	public static String sendCommand(SerialPort port, String cmd, String expect, int timeout) throws IOException, TimeoutException {
	    return sendCommand(port.getInputStream(), port.getOutputStream(), cmd, expect, timeout);
	}

	/**
	 * Wraps the single expected string in a list so the synchronized list overload does the work.
	 */
	public static String sendCommand(InputStream is, OutputStream os, String cmd, String expect, int timeout) 
	        throws IOException, TimeoutException 
	{
	    List<String> expectList = new ArrayList<>();
	    expectList.add(expect);
	    return sendCommand(is, os, cmd, expectList, timeout);
	}

	
	
	
	
	// special function for handling the DLINK SRC addressing mode
	public static String sendDLINKCommand(SerialPort port, String cmd, int timeout, String asciiPrompt) throws IOException, TimeoutException {
		List<String> list = new ArrayList<>();
		list.add(asciiPrompt);
		return sendDLINKCommand(port, cmd, timeout, list);
	}

	

	// special function for handling the DLINK SRC addressing mode
	public static String sendDLINKCommand(SerialPort port, String cmd, int timeout, List<String> asciiPrompts) throws IOException, TimeoutException {
		// Expects a reply framed as optional leading CR/LF, one R or S marker in either case, hex
		// digits, then CR LF, and returns that frame including the CRLF. Example: "\nR1A\r\n"
		// drops the LF, accepts 'R', '1' and 'A', keeps the CR, and ends on the LF with "R1A\r\n".
		// Any other byte stops parsing: input is drained up to a prompt and null is returned.
		String useString = cmd;
		if(!cmd.endsWith("\r")) {
			useString = cmd + "\r";
		}
		
		String result = null;
		
		// Diagnostic notes that surface only in the InterruptedIOException message.
		StringBuilder outputBuilder = new StringBuilder();
		
		StringBuilder builder = new StringBuilder();
		InputStream is = port.getInputStream();
		long timestamp;
		boolean needToDrain = true;
		boolean finished = false;
		
		try {
			port.getOutputStream().write(useString.getBytes());
			// One deadline covers the whole exchange, drain phase included; arriving bytes do not
			// extend it.
			timestamp = System.currentTimeMillis();
			
			while(!finished) {
				if (is.available() > 0) {
					int nextChar_i = is.read();
					char nextChar = (char)nextChar_i;
					builder.append(nextChar);
					
					// luckily Character.isDigit works with ASCII digits!
					if(builder.length() == 1) {
						char lowerChar = Character.toLowerCase(nextChar);
						if(nextChar=='\r' || nextChar=='\n') {
							// Removing a leading CR or LF empties the builder, so the next byte is
							// again treated as the first.
							builder.deleteCharAt(0);
						} else if(lowerChar=='r' || lowerChar=='s') {
							// R, r=response S=status
							// ignore them
						} else {

							outputBuilder.append("Bad leading character\n");
							// we'll just drain the outstanding input and get out
							break;
						}
					} else {
						if(nextChar == '\r' || nextChar == '\n') {
							// A CR stays in the builder but does not end the frame; only the LF
							// that follows it is checked.
							if(nextChar != '\n') continue;
							if(builder.length() >= 2 && builder.charAt(builder.length()-2) == '\r') {
								needToDrain = false;
								// we successfully found our ending
								finished = true;
								result = builder.toString();
							} else {
								outputBuilder.append("Got NL without preceding CR\n");
								break;
							}
						} else {
							char lowerChar = Character.toLowerCase(nextChar);
							// Lowering the case first lets uppercase hex digits pass too.
							if(Character.isDigit(lowerChar) || (lowerChar >= 'a' && lowerChar <= 'f')) {
								;
							} else {
								outputBuilder.append("Not a hex digit (builder='"+builder+"')\n");
								// broken data, drain the rest
								break;
							}
						}
						
					}
					
				} else {
					// sleep a bit, if we need to
					Thread.sleep(10);
					long now = System.currentTimeMillis();
					if(now - timestamp > timeout) {
						outputBuilder.append("---> Timeout detected!");
						throw new TimeoutException();
					}
				}
			}

			// Reached only after a framing error. It keeps reading until a prompt appears anywhere
			// in the accumulated text, including bytes read earlier, and result stays null.
			if(needToDrain) {
		    	boolean match = false;
		    	outputBuilder.append("Draining data\n");
		    	while (!match) {
		    		if (is.available() > 0) {
		    			int nextChar_i = is.read();
		    			char nextChar = (char) nextChar_i;
		    			builder.append(nextChar);
		    			String curText = builder.toString();

		    			// check the list of allowable endings against our current string
		    			for (String expect : asciiPrompts) {
		    				if (curText.indexOf(expect) != -1) {
		    					match = true;
		    					break;
		    				}
		    			}
		    		} else {
		    			// sleep a bit, if we need to
		    			Thread.sleep(10);

		    			// then, if we timed out, then throw the exception
		    			long now = System.currentTimeMillis();
		    			if (now - timestamp > timeout) throw new TimeoutException();
		    		}
		    	}
			}
			
			
		} catch (InterruptedException e) {
			e.printStackTrace();
			outputBuilder.append("Caught exception: " + e.getMessage());
			throw new InterruptedIOException(outputBuilder.toString());
		}

	    return result;
	}
	
	// this variation takes a *list* of potential endings, instead of just 1
	public synchronized static String sendCommand(SerialPort port, String cmd, List<String> expectList, int timeout)
	        throws IOException, TimeoutException 
	{
	    return sendCommand(port.getInputStream(), port.getOutputStream(), cmd, expectList, timeout);
	}
	
	/**
	 * Writes cmd using the platform default charset, then reads one byte at a time. After each
	 * byte it checks the whole accumulated text for any expected substring. It returns everything
	 * read, including any echo and the match itself. Example: cmd "\r", expectList ["ogin:"],
	 * reply "\r\nLogin:" returns "\r\nLogin:". The deadline starts after the write, and an empty
	 * list can only end by timeout.
	 */
	public synchronized static String sendCommand(InputStream is, OutputStream os, String cmd, List<String> expectList, int timeout)
	        throws IOException, TimeoutException 
	{

	    os.write(cmd.getBytes());
	    StringBuilder outputBuilder = new StringBuilder();
	    StringBuilder builder = new StringBuilder();
	    long timestamp;

	    try {
	        timestamp = System.currentTimeMillis();
	        while (true) {
	            // read() is called only when available() reports data; otherwise the loop sleeps 1
	            // ms and checks the deadline.
	            if (is.available() > 0) {
	                int nextChar_i = is.read();
	                char nextChar = (char) nextChar_i;
	                builder.append(nextChar);

	                boolean match = false;
	                String curText = builder.toString();

	                // check the list of allowable endings against our current string
	                for (String expect : expectList) {
	                    if (curText.indexOf(expect) != -1) {
	                        match = true;
	                        break;
	                    }
	                }

	                if (match)
	                    break;
	            } else {
	                // sleep a bit, if we need to
	                Thread.sleep(1);

	                // when we have timed out, throw the exception
	                long now = System.currentTimeMillis();
	                if (now - timestamp > timeout)
	                    throw new TimeoutException();
	            }
	        }
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	        outputBuilder.append("Caught exception: " + e.getMessage());
	        throw new InterruptedIOException(outputBuilder.toString());
	    }

	    return builder.toString();
	}

    /**
     * Up to six attempts each send CR and wait up to timeoutMSec for expectedPrompt, starting from
     * a fresh buffer. A 100 ms pause follows every attempt, including a successful one. With
     * timeoutMSec 500 and no prompt, it throws TimeoutException after roughly 6 x 600 ms.
     * Interrupts during its sleeps are caught and ignored.
     */
    public static void checkForPrompt(SerialPort port, String expectedPrompt, int timeoutMSec)
            throws IOException, TimeoutException
    {
        // how many attempts to make at producing a prompt
        final int MAX_ATTEMPTS = 6;

        StringBuilder builder = new StringBuilder();
        boolean match = false;

        port.getOutputStream().write(nullCmdArray[0]);
        for (int i = 0; !match && i < MAX_ATTEMPTS; i++) {

            builder = new StringBuilder();

            long timestamp = System.currentTimeMillis();

            port.getOutputStream().write(nullCmdArray[1]);

            InputStream is = port.getInputStream();
            while (true) {
                if (is.available() > 0) {
                    int nextChar_i = is.read();
                    char nextChar = (char) nextChar_i;
                    builder.append(nextChar);
                    String curText = builder.toString();

                    if (curText.indexOf(expectedPrompt) != -1) {
                        match = true;
                    }
                } else {
                    // sleeping a bit allows the device to not be overrun -- giving it time to respond
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                    if ((System.currentTimeMillis() - timestamp) > timeoutMSec)
                        break;
                }

                if (match) {
                    break;
                }
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        if (!match)
            throw new TimeoutException();

    }

    /**
     * The Socket and SerialPort variants return false, instead of throwing, when their streams
     * cannot be obtained.
     */
    public static boolean sendWakeUp(Socket ipport, String promptString, int attempts) {
    	try {
    		return sendWakeUp(ipport.getInputStream(), ipport.getOutputStream(), promptString, attempts);
    	} catch(IOException e) {
    		return false;
    	}
    }
    
    public static boolean sendWakeUp(SerialPort port, String promptString, int attempts) {
    	try {
    		return sendWakeUp(port.getInputStream(), port.getOutputStream(), promptString, attempts);
    	} catch(IOException e) {
    		return false;
    	}
    }
    
    /**
     * Each try sends CR and waits 100 ms for promptString, and ESC precedes retries 0, 4, 8 and so
     * on. Example: with attempts 6 and a silent device it sends ESC CR CR CR CR ESC CR CR and
     * returns false. IOException or TimeoutException only counts as a failed try. Zero attempts
     * returns false without writing anything.
     */
    public static boolean sendWakeUp(InputStream is, OutputStream os, String promptString, int attempts) {
    	// how many attempts should we allow?
		int retries = 0;
		
		boolean foundPrompt = false;
		
		while(retries < attempts && !foundPrompt) {
			try {
				// should we send an ESC?
				if(retries % 4 == 0) {
					byte[] escape = new byte[] { 27 };
					os.write(escape);
				}
				CommandHelpers.sendCommand(is, os, "\r", promptString, 100);
				foundPrompt = true;
			} catch(IOException|TimeoutException e) {
				// ignore
			}
			retries++;
		}
		
		return foundPrompt;
    }
    
    public static String drainInput(InputStream is) {
    	return drainInput(is, 100);
    }
    
    /**
     * Stops once input has been quiet for waitTime ms; after any byte arrives, the window becomes
     * 100 ms from the latest byte. Example: drainInput(is, 2000) waits up to 2 s for a first byte,
     * then stops 100 ms after the last one. An IOException returns whatever was collected.
     */
    public static String drainInput(InputStream is, int waitTime) {
    	StringBuilder builder = new StringBuilder();
    	try {
			long timestamp = System.currentTimeMillis();
			while(true) {
				if(is.available() > 0) {
					int ch = is.read();
					builder.append((char)ch);
					timestamp = System.currentTimeMillis();
					waitTime = 100;
				} else {
					long now = System.currentTimeMillis();
					if(now - timestamp > waitTime) {
						break;
					}
				}
			}
		} catch (IOException e) {
			// ignore
		} 
		
		return builder.toString();
    }
}
