/*
 * Acts as the application's data model: it keeps the product settings given to the constructor,
 * stores flags, counters, an account, contacts, groups, events and resource lists through a
 * RecordDatabase, and passes sync calls to a SyncClient. Most records are found through IndexEntry
 * rows. The kind byte of an entry separates settings (8), the account (9), contacts (11), groups
 * (12) and resources (whatever kind the caller gives), and an entry is written only when a record
 * is first saved. run() should finish before the flag getters are trusted, because the flag fields
 * start at "0" and only run() loads them from the SYS setting. Each boolean flag is kept both as a
 * bit of SYS and as a "0"/"1" field, and each setter writes both. Event status changes go through
 * applyMessageRules and clearMessageRules, which rewrite bit masks and then save or delete the
 * event.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements Runnable so the startup load in run() can be handed to a thread; until run() has
 * assigned the flags, every is-method returns false.
 */
public final class AppModel implements Runnable {
	public String productName;		// Name
	public String vendorName;		// Vendor
	public String homeUrl;			// URL
	public String supportEmail;		// E-mail support
	public String iconPath;			// Icon
	public String title;			// Title

	// Sync server URL
	private String serverUrl;

	// Available categories
	public String category;
	/**
	 * Parsed from text in the constructor, so it is fixed for the life of the model.
	 */
	public int sessionLimit;

	// Name of the module file for localization
	public String moduleName;
	// Cached DST window bounds for the current year
	private long dstStart;
	/**
	 * Both bounds start at zero, meaning not yet computed; adjustForDst fills them on its first
	 * enabled call and never recomputes them, so they stay tied to the year of that call.
	 */
	private long dstEnd;

	// Flags
	private String registered = "0";
	/**
	 * Each flag field mirrors one bit of the SYS setting: registered 1, loggedIn 2, sendAtOnce 4,
	 * helpShown 8, numberCheckOn 16.
	 */
	private String loggedIn = "0";
	/**
	 * Stays null until getActivationCode or setActivationCode fills it; after that it is served
	 * from memory.
	 */
	private String activationCode;
	private String sendAtOnce = "0";
	private String helpShown = "0";
	private String numberCheckOn = "0";

	// Pending text, drained by drainPendingText()
	private StringBuffer pendingText;
	
	/*Access to the RecordStores*/
	private RecordDatabase records;
	/*Access to the sync server*/
	private SyncClient syncClient;
	
	/**
	 * Set to null by the constructor and not read anywhere else in this class.
	 */
	public ActionTask prefs;
	
	/**
	 * Only stores values and creates the sync client and the store access; nothing is loaded from
	 * the stores until run() is called.
	 */
	public AppModel(String url, String product, String productVendor, String productHome,
			String constSupportEmail, String productIcon, String productTitle, String availCategories,
			String sessionLimitText, String irbModule) throws StoreException {
		productName = product;
		// Vendor
		vendorName = productVendor;
		// Web site
		homeUrl = productHome;
		// E-mail support
		supportEmail = constSupportEmail;
		// Icon
		iconPath = productIcon;
		// Title
		title = productTitle;
		// Available categories
		category = availCategories;
		// A null or non-numeric text throws NumberFormatException here, before either store object
		// is created.
		sessionLimit = Integer.parseInt(sessionLimitText);
		// Module file
		moduleName = irbModule;
		// DST
		dstStart = 0;
		dstEnd = 0;
		// Prefs object.
		prefs = null;
		// Server URL.
		serverUrl = url;
		
		// Initialize the store access.
		syncClient = new SyncClient(this, serverUrl);
		// The SyncClient receives this model as well as the server URL.
		records = new RecordDatabase();
	}
	
	/**
	 * Loads the localization module first (mandatory, and not written to the store because lazy is
	 * false), then the SYS flags. On a first start with no SYS setting, it writes the default
	 * flags, seeds the counters and adds a help contact.
	 */
	public final void run() {
		try {
			// Load module file composing the system records on device
			ItemList resources = loadResource((byte) 1, "IRB_Mdl", moduleName, false, true);
			// Validate the loaded module
			StoreException.setMessages(resources);
			
			// Load user flags from DB
			String _flags = getSettingValue("SYS");
			// Stays 0 when SYS holds text that is not a number, so every flag then reads as off.
			long flags = 0;
			try {
				if (_flags != null)
					flags = Long.parseLong(_flags);
				else {
					// Default flags
					flags = 0L | 4L | 8L;
					// Each setter does its own read-modify-write of SYS: the first turns a missing
					// SYS into "4", the second ORs in 8, giving "12", which matches the local
					// value 4 | 8.
					setSendAtOnce(true);
					setHelpShown(true);
					// Reset UUID and EID counter
					saveSetting(new Profile("UUID", "0"));
					saveSetting(new Profile("EID", "0"));
					// Add the help contact
					saveContact(new Contact("Sample Help (Email)", "", "", "help@sample.example"));
				}
			} catch (NumberFormatException ignore) {
			}
			// Every flag field is assigned here, after the try. If run() returns early on
			// StoreException, the fields keep their "0" and every flag reads as off.
			registered = (flags & 1L) != 1L ? "0" : "1";
			loggedIn = (flags & 2L) != 2L ? "0" : "1";
			sendAtOnce = (flags & 4L) != 4L ? "0" : "1";
			helpShown = (flags & 8L) != 8L ? "0" : "1";
			numberCheckOn = (flags & 0x10L) != 16L ? "0" : "1";
		} catch (StoreException ex) {
			// Any StoreException from the module load or the settings ends run() silently; the
			// caller gets no signal, and the flags keep their defaults.
			return;
		}
	}

