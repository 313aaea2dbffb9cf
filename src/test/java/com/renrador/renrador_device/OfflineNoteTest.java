/*
 * Exercises offline notes of a T9A PenStandIn in two ways. Through the plug-in's Flutter calls, it
 * checks the sync states, the note trail, the note count and that the online stroke width returns
 * afterwards. Through RbtBleManager directly, it checks when startSyncOffLineNote agrees to ask
 * the pen. noteCommands reads back which commands in the 0xA range the pen received, so both tests
 * can check the exact request order.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.stand.PenStandIn;
import cn.renrador.pen.thread.RbtBleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Offline notes of a non-matrix pen: fetched through the plug-in, and RbtBleManager's rules. */
public class OfflineNoteTest extends PenTestBase {

    @Test
    public void notesArriveOneByOneThenTheOnlineWidthIsBack() {
        PenStandIn pen = new PenStandIn(DeviceType.T9A);
        // Each int array is one point: x, y, pressure, state.
        pen.holdNote(new int[]{300, 2, 512, 17}, new int[]{310, 4, 960, 17}, new int[]{310, 4, 0, 16});
        pen.holdNote(new byte[]{5, 1, 0, 2, 0, 0x25, 1, 0, 2, 0}); // no header passes the check
        connect(pen);
        flutter.call("reportOptimizePoint", true);
        flutter.call("setStrokeWidth", 2.0);
        flutter.call("setSyncNoteStrokeWidth", 40.0);

        flutter.call("startSyncNote");
        assertEquals(List.of(List.of(1L), List.of(1L), List.of(3L), List.of(1L), List.of(3L), List.of(4L)),
                flutter.received("getSyncNoteState"));
        // Only the first note comes through as a trail, its three points serialised in order with
        // w 0.0.
        assertEquals(List.of(List.of("[{\"x\":300.0,\"y\":2.0,\"p\":512,\"s\":17,\"w\":0.0},"
                + "{\"x\":310.0,\"y\":4.0,\"p\":960,\"s\":17,\"w\":0.0},{\"x\":310.0,\"y\":4.0,\"p\":0,\"s\":16,\"w\":0.0}]")),
                flutter.received("getSyncNoteTrail"));
        assertEquals(List.of(List.of(1L), List.of(0L)), flutter.received("getNoteCount"));
        // the online width is in force again: 2, not the offline 40
        pen.writeStroke(new int[]{1000, 2000, 1023}, new int[]{1300, 2300, 1023}, new int[]{1600, 2600, 1023});
        FlutterHost.idle();
        List<List<Object>> points = flutter.received("getDeviceOptimizedPoint");
        assertFalse(points.isEmpty());
        // Every optimised point's width stays at or under 2, the online setting, not the 40 set
        // for syncing.
        for (List<Object> point : points)
            assertTrue(point.toString(), (Double) ((Map<?, ?>) point.get(0)).get("w") <= 2.0);

        flutter.call("stopSyncNote");
        assertEquals(2L, last("getSyncNoteState"));
        assertEquals(List.of(0xA0, 0xA3, 0xA3, 0xA6), noteCommands(pen)); // the pen sends each next head itself
    }

    @Test
    public void rbtBleManagerAsksForNotesOnlyInState10OrWhileThePenHasSome() {
        RbtBleManager manager = RbtBleManager.getInstance();
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        // Right after connecting, the pen is neither in state 10 nor reporting notes, so nothing
        // is asked.
        assertFalse(manager.startSyncOffLineNote());
        pen.sendState(10);
        assertTrue(manager.startSyncOffLineNote()); // 0xA2, with no notes
        FlutterHost.idle();
        pen.sendState(0);
        pen.holdNote(new int[]{300, 2, 512, 17});
        pen.sendDeviceInfo();
        assertTrue(manager.startSyncOffLineNote()); // 0xA0
        FlutterHost.idle();
        assertFalse(manager.startSyncOffLineNote()); // the note is fetched
        assertTrue(manager.stopSyncOffLineNote());
        assertEquals(List.of(0xA2, 0xA0, 0xA3, 0xA6), noteCommands(pen));
    }

    private static List<Integer> noteCommands(PenStandIn pen) {
        // Keeps the command byte of each packet whose second byte has high nibble 0xA, e.g. 0xA3 &
        // 0xF0 = 0xA0; other commands are ignored.
        List<Integer> commands = new ArrayList<>();
        for (byte[] packet : pen.received)
            if ((packet[1] & 0xF0) == 0xA0)
                commands.add(packet[1] & 0xFF);
        return commands;
    }
}
