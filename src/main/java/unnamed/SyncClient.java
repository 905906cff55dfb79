package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client for the binary sync protocol over HTTP POST. Every request starts with one command byte;
 * the first attempt carries no credentials. A 401 challenge fills digest, and only then is the
 * account payload written on the retry.
 */
public final class SyncClient {


	private String url;
	private AppModel store;
	private boolean succeeded;
	private String digest;
	public int sent;
	public int received;
	public String serverVersion;
	public int updated;
	public int conflicts;
	public int changedInbox;
	public int changedSent;
	private Account account;


	public SyncClient(AppModel store, String url) {
		this.store = store;
		this.url = url;
		reset();
		account = null;
		resetCounters();
	}

	/**
	 * Clears the digest, so the next request goes out without X-Authorization and without the
	 * account payload.
	 */
	public final void reset() {
		this.succeeded = false;
		this.digest = null;
	}

	/**
	 * Counters add up across calls until a caller passes reset = true to uploadRecords or
	 * syncRecords.
	 */
	private void resetCounters() {
		sent = 0;
		received = 0;
		serverVersion = "0.0";
		updated = 0;
		conflicts = 0;
		changedInbox = 0;
		changedSent = 0;
	}

	private HttpConnection openConnection() throws IOException, StoreException {
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(this.url);
			conn.setRequestProperty("User-Agent",
					java.lang.System.getProperty("microedition.profiles"));
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestMethod(HttpConnection.POST);
			// The digest is attached only after a 401 challenge has produced one. It may be the
			// empty string when the challenge could not be parsed.
			if (this.digest != null)
				conn.setRequestProperty("X-Authorization", "X-Digest "
						+ this.digest);
		} catch (ConnectionNotFoundException cnfe) {
			throw cnfe;
		} catch (IOException uce) {
			throw uce;
		}

