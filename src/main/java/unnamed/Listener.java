package unnamed;

/**
 * Objects which implement this interface can listen for any event and do
 * something.
 */
public interface Listener {

  /**
   * Sets a result of a computation.
   *
   * @param result a Payload originating from any AppModel computation 
   *        which it is expected to notify the UI.
   */
  public void setResult(Payload result);

  /**
   * Indicates that the listening object is done.
   */
  public void notifyDone();

  /**
   * Sets a message in the listening object.
   *
   * @param msg a message to set in the listening object.
   */
  public void setMessage(String msg);

  /**
   * Gets the message of the listening object.
   *
   * @return the message of the listening object.
   */
  public String getMessage();
}
