package com.lanrito.wcap.dispatchers;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class DLINKDispatcher extends AbstractDispatcher {

    static final boolean NOISY = false;
    static final String CMD_TRANSMIT = "transmit";
    static final String CMD_POLL = "poll";
    static final String DLINK_TERMINATOR = "\r";




    public DLINKDispatcher(int port){
        super(port);
    }

    protected void loadHandlers() {
        super.loadHandlers();

        handlers.put(CMD_TRANSMIT, new DLinkTransmitDispatchHandler());
    }


    static String readResponse(AbstractDispatcher target, int timeout,String command) throws IOException, TimeoutException {
        StringBuilder responseBuffer = new StringBuilder(); // Buffer for the read responses
        InputStream is = null;

        if (target.port != null) {
            is = target.port.getInputStream();
        } else if (target.ipport != null) {
            is = target.ipport.getInputStream();
        }else {
            throw new IOException();
        }

        int nextChar; // Next character

        boolean done = false;
        String response =new String();
        Long startTime = System.currentTimeMillis();
        try {
            while(!done) {
                if (is.available() > 0) {
                    nextChar = is.read();
                    // A line feed ends a response line; carriage returns are dropped

                    if( (nextChar == 10) || (nextChar ==13 )) {
                        if (nextChar==10) {
                            response = responseBuffer.toString();
                            String cmdRegister = new String();
                            boolean invalidResponseSize = false;
                            //deal with Extended Register commands
                            if (command.substring(7,8).equals("8")){
                                 cmdRegister = command.substring(7,11);
                                if (response.length() < 11)
                                    invalidResponseSize = true;
                            }else {
                                cmdRegister = command.substring(7,9);
                                if (response.length() < 9)
                                    invalidResponseSize =true;
                            }

                            if (!invalidResponseSize
                                    && response.substring(7, 7 + cmdRegister.length()).equalsIgnoreCase(cmdRegister)) {
                                done = true;
                            }else {
                                responseBuffer = new StringBuilder(); //clear out the response because it doesn't match the command
                            }
                        }
                    }else {
                        responseBuffer.append((char) nextChar);
                    }
                } else {
                    // Dont hammer the system or use '100% cpu' if we dont get anything..
                    try {Thread.sleep(10);} catch (InterruptedException e) {}
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        if (responseBuffer.length() > 0) {
                            throw new TimeoutException("Timeout while reading: response gathered so far was '" +
                                    responseBuffer.toString() + "'");
                        } else {
                            throw new TimeoutException("Timeout while reading: no data gathered");
                        }
                    }
                }
            }
            return response;
        } catch(Throwable e) {
            throw e;
        }
    }


    static synchronized String sendCommand(AbstractDispatcher target, String cmd, int timeout, int retries) throws IOException, TimeoutException
    {


        String sendCmd = (cmd.endsWith(DLINK_TERMINATOR)) ? cmd : cmd + DLINK_TERMINATOR;

        String result = null;
        int i = 0;
        while ((result == null) && (i <= retries)) {
            try {
                if (target.port != null) {
                    target.port.getOutputStream().write(sendCmd.getBytes());
                    target.port.getOutputStream().flush();
                }else if (target.ipport != null) {
                    target.ipport.getOutputStream().write(sendCmd.getBytes());
                    target.ipport.getOutputStream().flush();
                }else {
                    throw new IOException();
                }

                result = readResponse(target, timeout,sendCmd);
            }
            catch (TimeoutException te) {
                if (i == retries) {
                    throw te;
                } else {
                    System.out.println("Retry #" + (i + 1) + " on exception: " + te);
                }
            }
            i++;
        }
        return result;
    }



}
