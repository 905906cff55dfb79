package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A structure for storing Collection entries.
 */
public final class Collection {

  /**
   * The collection id
   */
  public int id = -1;

  /**
   * The collection text/name/note
   */
  public String text;

  /**
   * A vector for storing the bookmark ids
   */
  public Vector childIds;

  /**
   * The creation timestamp
   */
  public long timestamp;

  /**
   * The Collection flags
   */
  private byte flags;

  /**
   * Designates the collection text of a Collection entry. Note that this 
   * method performs some basic checks to ensure that the specified input is 
   * not null.
   * 
   * @param text The collection text
   */
  public final void setText(String text) {
    // Null becomes "", so writeTo can always call writeUTF on text.
    this.text = (text == null) ? "" : text.trim();
  }

  /**
   * Removes the information associated with a Collection entry
   */
  public final void reset() {
    this.id = -1;
    this.setText((String) null);
    this.childIds = null;
    this.timestamp = 0L;
    this.flags = 0;
  }

  /**
   * Constructor
   * 
   * @param text the collection text
   * @param childIds the vector of bookmark ids
   */
  public Collection(String text, Vector childIds) {
    this.setText(text);
    this.childIds = childIds;
    // readFrom overwrites this with the stored timestamp; only new collections keep the current
    // time.
    this.timestamp = new Date().getTime();
    this.flags = (byte) 0;
  }

  /**
   * Checks if the collection entry contains the given bookmarkID
   * 
   * @param bookmarkID the bookmark id to check
   * @return whether or not this collection contains the specified id.
   */
  public final boolean hasChild(Integer bookmarkID) {

    // A null vector means no children, the same as an empty one.
    if (this.childIds == null) {
      return false;
    }
    int i = 0;
    while (i < this.childIds.size()) {
      // equals compares Integer values, so a different Integer instance with the same number still
      // matches.
      if (this.childIds.elementAt(i).equals(bookmarkID)) {
        return true;
      }
      i++;
    }
    return false;
  }

  /**
   * Removes the given bookmark id from this collection
   * 
   * @param bookmarkID the bookmark id to remove
   * @return whether or not the id was found and removed
   */
  public final boolean removeChild(Integer bookmarkID) {

    if (this.childIds != null) {
      int i = 0;
      while (i < this.childIds.size()) {
        if (this.childIds.elementAt(i).equals(bookmarkID)) {
          // Only the first matching id is removed; duplicates after it stay.
          this.childIds.removeElementAt(i);
          return true;
        }
        i++;
      }
      return false;
    }
    return false;
  }

  /**
   * Serialises and writes this Collection object to the datastream specified 
   * as an argument to this method
   * 
   * @param out
   *            the output data stream
   * @throws StoreException if unable to save Collection entry
   */
  public final void writeTo(DataOutputStream out) throws StoreException {
    // Field order is text, child count, each child id, timestamp, flags, and readFrom must read
    // the same order.
    try {
      out.writeUTF(this.text);
      if (this.childIds == null) {
        // A null vector is written as a count of 0, and readFrom then leaves childIds null, so
        // null survives a round trip.
        out.writeInt(0);
      } else {
        out.writeInt(this.childIds.size());
        Enumeration e = this.childIds.elements();
        while (e.hasMoreElements()) {
          // Every element must be an Integer, or the cast fails.
          out.writeInt(((Integer) e.nextElement()).intValue());
        }
      }
      out.writeLong(this.timestamp);
      out.writeByte(this.flags);
    } catch (IOException err) {
      throw new StoreException(2, err);
    }
  }

  /**
   * Reads and returns a serialised Collection object from the datastream 
   * specified as an argument to this method
   * 
   * @param id the collection id
   * @param in the input data stream
   * @return the deserialised Collection object
   * @throws StoreException if unable to read the Collection entry
   */
  public static Collection readFrom(int id, DataInputStream in) throws StoreException {
    try {
      Collection collection = new Collection(null, null);
      collection.id = id;
      collection.setText(in.readUTF());
      int size = in.readInt();
      // When the count is zero or negative, no ids are read and childIds stays null.
      if (size > 0) {
        collection.childIds = new Vector();
        int i = 0;
        while (i < size) {
          Integer childID = new Integer(in.readInt());
          collection.childIds.addElement(childID);
          i++;
        }
      }
      collection.timestamp = in.readLong();
      collection.flags = in.readByte();
      return collection;
    } catch (IOException err) {
      throw new StoreException(2, err);
    }
  }
}
