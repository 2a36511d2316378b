/*
 * Reads three provisioning values from a device over the IR link and returns them as a JSON
 * object. Each call of process sends one read request and moves m_state on. The wake-up step
 * schedules the first request 5 s later. Each later step runs when WCICommand.onPsduReceive gets a
 * successful reply to the latest request id and calls process again. Reply values build up in the
 * shared results list in request order, and the final state turns them into the JSON.
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

import com.lanrito.wcap.exceptions.PortNotOpenException;

import gnu.io.SerialPort;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

public class GetWCIProvStatsCommand extends WCICommand {

    private static final byte DMO_OID = 0x01;
    private static final byte DPO_OID = 0x09;
    private static final byte PD_OID = 0x09;

    //DPO Attributes
    private static final byte DPO_NETWORK_ID_AID = 0x0B;
    //Smart Module EUI
    private static final byte DPO_SM_EUI_AID = 0x0E;
    //DMO Attributes
    //Device EUI
    private static final byte DMO_DEVICE_EUI_AID = 0x01;

    private State m_state = State.DEVICE_WAKEUP;

    private enum State {
        DEVICE_WAKEUP,
        GET_NETWORK_ID,
        GET_SM_EUI,
        GET_Device_EUI,
        DEVICE_DONE
    }

    public GetWCIProvStatsCommand(SerialPort port) throws PortNotOpenException {
        super(port);
    }

    @Override
    void process() {
        System.out.println("process, state = " + m_state);

        switch (m_state) {

            case DEVICE_WAKEUP: {
                System.out.println("here1");
                m_irPhy.wakeup();
                System.out.println("ok");
                // The state moves on before the delay is scheduled, so the delayed process call
                // sends the first read instead of waking the device a second time.
                m_state = State.GET_NETWORK_ID;
                m_Timer.schedule(m_packetSendDelayRunnable, 5000, TimeUnit.MILLISECONDS);
                System.out.println("past that");
                break;
            }
            // b. Subnet id - read as hex, reported as an integer
            case GET_NETWORK_ID: {
                // A read request carries an empty value, so its PSDU is five bytes long; PD_OID
                // and DPO_OID are both 0x09 and pack into 0x99.
                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_READ_REQUEST, PD_OID, DPO_OID, DPO_NETWORK_ID_AID, (byte)0x00, (byte)0x00, new byte[0]);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                // The state advances before any reply arrives; if the reply fails or never comes,
                // onPsduReceive ends the command with "notOK" and does not call process.
                m_state = State.GET_SM_EUI;
                break;			
            } 
            // a. SM EUI64 - format = hex string
            case GET_SM_EUI: {
                byte[] value = new byte[0];
                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_READ_REQUEST, DPO_OID, DPO_OID, DPO_SM_EUI_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.GET_Device_EUI;
                break;			
            }
            //c.  Device EUI64 - format = hex string
            case GET_Device_EUI: {
                byte[] value = new byte[0];
                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_READ_REQUEST, DPO_OID, DMO_OID, DMO_DEVICE_EUI_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.DEVICE_DONE;
                break;			
            }

            case DEVICE_DONE: {
                m_Timer.shutdown();
                m_readThread.interrupt();
                // results gets one entry for each successful reply that carried a value, so any
                // count but three means a reply lacked one. Index 0 is the network id, 1 the smart
                // module EUI and 2 the device EUI.
                if (results.size() == 3) {
                    JSONObject temp = new JSONObject();
                    // The id's hex text is parsed base 16: bytes 0x01 0xF4 give "01F4", which is
                    // reported as 500.
                    temp.put("SUBNET", Integer.parseInt(HexDump.toHexString((byte[])results.get(0)), 16));
                    temp.put("SMEUI64", addColons(HexDump.toHexString((byte[])results.get(1))));
                    temp.put("DEUI64", addColons(HexDump.toHexString((byte[])results.get(2))));
                    done = temp;
                } else {
                    done = "notOK";
                }
                System.out.println("Device Done");
                break;
            }

            default: {
                System.out.println("Invalid state = " + m_state);
                break;
            }
        }
    }

    // groups the hex string into blocks of four characters separated by colons
    private String addColons(String hexString) {
        String returnString = "";
        // An eight-byte EUI gives 16 hex characters and becomes "0011:2233:4455:6677". The length
        // must be a multiple of four, or substring throws StringIndexOutOfBoundsException.
        for (int i = 0; i < hexString.length(); i+=4) {
            String temp = hexString.substring(i,i+4);
            if (i+4 >= hexString.length()) {
                returnString += temp;
            } else {
                temp+=":";
                returnString += temp;
            }
        }
        return returnString;
    }
}