	// ! -----------------------
	// ! TIME FUNCTIONS (BEGIN)
	// ! -----------------------

	// First Sunday of April (GMT)
	private static Date findDstStart(int year) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.APRIL);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// diff is the number of days from April 1 to its first Sunday. Example: April 1 on a
		// Wednesday (DAY_OF_WEEK 4) gives diff 8 - 4 = 4, so day 5, a Sunday; April 1 on a Sunday
		// gives diff 0.
		int diff = 0;
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (dow > Calendar.SUNDAY)
			diff = 8 - dow;
		// A second calendar is built for the chosen day; its time fields still come from the
		// current time until they are cleared below.
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.APRIL);
		cal.set(Calendar.DAY_OF_MONTH, 1 + diff);
		// HOUR 0 together with AM_PM AM is hour 0, so the bound is midnight GMT.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		return cal.getTime();
	}

	// Last Sunday of October (GMT)
	private static Date findDstEnd(int year) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.OCTOBER);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		// diff is the number of days back from October 31 to the last Sunday. Example: October 31
		// on a Thursday (DAY_OF_WEEK 5) gives diff 4, so October 27; a Sunday gives diff 0.
		int diff = 0;
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		if (dow > Calendar.SUNDAY)
			diff = dow - 1;
		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.OCTOBER);
		cal.set(Calendar.DAY_OF_MONTH, 31 - diff);
		// As in findDstStart, these fields together with AM place the bound at midnight GMT.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		return cal.getTime();
	}

	// Add 1 hour in milliseconds to the offset when the current GMT time lies
	// between the first Sunday of April and the last Sunday of October.
	public final int adjustForDst(int DST_OFF, boolean enabled) {
		// When disabled, the offset is returned unchanged and the cached bounds are not touched.
		if (!enabled)
			return DST_OFF;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		int year = cal.get(Calendar.YEAR);
		long currTime = cal.getTime().getTime();
		// The bounds are computed only once, from the year current at that moment.
		if (dstStart <= 0 || dstEnd <= 0) {
			dstStart = findDstStart(year).getTime();
			dstEnd = findDstEnd(year).getTime();
		}
		// The window is half-open: the start instant counts as summer time and the end instant
		// does not.
		if (currTime >= dstStart && currTime < dstEnd)
			DST_OFF += 3600000;
		return DST_OFF;
	}

	/**
	 * Turns a millisecond offset into a "+HH:MM" text. Example: 19800000 gives 5 whole hours and
	 * 330 minutes, 330 % 60 = 30, so "+05:30"; -19800000 gives -5 hours and the absolute minutes
	 * 30, so "-05:30".
	 */
	public static String formatOffset(int offset) {
		// Integer division truncates toward zero, so this holds only the whole hours, with the
		// sign of the offset.
		int neg = offset / (3600 * 1000);
		offset = offset / (60 * 1000);
		offset = Math.abs(offset) % 60;
		StringBuffer sGMTMark = new StringBuffer();
		sGMTMark.append(formatOffsetPart(neg, true));
		sGMTMark.append(":");
		sGMTMark.append(formatOffsetPart(offset, false));
		return sGMTMark.toString();
	}

	/**
	 * Pads the absolute value to at least two digits (7 becomes "07", 12 stays "12"); when signed,
	 * zero and positive values get "+" and negatives get "-".
	 */
	public static StringBuffer formatOffsetPart(int i, boolean signed) {
		StringBuffer sb = new StringBuffer();
		if (signed) {
			if (i < 0)
				sb.append("-");
			else
				sb.append("+");
		}
		if (Math.abs(i) < 10) {
			sb.append("0");
			sb.append(Math.abs(i));
		} else
			sb.append(Math.abs(i));
		return sb;
	}

	// ! -----------------------
	// ! TIME FUNCTIONS (END)
	// ! -----------------------

	// RMS access
	public final void flushRecords() throws StoreException {
		// Delegates the closing of the open record stores to the RecordDatabase.
		records.closeStores();
	}

	// ! ------------------------------
	// ! SETTINGS MANAGEMENT (BEGIN)
	// ! ------------------------------

	public final void setEidPf(String value) throws StoreException {
		// The stored EIDPF value is later read back by buildTransactionId as part of the digest
		// input.
		putSetting("EIDPF", value);
	}

	public final boolean isRegistered() {
		return registered.equals("1");
	}

	/**
	 * Reads SYS, changes one bit and writes it back; an unparsable SYS is treated as 0 and
	 * overwritten. Example: SYS "12" with flag 4 cleared becomes "8"; then setting 1 gives "9".
	 */
	private void setSysBit(int flag, boolean set) throws StoreException {
		String _flags = getSettingValue("SYS");
		long flags = 0;
		try {
			if (_flags != null)
				flags = Long.parseLong(_flags);
		} catch (NumberFormatException ignore) {
		}
		if (!set) {
			// Clearing toggles the bit only when it is set, so clearing an already clear bit
			// leaves the value unchanged.
			if ((flags & flag) == flag)
				flags ^= flag;
		} else
			flags |= flag;
		putSetting("SYS", new Long(flags).toString());
	}

	public final void setRegistered(boolean set) throws StoreException {
		setSysBit(1, set);
		// The field changes only after setSysBit returns, so a StoreException leaves memory and
		// store in agreement. The other setters follow the same order.
		registered = set ? "1" : "0";
	}

	public final boolean isLoggedIn() {
		return loggedIn.equals("1");
	}

	public final void setLoggedIn(boolean set) throws StoreException {
		setSysBit(2, set);
		loggedIn = set ? "1" : "0";
	}

	public final boolean isSendAtOnce() {
		return sendAtOnce.equals("1");
	}

	public final void setSendAtOnce(boolean set) throws StoreException {
		setSysBit(4, set);
		sendAtOnce = set ? "1" : "0";
	}

	public final boolean isHelpShown() {
		return helpShown.equals("1");
	}

	public final void setHelpShown(boolean set) throws StoreException {
		setSysBit(8, set);
		helpShown = set ? "1" : "0";
	}

	public final boolean isNumberCheckOn() {
		return numberCheckOn.equals("1");
	}

	public final void setNumberCheckOn(boolean set) throws StoreException {
		setSysBit(16, set);
		numberCheckOn = set ? "1" : "0";
	}

	/**
	 * Loads the code on the first call. A missing setting is stored as "0"; a StoreException makes
	 * the method return "0".
	 */
	public final String getActivationCode() {
		try {
			if (activationCode == null) {
				String _activationCode = getSettingValue("AC");
				if (_activationCode == null) {
					activationCode = "0";
					putSetting("AC", activationCode);
				} else
					activationCode = _activationCode;
			}
		} catch (StoreException ex) {
			return "0";
		}
		return activationCode;
	}

	public final void setActivationCode(String _activationCode) throws StoreException {
		// The cache is updated before the write, so if putSetting throws, the cache still holds
		// the new code.
		activationCode = _activationCode;
		putSetting("AC", activationCode);
	}

	/**
	 * Returns everything queued so far and resets the buffer; with nothing queued it returns an
	 * empty string, never null.
	 */
	public final String drainPendingText() {
		String text;

		if (pendingText == null)
			text = new String();
		else {
			text = pendingText.toString();
			pendingText = null;
		}
		return text;
	}

	/**
	 * Entries are joined with a blank line: appending "a" then "b" yields "a\n\nb".
	 */
	public final void appendPendingText(String text) throws StoreException {
		if (pendingText == null)
			pendingText = new StringBuffer(text);
		else
			pendingText.append("\n\n").append(text);
	}

	public static boolean isValidEmail(String email) {
		int at = email.indexOf('@');
		if (at <= 0 || at == (email.length() - 1))
			return false;
		if (at != email.lastIndexOf('@'))
			return false;
		int dot = email.lastIndexOf('.');
		if (dot <= 0 || dot <= at || dot == (email.length() - 1))
			return false;
		if (email.indexOf(',') >= 0 || email.indexOf(';') >= 0 || email.indexOf(' ') >= 0)
			return false;
		return true;
	}

	// ------------
	// RMS MANAGEMENT FOR MULTIPURPOSE (BEGIN)
	// ------------

	/*Save variables */
	private void putSetting(String key, String value) throws StoreException {
		// Upsert: changes the loaded Profile when the key exists, otherwise builds a new one;
		// saveSetting decides whether an index entry is needed.
		Profile setting = findSetting(key);
		if (setting == null) {
			setting = new Profile(key, value);
		} else
			setting.setValue(value);
		saveSetting(setting);
	}

	/**
	 * A Profile whose id is -1 is treated as new; only then is a kind-8 index entry, keyed by the
	 * setting key, added for the returned record id. Existing settings are rewritten in place.
	 */
	private void saveSetting(Profile setting) throws StoreException {
		int i;
		if (setting.id != -1) {
			i = setting.id;
		} else {
			i = -1;
		}

		int j = records.saveProfile(setting, i);
		if (setting.id == -1) {
			IndexEntry index1 = new IndexEntry((byte) 8, setting.key, j);
			records.saveEntry(index1);
		}
	}

	private Profile findSetting(String key) throws StoreException {
		// Single-name lookups in this class pass 1 as the first argument (loadAccount and
		// deleteAccount pass 0), while the list methods pass 2.
		IndexEntry index1 = records.findEntry((byte) 1, (byte) 8, key);
		if (index1 != null) {
			return records.loadProfile(index1.value);
		}
		return null;
	}

	private String getSettingValue(String key) throws StoreException {
		Profile setting = findSetting(key);
		if (setting != null) {
			return setting.value;
		}
		return null;
	}

	// Returns the stored counter value and saves it incremented by one
	private int nextCounter(String key) throws StoreException {
		// Post-increment counter: a stored "5" is saved as "6" and 5 is returned. A missing key or
		// non-numeric value throws StoreException with code 1, and nothing is written.
		Profile setting = findSetting(key);
		if (setting != null) {
			int i = 0;
			try {
				i = Integer.parseInt(setting.value);
			} catch (NumberFormatException ignore) {
				throw new StoreException(1, new Exception());
			}
			setting.setValue(Integer.toString(++i));
			saveSetting(setting);
			return i - 1;
		} else {
			throw new StoreException(1, new Exception());
		}
	}

	// ------------
	// RMS MANAGEMENT FOR MULTIPURPOSE (END)
	// ------------

	// ! ------------------------------
	// ! SETTINGS MANAGEMENT (END)
	// ! ------------------------------

	public final void saveAccount(Account account) throws StoreException {
		int i;
		if (account.index != -1) {
			i = account.index;
		} else {
			i = -1;
		}

		// Same save pattern as saveSetting, with a kind-9 entry keyed by the account name added
		// only for a new account.
		int j = records.saveAccount(account, i);
		if (account.index == -1) {
			IndexEntry index1 = new IndexEntry((byte) 9, account.name, j);
			records.saveEntry(index1);
		}
	}

	public final Account loadAccount() throws StoreException {
		// This looks up the first entry of kind 9 with an empty key, which is the same entry
		// deleteAccount deletes.
		IndexEntry index1 = records.findEntry((byte) 0, (byte) 9, "");
		if (index1 != null) {
			return records.loadAccount(index1.value);
		}
		return null;
	}

	public final void deleteAccount() throws StoreException {
		// Removes both the account record and its index entry, looked up the same way as in
		// loadAccount; with no entry it does nothing.
		IndexEntry index1 = records.findEntry((byte) 0, (byte) 9, "");
		if (index1 != null) {
			records.deleteAccount(index1.value);
			records.deleteEntry(index1);
		}
	}

	// ! -------------------
	// ! TEXT CARD (BEGIN)
	// ! -------------------

	// New, Update
	public final void saveContact(Contact contact) throws StoreException {
		// A rowId of 0 or more is an update. If the name changed, the existing index entry is
		// renamed and the record is rewritten, returning early. If the name is unchanged, the code
		// falls through and saves at the same rowId with no new entry. A new contact gets a
		// generated note when its note is blank, and a unique name.
		int i;
		if (contact.rowId >= 0) {
			// Update contact
			Contact oldCard = records.loadContact(contact.rowId);
			if (!contact.name.equals(oldCard.name)) {
				IndexEntry index1 = records.findEntry((byte) 1, (byte) 11, oldCard.name);
				index1.setText(contact.name);
				records.updateEntry(index1);
				records.saveContact(contact, contact.rowId);
				return;
			}
		} else {
			// New contact, define UUID
			if (contact.note == null || contact.note.trim().length() == 0) {
				// Uses the UUID counter, so the first generated note is "C0" and the stored
				// counter becomes 1.
				contact.note = new StringBuffer().append("C").append(nextCounter("UUID")).toString();
			}
			// Check for dup. names
			for (boolean checkDup = true; checkDup;) {
				// Appends "*" until no contact has the name: with "Bob" and "Bob*" taken, a new
				// "Bob" is saved as "Bob**".
				Contact oldCard2 = findContact(contact.name);
				if (oldCard2 != null) {
					contact.setName(new StringBuffer().append(contact.name).append("*").toString());
				} else {
					checkDup = false;
				}
			}
		}
		if (contact.rowId != -1) {
			i = contact.rowId;
		} else {
			i = -1;
		}
		int j = records.saveContact(contact, i);
		if (contact.rowId == -1) {
			IndexEntry index2 = new IndexEntry((byte) 11, contact.name, j);
			records.saveEntry(index2);
		}
	}

	// ! -------------------
	// ! TEXT CARD (END)
	// ! -------------------

	public final void deleteContact(String name) throws StoreException {
		// Delete entry
		IndexEntry index1 = records.findEntry((byte) 1, (byte) 11, name);
		// When no entry exists, nothing is deleted and the group cleanup below is skipped.
		if (index1 != null) {
			records.deleteContact(index1.value);
			records.deleteEntry(index1);
		}
		// Delete reference from groups
		Vector collections = listGroups("");
		// A name with no entry has no record, so no group refers to it.
		if (collections != null && index1 != null) {
			boolean updated;
			for (int i = 0; i < collections.size(); i++) {
				// The deleted contact is referred to in groups by its record id, wrapped as an
				// Integer. Only groups where removeChild reports a change are saved again.
				updated = ((Collection) collections.elementAt(i)).removeChild(new Integer(index1.value));
				if (!updated) {
					continue;
				}
				// A failed save of one group is ignored, so the remaining groups are still
				// processed.
				try {
					saveGroup((Collection) collections.elementAt(i));
				} catch (StoreException ignore) {
				}
			}
		}
	}
	
	public final Contact getContact(int index)
		throws StoreException {
		// Loads by record id directly, with no index lookup.
		return records.loadContact(index);
	}

	public final Contact findContact(String name) throws StoreException {
		IndexEntry index1 = records.findEntry((byte) 1, (byte) 11, name);
		if (index1 != null)
			return records.loadContact(index1.value);
		return null;
	}

	// Finds a contact by its 'note' field
	public final Contact findContactByName(String name) throws StoreException {
		// Linear scan: loads every contact and compares its note. A null result (no contacts)
		// returns null at once.
		Vector bookmarks = listContacts("", false, false);
		if (bookmarks == null)
			return null;
		for (int i = 0; i < bookmarks.size(); i++) {
			Contact _bookmark = (Contact) bookmarks.elementAt(i);
			if (_bookmark.note.equals(name)) {
				return _bookmark;
			}
		}
		return null;
	}

	// Contact list, or null when empty
	public final Vector listContacts(String group, boolean showSubset, boolean scape) throws StoreException {
		// The group argument is used as the key for the contact-entry search. A filter-free call
		// passes an empty string, as findContactByName does.
		Vector indexes = records.findEntries((byte) 2, (byte) 11, group);
		if (indexes != null) {
			Vector result = new Vector();
			for (int i = 0; i < indexes.size(); i++) {
				IndexEntry entry = (IndexEntry) indexes.elementAt(i);
				Contact card = records.loadContact(entry.value);
				// When showSubset is on, it takes precedence, and the scape argument is ignored
				// for every card.
				if (showSubset) {
					// Only contacts having flag 1 or 2
					if (Contact.hasFlag(card, (byte) 1) || Contact.hasFlag(card, (byte) 2))
						result.addElement(card);
					// Jump to next!
					continue;
				}
				// All contacts, except those with flag 2 when scape is on.
				if (scape && Contact.hasFlag(card, (byte) 2))
					// Jump to next!
					continue;
				result.addElement(card);
			}
			// An empty result is returned as null, not an empty Vector, so callers must check for
			// null.
			if (result.size() > 0)
				return result;
			else
				return null;
		} else {
			return null;
		}
	}

	/*Groups are special collections*/
	// New, update
	public final void saveGroup(Collection group) throws StoreException {
		int i;
		// Follows the same update and rename logic as saveContact, keyed by the group's text under
		// kind 12, but with no check for duplicate names.
		if (group.id >= 0) {
			// Update group
			Collection oldGroup = records.loadCollection(group.id);
			if (!group.text.equals(oldGroup.text)) {
				IndexEntry index1 = records.findEntry((byte) 1, (byte) 12, oldGroup.text);
				index1.setText(group.text);
				records.updateEntry(index1);
				records.saveCollection(group, group.id);
				return;
			}
		}
		if (group.id != -1) {
			i = group.id;
		} else {
			i = -1;
		}
		int j = records.saveCollection(group, i);
		if (group.id == -1) {
			IndexEntry index2 = new IndexEntry((byte) 12, group.text, j);
			records.saveEntry(index2);
		}
	}

	public final void deleteGroup(String name) throws StoreException {
		// Removes only the group record and its entry; contacts that were in the group are left as
		// they are.
		IndexEntry index1 = records.findEntry((byte) 1, (byte) 12, name);
		if (index1 != null) {
			records.deleteCollection(index1.value);
			records.deleteEntry(index1);
		}
	}

	public final Collection findGroup(String name) throws StoreException {
		IndexEntry index1 = records.findEntry((byte) 1, (byte) 12, name);
		if (index1 != null)
			return records.loadCollection(index1.value);
		return null;
	}

	public final Vector listGroups(String name) throws StoreException {
		// Returns null when the search gives null, but an empty Vector when it gives an empty
		// list, unlike listContacts.
		Vector indexes = records.findEntries((byte) 2, (byte) 12, name);
		if (indexes != null) {
			Vector result = new Vector();
			for (int i = 0; i < indexes.size(); i++) {
				IndexEntry index1 = (IndexEntry) indexes.elementAt(i);
				result.addElement(records.loadCollection(index1.value));
			}
			return result;
		} else {
			return null;
		}
	}

	public final void saveMessage(Event msg) throws StoreException {
		// The id found for the event's label is passed straight to saveEvent as the record id.
		int recordId = records.findEventId(msg.label);
		records.saveEvent(msg, recordId);
	}

	public final Event findMessage(String uidl) throws StoreException {
		int id = records.findEventId(uidl);
		// Only a non-negative id is loaded; otherwise the result is null.
		if (id >= 0) {
			// Load message from store.
			return records.loadEvent(id);
		} else {
			return null;
		}
	}

	private void deleteMessage(String uidl) throws StoreException {
		int id = records.findEventId(uidl);
		if (id > 0) {
			records.deleteEvent(id);
		}
	}

	// ! ------------------------------
	// ! EVENTS MANAGEMENT (BEGIN)
	// ! ------------------------------

	public final int countItems(long flags, boolean order) throws StoreException {
		// Both queries are delegated to the RecordDatabase with the given flags and order.
		return records.countEvents(flags, order);
	}

	public final Vector listItems(long show, boolean currPage, boolean order) throws StoreException {
		return records.listEvents(show, currPage, order);
	}

	// ! ------------------------------
	// ! EVENTS MANAGEMENT (END)
	// ! ------------------------------

	// ! ------------------------------
	// ! OTHER (BEGIN)
	// ! ------------------------------

	public final void saveResource(byte index, ItemList props, String res, String loc) throws StoreException {
		int rid;
		if (props.index != -1) {
			rid = props.index;
		} else {
			rid = -1;
		}
		// Saved under an entry of the caller's kind, keyed by res and loc run together with no
		// separator; the entry is added only when props.index is -1.
		int id = records.saveItemList(props, rid);
		if (props.index == -1) {
			IndexEntry index1 = new IndexEntry(index, (new StringBuffer(res)).append(loc).toString(), id);
			records.saveEntry(index1);
		}
	}

	/**
	 * Looks in the store first, then in the jar. Example: res "IRB_Mdl" with loc "en" uses the
	 * store key "IRB_Mdlen" and the file "/res/l10n/IRB_Mdl_en.properties". When lazy is true, a
	 * list read from the jar is saved so later calls find it in the store. When nothing is found,
	 * mandatory throws StoreException code 5; otherwise the result is null.
	 */
	public final ItemList loadResource(byte index, String res, String loc, boolean lazy, boolean mandatory) throws StoreException {
		ItemList props = findResource(index, (new StringBuffer(res)).append(loc).toString());
		if (props == null) {
			InputStream stream = this.getClass().getResourceAsStream(resourcePath(res, loc));
			if (stream != null) {
				props = ItemList.load((new StringBuffer(res)).append(loc).toString(), stream);
			} else {
				props = null;
			}
			if (props != null) {
				if (lazy) {
					saveResource(index, props, res, loc);
				}
			} else {
				if (mandatory) {
					throw new StoreException(5, null);
				} else {
					return null;
				}
			}
		}
		return props;
	}

	private ItemList findResource(byte kind, String name) throws StoreException {
		// Takes the resource kind given by the caller, so each resource kind has its own key
		// space.
		IndexEntry index1 = records.findEntry((byte) 1, kind, name);
		if (index1 != null) {
			return records.loadItemList(index1.value);
		}
		return null;
	}

	// ! ------------------------------
	// ! OTHER (END)
	// ! ------------------------------

	private static String resourcePath(String resDir, String resName)
	{
		// Joins directory and name with "_" and adds the ".properties" suffix, so it differs from
		// the store key built in loadResource.
		return "/res/l10n/" + resDir + "_" + resName + ".properties";
	}
	
	// ! ----------------------------
	// ! GENERATION OF TRANSACTION IDs (BEGIN)
	// ! ----------------------------

	/**
	 * Create a new TRID: a digest of the account name, the EIDPF setting and a
	 * counter-based suffix, followed by that suffix.
	 * @param account
	 * @return the new TRID
	 * @throws StoreException 
	 */
	public final String buildTransactionId(Account account) throws StoreException {
		Random random;
		// The Random is seeded from the clock, so two calls in the same millisecond produce the
		// same salt.
		random = new Random(System.currentTimeMillis());
		// Uses up one EID value on every call, even if a later step throws.
		int hashHead = nextCounter("EID");
		int hashSalt = 100 + (Math.abs(random.nextInt()) % 900);
		// Example: EID 7 and salt 345 give the suffix ".7.345", which is both hashed and appended
		// in plain form.
		StringBuffer partialTRID = (new StringBuffer(".")).append(hashHead).append(".").append(hashSalt);
		StringBuffer buff = new StringBuffer();
		buff.append(account.name).append("#!@:#");
		// An unset EIDPF makes getSettingValue return null, and StringBuffer.append then adds the
		// text "null".
		buff.append(getSettingValue("EIDPF"));
		buff.append(partialTRID);
		MD5 engine = new MD5();
		int digestSize = MD5.length();
		// getBytes() uses the platform default charset, so non-ASCII account names can hash
		// differently on other devices.
		byte[] message = buff.toString().getBytes();
		byte[] digest = new byte[digestSize];
		engine.update(message, 0, message.length);
		engine.finish(digest, 0);
		StringBuffer result = new StringBuffer(new String(MD5.encode(digest)));
		return result.append(partialTRID).toString();
	}

	// ! ----------------------------
	// ! GENERATION OF TRANSACTION IDs (END)
	// ! ----------------------------

	// Rewrites the message status bits for the transition given in newFlags and saves it
	public final void applyMessageRules(Event msg, long newFlags, boolean isProp, boolean appendText, boolean isDefer) throws StoreException {
		// Applies the transition named by the first matching bit of newFlags, in this order:
		// 524288, 4194304, 2097152, 134217728, 67108864, 16777216. If no bit matches, it returns
		// without saving, after clearDefaults has already changed msg in memory.
		long origFlags = msg.flags;
		long flags = 0;
		// Every branch reads the flags only after clearDefaults has run. The original bits are kept in
		// origFlags for the delete check below.
		msg.clearDefaults(msg);
		if (Event.hasBits(newFlags, 524288L)) {
			switch (msg.type) {
			case 1:
				flags = 655904L;
				break;
			case 2:
				flags = 655936L;
				break;
			case 3:
				flags = 656000L;
				// Does defer?
				if (isDefer)
					flags |= 0x10000L;
				break;
			case 5:
				flags = 655888L;
				break;
			}
			// This branch replaces the whole flag word. Example: type 1 gives 655904 | 2 = 655906.
			// A type other than 1, 2, 3 or 5 leaves flags at 0, so msg.flags becomes 2.
			msg.flags = 2L | flags;
		} else if (Event.hasBits(newFlags, 4194304L)) {
			msg.replaceFlag(msg, 256L, 2048L);
			if (!Event.hasFlag(msg, 1L) && (msg.type == 2 || msg.type == 3 || msg.type == 1)) {
				msg.flags |= (0x400000L | 0x20000L);
			}
		} else if (Event.hasBits(newFlags, 2097152L)) {
			// && binds tighter than ||, so the event is deleted when bit 2 is set now and 524288
			// was set before clearDefaults, or when bit 1 is set now. Deletion returns without
			// saving.
			if (Event.hasFlag(msg, 2L) && Event.hasBits(origFlags, 524288L) || Event.hasFlag(msg, 1L)) {
				deleteMessage(msg.label);
				return;
			}
			// Reset flags
			msg.clearFlag(msg, 256L);
			msg.clearFlag(msg, 1024L);
			msg.clearFlag(msg, 512L);
			msg.clearFlag(msg, 2048L);
			// Sets 512, 2097152 and 131072 together once the four status bits above are cleared.
			msg.flags |= (0x200L | 0x200000L | 0x20000L);
		} else if (Event.hasBits(newFlags, 134217728L)) {
			msg.clearFlag(msg, 512L);
			msg.clearFlag(msg, 2097152L);
			msg.clearFlag(msg, 131072L);
			msg.flags |= 0x100L;
			// The 0x2000000 bit is added only for state 0 when bit 4 and either 64 or 128 are set
			// and none of 16384, 32768 or 268435456 is set.
			if (msg.state == 0 && Event.hasFlag(msg, 4L) && (Event.hasFlag(msg, 64L) || Event.hasFlag(msg, 128L))
					&& !Event.hasFlag(msg, 16384L) && !Event.hasFlag(msg, 32768L) && !Event.hasFlag(msg, 268435456L)) {
				msg.flags |= 0x2000000L;
			}
		} else if (Event.hasBits(newFlags, 67108864L)) {
			msg.replaceFlag(msg, 256L, 512L);
			msg.replaceFlag(msg, 33554432L, 67108864L);
			msg.setFlag(msg, 131072L);
		} else if (Event.hasBits(newFlags, 16777216L)) {
			msg.clearFlag(msg, 1024L);
			msg.replaceFlag(msg, 256L, 512L);
			msg.replaceFlag(msg, 8388608L, 16777216L);
			msg.setFlag(msg, 131072L);
			// isProp wins over appendText when both are true; with neither, bits 16384 and 32768
			// are left alone.
			if (isProp) {
				msg.replaceFlag(msg, 32768L, 16384L);
			} else if (appendText) {
				msg.replaceFlag(msg, 16384L, 32768L);
			}
		} else {
			return;
		}
		// Serialize changes
		saveMessage(msg);
		return;
	}

	// Reverts the transition recorded in the message flags, then saves or deletes it
	public final void clearMessageRules(Event msg) throws StoreException {
		// The branch is chosen from the value returned by highestFlag, read before any bit is
		// changed here.
		long newFlags = msg.highestFlag(msg);
		msg.clearFlag(msg, 131072L);
		// Runs before the branch chain, so these changes reach the store only in branches that
		// save.
		if (Event.hasFlag(msg, 8192L)) {
			msg.clearFlag(msg, 16384L);
			msg.setFlag(msg, 268435456L);
		}
		// No branch exists for 134217728, so such an event falls through to the final return
		// unsaved.
		if (Event.hasBits(newFlags, 524288L)) {
			// Undoit
			msg.clearDefaults(msg);
			// A non-zero state only swaps 512 back to 256, whatever the type.
			if (msg.state != 0) {
				msg.replaceFlag(msg, 512L, 256L);
				saveMessage(msg);
				return;
			}
			switch (msg.type) {
			case 1:
				msg.replaceFlag(msg, 512L, 2048L);
				break;
			case 2:
				msg.replaceFlag(msg, 512L, 1024L);
				break;
			case 3:
				msg.replaceFlag(msg, 512L, 1024L);
				break;
			case 5:
				// Type 5 is deleted rather than restored; any type other than 1, 2, 3 or 5 returns
				// without saving.
				deleteMessage(msg.label);
				return;
			default:
				return;
			}
			// Serialize changes
			saveMessage(msg);
			return;
		} else if (Event.hasBits(newFlags, 4194304L)) {
			// Undoit
			msg.clearDefaults(msg);
			saveMessage(msg);
			return;
		} else if (Event.hasBits(newFlags, 2097152L)) {
			// Removeit
			deleteMessage(msg.label);
			return;
		} else if (Event.hasBits(newFlags, 16777216L)) {
			// Undoit
			msg.clearDefaults(msg);
			if (msg.state != 0) {
				msg.replaceFlag(msg, 512L, 256L);
			} else {
				msg.replaceFlag(msg, 512L, 2048L);
			}
			saveMessage(msg);
			return;
		} else if (Event.hasBits(newFlags, 67108864L)) {
			// Undoit
			msg.clearDefaults(msg);
			if (msg.state != 0) {
				msg.replaceFlag(msg, 512L, 256L);
				saveMessage(msg);
				return;
			}
			switch (msg.type) {
			case 2:
				msg.replaceFlag(msg, 512L, 1024L);
				saveMessage(msg);
				return;
			case 3:
				deleteMessage(msg.label);
				return;
			default:
				return;
			}
		} else {
			return;
		}
	}

	// ! ----------------------------------------------
	// ! INSTANCES AND STORE BUILT AND SYNCHRONIZATION (BEGIN)
	// ! ----------------------------------------------

	public final void resetAuthentication() {
		// Delegates to the sync client; this class keeps no authentication state of its own.
		syncClient.reset();
	}

	public final void sync(Account account, boolean initial) throws StoreException {
		syncClient.sync(account, initial);
	}

	public final void authenticate(Account account, String code) throws StoreException {
		syncClient.authenticate(account, code);
	}

	public final void uploadRecords(Account account, boolean reset) throws StoreException {
		// Sends only the events whose flags match 131072, the bit that applyMessageRules adds on
		// several transitions. reset is passed through to the sync client unchanged.
		Vector _items = listItems(131072L, false, false);
		syncClient.uploadRecords(account, _items, reset);
	}

	public final void syncRecords(Account account) throws StoreException {
		Vector _items = listItems(131072L, false, false);
		// Same selection as uploadRecords, but always passes true as the last argument.
		syncClient.syncRecords(account, _items, true);
	}

	public final Contact checkNumber(Account account, String prefix, String number) throws StoreException {
		return syncClient.checkNumber(account, prefix, number);
	}

	public final void syncContacts(Account account) throws StoreException {
		syncClient.syncContacts(account);
	}

	public final int getSentCount() {
		// These getters read the sync client's public counters directly, so they show the values
		// left by its last operation.
		return syncClient.sent;
	}

	public final int getReceivedCount() {
		return syncClient.received;
	}

	public final String getServerVersion() {
		return syncClient.serverVersion;
	}

	public final int getUpdatedCount() {
		return syncClient.updated;
	}

	public final int getConflictCount() {
		return syncClient.conflicts;
	}

	public final int getChangedInboxCount() {
		return syncClient.changedInbox;
	}

	public final int getChangedSentCount() {
		return syncClient.changedSent;
	}
	// ! ----------------------------------------------------
	// ! INSTANCES AND STORE BUILT AND SYNCHRONIZATION (END)
	// ! ----------------------------------------------------

}
