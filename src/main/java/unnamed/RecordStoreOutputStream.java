/*
 * Collects data written through a DataOutputStream in memory. On close it copies that data into a
 * caller-supplied record array at a given offset and writes the whole array back as record rsId of
 * the store "jms". open is the only way to create one, and nothing reaches storage before close.
 * Storage failures come out as IOException, and a full store gets its own message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreOutputStream extends DataOutputStream {
  public ByteArrayOutputStream buffer;
  public int rsId;
  public byte[] record;
  public int offset;

  private RecordStoreOutputStream(ByteArrayOutputStream buffer, int rsId, byte[] record, int offset) {
    super(buffer);
    this.buffer = buffer;
    this.rsId = rsId;
    this.record = record;
    this.offset = offset;
  }

  public static final DataOutputStream open(int rsId, byte[] record, int offset) {
    return new RecordStoreOutputStream(new ByteArrayOutputStream(), rsId, record, offset);
  }

  // Copies the written bytes into the record at the offset and saves the whole record.
  public final void close() throws IOException {
    RecordStore rs = null;
    try {
      this.buffer.flush();
      byte[] bytes = this.buffer.toByteArray();
      // The record array must already fit offset plus the written length. Anything past its end
      // makes arraycopy throw rather than grow the array.
      System.arraycopy(bytes, 0, record, offset, bytes.length);
      // With false the store is not created here, so a missing "jms" store fails as a
      // RecordStoreException.
      rs = RecordStore.openRecordStore("jms", false);
      rs.setRecord(rsId, record, 0, record.length);
    } catch (RecordStoreFullException e) {
      throw new IOException("存储空间已满");
    } catch (RecordStoreException e) {
      throw new IOException(e.getMessage());
    } finally {
      // The store is closed on success and on failure alike. An error while closing is dropped so
      // it does not replace the exception already being thrown.
      if (rs != null)
        try {
          rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
  }
}
