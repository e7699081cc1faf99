package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The saved data, one record of record store "jms", and the resource files of one folder.
 */
public final class ResourceManager {
    // Record 1 of "jms": settings at 0, saved challenge at 40, records at 150, achievements at 210.
    public static byte[] record;
    public static String folder;

    // Opens the record (creating it zeroed when the store is new) and names the resource folder.
    public static final void openPackage(int size, String name, LoadingBar loader) throws Exception {
        // Both slashes are needed because names are appended directly, as folder + "bg" + ".png".
        folder = "/" + name + "/";
        RecordStore rs = RecordStore.openRecordStore("jms", true);
        try {
            // Only record 1 is read or written. A new store gets one zeroed record of size bytes,
            // and an existing record keeps its own length whatever size is passed.
            if (rs.getNumRecords() == 0) {
                record = new byte[size];
                rs.addRecord(record, 0, size);
            } else {
                record = rs.getRecord(1);
            }
        } finally {
            // Closed in finally so a failed add or read still releases the store.
            rs.closeRecordStore();
        }
        advance(loader);
    }

    public static final DataInputStream openInput(int offset) {
        // The stream covers the bytes from offset to the end of the record.
        return new DataInputStream(new ByteArrayInputStream(record, offset, record.length - offset));
    }

    // Nothing is stored until the stream is closed.
    public static final DataOutputStream openOutput(int offset) {
        return RecordStoreOutputStream.open(1, record, offset);
    }

    public static final Image loadImage(String name) throws IOException {
        return Image.createImage(folder + name + ".png");
    }

    // A strings file is UTF-8 text, one entry a line.
    public static final String[] loadStrings(String name, LoadingBar loader) throws IOException {
        InputStream in = ResourceManager.class.getResourceAsStream(folder + name);
        // getResourceAsStream gives null for a missing file, which is turned into an IOException
        // naming the path.
        if (in == null) {
            throw new IOException(folder + name);
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            for (int ch = reader.read(); ch != -1; ch = reader.read()) {
                // A '\r' is dropped so CRLF files give the same lines. A final line without '\n'
                // is still kept, so "a\nb\n" and "a\nb" both give two entries.
                if (ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            }
        } finally {
            in.close();
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        // Advanced only after a successful read, so a missing file leaves the bar where it was.
        advance(loader);
        return result;
    }

    public static final void advance(LoadingBar loader) {
        if (loader != null) {
            loader.advance(null);
        }
    }
}
