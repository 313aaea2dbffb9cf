/*
 * Runs the plug-in's matrix-pen offline calls from Flutter against a D7 PenStandIn holding two
 * offline blocks, 7 and 8. Each test builds block 7 from records made by the helpers and connects
 * through connectWithBlock, which waits for the info message sent on connecting. It then calls
 * query, sync or delete and reads what Flutter received. The matrix work runs on other threads, so
 * results are polled with await, which also idles the Flutter host.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.model.dmpen.DMpenPaper;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.stand.PenStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Offline trails of a matrix pen (D7): blocks counted, synced by page, deleted. */
public class MatrixOfflineTest extends PenTestBase {
    /**
     * Block timestamp; the sync results must carry its epoch milliseconds back.
     */
    private static final Date TIME = new Date(1718000000000L);
    private final PenStandIn pen = new PenStandIn(DeviceType.D7);

    @Test
    public void infoGivesCountNextBlockAndStorageInUse() throws Exception {
        connectWithBlock(0);
        flutter.call("queryMatrixOfflineTrailInfo");
        // One info message came on connecting and one from the query.
        assertEquals(2, flutter.received("renraDorMatrixOfflineTrailInfo").size());
        // count matches the two held blocks, blockId the first of them, and occupiedDisk the pen's
        // matrixDataUse of 12.
        assertEquals(Map.of("blockId", 7L, "count", 2L, "length", 0L, "occupiedDisk", 12L), last("renraDorMatrixOfflineTrailInfo"));
        assertEquals(2L, last("getNoteCount"));
    }

    @Test
    public void syncGivesTheRawStrokesByPageThenTheSmoothedOnes() throws Exception {
        connectWithBlock(0, record(1, 1000, 2000, 512), record(1, 1100, 2050, 640), record(1, 1250, 2150, 800), record(2, 1250, 2150, 0));
        flutter.call("startSyncMatrixOfflineTrail");
        List<List<Object>> got = await("renraDorMatrixOfflineTrail", 2);
        // Each sync message starts with the block id, a flag that is false on the first message
        // and true on the second, the block time and an error flag.
        assertEquals(List.of(7L, false, TIME.getTime(), false), got.get(0).subList(0, 4));
        assertEquals(List.of(7L, true, TIME.getTime(), false), got.get(1).subList(0, 4));
        JSONArray raw = new JSONArray((String) got.get(0).get(4));
        assertEquals(1, raw.length()); // one stroke on one page
        assertEquals(3, raw.getJSONObject(0).getInt("page"));
        assertEquals(MatrixPaperType.A4.getValue(), raw.getJSONObject(0).getInt("latticeType"));
        JSONArray points = raw.getJSONObject(0).getJSONArray("points");
        assertEquals(4, points.length());
        JSONObject first = points.getJSONObject(0);
        assertEquals(1000, first.getDouble("x"), 1);
        assertEquals(2000, first.getDouble("y"), 1);
        // The three down records carry s 17, the first keeping its pressure of 512; the up record
        // ends the stroke with s 16.
        assertEquals(List.of(17, 512.0, 16), List.of(first.getInt("s"), first.getDouble("p"), points.getJSONObject(3).getInt("s")));
        JSONObject smoothed = new JSONArray((String) got.get(1).get(4)).getJSONObject(0);
        assertEquals(3, smoothed.getInt("page"));
    }

    @Test
    public void compressedOid4RecordsArePagedWithTheirDecodeType() throws Exception {
        pen.cameraInfo[2] = 1; // the pen's OID4 code has type B cells
        // Two down records and one up record. They come out as one stroke on page 3 with the B5
        // lattice, taken from the compressed records.
        connectWithBlock(0, compressed(2, 1000, 2000), compressed(2, 1100, 2050), compressed(1, 1100, 2050));
        flutter.call("startSyncMatrixOfflineTrail");
        JSONObject raw = new JSONArray((String) await("renraDorMatrixOfflineTrail", 1).get(0).get(4)).getJSONObject(0);
        assertEquals(List.of(3, MatrixPaperType.B5.getValue()), List.of(raw.getInt("page"), raw.getInt("latticeType")));
        JSONObject first = raw.getJSONArray("points").getJSONObject(0);
        assertEquals(1000, first.getDouble("x"), 1);
        assertEquals(2000, first.getDouble("y"), 1);
    }

