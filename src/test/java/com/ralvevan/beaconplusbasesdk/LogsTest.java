/*
 * Checks that event logs stored in the SDK's SQLite "logs" table reach the stub's log server for
 * deployment 101, and are deleted from the table only once the upload has been accepted. The tests
 * clear the stub's received lines first, because the stub is shared across tests. They then
 * advance the scheduler by the 30 s sync interval, so the scheduled upload job runs. A refused
 * upload must leave the rows stored for the next run.
 */
package com.ralvevan.beaconplusbasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.ralvevan.beaconplusbasesdk.initialization.SdkMode;
import com.ralvevan.beaconplusbasesdk.utils.DBHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Event logs stored in SQLite and uploaded to the log server of the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest extends SdkTestSupport {

    /**
     * Initializes in server mode for deployment "101". awaitInit returns the callback's code, and
     * 0 means success.
     */
    private BeaconPlusManager initServer() {
        BeaconPlusManager manager = BeaconPlusManager.getInstance(app);
        assertEquals(0, awaitInit(callback -> manager.init(SdkMode.WITH_SERVER, "svc-demo", "secret-demo", "ref-1", "101", callback)));
        return manager;
    }

    /**
     * Counts every stored row, uploaded or not. try-with-resources closes the cursor.
     */
    private static int storedLogs() {
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM logs", null)) {
            return cursor.getCount();
        }
    }

    /**
     * Each received line starts with its numeric log code and a comma. For example, "3002,..."
     * matches the code "3002".
     */
    private static boolean received(String logCode) {
        for (String line : stub.receivedLogs(101)) {
            if (line.startsWith(logCode + ",")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logsOfAScanReachTheLogServerAndLeaveTheDatabase() throws Exception {
        // Received lines are kept by the shared stub, so lines from an earlier test are cleared
        // first.
        stub.receivedLogs(101).clear();
        BeaconPlusManager manager = initServer();
        enableScanning();
        RecordingNotifier notifier = new RecordingNotifier();
        manager.startScanning(101, notifier);
        idleUntil("scan started", () -> notifier.has("start:101"));

        // Up to 15 cycles, each advertising the beacon twice and idling 1 s, until the spot entry
        // is seen.
        for (int i = 0; i < 15 && !notifier.has("entry:S-101-A"); i++) {
            advertise(1, 1, -60);
            advertise(1, 1, -60);
            idleFor(1000);
        }
        idleUntil("entry log uploaded", () -> received("3002"));
        List<String> lines = stub.receivedLogs(101);
        assertTrue(lines.get(0), lines.get(0).startsWith("3000,")); // the meta-data line leads
        assertTrue(received("3004")); // the install log of deployment 0 goes along
        // The entry line carries the spot id and the beacon id, made of the UUID, the major and
        // the minor.
        assertTrue(lines.toString(), lines.toString().contains(",S-101-A," + BEACON_UUID + "-1-1,"));

        sleep(1100); // minOut: 1 s without the beacon
        idleFor(1000);
        idleUntil("spot exit", () -> notifier.has("exit:S-101-A"));
        // Real sleeps with a short idle between them give any immediate upload time to arrive, so
        // its absence shows that the exit log waits for the scheduled job.
        sleep(500);
        idleFor(100);
        sleep(500);
        assertFalse("within the log sync interval the exit log waits", received("3003"));
        idleFor(30000); // the log sync interval of deployment 101: its upload job runs
        idleUntil("exit log uploaded", () -> received("3003"));
        // Rows are deleted only after the upload is accepted, so the table empties last.
        idleUntil("uploaded rows deleted", () -> storedLogs() == 0);
    }

    @Test
    public void refusedUploadKeepsTheRowsForTheNextScheduledUpload() {
        stub.receivedLogs(101).clear();
        initServer();
        // Right after init, the install log is the only stored row.
        idleUntil("install log stored", () -> storedLogs() == 1);

        JsonObject deployment = stub.data().getAsJsonObject("deployments").getAsJsonObject("101");
        // Changing the token that the stub expects makes it refuse the next upload.
        deployment.addProperty("uploadToken", "rotated");
        try {
            idleFor(30000); // the log sync interval of deployment 101: the job runs and is refused
            sleep(500);
            idleFor(100);
            assertTrue(stub.receivedLogs(101).isEmpty());
            // The refused upload left its row in the table.
            assertEquals(1, storedLogs());
        } finally {
            deployment.addProperty("uploadToken", "upload-token-101");
        }

        // The next scheduled run uploads the kept row, and only then is the row deleted.
        idleFor(30000);
        idleUntil("kept log uploaded by the next run", () -> received("3004"));
        idleUntil("uploaded rows deleted", () -> storedLogs() == 0);
    }
}
