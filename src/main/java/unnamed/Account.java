/*
 * Holds one account record, normalises its text on the way in, and converts it to and from a fixed
 * binary layout on data streams. The setters trim text and turn null into an empty string, and the
 * two key setters keep combinedKey in step with firstKey and secondKey. write emits the stored
 * fields in one fixed order and read consumes them in that same order, sending most text through
 * the same setters, so a field added to one method must go at the same place in the other. Stream
 * failures in either direction surface as StoreException with code 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Account {
    /**
     * -1 after the full constructor and set by read to the caller's value; the no-argument
     * constructor leaves it 0.
     */
    public int index;
    public String name;
    public String label;
    public String displayName;
    public String firstKey;
    public String secondKey;
    public String region;
    public String address;
    private String token;
    private int revision;
    private String secret;
    private String zone;
    public int timeOffset;
    public boolean dst;
    private String phone;
    public String email;
    private String website;
    public String mobile;
    private String street;
    private String city;
    private String postalCode;
    public boolean verified;
    /**
     * Always firstKey, the separator from buildCombinedKey, then secondKey; rebuilt by both key
     * setters and by read, and not written by write.
     */
    public String combinedKey;

    public final void setName(String name) {
        this.name = name == null ? "" : name.trim();
    }

    public final void setLabel(String label) {
        this.label = label == null ? "" : label.trim();
    }

    /**
     * Falls back to name when the trimmed value is blank, so name must already be set; the
     * constructor and read both call setName first. Example: name "Bob" and display "  " give
     * displayName "Bob".
     */
    public final void setDisplayName(String name) {
        this.displayName = name == null ? "" : name.trim();
        if (this.displayName.length() == 0) {
            this.displayName = this.name;
        }
    }

    public final void setFirstKey(String key) {
        this.firstKey = key == null ? "" : key.trim();
        buildCombinedKey();
    }

    public final void setSecondKey(String key) {
        this.secondKey = key == null ? "" : key.trim();
        buildCombinedKey();
    }

    public final void setRegion(String region) {
        this.region = region == null ? "" : region.trim();
    }

    /**
     * Example: firstKey "a" and secondKey "b" give "a#!@:#b". While only the first key has been
     * set, secondKey is still null and StringBuffer appends the text "null" until setSecondKey
     * rebuilds the value.
     */
    private void buildCombinedKey() {
        this.combinedKey = new StringBuffer().append(this.firstKey).append("#!@:#").append(this.secondKey).toString();
    }

    public final void setAddress(String address) {
        this.address = address == null ? "" : address.trim();
    }

    private void setSecret(String secret) {
        this.secret = secret == null ? "" : secret.trim();
    }

    private void setZone(String zone) {
        // A null or blank zone becomes "UTC", and this also applies to values coming back through
        // read.
        this.zone = (zone == null || zone.trim().length() == 0) ? "UTC" : zone.trim();
    }

    public final void write(DataOutputStream dos) throws StoreException {
        try {
            dos.writeUTF(this.name);
            dos.writeUTF(this.label);
            dos.writeUTF(this.displayName);
            dos.writeUTF(this.firstKey);
            dos.writeUTF(this.secondKey);
            dos.writeUTF(this.region);
            dos.writeUTF(this.address);
            dos.writeUTF(this.token);
            dos.writeInt(this.revision);
            dos.writeUTF(this.secret);
            dos.writeUTF(this.zone);
            dos.writeInt(this.timeOffset);
            dos.writeBoolean(this.dst);
            dos.writeUTF(this.phone);
            dos.writeUTF(this.email);
            dos.writeUTF(this.website);
            dos.writeUTF(this.mobile);
            dos.writeUTF(this.street);
            dos.writeUTF(this.city);
            dos.writeUTF(this.postalCode);
            dos.writeBoolean(this.verified);
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public static Account read(int index, DataInputStream dis) throws StoreException {
        try {
            // The arguments only produce a defaulted object; each field is then overwritten from
            // the stream in write's order.
            Account account = new Account(null, null, null, null, null, null, null, null, 0, null, null, 0, false, null, null, null, null, null, null, null);
            account.index = index;
            account.setName(dis.readUTF());
            account.setLabel(dis.readUTF());
            account.setDisplayName(dis.readUTF());
            account.setFirstKey(dis.readUTF());
            account.setSecondKey(dis.readUTF());
            account.setRegion(dis.readUTF());
            account.setAddress(dis.readUTF());
            account.token = dis.readUTF();
            account.revision = dis.readInt();
            account.secret = dis.readUTF();
            account.setZone(dis.readUTF());
            account.timeOffset = dis.readInt();
            account.dst = dis.readBoolean();
            account.phone = dis.readUTF();
            account.email = dis.readUTF();
            account.website = dis.readUTF();
            account.mobile = dis.readUTF();
            account.street = dis.readUTF();
            account.city = dis.readUTF();
            account.postalCode = dis.readUTF();
            account.verified = dis.readBoolean();
            // Needed here too because the combined key is not part of the stored layout.
            account.buildCombinedKey();
            return account;
        } catch (IOException e) {
            throw new StoreException(2, e);
        }
    }

    public Account(String name, String label, String displayName, String firstKey, String secondKey, String region, String address, String token, int revision, String secret, String zone, int timeOffset, boolean dst, String phone, String email, String website, String mobile, String street, String city, String postalCode) {
        this.index = -1;
        setName(name);
        setLabel(label);
        setDisplayName(displayName);
        setFirstKey(firstKey);
        setSecondKey(secondKey);
        setRegion(region);
        buildCombinedKey();
        setAddress(address);
        this.token = token;
        this.revision = revision;
        setSecret(secret);
        setZone(zone);
        this.timeOffset = timeOffset;
        this.dst = dst;
        // The contact fields are only null-checked, not trimmed like the setter-backed fields.
        this.phone = phone == null ? "" : phone;
        this.email = email == null ? "" : email;
        this.website = website == null ? "" : website;
        this.mobile = mobile == null ? "" : mobile;
        this.street = street == null ? "" : street;
        this.city = city == null ? "" : city;
        this.postalCode = postalCode == null ? "" : postalCode;
        // New accounts start verified; read replaces this with the stored flag.
        this.verified = true;
    }

    public Account() {
    }
}
