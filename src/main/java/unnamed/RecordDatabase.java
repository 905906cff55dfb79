package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RecordDatabase: a high-level implementation of the J2ME device
 * persistence mechanism.
 */
public final class RecordDatabase {

  /**
   * The index record store
   */
  private RecordStore indexStore;

  /**
   * The shared record store
   */
  private RecordStore sharedStore;

  /**
   * The event record store
   */
  private RecordStore eventStore;
  
  /**
   * The working buffer
   */
  private byte[] buffer;
  
  /**
   * The last record size, used for tracking the size of the latest read entry
   */
  private int lastRecordSize;

  /**
   * Constructor
   * 
   * @throws StoreException if any error occurs in this method
   */
  public RecordDatabase() throws StoreException {
    // Reads reuse this buffer, so a record can be read without allocating a new array each time.
    this.buffer = new byte[3000];
    // -1 means no record has been read yet.
    this.lastRecordSize = -1;
    this.openStores();
  }

  /**
   * Opens (creating if necessary) the app data stores
   * 
   * @throws StoreException if an error occurs whilst opening the app data 
   *         stores
   */
  private void openStores() throws StoreException {
    try {
      // The true flag creates each store if it is missing, so the first run starts with empty
      // stores.
      this.indexStore = RecordStore.openRecordStore("IDX", 
        true);

      this.sharedStore = RecordStore.openRecordStore("SHR", 
        true);

      this.eventStore = RecordStore.openRecordStore("EVT", true);
    } catch (RecordStoreException e) {
      throw new StoreException(3, e);
    }
  }

