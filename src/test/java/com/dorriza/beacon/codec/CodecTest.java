/*
 * Tests for DataCoder and DataDecoder. Over a real loopback socket, a map written by a client must
 * arrive at the server as an equal map. The decoder on its own must handle several frames in one
 * read, one frame split over several reads, and a negative length. As built by frame, a frame is a
 * 4-byte little-endian length followed by that many bytes of UTF-8 JSON.
 */
package com.dorriza.beacon.codec;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * Collects decoder output in a queue without any network. The same session goes to every
     * decode call, so anything the decoder keeps per session carries over between reads.
     */
    private final ProtocolCodecSession session = new ProtocolCodecSession();
    private final DataDecoder decoder = new DataDecoder();

    private static Map<String, Object> message(String text, int id) {
        // Equality is checked by HashMap.equals, so a decoded id must be an Integer: a Long 7
        // would not equal the Integer 7.
        Map<String, Object> map = new HashMap<>();
        map.put("text", text);
        map.put("id", id);
        return map;
    }

    private static byte[] frame(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The prefix counts bytes, not characters. {"text":"a","id":1} is 19 bytes, which gives a
        // 23-byte frame.
        return IoBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
    }

    private Queue<Object> decode(byte[]... reads) throws Exception {
        for (byte[] read : reads) {
            // Each array stands for one socket read, wrapped without copying.
            decoder.decode(session, IoBuffer.wrap(read), session.getDecoderOutput());
        }
        return session.getDecoderOutputQueue();
    }

    @Test
    public void mapSentByClientArrivesAtServer() throws Exception {
        LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataCoder(), new DataDecoder()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession s, Object message) {
                received.add(message);
            }
        });
        // Port 0 lets the system choose a free port, and getLocalAddress then tells the connector
        // the real one.
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        NioSocketConnector connector = new NioSocketConnector();
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataCoder(), new DataDecoder()));
        // The client never reads replies, but a handler must still be set.
        connector.setHandler(new IoHandlerAdapter());
        try {
            IoSession client = connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
            // The non-ASCII text checks that the coder and decoder agree on UTF-8 and on byte
            // length rather than character count.
            client.write(message("你好", 7));
            // poll waits up to ten seconds. A timeout returns null and fails the comparison.
            assertEquals(message("你好", 7), received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Disposing in finally releases the threads and the port even when the assertion
            // fails.
            connector.dispose();
            acceptor.dispose();
        }
    }

    @Test
    public void framesInOneReadAndOneFrameOverSeveralReads() throws Exception {
        byte[] first = frame("{\"text\":\"a\",\"id\":1}");
        byte[] second = frame("{\"text\":\"b\",\"id\":2}");
        byte[] both = IoBuffer.allocate(first.length + second.length).put(first).put(second).array();
        byte[] third = frame("{\"text\":\"ccc\",\"id\":3}");
        // The third frame is 25 bytes, a 4-byte prefix plus 21 bytes of JSON. The cuts at 2, 8 and
        // 15 split the prefix itself, then the prefix's last bytes together with the start of the
        // JSON, then the middle, then the rest.
        Queue<Object> out = decode(both, Arrays.copyOfRange(third, 0, 2), Arrays.copyOfRange(third, 2, 8),
                Arrays.copyOfRange(third, 8, 15), Arrays.copyOfRange(third, 15, third.length));
        assertEquals(message("a", 1), out.poll());
        assertEquals(message("b", 2), out.poll());
        assertEquals(message("ccc", 3), out.poll());
        // Exactly three maps come out, so partial reads must produce no extra or empty output.
        assertEquals(null, out.poll());
    }

    @Test(expected = ProtocolDecoderException.class)
    public void negativeLengthIsRejected() throws Exception {
        // A length of -1 must throw ProtocolDecoderException.
        decode(IoBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(-1).array());
    }
}
