/*
 * Encodes each outgoing map as one frame: a 4-byte little-endian byte count, then the map as UTF-8
 * JSON. This is the layout DataDecoder reads back.
 */
package com.dorriza.beacon.codec;

import android.util.Log;

import java.nio.ByteOrder;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

public class DataCoder extends ProtocolEncoderAdapter {

    private final String TAG = "Coder";

    @Override
    public void encode(IoSession ioSession, Object o, ProtocolEncoderOutput protocolEncoderOutput) throws Exception {
        Log.d(TAG, "encode: ");
        Map<String,Object> data = (Map<String,Object>)o;
        JSONObject jsonObject = new JSONObject(data);
        byte[] json = jsonObject.toString().getBytes("utf-8");
        // The length counts bytes, not chars; e.g. {"a":1} is 7 bytes, giving the prefix 07 00 00
        // 00 and then the text.
        IoBuffer buf = IoBuffer.allocate(4 + json.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);//little-endian
        buf.putInt(json.length);
        buf.put(json);
        // Flip rewinds to 0 so the frame is written from its start.
        buf.flip();
        protocolEncoderOutput.write(buf);
    }
}
