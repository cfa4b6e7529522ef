/*
 * Keeps the level, detection count, play time and sound setting as one record of four ints in the
 * record store "save". The constructor reads them and save writes them in the same order; a change
 * to one side must match the other. The level lives in Stage's static field, and the sound setting
 * lives in the array shared with the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class SaveData {

    private static final String STORE = "save";

    // Play time in ticks, 25 a second.
    public int playTime;
    public int detections;
    private final int[] settings;

    // Reads the one record: with no store or no record, play time stays 0 and settings keep theirs.
    public SaveData(int[] settings) {
        this.settings = settings;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // getRecord throws when record 1 is missing; the bytes are copied out, so the store
            // can close before they are parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // A short record stops with an exception partway through, and the fields read before
            // it keep their new values.
            Stage.level = in.readInt();
            detections = in.readInt();
            playTime = in.readInt();
            settings[1] = in.readInt();
        } catch (Exception e) {
            // No record
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(Stage.level);
            out.writeInt(detections);
            out.writeInt(playTime);
            out.writeInt(settings[1]);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // In a fresh store the first addRecord gets ID 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Not saved
        }
    }

}
