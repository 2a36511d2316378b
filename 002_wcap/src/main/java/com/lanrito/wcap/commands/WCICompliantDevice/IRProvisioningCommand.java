package com.lanrito.wcap.commands.WCICompliantDevice;

import com.lanrito.wcap.exceptions.PortNotOpenException;

import gnu.io.SerialPort;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

public class IRProvisioningCommand extends WCICommand {
	
	private static final byte DMO_OID = 1;
	private static final byte DPO_OID = 9;
	private static final byte PD_OID = 9;
	
	private static final byte DMO_JOIN_CMD_AID = 13;
	private static final byte DPO_NETWORK_ID_AID = 11;
	private static final byte DPO_SM_EUI_AID = 14;
	private static final byte DPO_DL_CONFIG_AID = 17;
	private static final byte DPO_WRITE_JOIN_KEY_MID = 2;
	
	private static final byte DMO_JOIN_CMD_RESTART_AS_PROVISIONED = 3;
	private static final byte DMO_JOIN_CMD_RESET_TO_DEFAULTS = 4;
	

	private State m_state=State.DEVICE_WAKEUP; 
    private byte[] m_smEui;
    private int m_subnetId;
    private byte[] m_joinKey;
    
	private enum State {
		DEVICE_WAKEUP,
		SET_DEFAULTS,
		SET_NETWORK_ID,
		SET_SM_EUI,
		SET_DL_CONFIG,
		SET_JOIN_KEY,
		SET_RESTART,	
		DEVICE_DONE;
    }
	
	
	public IRProvisioningCommand(SerialPort m_port, JSONObject parameters) throws PortNotOpenException {
		super(m_port);

		m_smEui = HexDump.hexStringToByteArray(parameters.getString("smeui64").trim().replaceAll(":", ""));
		
		m_subnetId=parameters.getInt("subnetid");
		
		//put a wildcard 00 on the end of the join key input 
		String key=parameters.getString("joinkey").trim();
		key = key + "00";
		m_joinKey=HexDump.hexStringToByteArray(key);
		
		
	}
	
	@Override
	protected void process() {
		
		System.out.println("process, state = " + m_state);
		
		switch(m_state) {
		case DEVICE_WAKEUP: {
			m_irPhy.wakeup(); 
			m_state = State.SET_DEFAULTS;
			m_Timer.schedule(m_packetSendDelayRunnable, 5000, TimeUnit.MILLISECONDS);//delay after wakeup
			} break;
		case SET_DEFAULTS: {
			byte[] value = new byte[1];
			value[0] = DMO_JOIN_CMD_RESET_TO_DEFAULTS;
			AslPsdu send = new AslPsdu(++m_requestId, (byte)4, PD_OID, DMO_OID, DMO_JOIN_CMD_AID, (byte)0, (byte)0, value);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.SET_NETWORK_ID;
			
		}
		break;
		case SET_NETWORK_ID: {
			byte[] value = new byte[2];
				value[0] = (byte)((m_subnetId >> 8) & 0xFF);//MSB
				value[1] = (byte)((m_subnetId >> 0) & 0xFF);//LSB
			AslPsdu send = new AslPsdu(++m_requestId, (byte)4, PD_OID, DPO_OID, DPO_NETWORK_ID_AID, (byte)0, (byte)0, value);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.SET_SM_EUI;
			
		}
		break;
		case SET_SM_EUI: {
			AslPsdu send = new AslPsdu(++m_requestId, (byte)4, PD_OID, DPO_OID, DPO_SM_EUI_AID, (byte)0, (byte)0, m_smEui);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.SET_DL_CONFIG;
			
		}
		break;
		case SET_DL_CONFIG: {
			//DL_Config struct
			byte[] value = new byte[29];
			value[0] = 0x03;
			value[1] = 0x25;
			value[2] = 0x02;
			value[3] = 0x28;
			value[4] = (byte) 0xe0;
			value[5] = (byte) 0xfe;
			value[6] = (byte) 0x00;
			value[7] = (byte) 0x00;
			value[8] = 0x0b;
			value[9] = (byte) 0xb8;
			value[10] = (byte) 0x00;
			value[11] = (byte) 0x00;
			value[12] = (byte) 0xf5;
			value[13] = 0x01;
			value[14] = 0x2a;
			value[15] = 0x06;
			value[16] = 0x02;
			value[17] = 0x40;
			value[18] = 0x06;
			value[19] = (byte) 0x88;
			value[20] = 0x00;
			value[21] = 0x00;
			value[22] = 0x6f;
			value[23] = 0x17;
			value[24] = 0x1e;
			value[25] = (byte) 0xfe;
			value[26] = 0x04;
			value[27] = 0x58;
			value[28] = (byte) 0xb3;
			AslPsdu send = new AslPsdu(++m_requestId, (byte)4, PD_OID, DPO_OID, DPO_DL_CONFIG_AID, (byte)0, (byte)0, value);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.SET_JOIN_KEY;
			
		}
		break;
		case SET_JOIN_KEY: {
			AslPsdu send = new AslPsdu(++m_requestId, (byte)5, PD_OID, DPO_OID, DPO_WRITE_JOIN_KEY_MID, (byte)0, (byte)0, m_joinKey);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.SET_RESTART;
			
		}
		break;
		case SET_RESTART: {
			byte[] value = new byte[1];
			value[0] = DMO_JOIN_CMD_RESTART_AS_PROVISIONED;
			AslPsdu send = new AslPsdu(++m_requestId, (byte)4, PD_OID, DMO_OID, DMO_JOIN_CMD_AID, (byte)0, (byte)0, value);
			ByteBuffer psdu = send.serialize();
			m_irPhy.write(psdu);
			m_state = State.DEVICE_DONE;
			
		}
		break;
		case DEVICE_DONE: {
			m_Timer.shutdown();
			m_readThread.interrupt();
			done = "OK";
			System.out.println("Device Done");
		}
		break;
		default: {
			System.out.println("Invalid state = " + m_state);
		}
		break;
		}
		
	}	

}
