/*
 * Encodes application-layer request PSDUs into a byte buffer and decodes reply PSDUs back into its
 * public fields. A sender builds one with the full constructor and calls serialize. A receiver
 * creates an empty instance, calls deserialize, then reads m_id, m_sfc and m_value. Each reply
 * code is its request code with the top bit set, so read 0x03 is answered by 0x83.
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

import java.nio.ByteBuffer;

public class AslPsdu {

    private static final int MAX_PSDU_SIZE = 80;
    private static final byte SFC_SUCCESS = 0x00;

    public static final byte ASL_READ_REQUEST = 0x03;
    public static final byte ASL_READ_RESPONSE = (byte)0x83;

    public static final byte ASL_WRITE_REQUEST = 0x04;
    public static final byte ASL_WRITE_RESPONSE = (byte)0x84;

    public static final byte ASL_EXECUTE_REQUEST = 0x05;
    public static final byte ASL_EXECUTE_RESPONSE = (byte)0x85;

    public byte m_service;
    public byte m_soid;
    public byte m_doid;
    public byte m_id;
    public byte[] m_value;
    private byte m_aid;
    private byte m_index1;
    private byte m_index2;
    public byte m_sfc;

    AslPsdu(byte id, byte service, byte soid, byte doid, byte aid, byte index1, byte index2, byte[] value) {

        m_id = id;
        m_service = service; 
        m_soid = soid;
        m_doid = doid;
        m_aid = aid;
        m_index1 = index1;
        m_index2 = index2;
        m_value = value;
    }

    // This constructor is used when converting from a byte array to a PSDU object
    public AslPsdu() {
    }

    public ByteBuffer serialize() {

        // The buffer is not flipped: IrPhy.write sends array() from 0 up to position(). The header
        // takes 5 bytes of the 80, so a value over 75 bytes throws BufferOverflowException.
        // m_value must not be null.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_PSDU_SIZE);

        buffer.put(m_service);
        // Packs both object ids into one byte, with the source id in the high nibble: soid 0x09
        // and doid 0x01 give 0x91.
        buffer.put((byte)((m_soid << 4) | (m_doid)));
        buffer.put(m_id);
        buffer.put(m_aid);
        buffer.put((byte)m_value.length);
        buffer.put(m_value);

        return buffer;
    }

    public void deserialize(ByteBuffer buffer) {

        m_service = buffer.get();

        // Every reply starts with service, packed ids, request id, attribute id and status; the
        // ids byte and the attribute id are read past and dropped. For an unknown service the
        // other fields keep their defaults of 0 and null.
        switch (m_service) {

            case ASL_READ_RESPONSE: {
                buffer.get();//soid, doid
                m_id = buffer.get();
                buffer.get();//aid
                m_sfc = buffer.get();
                // Only a successful read or execute reply carries a length-prefixed value, so
                // after a write reply m_value stays null.
                if (SFC_SUCCESS == m_sfc) {
                    m_value = readValue(buffer);
                }
                break;
            }
            case ASL_WRITE_RESPONSE: {
                buffer.get();//soid, doid
                m_id = buffer.get();
                buffer.get();//aid
                m_sfc = buffer.get();
                break;
            }
            case ASL_EXECUTE_RESPONSE: {
                buffer.get();//soid, doid
                m_id = buffer.get();
                buffer.get();//aid
                m_sfc = buffer.get();
                if (SFC_SUCCESS == m_sfc) {
                    m_value = readValue(buffer);
                }
                break;
            }
            default:
                System.out.println("unknown service" + m_service);
                break;
        }
    }

    private static byte[] readValue(ByteBuffer buffer) {
        // The length is read unsigned, 0 to 255. If it is longer than the bytes that remain, the
        // method returns null instead of throwing an underflow.
        int length = buffer.get() & 0xFF;
        if (length > buffer.remaining()) {
            return null;
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }
}
