// Stand-in for the recorder device and the phone radios that reach it (see the class comment).
package recorder;

import com.rallero.business.WsPdu;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the recorder's Wi-Fi side: a WebSocket client on loopback that speaks
 * OtaFileService's protocol (hello 2, handshake 1, heartbeat 3, ping 4/5, file list 11, sync 12
 * and 13 slices, stop 15, firmware 16 and 18) from the Recorder's state.
 */
class RecorderWsClient extends WebSocketClient {
    private final Recorder rec;
    final CountDownLatch handshake = new CountDownLatch(1);
    private int otaUid;
    private int otaSize;

    RecorderWsClient(Recorder rec, int port) {
        super(URI.create("ws://127.0.0.1:" + port));
        this.rec = rec;
    }

    /** Every frame carries a JSON body: the app's server parses the body length of each one. */
    private void send(int sequence, WsPdu.JsonData data, byte[] payload) {
        WsPdu pdu = new WsPdu();
        pdu.sequence = (short) sequence;
        pdu.data = data;
        pdu.payload = payload;
        send(WsPdu.encode(pdu));
    }

    void heartbeat() {
        send(3, new WsPdu.JsonData(), null);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        send(2, new WsPdu.JsonData(), null);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        int sequence = WsPdu.readSequence(raw);
        WsPdu.JsonData out = new WsPdu.JsonData();
        if (sequence == 4) {
            send(5, out, null);
        }
        if (sequence == 3 || sequence == 4) {
            return; // heartbeat answer and ping: bare headers
        }
        WsPdu.JsonData in = WsPdu.parse(raw).data;
        switch (sequence) {
            case 1:
                rec.setClock(in.stamp);
                out.status = 0;
                send(1, out, null);
                handshake.countDown();
                break;
            case 11:
                files(in.uid);
                break;
            case 12:
                Recorder.Recording r = rec.find(in.session);
                int gen = rec.transferGen();
                if (r != null) {
                    rec.transfer.execute(() -> stream(r, in.start, in.end, gen));
                }
                break;
            case 15:
                rec.stopTransfers();
                out.session = in.session;
                out.scene = in.scene;
                send(15, out, null);
                break;
            case 16: // firmware: ask for the image from where the recorder stands
                otaUid = in.uid;
                otaSize = in.size;
                out.uid = in.uid;
                out.start = rec.otaBegin(in.crc);
                send(18, out, null);
                break;
            case 18:
                if (rec.otaData(in.offset, WsPdu.parse(raw).payload) >= otaSize) {
                    out.uid = otaUid;
                    out.result = rec.otaEnd() ? 0 : 1;
                    send(16, out, null);
                }
                break;
            default:
                break;
        }
    }

    /** Pages of up to ten 10-byte records: session, size, scene. */
    private void files(Integer uid) {
        List<Recorder.Recording> all = new ArrayList<>(rec.recordings);
        for (int first = 0; first == 0 || first < all.size(); first += 10) {
            List<Recorder.Recording> part = all.subList(first, Math.min(all.size(), first + 10));
            ByteBuffer records = ByteBuffer.allocate(10 * part.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (Recorder.Recording r : part) {
                records.putInt(r.session).putInt(r.size()).putShort((short) r.scene);
            }
            WsPdu.JsonData page = new WsPdu.JsonData();
            page.uid = uid;
            page.count = all.size();
            page.offset = first;
            send(11, page, part.isEmpty() ? null : records.array());
        }
    }

    private void stream(Recorder.Recording r, int from, int end, int gen) {
        WsPdu.JsonData start = new WsPdu.JsonData();
        start.session = r.session;
        start.size = r.size();
        send(12, start, null);
        rec.pump(r, from, end, gen, 4096, (offset, b) -> {
            WsPdu.JsonData slice = new WsPdu.JsonData();
            slice.session = r.session;
            slice.offset = offset;
            slice.length = b.length;
            send(13, slice, b);
        });
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
