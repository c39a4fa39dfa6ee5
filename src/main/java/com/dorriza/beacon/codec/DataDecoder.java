/*
 * Rebuilds length-prefixed JSON frames from MINA reads that may split or join them, and emits each
 * frame as a HashMap of its top-level keys. State survives between calls in two session
 * attributes: "head" keeps fewer than 4 leftover length bytes, and "dataState" keeps a partly read
 * body. Each call prepends any saved head, then loops until the buffer is empty, either finishing
 * the pending body or reading a new length.
 */
package com.dorriza.beacon.codec;

import android.util.Log;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONObject;

public class DataDecoder extends ProtocolDecoderAdapter {

    @Override
    public void decode(IoSession ioSession, IoBuffer ioBuffer, ProtocolDecoderOutput protocolDecoderOutput) throws Exception {
        Log.d("TALK", "decode: " + ioBuffer.remaining());
        byte[] head = (byte[]) ioSession.removeAttribute("head");
        if (head != null) {
            ioBuffer = IoBuffer.allocate(head.length + ioBuffer.remaining()).put(head).put(ioBuffer).flip();
        }
        ioBuffer.order(ByteOrder.LITTLE_ENDIAN);//little-endian
        while(ioBuffer.hasRemaining()) {
            DataState dataState = (DataState)ioSession.getAttribute("dataState");
            if(dataState != null){
                int itemSize = dataState.getTotal() - dataState.getComplete();
                if(ioBuffer.remaining() >= itemSize) {
                    // Growth is capped at total, so the array ends exactly total bytes long and
                    // the string below holds no padding.
                    ensureCapacity(dataState, dataState.getTotal());
                    ioBuffer.get(dataState.getData(), dataState.getComplete(), itemSize);
                    // This is cleared before parsing so the loop's next pass reads a new length
                    // header, and a parse failure leaves no stale state.
                    ioSession.removeAttribute("dataState");
                    String dataStr = new String(dataState.getData(), "utf-8");
                    JSONObject jsonObject = new JSONObject(dataStr);
                    Map<String, Object> msgMap = new HashMap<String, Object>();
                    Iterator<String> it = jsonObject.keys();//得到key的值为指针
                    while (it.hasNext()) {
                        String key = it.next();
                        msgMap.put(key, jsonObject.get(key));
                    }
                    protocolDecoderOutput.write(msgMap);
                }else{
                    int complete = dataState.getComplete();
                    ensureCapacity(dataState, complete + ioBuffer.remaining());
                    dataState.setComplete(complete + ioBuffer.remaining());
                    ioBuffer.get(dataState.getData(), complete, ioBuffer.remaining());
                }
            }else {
                // A split header is kept whole: with 3 bytes left they go to "head" and the call
                // returns, then the next read prepends them.
                if (ioBuffer.remaining() < 4) {
                    head = new byte[ioBuffer.remaining()];
                    ioBuffer.get(head);
                    ioSession.setAttribute("head", head);
                    return;
                }
                int dataLength = ioBuffer.getInt();
                Log.d("talk", "decode: dataLength:"+dataLength);
                if (dataLength < 0) {
                    throw new ProtocolDecoderException("Invalid data length: " + dataLength);
                }
                dataState=new DataState();
                dataState.setComplete(0);
                dataState.setTotal(dataLength);
                // The array is sized to what has arrived, so memory grows with received bytes;
                // e.g. length 10 with 8 bytes present gives 8 bytes, and the next 2-byte read
                // grows it to min(10, max(10, 16)) = 10.
                dataState.setData(new byte[Math.min(dataLength, ioBuffer.remaining())]);
                ioSession.setAttribute("dataState", dataState);
            }
        }
    }

    /**
     * Grows the body array to at least required bytes, or to double its size when that is larger,
     * but never past the frame's total, and keeps the first complete bytes.
     */
    private static void ensureCapacity(DataState dataState, int required) {
        byte[] data = dataState.getData();
        if (data.length >= required) {
            return;
        }
        long grown = Math.max(required, (long) data.length * 2);
        int newLength = (int) Math.min(dataState.getTotal(), grown);
        byte[] larger = new byte[newLength];
        System.arraycopy(data, 0, larger, 0, dataState.getComplete());
        dataState.setData(larger);
    }
    /**
     * Progress of one frame body: total is the declared length, and complete is the number of
     * bytes copied so far into data.
     */
    class DataState{
        private int complete;
        private int total;
        private byte[] data;
        public int getComplete() {
            return complete;
        }
        public void setComplete(int complete) {
            this.complete = complete;
        }
        public int getTotal() {
            return total;
        }
        public void setTotal(int total) {
            this.total = total;
        }
        public byte[] getData() {
            return data;
        }
        public void setData(byte[] data) {
            this.data = data;
        }
    }
}
