/*
 * Provisions a device over the IR link with a fixed run of six requests: reset to defaults,
 * network id, smart module EUI, downlink configuration, join key, then restart as provisioned. The
 * constructor takes the target values from the JSON parameters. process sends one request per call
 * and moves m_state on. The first request goes out from a delayed call 5 s after wake-up, and each
 * later one when WCICommand.onPsduReceive gets a successful reply. A failed or missing reply ends
 * the command with "notOK", and reaching the final state returns "OK".
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

import com.lanrito.wcap.exceptions.PortNotOpenException;

import gnu.io.SerialPort;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

public class IRProvisioningCommand extends WCICommand {

    private static final byte DMO_OID = 0x01;
    private static final byte DPO_OID = 0x09;
    private static final byte PD_OID = 0x09;

    private static final byte DMO_JOIN_CMD_AID = 0x0D;

    private static final byte DPO_NETWORK_ID_AID = 0x0B;
    private static final byte DPO_SM_EUI_AID = 0x0E;
    private static final byte DPO_DL_CONFIG_AID = 0x11;
    private static final byte DPO_WRITE_JOIN_KEY_MID = 0x02;

    private static final byte DMO_JOIN_CMD_RESTART_AS_PROVISIONED = 3;
    private static final byte DMO_JOIN_CMD_RESET_TO_DEFAULTS = 4;

    private byte[] m_smEui;
    private int m_subnetId;
    private byte[] m_joinKey;

    private State m_state = State.DEVICE_WAKEUP;

    private enum State {
       DEVICE_WAKEUP,
       SET_DEFAULTS,
       SET_NETWORK_ID,
       SET_SM_EUI,
       SET_DL_CONFIG,
       SET_JOIN_KEY,
       SET_RESTART,
       DEVICE_DONE
    }

   public IRProvisioningCommand(SerialPort port, JSONObject parameters) throws PortNotOpenException {
        super(port);
        // Colons are stripped first, so "0011:2233:4455:6677" reaches the hex conversion as plain
        // hex digits.
        m_smEui = HexDump.hexStringToByteArray(parameters.getString("smeui64").trim().replaceAll(":", ""));
        m_subnetId = parameters.getInt("subnetid");
        //put a wildcard 00 on the end of the join key input
        String str = parameters.getString("joinkey").trim() + "00";
        m_joinKey = HexDump.hexStringToByteArray(str);

    }

	@Override
	protected void process() {

        System.out.println("process, state = " + m_state);

        switch (m_state) {

            case DEVICE_WAKEUP: {
                m_irPhy.wakeup();
                m_state = State.SET_DEFAULTS;
                //delay after wakeup
                m_Timer.schedule(m_packetSendDelayRunnable, 5000, TimeUnit.MILLISECONDS);
                break;
            }
            // Reset the device to its defaults
            case SET_DEFAULTS: {
                byte[] value = new byte[1];
                // Reset and restart are both one-byte writes to the same join command attribute;
                // only the value differs, 4 here and 3 in SET_RESTART.
                value[0] = DMO_JOIN_CMD_RESET_TO_DEFAULTS;

                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_WRITE_REQUEST, DPO_OID, DMO_OID, DMO_JOIN_CMD_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.SET_NETWORK_ID;
                break;			
            } 

            case SET_NETWORK_ID: {
                byte[] value = new byte[2];
                // The subnet id is sent high byte first, so 500 becomes 0x01 0xF4; any bits above
                // the low 16 are dropped.
                value[0] = (byte)((m_subnetId >> 8) & 0xFF);
				value[1] = (byte)((m_subnetId >> 0) & 0xFF);

                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_WRITE_REQUEST, DPO_OID, DPO_OID, DPO_NETWORK_ID_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.SET_SM_EUI;
                break;			
            }
            // a. SM EUI64 - format = hex string
            case SET_SM_EUI: {

                // m_smEui is written exactly as parsed, and its byte count becomes the value
                // length.
                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_WRITE_REQUEST, DPO_OID, DPO_OID, DPO_SM_EUI_AID, (byte)0x00, (byte)0x00, m_smEui);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.SET_DL_CONFIG;
                break;			
            }

            // 3. Write downlink config data
            case SET_DL_CONFIG: {
					// A fixed 29-byte value, sent unchanged on every run.
					byte[] value = {0X03, 0X25, 0X02, 0X28, (byte)0xE0, (byte)0xFE, 0X00, 0X00, 0X0B, (byte)0xB8, 0X00, 0X00, 
												(byte)0xF5, 0X01, 0X2A, 0X06, 0X02, 0X40, 0X06, (byte)0x88, 0X00, 0X00, 
												0X6F, 0X17, 0X1E, (byte)0xFE, 0X04, 0X58, (byte)0xB3};

                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_WRITE_REQUEST, DPO_OID, DPO_OID, DPO_DL_CONFIG_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.SET_JOIN_KEY;
                break;							
            }

            //4. Write Join Key
            case SET_JOIN_KEY: {

                // The join key goes out as an execute request, not a write, with
                // DPO_WRITE_JOIN_KEY_MID in the attribute-id slot. A successful reply is decoded
                // like a read reply, and any value it carries is added to results.
                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_EXECUTE_REQUEST, DPO_OID, DPO_OID, DPO_WRITE_JOIN_KEY_MID, (byte)0x00, (byte)0x00, m_joinKey);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                m_state = State.SET_RESTART;
                break;			
            }

            case SET_RESTART: {
                byte[] value = new byte[1];
                value[0] = DMO_JOIN_CMD_RESTART_AS_PROVISIONED;

                AslPsdu psdu = new AslPsdu(++m_requestId, AslPsdu.ASL_WRITE_REQUEST, DPO_OID, DMO_OID, DMO_JOIN_CMD_AID, (byte)0x00, (byte)0x00, value);
                ByteBuffer buffer = psdu.serialize();

                m_irPhy.write(buffer); 
                // DEVICE_DONE runs only when the restart request's successful reply calls process
                // once more.
                m_state = State.DEVICE_DONE;
                break;			
            } 

            case DEVICE_DONE: {
                m_Timer.shutdown();
                // Shutting down the timer and interrupting the reader stop further delayed calls
                // and reads. Setting done ends the wait loop in WCICommand.execute.
                m_readThread.interrupt();
                done = "OK";
                System.out.println("Device Done");
                break;
            }		

           default: {
                System.out.println("Invalid state = " + m_state);
                break;
            }
        }
	}
}
