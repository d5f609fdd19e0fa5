/*
 * Holds a three-int identifier as a JNA structure, giving a zeroed instance, a "<a b c>" text
 * form, and a 12-byte round trip through a ByteBuffer using the buffer's byte order.
 */
package Evsavia;

import com.sun.jna.Structure;

import java.nio.ByteBuffer;

@Structure.FieldOrder({"m_id"})
public class Uuid extends Structure {
    public static Uuid getNull() {
        Uuid uuid = new Uuid();
        for (int i = 0; i < uuid.m_id.length; i++) {
            uuid.m_id[i] = 0;
        }
        return uuid;
    }
    
    @Override
    public String toString() {
        String uuidOut = "<";
        for (int i = 0; i < m_id.length - 1; i++) {
            uuidOut += m_id[i] + " ";
        }
        uuidOut += m_id[m_id.length - 1] + ">";
        return uuidOut;
    }

    public final static int size = 3;
    // 3 ints × 4 bytes = 12, the exact count serializeInto writes and deserializeFrom reads.
    public final static int sizeBytes = size * 4;
    
    public int m_id[] = new int[size];

    public void serializeInto(ByteBuffer buffer){
        for(int i = 0; i < size; i++){
            buffer.putInt(m_id[i]);
        }
    }
    // Reads ints in the same order they were written, advancing the buffer position by 12.
    public void deserializeFrom(ByteBuffer buffer){
        for(int i = 0; i < size; i++){
            m_id[i] = buffer.getInt();
        }
    }
}