		catch (SecurityException se) {
			// SecurityException becomes code 8, the same code used for I/O failures in the public
			// methods.
			throw new StoreException(8, null);
		}
		return conn;
	}

	private static void send(HttpConnection conn, DataOutputStream dos,
			ByteArrayOutputStream baos) throws IOException {
		try {
			// Flush so every byte written through dos is in baos before it is copied into the POST
			// body.
			dos.flush();
			byte[] bytes = baos.toByteArray();
			DataOutputStream post = conn.openDataOutputStream();
			post.write(bytes, 0, bytes.length);
			post.close();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Reads the whole body into memory in 256-byte chunks before parsing. After a 2xx it returns a
	 * stream positioned just past the leading status int. Every other outcome ends in a
	 * StoreException.
	 */
	private DataInputStream receive(HttpConnection conn, byte activate)
			throws IOException, StoreException {
		try {
			// a redirect after an earlier success must loop again (a challenge resets it too)
			succeeded = false;
			// get the response code
			int rc = conn.getResponseCode();
			// if the connection was non-2xx, throw an exception

			if (rc == HttpConnection.HTTP_OK
					|| rc == HttpConnection.HTTP_CREATED) {
				succeeded = true;
				// A 201 moves all later requests from this client to the Location URL, when one is
				// given.
				if (rc == HttpConnection.HTTP_CREATED) {
					url = conn.getHeaderField("Location") != null ? conn
							.getHeaderField("Location") : url;
				}
				DataInputStream receive = conn.openDataInputStream();
				byte data[] = new byte[256];
				int len = 0;
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				while ((len = receive.read(data, 0, data.length)) != -1) {
					buf.write(data, 0, len);
				}
				if (receive != null)
					try {
						receive.close();
					} catch (IOException e) {
					}
				buf.flush();
				byte[] bytes = buf.toByteArray();
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bais);
				// Status 0 means success. Status 2 carries a server message and always throws it.
				// Any other value always throws code 10.
				switch (dis.readInt()) {
				case 0:
					break;
				case 2:
					String msg = null;
					try {
						msg = dis.readUTF();
						dis.close();
						dis = null;
					} catch (IOException e) {
						throw new StoreException(msg);
					} finally {
						throw new StoreException(msg);
					}
				default:
					try {
						dis.close();
						dis = null;
					} catch (IOException e) {
						throw new StoreException(10, null);
					} finally {
						throw new StoreException(10, null);
					}
				}
				return dis;
			} else if (rc == HttpConnection.HTTP_UNAUTHORIZED) {
				// reset() runs first, so a 401 without X-WWW-Authenticate leaves digest null.
				reset();
				if (conn.getHeaderField("X-WWW-Authenticate") != null) {
					String authHeader = conn
							.getHeaderField("X-WWW-Authenticate");
					// activate picks the digest variant: 1 uses the account address, 0 uses budn
					// followed by the mobile number.
					digest = buildAuthHeader(conn.getFile(), conn
							.getRequestMethod(), authHeader, activate);
					try {
						conn.close();
					} catch (IOException ioe) {
					}
				}
				// Code 12 tells the caller's loop to repeat the request, now with the digest set.
				throw new StoreException(12, null);
			} else if (rc >= HttpConnection.HTTP_MOVED_PERM
					&& rc <= HttpConnection.HTTP_SEE_OTHER
					|| rc == HttpConnection.HTTP_TEMP_REDIRECT) {
				// 301 to 303 and 307 all repoint url. Code 14 makes the caller's loop resend to
				// the new location.
				url = conn.getHeaderField("Location");
				try {
					conn.close();
					conn = null;
				} catch (IOException ioe) {
				}
				throw new StoreException(14, null);
			} else if (rc == HttpConnection.HTTP_INTERNAL_ERROR) {
				throw new StoreException(9, null);
			} else {
				throw new StoreException(8, null);
			}
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	private static void closeAll(HttpConnection conn, DataOutputStream dos,
			DataInputStream dis) {
		if (dos != null)
			try {
				dos.close();
			} catch (IOException e) {
			}
		if (dis != null)
			try {
				dis.close();
			} catch (IOException e) {
			}
		if (conn != null)
			try {
				conn.close();
			} catch (IOException e) {
			}
	}

	/**
	 * Each trailer field starts with its own tag byte: 6 for the activation code, 7 for number
	 * check, 120 for pending text. A wrong tag aborts with code 10.
	 */
	private void readActivationCode(DataInputStream dis) throws IOException, StoreException {
		if (dis.readByte() == 6) {
			store.setActivationCode(dis.readUTF());
		} else {
			throw new StoreException(10, null);
		}
	}

	private void readNumberCheck(DataInputStream dis) throws IOException, StoreException {
		if (dis.readByte() == 7) {
			boolean flag = dis.readBoolean();
			// The store is written only when the flag actually changes.
			if (store.isNumberCheckOn() != flag) {
				store.setNumberCheckOn(flag);
			}
		} else {
			throw new StoreException(10, null);
		}
	}

	private void readPendingText(DataInputStream dis) throws IOException, StoreException {
		if (dis.readByte() == 120) {
			store.appendPendingText(dis.readUTF());
		} else {
			throw new StoreException(10, null);
		}
	}

	private static void writeAccount(DataOutputStream dos, Account account)
			throws IOException {
		dos.writeUTF(account.combinedKey);
	}

	/**
	 * Command 2. The first pass sends only the command byte; after the challenge it sends the
	 * account key and code. Login state changes only when the reply tag is 3.
	 */
	public final void authenticate(Account account, String code) throws StoreException {

		this.account = account;

		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;

		try {
			do {
				store.prefs.reportProgress(true, 2, 0, 0, 2);
				conn = openConnection();
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeByte(2);
				if(digest != null){
					writeAccount(dos, account);
					dos.writeUTF(code);
				}

				store.prefs.reportProgress(true, 3, 0, 0, 3);
				send(conn, dos, baos);

				try {
					dis = receive(conn, (byte) 1);
				} catch (StoreException se) {
					if (se.code == 12) {
						// retry < 2 allows exactly one repeat after a 401. A second 401 becomes
						// code 13. The same rule appears in every request loop below.
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						// followed < 3 follows at most two redirects. The third becomes code 15.
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			store.prefs.reportProgress(true, 3, 0, 0, 4);
			if (dis.readByte() == 3) {
				store.setEidPf(dis.readUTF());
				readActivationCode(dis);
				readNumberCheck(dis);
				readPendingText(dis);

				store.setLoggedIn(true);
				
			} 
			store.prefs.reportProgress(false, 0, 0, 0, 10);
		} catch (IOException ioe) {
			throw new StoreException(8, null);
		} finally {
			closeAll(conn, dos, dis);
		}
	}


	/**
	 * Command 1 registers an unverified account, 0 re-registers a verified one, and 5 updates an
	 * existing one.
	 */
	public final void sync(Account account, boolean initial) throws StoreException {

		this.account = account;

		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;

		// A digest is kept only for an initial sync of a verified account. Every other case must
		// pass the challenge again.
		if(!initial) digest = null;
		else if(!account.verified)
			digest = null;

		try {
			do {
				store.prefs.reportProgress(true, 2, 0, 0, 2);
				conn = openConnection();
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				byte cmd;
				if (initial) {
					if (!account.verified) {
						cmd = 1;
						dos.writeByte(cmd);
					}
					else{
						cmd = 0;
						dos.writeByte(cmd);
					}
				} else {
					cmd = 5;
					dos.writeByte(cmd);
				}

				// An initial sync of a verified account sends the account data on the very first
				// attempt, with no challenge needed.
				if(digest != null || (initial && account.verified)){
					writeAccount(dos, account);

					// the label is sent with the icon path appended and without the device name
					String plainPassword = account.label;
					String plainId = account.address;
					StringBuffer sb = new StringBuffer(plainPassword);
					sb.append(" (").append(store.iconPath).append(')');
					account.label = sb.toString();
					account.setAddress(null);

					account.write(dos);

					// Restores the caller's values so the account saved below keeps its own label
					// and address.
					account.label = plainPassword;
					account.setAddress(plainId);
				}

				store.prefs.reportProgress(true, initial ? 3 : 4, 0, 0, 4);
				send(conn, dos, baos);
				try {
					store.prefs.reportProgress(true, initial ? 3 : 4, 0, 0, 6);
					if (initial) {
						if (!account.verified) {
							dis = receive(conn, (byte) 1);
						}
						else{
							dis = receive(conn, (byte) 0);
						}
					} else {
						dis = receive(conn, (byte) 1);
					}
				} catch (StoreException se) {
					if (se.code == 12) {
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			store.prefs.reportProgress(true, initial ? 3 : 4, 0, 0, 8);
			readActivationCode(dis);
			store.saveAccount(account);
			if (initial) {
				store.setRegistered(true);
			}
			store.prefs.reportProgress(false, 0, 0, 0, 10);
		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}

	}

	/**
	 * Command 10 uploads queued local events. An empty or null queue sends nothing, but the
	 * counters are still reset when requested.
	 */
	public final void uploadRecords(Account account, Vector queue, boolean reset)
			throws StoreException {

		this.account = account;

		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;
		Event msg = null;

		if (reset) {
			resetCounters();
		}

		if (queue == null || queue.size() == 0) return;

		int STOTAL = store.countItems(512L, false);
		int SCHANGED = 0;
		

		try {
			do {

				store.prefs.reportProgress(true, 2, 0, 0, 2);	
				conn = openConnection();

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeByte(10);

				if (digest != null) {
					writeAccount(dos, account);
					dos.writeInt(queue.size());

					for (int i = 0; i < queue.size(); i++) {
						msg = (Event) queue.elementAt(i);
						// Each event is sent as the first matching kind, checked in this order:
						// 11, 60, 70, 13, 12.
						if (Event.hasFlag(msg, 524288L)) {
							dos.writeByte(11);
							msg.write(dos);
						} else if (Event.hasFlag(msg, 4194304L)) {
							dos.writeByte(60);
							dos.writeUTF(msg.label);
							dos.writeBoolean(Event.hasFlag(msg, 2L));
						} else if (Event.hasFlag(msg, 2097152L)) {
							dos.writeByte(70);
							dos.writeUTF(msg.label);
							dos.writeBoolean(Event.hasFlag(msg, 2L));
						} else if (Event.hasFlag(msg, 16777216L)) {
							dos.writeByte(13);
							msg.write(dos);
						} else if (Event.hasFlag(msg, 67108864L)) {
							dos.writeByte(12);
							dos.writeUTF(msg.label);
							if(msg.marks == null){
								dos.writeByte(0);
							}
							else{
								boolean[] state = msg.marks;
								// The count is written as a single byte, so a marks array must
								// stay under 256 entries to be read back intact.
								dos.writeByte(state.length);
								for(int j=0; j<state.length; j++){
									dos.writeBoolean(state[j]);
								}
							}
							dos.writeUTF(msg.extra != null ? msg.extra : "");
						}
						if (Event.hasFlag(msg, 512L)) SCHANGED++;

						// The first half of the queue reports stage 4 and the rest stage 5. For
						// example, with 5 events, indexes 0 to 2 report 4 and indexes 3 to 4
						// report 5.
						if (i <= queue.size()/2) {
							store.prefs.reportProgress(true, 5, STOTAL, SCHANGED, 4);
						}
						else{
							store.prefs.reportProgress(true, 5, STOTAL, SCHANGED, 5);
						}

					}
				}

				send(conn, dos, baos);
				store.prefs.reportProgress(true, 5, queue.size(), queue.size(), 6);
				try {
					dis = receive(conn, (byte) 1);
				} catch (StoreException se) {
					if (se.code == 12) {
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			// The reply layout is: one skipped byte, the server version, one skipped int, then
			// three lists (posted, other, updated), then the activation code and pending text.
			dis.readByte();
			serverVersion = dis.readUTF();
			dis.readInt();
			int numPosted = dis.readInt();
			for (int i = 0; i < numPosted; i++) {
				msg = store.findMessage(dis.readUTF());
				// Posted events receive their server-side key.
				msg.key = dis.readUTF(); 
				sent++;
				store.clearMessageRules(msg);
			}

			int numOthers = dis.readInt();
			for (int i = 0; i < numOthers; i++) {
				msg = store.findMessage(dis.readUTF());
				// Events of kind 60 (flag 4194304) are acknowledged but not counted as sent.
				if (!Event.hasFlag(msg, 4194304L))
					sent++;
				store.clearMessageRules(msg);
			}


			store.prefs.reportProgress(false, 0, 0, 0, 8);

			int numUpdated = dis.readInt();
			for (int i = 0; i < numUpdated; i++) {
				msg = store.findMessage(dis.readUTF());
				msg.height = (short) dis.readInt();
				msg.appendMemo(dis.readUTF(), false);
				updated++;
				store.clearMessageRules(msg);
			}

			readActivationCode(dis);
			readPendingText(dis);

			store.prefs.reportProgress(false, 0, 0, 0, 10);

		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}
	}

	/**
	 * Command 20 uploads the queue like uploadRecords, then applies the server's commands. A
	 * second request with command 50 then acknowledges the selected commands.
	 */
	public final void syncRecords(Account account, Vector queue, boolean reset) throws StoreException {

		this.account = account;

		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;
		Event msg = null;

		Hashtable asyncFiles = new Hashtable();

		if (reset) {
			resetCounters();
		}

		int STOTAL = store.countItems(512L, false);
		int SCHANGED = 0;

		// collects the acknowledgements sent after the server commands are processed
		ByteArrayOutputStream ackBuffer = new ByteArrayOutputStream();
		DataOutputStream ackStream = new DataOutputStream(ackBuffer);
		
		int numSelected = 0;

		try {
			do {

				store.prefs.reportProgress(true, 2, 0, 0, 1);	
				conn = openConnection();

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeByte(20);

				if (digest != null) {
					writeAccount(dos, account);
					dos.writeInt(queue != null ? queue.size() : 0);


					if (queue != null && queue.size() > 0) {
						for (int i = 0; i < queue.size(); i++) {
							msg = (Event) queue.elementAt(i);
							if (Event.hasFlag(msg, 524288L)) {
								dos.writeByte(11);
								msg.write(dos);
							} else if (Event.hasFlag(msg, 4194304L)) {
								dos.writeByte(60);
								dos.writeUTF(msg.label);
								dos.writeBoolean(Event.hasFlag(msg, 2L));
							} else if (Event.hasFlag(msg, 2097152L)) {
								dos.writeByte(70);
								dos.writeUTF(msg.label);
								dos.writeBoolean(Event.hasFlag(msg, 2L));
							} else if (Event.hasFlag(msg, 16777216L)) {
								dos.writeByte(13);
								msg.write(dos);
							} else if (Event.hasFlag(msg, 67108864L)) {
								dos.writeByte(12);
								dos.writeUTF(msg.label);
								if(msg.marks == null){
									dos.writeByte(0);
								}
								else{
									boolean[] state = msg.marks;
									dos.writeByte(state.length);
									for(int j=0; j<state.length; j++){
										dos.writeBoolean(state[j]);
									}
								}
								dos.writeUTF(msg.extra != null ? msg.extra : "");							
							}
							if (Event.hasFlag(msg, 512L)) SCHANGED++;

							if (i <= queue.size()/2) {
								store.prefs.reportProgress(true, 5, STOTAL, SCHANGED, 3);
							}
							else{
								store.prefs.reportProgress(true, 5, STOTAL, SCHANGED, 4);
							}
						}
					}
					// The account key is written a second time after the queue.
					writeAccount(dos, account);
				}

				send(conn, dos, baos);
				store.prefs.reportProgress(true, 5, 0, 0, 5);
				try {
					dis = receive(conn, (byte) 1);
				}catch (StoreException se) {
					if (se.code == 12) {
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			dis.readByte();
			serverVersion = dis.readUTF();
			dis.readInt();

			int numPosted = dis.readInt();
			for (int i = 0; i < numPosted; i++) {
				msg = store.findMessage(dis.readUTF());
				msg.key = dis.readUTF(); 
				sent++;
				store.clearMessageRules(msg);
			}

			int numOthers = dis.readInt();
			for (int i = 0; i < numOthers; i++) {
				msg = store.findMessage(dis.readUTF());
				if (!Event.hasFlag(msg, 4194304L))
					sent++;
				store.clearMessageRules(msg);
			}


			store.prefs.reportProgress(false, 0, 0, 0, 6);

			int numUpdated = dis.readInt();
			for (int i = 0; i < numUpdated; i++) {
				msg = store.findMessage(dis.readUTF());
				msg.height = (short) dis.readInt();
				msg.appendMemo(dis.readUTF(), false);
				Event.setFlag(msg, 4096L);
				updated++;

				// Events updated here are remembered by label, so a later server command for the
				// same event keeps the height and memo received just above.
				asyncFiles.put(msg.label, msg);

				store.clearMessageRules(msg);
			}

			readActivationCode(dis);
			readPendingText(dis);

			store.prefs.reportProgress(false, 6, 0, 0, 0);



			// The reply carries a second activation-code entry, followed by the number-check
			// entry.
			readActivationCode(dis);
			readNumberCheck(dis);

			int numCommands = dis.readInt();
			for (int i = 0; i < numCommands; i++) {
				byte cmd = dis.readByte();
				msg = Event.read(-1, dis);

				boolean newFlag = false;


				// events updated in this run keep the locally received values
				Event oldMsg = (Event)asyncFiles.get(msg.label);
				// An event already updated in this run is not counted again as received.
				if (oldMsg != null){ 
					newFlag = true;
					msg.height = oldMsg.height;
					msg.appendMemo(oldMsg.memo, false);
					Event.setFlag(msg, 4096L);
				}

				// mark conflicts with the locally stored version
				if (Event.hasFlag(msg, 2L)) {
					// Conflicts are checked only for flag 2 with 64 or 128, and only when a local
					// copy exists. A remote 8388608 missing locally counts as a conflict.
					// Otherwise a different height marks the event 262144 and counts it as
					// changed.
					if (Event.hasFlag(msg, 64L) || Event.hasFlag(msg, 128L)) {
						Event myMsg = store.findMessage(msg.label);
						if (myMsg != null) {
							if (Event.hasFlag(msg, 8388608L) && !Event.hasFlag(myMsg, 8388608L)) {
								conflicts++;
							} else {
								if (msg.height != myMsg.height) {
									Event.setFlag(msg, 262144L);
									if (Event.hasFlag(msg, 256L)) {
										changedInbox++;
									} else if (Event.hasFlag(msg, 1024L)) {
										changedSent++;
									}
								}
							}
						}
					}
				}
				store.saveMessage(msg);
				if (!newFlag) received++;

				// Only commands 21 and 22 are acknowledged, as 51 and 52. numSelected must equal
				// the number of entries written to ackStream.
				switch (cmd) {
				case 21:
					numSelected++;
					ackStream.writeByte(51);
					ackStream.writeUTF(msg.label);
					break;
				case 22:
					numSelected++;
					ackStream.writeByte(52);
					ackStream.writeUTF(msg.label);
					break;
				}
				if (i <= numCommands/2) {
					store.prefs.reportProgress(false, 6, numCommands, i + 1, 2);
				}
				else{
					store.prefs.reportProgress(false, 6, numCommands, i + 1, 4);
				}
			}
			store.prefs.reportProgress(true, 6, numCommands, numCommands, 5);
		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}


		// acknowledge the processed server commands
		try {

			store.prefs.reportProgress(true, 0, 0, 0, 6);
			

			// This request is outside a retry loop, so a 401 or a redirect here surfaces directly
			// as code 12 or 14.
			conn = openConnection();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(50);
			writeAccount(dos, account);
			ackStream.flush();
			byte[] bytes = ackBuffer.toByteArray();

			dos.writeInt(numSelected);
			dos.write(bytes, 0, bytes.length);
			send(conn, dos, baos);
			dis = receive(conn, (byte) 1);
			store.prefs.reportProgress(true, 0, 0, 0, 8);

		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}
	}

	/**
	 * Command 80. Returns null unless the reply tag is 81.
	 */
	public final Contact checkNumber(Account account, String prefix, String number) throws StoreException {

		this.account = account;

		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;

		Contact contact = null;

		try {
			do {
				store.prefs.reportProgress(true, 2, 0, 0, 2);
				conn = openConnection();

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeByte(80);
				if(digest != null){
					writeAccount(dos, account);
					dos.writeUTF(prefix);
					dos.writeUTF(number);
				}
				store.prefs.reportProgress(true, 10, 0, 0, 4);
				send(conn, dos, baos);
				try {
					store.prefs.reportProgress(true, 10, 0, 0, 6);
					dis = receive(conn, (byte) 1);
				} catch (StoreException se) {
					if (se.code == 12) {
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			store.prefs.reportProgress(true, 10, 0, 0, 8);
			if (dis.readByte() == 81) {
				contact = new Contact(null, null, null, null);

				contact.setPrefix(dis.readUTF());
				contact.setNumber(dis.readUTF());
			}
			store.prefs.reportProgress(false, 0, 0, 0, 10);
		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}
		return contact;
	}

	public final void syncContacts(Account account) throws StoreException {

		this.account = account;

		Vector contacts = null;
		HttpConnection conn = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		int retry = 0;
		int followed = 0;

		// If contacts cannot be listed, the request still goes out with a count of 0.
		try {
			contacts = store.listContacts("", true, false);
		} catch (StoreException e) {
			// continue without local contacts
		}

		try {
			do {
				store.prefs.reportProgress(true, 2, 0, 0, 2);

				conn = openConnection();

				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				dos.writeByte(90);
				if(digest != null){
					writeAccount(dos, account);

					store.prefs.reportProgress(true, 5, 0, 0, 4);
					if (contacts == null) {
						dos.writeInt(0);
					} else {
						dos.writeInt(contacts.size());
						for (int i = 0; i < contacts.size(); i++) {
							Contact contact = (Contact) contacts.elementAt(i);
							contact.write(dos);
						}
					}
				}
				send(conn, dos, baos);
				try {
					store.prefs.reportProgress(true, 5, 0, 0, 5);
					dis = receive(conn, (byte) 1);
				} catch (StoreException se) {
					if (se.code == 12) {
						if (++retry < 2) {
						} else {
							throw new StoreException(13, null);
						}
					} else if (se.code == 14) {
						if (++followed < 3) {
						} else {
							throw new StoreException(15, null);
						}
					} else {
						throw se;
					}
				}
			} while (succeeded != true);

			store.prefs.reportProgress(true, 6, 0, 0, 6);
			// Reply tag 91 confirms the upload. Any other tag leaves local flags untouched.
			if (dis.readByte() == 91) {
				// The server has the local changes now, so they stop being pending here.
				for (int i = 0; contacts != null && i < contacts.size(); i++) {
					Contact contact = (Contact) contacts.elementAt(i);
					// Flag 1 is cleared and saved. Flag 2 removes the contact locally.
					if (Contact.hasFlag(contact, (byte) 1)) {
						Contact.clearFlag(contact, (byte) 1);
						store.saveContact(contact);
					} else if (Contact.hasFlag(contact, (byte) 2)) {
						store.deleteContact(contact.name);
					}
				}
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					Contact remote = Contact.read(-1, dis);
					
					// Remote entries are matched to local contacts by remote.note.
					Contact local = store.findContactByName(remote.note);

					if (local == null) {
						if (Contact.hasFlag(remote, (byte) 1)) {
							Contact.clearFlag(remote, (byte) 1);
							store.saveContact(remote);
						} else if (Contact.hasFlag(remote, (byte) 2)) {
							// already removed locally, nothing to do
						}
					} else if (remote.timestamp > local.timestamp) {
						if (Contact.hasFlag(remote, (byte) 1)) {
							Contact.clearFlag(remote, (byte) 1);
							local.setName(remote.name);
							local.setPrefix(remote.prefix);
							local.setNumber(remote.number);
							local.setLabel(remote.label);
							local.timestamp = remote.timestamp;
							local.flags = remote.flags;
							store.saveContact(local);
						} else if (Contact.hasFlag(remote, (byte) 2)) {
							store.deleteContact(local.name);
						}
					}
					// Progress is reported only while handling the second half of the list.
					if (i > count/2) {
						store.prefs.reportProgress(true, 6, 0, 0, 8);
					}
				}
			}
			store.prefs.reportProgress(false, 0, 0, 0, 10);
		} catch (IOException ioe) {
			throw new StoreException(8, ioe);
		} finally {
			closeAll(conn, dos, dis);
		}
	}


	private String buildAuthHeader(String file, String requestMethod, String header, byte activate) throws IOException {
		// Without an account, every identity field in the digest is the empty string.
		return computeDigest(file, requestMethod, header,
				account == null ? "" : account.firstKey,
						account == null ? "" : account.mobile, 
						account == null ? "" : account.email,
								account == null ? "" : account.address,
										activate);
	}

	// builds the X-Digest authorization value from the server challenge
	private static String computeDigest(String file, String requestMethod, String header, String clientId, String mobile, String email, String deviceName, byte activate) {

		StringBuffer xauth;
		if (header.startsWith("X-Digest")) {
			// Drops the 8-character "X-Digest" scheme prefix.
			header = header.substring(8, header.length()).trim();
			xauth = new StringBuffer("");
			String budn = null;
			String budo = null;
			String budr = null;
			String line;

			try {
				Tokenizer token = new Tokenizer(header, ",");
				while (token.hasToken) {
					line = ((String) token.nextElement()).trim();
					if (line.toLowerCase().startsWith("budn")) {
						// Keeps the quoted value. For example, budn="xyz" becomes xyz: the first 6
						// characters are skipped and the closing quote is dropped.
						budn = line.substring(6, line.length() - 1);
					} else {
						if (line.toLowerCase().startsWith("budo")) {
							budo = line.substring(6, line.length() - 1);
						} else {
							if (line.toLowerCase().startsWith("budr")) {
								budr = line.substring(6, line.length() - 1);
							}
						}
					}
				}

				// A challenge missing any of the three fields yields an empty digest rather than
				// null, so the retry still sends the account payload.
				if (budr == null || budn == null || budo == null) {
					return "";
				}
				StringBuffer sb;
				byte hash[];
				int HASH_SIZE = MD5.length();
				StringBuffer ha1 = null;

				String op = null;
				if (activate == 1) {
					op = deviceName;
				}
				else if (activate == 0) {
					sb = new StringBuffer(budn);
					sb.append(mobile);
					op = sb.toString();
				}

				xauth.append("budcc=\"").append(clientId).append("\", ").append("budmn=\"").append(mobile).append("\", ");
				xauth.append("budem=\"").append(email).append("\", ");
				xauth.append("budr=\"").append(budr).append("\", budn=\"").append(budn).append("\", budo=\"");
				xauth.append(budo).append("\", uri=\"").append(file).append('"');

				// rsp is the hash of three joined parts: H(clientId + mobile ":" budr ":" op),
				// then budn, then H(method ":" uri), separated by colons.
				sb = new StringBuffer(clientId);
				sb.append(mobile).append(':').append(budr).append(':').append(op);
				byte[] b = sb.toString().getBytes();
				MD5 digester = new MD5();
				hash = new byte[HASH_SIZE];
				digester.update(b, 0, b.length);
				digester.finish(hash, 0);
				ha1 = new StringBuffer(new String(MD5.encode(hash)));
				sb = new StringBuffer(requestMethod).append(':').append(file);
				b = sb.toString().getBytes();
				digester.update(b, 0, b.length);
				digester.finish(hash, 0);
				sb = new StringBuffer(new String(MD5.encode(hash)));
				ha1.append(':').append(budn).append(':').append(sb.toString());
				b = ha1.toString().getBytes();
				digester.update(b, 0, b.length);
				digester.finish(hash, 0);
				String rsp = new String(MD5.encode(hash));
				xauth.append(", rsp=\"").append(rsp).append('"');
			} catch (Exception e) {
				return "";
			}
			return xauth.toString();
		}
		return "";
	}

}
