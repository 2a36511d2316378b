package com.lanrito.wcap.threads;

import com.globalros.tftp.FileSystem;
import com.globalros.tftp.common.VirtualFileSystem;
import com.globalros.tftp.server.EventListener;
import com.globalros.tftp.server.TFTPServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TFTPToolThread extends Thread implements EventListener {

    private TFTPServer tftpServer;
    private String tftpPath = ".";
    private OutputStreamWriter writer;
    private BufferedReader reader;
    private ServerSocket server = null;
    private Socket client = null;
    private boolean stop = false;

    public TFTPToolThread(int tftpPort, String path) throws IOException {
        try {
            this.tftpPath = path;
            server = new ServerSocket( tftpPort );
        } catch (IOException e) {
            if (server != null)
                server.close();
            throw new IOException("Could not listen on port: " + tftpPort, e);
        }
    }

    @Override
    public void run() {
        String msg;
        try {
            client = server.accept();
            writer = new OutputStreamWriter(client.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

            while (!stop) {
                msg = "";

                while ((msg = reader.readLine()) != null) {
                    msg = msg.trim();

                    if ( msg.equalsIgnoreCase("START") ) {

                        //
                        // create our file system implementation
                        //

                        VirtualFileSystem vfs = new FileSystem (tftpPath);

                        //
                        // create our TFTP protocol implemntation
                        //

                        tftpServer = new TFTPServer (vfs, this);

                        try {
                            connect();
                        } catch (Exception e) {
                            System.out.println("Cannot start TFTP Server");
                            disconnect();
                            continue;
                        }

                        writer.write ("TFTP Server started\r\n");
                        writer.flush ();
                    }
                    else if ( msg.equalsIgnoreCase("STOP") ) {
                        stop = true;
                        break;
                    }
                    else if ( msg.length() >= 4 && msg.substring(0, 4).equalsIgnoreCase ("PATH") ) {
                        tftpPath = msg.substring(4);
                    }
                }

                if ( stop ) {
                    System.out.println("Closed on command");
                    disconnect();
                }
            }
        } catch (IOException e) {
            System.out.println("Closed from IO");
            disconnect();
        }

    }

    public void connect() throws Exception {
        if (tftpServer == null)
            return;

        tftpServer.start ();
    }

    public void disconnect() {
        if (tftpServer == null)
            return;

        tftpServer.stop ();
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onAfterDownload(InetAddress addr, String filename, boolean ok) {
        try {
            if (ok)
                writer.write ("Transfer of " + filename + " to " + addr.getHostAddress() + " completed\r\n");
            else
                writer.write ("Failed to transfer " + filename + " to " + addr.getHostAddress() + "\r\n");
            writer.flush ();
        } catch (IOException e) {
        }
    }

    public void onAfterUpload(InetAddress addr, String filename, boolean ok) {
        try {
            if (ok)
                writer.write ("Transfer of " + filename + " from " + addr.getHostAddress() + " completed\r\n");
            else
                writer.write ("Failed to transfer " + filename + " from " + addr.getHostAddress() + "\r\n");
            writer.flush ();
        } catch (IOException e) {
        }
    }

    public void onBeforeDownload(InetAddress addr, String filename) {
        try {
            writer.write ("Request to send " + filename + " to " + addr.getHostAddress() + "\r\n");
            writer.flush ();
        } catch (IOException e) {
        }
    }

    public void onBeforeUpload(InetAddress addr, String filename) {
        try {
            writer.write ("Request to receive " + filename + " from " + addr.getHostAddress() + "\r\n");
            writer.flush ();
        } catch (IOException e) {
        }
    }

}
