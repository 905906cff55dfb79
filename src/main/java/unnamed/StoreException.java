/*
 * Checked exception carrying a numeric code that can be mapped to text through one shared
 * ItemList.
 */
package unnamed;

public final class StoreException extends Exception {
    public int code;
    private Exception cause;
    private static ItemList errorCodes;

    public static void setMessages(ItemList list) {
        errorCodes = list;
    }

    public StoreException(String message) {
        super(message);
        this.code = -1;
        this.cause = null;
    }

    public StoreException(int code, Exception cause) {
        this.code = code;
        this.cause = cause;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        // With a list set and a code other than -1 this is that list's entry, null if out of
        // range; otherwise the cause's message, else the plain message.
        return errorCodes != null && this.code != -1 ? errorCodes.getValue(this.code) : this.cause != null ? this.cause.getMessage() : super.getMessage();
    }
}
