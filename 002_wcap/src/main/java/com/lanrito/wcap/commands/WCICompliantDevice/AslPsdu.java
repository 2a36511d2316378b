package com.lanrito.wcap.commands.WCICompliantDevice;

import java.nio.ByteBuffer;

public class AslPsdu
{
   private static final int MAX_PSDU_SIZE = 80;

   private static final byte SFC_SUCCESS = 0;

   public static final byte ASL_READ_REQUEST = 0x3;
   public static final byte ASL_READ_RESPONSE = (byte)0x83;

   public static final byte ASL_WRITE_REQUEST = 0x4;
   public static final byte ASL_WRITE_RESPONSE = (byte)0x84;

   public static final byte ASL_EXECUTE_REQUEST = 0x5;
   public static final byte ASL_EXECUTE_RESPONSE = (byte)0x85;

   public byte   m_id;
   public byte   m_service;
   public byte   m_soid;
   public byte   m_doid;

   private byte   m_aid;
   private byte   m_index1;
   private byte   m_index2;
   public byte[] m_value;
   public byte   m_sfc;

   AslPsdu(byte id, byte service, byte soid, byte doid, byte aid, byte index1, byte index2, byte[] value)
   {
      m_id = id;
      m_service = service;
      m_soid = soid;
      m_doid = doid;
      m_aid = aid;
      m_index1 = index1;
      m_index2 = index2;
      m_value = value;
   }

   public AslPsdu()
   {
   }

   public ByteBuffer serialize()
   {
      ByteBuffer buffer = ByteBuffer.allocate(MAX_PSDU_SIZE);
      buffer.put(m_service);
      buffer.put((byte)((m_soid << 4) | m_doid));
      buffer.put(m_id);
      buffer.put(m_aid);
      buffer.put((byte)m_value.length);
      buffer.put(m_value);
      return buffer;
   }

   public void deserialize(ByteBuffer buffer)
   {
      m_service = buffer.get();

      switch (m_service)
      {
         case ASL_READ_RESPONSE: //ASL_Read.response
         {
            buffer.get();//soid, doid
            m_id = buffer.get();
            buffer.get();//aid
            m_sfc = buffer.get();
            if (m_sfc == SFC_SUCCESS)
            {
               m_value = new byte[buffer.get()];//length
               buffer.get(m_value);
            }
            break;
         }
         case ASL_WRITE_RESPONSE: //ASL_Write.response
         {
            buffer.get();//soid, doid
            m_id = buffer.get();
            buffer.get();//aid
            m_sfc = buffer.get();
            break;
         }
         case ASL_EXECUTE_RESPONSE: //ASL_Execute.response
         {
            buffer.get();//soid, doid
            m_id = buffer.get();
            buffer.get();//aid
            m_sfc = buffer.get();
            if (m_sfc == SFC_SUCCESS)
            {
               m_value = new byte[buffer.get()];//length
               buffer.get(m_value);
            }
            break;
         }
         default:
         {
            System.out.println("unknown service" + m_service);
            break;
         }
      }
   }

}
