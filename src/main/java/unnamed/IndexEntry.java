package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A generic structure for storing the RS:Index entry data.
 */
public final class IndexEntry {

  /**
   * The structure type value
   */
  public byte type;

  /**
   * The structure value
   */
  public int value;

  /**
   * The associated RecordStore ID
   */
  public int id;

  /**
   * The structure text
   */
  public String text;

  /**
   * Initialises the index structure by setting the type, text and value.
   * 
   * @param type the structure type value
   * @param text the structure text
   * @param value the structure value
   */
  public IndexEntry(byte type, String text, int value) {
    // -1 marks an entry not yet stored; read replaces it with the record id.
    this.id = -1;
    this.type = type;
    this.setText(text);
    this.value = value;
  }

  /**
   * Sets the structure text, using an empty string for null
   * 
   * @param text the structure text
   */
  public final void setText(String text) {
    // Null becomes "", so write can always call writeUTF.
    this.text = (text == null) ? "" : (text.trim());
  }

  /**
   * Writes the index data to the specified output stream
   * 
   * @param dos the DataOutputStream instance into which to write the data
   * @throws StoreException if an error occurs in this method
   */
  public final void write(DataOutputStream dos) throws StoreException {
    // The order type, text, value is the record layout that read and matches both depend on.
    try {
      dos.writeByte(this.type);
      dos.writeUTF(this.text);
      dos.writeInt(this.value);
    } catch (IOException err) {
      throw new StoreException(2, err);
    }
  }

  /**
   * Reconstructs the IndexEntry from the given DataInputStream sequence
   * 
   * @param recordId the record ID, or -1 for new entries
   * @param dis the DataInputStream from which to read the data
   * @return The reconstructed IndexEntry
   * @throws StoreException if an error occurs in this method
   */
  public static IndexEntry read(int recordId, DataInputStream dis)
    throws StoreException {

    try {
      // The placeholder values are overwritten by the fields read below.
      IndexEntry index = new IndexEntry((byte) -1, null, -1);
      index.id = recordId;
      index.type = dis.readByte();
      index.setText(dis.readUTF());
      index.value = dis.readInt();
      return index;
    } catch (IOException err) {
      throw new StoreException(2, err);
    }
  }

  /**
   * Determines whether the specified record in RS:Index matches the given 
   * search parameters
   * 
   * @param buf the array containing the record
   * @param typeFilter the type filter value, or -1 for any type
   * @param text the query string
   * @param isExactMode whether to search using the exact-match method or a 
   *        case-insensitive prefix search method.
   * @return a match if true, otherwise false.
   * @throws IOException
   */
  public static boolean matches(byte[] buf, short typeFilter, String text, 
    boolean isExactMode) throws IOException {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
    // A null query matches on type alone and never reads the text.
    if (text == null) {
      if ((typeFilter != -1) && (typeFilter != dis.readByte())) {
        return false;
      }
      return true;
    }
    if (isExactMode) {
      // The type byte is read whatever the filter, so the text is read from its own offset.
      if (((typeFilter != dis.readByte()) && (typeFilter != -1)) || 
        (!(dis.readUTF().equals(text)))) {
        return false;
      } 
      return true;
    }
    // Prefix mode always reads the type byte before the text, whatever the filter.
    byte type = dis.readByte();
    // Both sides are lower-cased, so for example "ab" matches stored text "Abc".
    String data = dis.readUTF().toLowerCase();
    String query = text.toLowerCase();
    
    if (((typeFilter != -1) && (typeFilter != type)) || 
      !(data.startsWith(query))) {
      return false;
    }
    return true;
  }
}
