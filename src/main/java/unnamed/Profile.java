package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A settings row: a key and its value, stored in the shared store.
 */
public final class Profile {
    /**
     * Stays -1 until the row is stored.
     */
    public int id = -1;
    public String key;
    public String value;

    public Profile(String key, String value) {
        this.key = key == null ? "" : key.trim();
        setValue(value);
    }

    public final void setValue(String value) {
        this.value = value == null ? "" : value.trim();
    }

    public final void write(DataOutputStream dos) throws StoreException {
        try {
            dos.writeUTF(this.key);
            dos.writeUTF(this.value);
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public static Profile read(int id, DataInputStream dis) throws StoreException {
        try {
            // The key is read before the value, matching write, and the constructor trims both
            // again.
            Profile profile = new Profile(dis.readUTF(), dis.readUTF());
            profile.id = id;
            return profile;
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }
}