    @Test
    public void aBlockWithABadChecksumIsAskedForSixTimesThenFlagged() throws Exception {
        connectWithBlock(1, record(1, 1000, 2000, 512));
        flutter.call("startSyncMatrixOfflineTrail");
        // With the checksum off, the block yields one message with the error flag set, time 0 and
        // empty data, after six 0xB8 requests.
        assertEquals(List.of(List.of(7L, false, 0L, true, "")), flutter.received("renraDorMatrixOfflineTrail"));
        assertEquals(6, pen.count(0xB8));
    }

    @Test
    public void aBlockWithoutPointsGivesAnEmptyList() throws Exception {
        connectWithBlock(0, record(3, 1000, 2000, 512), record(3, 1000, 2000, 512));
        flutter.call("startSyncMatrixOfflineTrail");
        // Two no-point records still produce a message, whose stroke list is [].
        assertEquals("[]", await("renraDorMatrixOfflineTrail", 1).get(0).get(4));
    }

    @Test
    public void deleteDropsTheFirstBlockAndGivesTheInfoAgain() throws Exception {
        connectWithBlock(0);
        flutter.call("deleteMatrixOfflineTrail");
        assertEquals(List.of(List.of(7L, true)), flutter.received("renraDorMatrixOfflineTrailDelete"));
        // After deleting, block 8 comes first and count drops to 1.
        assertEquals(Map.of("blockId", 8L, "count", 1L, "length", 0L, "occupiedDisk", 12L), last("renraDorMatrixOfflineTrailInfo"));
    }

    /** A type-A record on A4 page 3: state 1 down, 2 up, 3 no point. */
    private byte[] record(int state, double x, double y, double pressure) {
        return pen.matrixRecord(false, state, DMpenPaper.A4, 3, x, y, pressure);
    }

    /** A compressed OID4 record (0x04) of one absolute point on B5 page 3: x(4), y(4) with the state (2 down, 1 up) in its top bits, time(2). */
    private byte[] compressed(int state, double x, double y) {
        ByteBuffer oid4 = ByteBuffer.wrap(pen.matrixRecord(true, 1, DMpenPaper.B5, 3, x, y, 0)).order(ByteOrder.LITTLE_ENDIAN);
        // Copies the x and y ints from the type-A record at offsets 2 and 6 and ORs the state into
        // the top of y: state 2 sets bit 31, state 1 bit 30. The last two bytes, the time, stay
        // zero.
        return ByteBuffer.allocate(11).put((byte) 4).putInt(oid4.getInt(2)).putInt(oid4.getInt(6) | state << 30).array();
    }

    /** The pen holding block 7 of these records (checksum off by checksumError) and block 8, connected; the info it gives on connecting has come. */
    private void connectWithBlock(int checksumError, byte[]... records) throws Exception {
        pen.matrixDataUse = 12;
        // A block given no records gets one no-point record instead, so block 7 is not held empty;
        // block 8 holds one such record.
        pen.holdMatrixBlock(7, TIME, checksumError, records.length == 0 ? new byte[][]{record(3, 0, 0, 0)} : records);
        pen.holdMatrixBlock(8, TIME, 0, record(3, 0, 0, 0));
        connect(pen);
        await("renraDorMatrixOfflineTrailInfo", 1);
    }

    /** Waits (20 s at most) until Flutter has received n messages of the method; the matrix work runs on other threads. */
    private List<List<Object>> await(String method, int n) throws InterruptedException {
        for (int i = 0; i < 400 && flutter.received(method).size() < n; i++) {
            Thread.sleep(50);
            FlutterHost.idle();
        }
        return flutter.received(method);
    }
}