  /**
   * Closes the RecordStores
   * 
   * @throws StoreException if any error occurs in this method
   */
  public final void closeStores() throws StoreException {
    try {
      // Null checks allow closing after openStores failed partway. A failure on one store skips
      // closing the ones after it.
      if (this.indexStore != null) {
        this.indexStore.closeRecordStore();
      }
      if (this.sharedStore != null) {
        this.sharedStore.closeRecordStore();
      }
      if (this.eventStore != null) {
        this.eventStore.closeRecordStore();
      }
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Retrieves a byte array containing a specified record
   * @param rs The record store
   * @param recordId The record ID
   * @return The byte array containing a specified record
   * @throws StoreException if any error occurs in this method
   */
  private byte[] readRecord(RecordStore rs, int recordId) throws StoreException {
    try {
      // Record sizes vary, so the size is checked before each read.
      this.lastRecordSize = rs.getRecordSize(recordId);
      
      // The buffer only grows. 1000 spare bytes are added so that slightly larger records later do
      // not force another allocation. For example, a 3500-byte record gives a 4500-byte buffer.
      if (this.lastRecordSize > this.buffer.length) {
        this.buffer = new byte[this.lastRecordSize + 1000];
      }
      rs.getRecord(recordId, this.buffer, 0);
      // The shared buffer is returned, not a copy. It can be longer than the record, with old
      // bytes after lastRecordSize. Callers must finish parsing it before the next read, and parse
      // by the record format rather than by array length.
      return this.buffer;
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    } catch (Exception err) {
      throw new StoreException(4, err);
    }
  }

  /**
   * Deletes some specified record
   * 
   * @param rs the record store
   * @param recordId the record ID
   * @throws StoreException if any error occurs in this method
   */
  private static void deleteRecordById(RecordStore rs, int recordId)
    throws StoreException {
    try {
      rs.deleteRecord(recordId);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }





  /** -- RS:Index -- */

  /**
   * Updates the RS:Index information associated with the specified details
   * 
   * @param entry the basic IndexEntry details to be updated
   * @throws StoreException if any error occurs in this method
   */
  public final void updateEntry(IndexEntry entry) throws StoreException {
    try {
      // Nothing is written when the index store is empty or the entry value is negative. entry.id
      // must be an existing record id.
      if ((this.indexStore.getNumRecords() > 0) && (entry.value >= 0)) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        entry.write(dos);
        dos.flush();
        
        byte[] buf = baos.toByteArray();
        this.indexStore.setRecord(entry.id, buf, 0, buf.length);
      }
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Saves the RS:Index information associated with the specified details,
   * replacing an existing entry with the same type and text
   * 
   * @param entry the basic IndexEntry details to be saved
   * @throws StoreException if any error occurs in this method
   */
  public final void saveEntry(IndexEntry entry) throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      entry.write(dos);
      dos.flush();
      
      byte[] buf = baos.toByteArray();
      // The lookup uses query mode 1 on the entry's type and text, so a matching record is
      // overwritten instead of duplicated.
      RecordEnumeration re = queryEnumeration(this.indexStore, 
        new Tokenizer((byte) 1, entry.type, entry.text), 
          null);
            
      if (re != null) {
        // With several matches, only the first enumerated record is replaced.
        this.indexStore.setRecord(re.nextRecordId(), buf, 0, buf.length);
      } else {
        this.indexStore.addRecord(buf, 0, buf.length);
      }
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Deletes the RS:Index information associated with the specified details
   * 
   * @param entry the basic IndexEntry details to be deleted
   * @throws StoreException if any error occurs in this method
   */
  public final void deleteEntry(IndexEntry entry) throws StoreException {
    // entry.id must be the record id set by IndexEntry.read; a new entry keeps -1, which the store
    // rejects.
    deleteRecordById(this.indexStore, entry.id);
  }

  /**
   * Retrieves the RS:Index information associated with the specified details
   * 
   * @param queryMode the query mode, whether an exact match or partial match
   * @param typeFilter the type filter value
   * @param text the text to match
   * @return the basic IndexEntry details found, or null if none.
   * @throws StoreException if any error occurs in this method
   */
  public final IndexEntry findEntry(byte queryMode, byte typeFilter, String text)
    throws StoreException {
    try {
      RecordEnumeration re = queryEnumeration(this.indexStore, 
        new Tokenizer(queryMode, typeFilter, text), null);
                  
      // A null enumeration means nothing matched, so null is returned.
      if (re != null) {
        // Only the first match is returned; with no comparator, the store sets the order of
        // matches.
        int recordId = re.nextRecordId();
        byte[] buf = readRecord(this.indexStore, recordId);
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);
        return IndexEntry.read(recordId, dis);
      }
      return null;
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Finds the RS:Index information associations with the given details
   * 
   * @param queryMode the query mode, whether an exact match or partial match
   * @param typeFilter the type filter value
   * @param text the text to match
   * @return the Vector of basic IndexEntry details found, or null if none.
   * @throws StoreException if any error occurs in this method
   */
  public final Vector findEntries(byte queryMode, byte typeFilter, 
    String text) throws StoreException {
    try {
      // Unlike findEntry, results here are sorted by the comparator.
      RecordEnumeration re = queryEnumeration(this.indexStore, 
        new Tokenizer(queryMode, typeFilter, text), new Tokenizer(
          (byte) 0));

      // No match returns null, not an empty Vector, so callers must check for null.
      if (re != null) {
        Vector results = new Vector();
        while (re.hasNextElement()) {
          int recordId = re.nextRecordId();
          byte[] buf = readRecord(this.indexStore, recordId);
          ByteArrayInputStream bais = new ByteArrayInputStream(buf);
          DataInputStream dis = new DataInputStream(bais);
          // Each entry is read at once, before readRecord reuses the buffer.
          results.addElement(IndexEntry.read(recordId, dis));
        }
        return results;
      }
      return null;
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }
  
  /**
   * Saves an item list to the shared store
   * 
   * @param list the item list to be persisted
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the item list was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveItemList(ItemList list, int rid) throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      list.write(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      // A negative rid adds a new record, and the returned id must be kept for later saves; a
      // non-negative rid overwrites that record.
      return writeRecord(this.sharedStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Retrieves an item list from the shared store
   * 
   * @param rid the Record Identifier associated with the item list
   * @return the item list associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final ItemList loadItemList(int rid) throws StoreException {
    // The rid must already exist in the shared store. Item lists, profiles, accounts, bookmarks
    // and collections share one id space, so a wrong rid may be read under the wrong format.
    byte[] buf = readRecord(this.sharedStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return ItemList.read(rid, dis);
  }

  /**
   * Saves a profile to the shared store
   * 
   * @param profile the profile to be persisted
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the profile was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveProfile(Profile profile, int rid)
    throws StoreException {
    
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      profile.write(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      return writeRecord(this.sharedStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Retrieves a profile from the shared store
   * 
   * @param rid the Record Identifier associated with the profile
   * @return the profile associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final Profile loadProfile(int rid) throws StoreException {
    byte[] buf = readRecord(this.sharedStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return Profile.read(rid, dis);
  }

  /**
   * Saves an account to the shared store
   * 
   * @param account the account to be persisted
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the account was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveAccount(Account account, int rid) throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      account.write(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      return writeRecord(this.sharedStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Retrieves an account from the shared store
   * 
   * @param rid the Record Identifier associated with the account
   * @return the account associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final Account loadAccount(int rid) throws StoreException {
    byte[] buf = readRecord(this.sharedStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return Account.read(rid, dis);
  }

  /**
   * Deletes an account from the shared store
   * 
   * @param rid the Record Identifier associated with the account
   * @throws StoreException if any error occurs in this method
   */
  public final void deleteAccount(int rid) throws StoreException {
    // Deleting by rid alone; any index entry pointing here is left for the caller to remove.
    deleteRecordById(this.sharedStore, rid);
  }

  /**
   * Saves a contact to the shared store
   * 
   * @param contact the contact to be persisted 
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the contact was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveContact(Contact contact, int rid)
    throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      contact.write(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      return writeRecord(this.sharedStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Deletes a contact from the shared store
   * 
   * @param rid the Record Identifier associated with the contact
   * @throws StoreException if any error occurs in this method
   */
  public final void deleteContact(int rid)
    throws StoreException {
    deleteRecordById(this.sharedStore, rid);
  }

  /**
   * Retrieves a contact from the shared store
   * 
   * @param rid the Record Identifier associated with the contact
   * @return the contact associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final Contact loadContact(int rid) throws StoreException {
    byte[] buf = readRecord(this.sharedStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return Contact.read(rid, dis);
  }

  /**
   * Saves a collection to the shared store
   * 
   * @param collection the collection to be persisted
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the collection was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveCollection(Collection collection, int rid)
    throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      collection.writeTo(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      return writeRecord(this.sharedStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Deletes a collection from the shared store
   * 
   * @param rid the Record Identifier associated with the collection
   * @throws StoreException if any error occurs in this method
   */
  public final void deleteCollection(int rid)
    throws StoreException {
    deleteRecordById(this.sharedStore, rid);
  }

  /**
   * Retrieves a collection from the shared store
   * 
   * @param rid the Record Identifier associated with the collection
   * @return the collection associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final Collection loadCollection(int rid) throws StoreException {
    byte[] buf = readRecord(this.sharedStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return Collection.readFrom(rid, dis);
  }



  /** -- RS:Event -- */

  /**
   * Returns the record ID of the notification with the given unique query
   * string
   * @see Event
   * 
   * @param token the unique NotificationID value
   * @return the record ID, or -1 if none was found
   * @throws StoreException if any error occurs in this method
   */
  public final int findEventId(String token) throws StoreException {
    try {
      RecordEnumeration re = 
        queryEnumeration(this.eventStore, new Tokenizer(token), null);
        
      // The first matching record is returned; -1 means either an empty store or no match.
      if (re != null) {
        return re.nextRecordId();
      }
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
    return -1;
  }

  /**
   * Saves an event to the event store
   * 
   * @param event the event to be persisted
   * @param rid the Record Identifier, or a negative value for a new record
   * @return the Record Identifier the event was stored under
   * @throws StoreException if any error occurs in this method
   */
  public final int saveEvent(Event event, int rid) throws StoreException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      event.write(dos);
      dos.flush();
      byte[] buf = baos.toByteArray();
      return writeRecord(this.eventStore, rid, buf);
    } catch (IOException err) {
      throw new StoreException(2, err);
    } catch (RecordStoreFullException err) {
      throw new StoreException(6, err);
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Deletes an event from the event store
   * 
   * @param rid the Record Identifier associated with the event
   * @throws StoreException if any error occurs in this method
   */
  public final void deleteEvent(int rid) throws StoreException {
    deleteRecordById(this.eventStore, rid);
  }

  /**
   * Retrieves an event from the event store
   * 
   * @param rid the Record Identifier associated with the event
   * @return the event associated with the given RID.
   * @throws StoreException if any error occurs in this method
   */
  public final Event loadEvent(int rid) throws StoreException {
    byte[] buf = readRecord(this.eventStore, rid);
    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    DataInputStream dis = new DataInputStream(bais);
    return Event.read(rid, dis);
  }

  /**
   * Finds the number of suitable notifications within RS:Event
   * @see Event
   * 
   * @param fromDate the starting date
   * @param isOnlyUnread if true, only unread tokens will be counted
   * @throws StoreException if any error occurs in this method
   */
  public final int countEvents(long fromDate, boolean isOnlyUnread)
    throws StoreException {

    try {
      int numOfNotfications = 0;
      long tstamp = 0;

      // Only-unread counting passes 4096 as the second filter value; otherwise 0 is passed.
      if (isOnlyUnread) {
        tstamp = 4096L;
      }

      RecordEnumeration re = queryEnumeration(this.eventStore, new Tokenizer(
        fromDate, tstamp), null);

      if (re != null) {
        // The count comes from the enumeration, without reading any record.
        numOfNotfications = re.numRecords();
      }
      return numOfNotfications;
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
  }

  /**
   * Finds the token structures within RS:Event
   * @see Event
   * 
   * @param fromDate the starting date
   * @param isOnlyUnread if true, only unread tokens will be listed
   * @param isNewestFirst if true, newer notifications will precede older 
   *        notifications.
   * @throws StoreException if any error occurs in this method
   */
  public final Vector listEvents(long fromDate, boolean isOnlyUnread, 
    boolean isNewestFirst) throws StoreException {
    try {
      long tstamp = 0;

      if (isOnlyUnread) {
        tstamp = 4096L;
      }

      RecordEnumeration re = null;

      // The comparator mode sets the order: 2 for newest first, 1 otherwise.
      if (isNewestFirst) {
        re = queryEnumeration(this.eventStore, new Tokenizer(fromDate, tstamp), 
          new Tokenizer((byte) 2));
      } else {
        re = queryEnumeration(this.eventStore, new Tokenizer(fromDate, tstamp), 
          new Tokenizer((byte) 1));
      }

      if (re != null) {
        int recordId = -1;
        Vector tokens = new Vector();

        while (re.hasNextElement()) {
          recordId = re.nextRecordId();
          byte[] buf = readRecord(this.eventStore, recordId);
          ByteArrayInputStream bais = new ByteArrayInputStream(buf);
          DataInputStream dis = new DataInputStream(bais);
          tokens.addElement(Event.read(recordId, dis));
        }
        return tokens;
      }
    } catch (RecordStoreException err) {
      throw new StoreException(3, err);
    }
    // Null means no matching events, as in findEntries.
    return null;
  }



  /** -- RecordEnumeration Utilities -- */

  /**
   * Returns the RecordEnumeration object for navigating 
   * RecordStores based on the given 
   * RecordFilter and RecordComparator objects, or null if nothing matches.
   * 
   * @param rs the RecordStore object to enumerate
   * @param rf the RecordFilter object to aid with the filtering process
   * @param rc the RecordComparator object to aid with the sorting process
   */
  private static RecordEnumeration queryEnumeration(RecordStore rs, 
    RecordFilter rf, RecordComparator rc) throws RecordStoreNotOpenException {
    // An empty store is checked first, so enumeration is skipped when there is nothing to filter.
    if (rs.getNumRecords() > 0) {
      // The false flag keeps the enumeration fixed; records changed afterwards do not update it.
      RecordEnumeration re = rs.enumerateRecords(rf, rc, false);
      // An empty result becomes null, so callers test for null instead of hasNextElement.
      if (re.numRecords() > 0) {
        return re;
      }
      return null;
    }
    return null;
  }

  /**
   * Writes the specified record to the given record store
   * 
   * @param rs the RecordStore in which to write the record
   * @param originalRID the original/intended Record Identifier to use
   * @param buf the byte[] array denoting the information
   * @return The RID to which the record was actually stored
   * @throws RecordStoreException, InvalidRecordIDException, 
   *         RecordStoreFullException, if any error occurs in this method
   */
  private static int writeRecord(RecordStore rs, int originalRID, byte[] buf)
    throws InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
    
    int actualRID = originalRID;
    // Record ids start at 1, so any negative value marks a new record. Zero goes to setRecord and
    // fails there.
    if (originalRID >= 0) {
      rs.setRecord(originalRID, buf, 0, buf.length);
    } else {
      actualRID = rs.addRecord(buf, 0, buf.length);
    }
    return actualRID;
  }
}
