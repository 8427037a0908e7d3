package app.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the state of the current packet.
 */
@SuppressWarnings("unused")
public final class PacketInfo
{
  /**
  * Private constructor enabling singleton operation.
  */
  private PacketInfo()
  {
  }

  /**
   * Single instance
   */
  private static PacketInfo instance;

  /**
   * All callers share one object, so a value set for one packet stays until it is overwritten.
   * Most setters return this for chaining. setReady, setLocked, setEnabled, setVisible, setDone,
   * setItems, setTotal and setNote return nothing, so a chain must end before any of them.
   */
  public static final PacketInfo getInstance()
  {
    // The object is created on the first call only, and every later call returns the same one.
    if (instance == null)
    {
      // A fresh instance starts with empty strings, all flags false and an empty item list. It
      // holds -1 for page number, page count and retry count, and 0 for rank and total.
      instance = new PacketInfo();
    }

    return instance;
  }

  /**
   *
   * @return always an empty string
   */
  @Override
  public String toString(){
    // This ignores every field, so printing or concatenating the object shows none of its state.
    return "";
  }


  /**
   * Host Name
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String hostName = "";

  /**
   * Host Name
   */
  public final String getHostName() { return hostName; }

  /**
   *
   * @param hn set the host name for this packet info
   * @return the current packet info object for chaining
   */
  public final PacketInfo setHostName(String hn) { hostName = hn;  return this;}

  /**
   * Key name
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String keyName = "";

  /**
   * @return the key name for this packet info object
   */
  public final String getKeyName() { return keyName; }

  /**
   *
   * @param kn set the key name
   * @return the current packet info object for chaining
   */
  public final PacketInfo setKeyName(String kn) { keyName = kn;  return this;}

  /**
   * Label
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String label = "";

  /**
   * @return the label for this packet info object
   */
  public final String getLabel() { return label; }

  /**
   *
   * @param lbl set the label
   * @return the current packet info object for chaining
   */
  public final PacketInfo setLabel(String lbl) { label = lbl;  return this;}

  /**
   * Message
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String message = "";

  /**
   * @return the message for this packet info object
   */
  public final String getMessage() { return message; }

  /**
   *
   * @param m set the message
   * @return the current packet info object for chaining
   */
  public final PacketInfo setMessage(String m) { message = m;  return this;}

  /**
   * Page number
   */
  @SuppressWarnings("FieldCanBeLocal")
  private int pageNumber = -1;

  /**
   * @return the current page number for this packet info object
   */
  public final int getPageNumber() { return pageNumber; }

  /**
   *
   * @param pn set the current page number
   * @return the current packet info object for chaining
   */
  public final PacketInfo setPageNumber(int pn) { pageNumber = pn;  return this;}

  /**
   * Page count
   */
  @SuppressWarnings("FieldCanBeLocal")
  private int pageCount = -1;

  /**
   * @return the current page count for this packet info object
   */
  public final int getPageCount() { return pageCount; }

  /**
   *
   * @param pn set the current page count
   * @return the current packet info object for chaining
   */
  public final PacketInfo setPageCount(int pn) { pageCount = pn;  return this;}

  /**
   * Image URL
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String imageUrl = "";

  /**
   * @return the image url for this packet info object
   */
  public final String getImageUrl() { return imageUrl; }

  /**
   *
   * @param iu set the image url
   * @return the current packet info object for chaining
   */
  public final PacketInfo setImageUrl(String iu) { imageUrl = iu;  return this;}

  /**
   * Title
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String title = "";

  /**
   * @return the current page title for this packet info object
   */
  public final String getTitle() { return title; }

  /**
   *
   * @param pt set the current page title
   * @return the current packet info object for chaining
   */
  public final PacketInfo setTitle(String pt) { title = pt;  return this;}

  /**
   * Author
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String author = "";

  /**
   *
   * @return the current author for this packet info object
   */
  public final String getAuthor() { return author; }

  /**
   *
   * @param a set the current page author
   * @return the current packet info object for chaining
   */
  public final PacketInfo setAuthor(String a) { author = a;  return this;}

  /**
   * Subject
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String subject = "";

  /**
   *
   * @return the current subject for this packet info object
   */
  public final String getSubject() { return subject; }

  /**
   *
   * @param pt set the current page subject
   * @return the current packet info object for chaining
   */
  public final PacketInfo setSubject(String pt) { subject = pt;  return this;}

  /**
   * Footer
   */
  private String footer = "";

  /**
   * @return the current footer for this packet info object
   */
  public final String getFooter() { return footer; }

  /**
   *
   * @param pt set the current page footer
   * @return the current packet info object for chaining
   */
  public final PacketInfo setFooter(String pt) { footer = pt;  return this;}

  /**
   * Group
   */
  @SuppressWarnings("FieldCanBeLocal")
  private String group = "";

  /**
   * @return the current group for this packet info object
   */
  public final String getGroup() { return group; }

  /**
   *
   * @param g set the current page group
   * @return the current packet info object for chaining
   */
  public final PacketInfo setGroup(String g) { group = g;  return this;}

  /**
   * Selected state
   */
  private boolean selected = false;

  /**
   * @return the current selected state for this packet info object
   */
  public final boolean getSelected() { return selected; }

  /**
   *
   * @param s set the current page selection
   * @return the current packet info object for chaining
   */
  public final PacketInfo setSelected(boolean s) { selected = s;  return this;}

  /**
   * Queued state
   */
  private boolean queued = false;

  /**
   * @return the current queued state for this packet info object
   */
  public final boolean getQueued() { return queued; }

  /**
   *
   * @param s set the queued state
   * @return the current packet info object for chaining
   */
  public final PacketInfo setQueued(boolean s) { queued = s;  return this;}

  /**
   * Ready state
   */
  private boolean ready = false;

  /**
   * @return the ready state for this packet info object
   */
  public final boolean getReady() { return ready; }

  /**
   *
   * @param s set the ready state
   */
  public final void setReady(boolean s) { ready = s; }

  /**
   * JSON payload
   */
  private String jsonPayload = "";

  /**
   * @return the current serialized json payload for this packet info object
   */
  public final String getJsonPayload() { return jsonPayload; }

  /**
   *
   * @param s set the current json payload
   * @return the current packet info object for chaining
   */
  public final PacketInfo setJsonPayload(String s) { jsonPayload = s;  return this;}

  /**
   * Outdated state
   */
  private boolean outdated = false;

  /**
   * @return the outdated state for this packet info object
   */
  public final boolean getOutdated() { return outdated; }

  /**
   *
   * @param pt set the outdated state
   * @return the current packet info object for chaining
   */
  public final PacketInfo setOutdated(boolean pt) { outdated = pt;  return this;}

  /**
   * URL
   */
  private String url = "";

  /**
   * @return the url for this packet info object
   */
  public final String getUrl() { return url; }

  /**
   *
   * @param u set the url for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setUrl(String u) { url = u; return this;}

  /**
   * Version
   */
  private String version = "";

  /**
   * @return the version for this packet info object
   */
  public final String getVersion() { return version; }

  /**
   *
   * @param u set the version for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setVersion(String u) { version = u; return this;}

  /**
   * Tainted state
   */
  private boolean tainted = false;

  /**
   * @return the tainted state for this packet info object
   */
  public final boolean getTainted() { return tainted; }

  /**
   *
   * @param pt set the tainted state for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setTainted(boolean pt) { tainted = pt; return this;}

  /**
   * Retry count
   */
  private int retryCount = -1;

  /**
   * @return the retry count for this packet info object
   */
  public final int getRetryCount() { return retryCount; }

  /**
   *
   * @param pt set the retry count for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setRetryCount(int pt) { retryCount = pt; return this;}

  /**
   * Rank
   */
  private int rank = 0;

  /**
   * @return the rank for this packet info object
   */
  public final int getRank() { return rank; }

  /**
   *
   * @param pt set the rank for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setRank(int pt) { rank = pt; return this;}


  /**
   * Expired state
   */
  private boolean expired = false;

  /**
   * @return the expired state for this packet info object
   */
  public final boolean getExpired() { return expired; }

  /**
   *
   * @param pt set the expired state for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setExpired(boolean pt) { expired = pt; return this;}
  /**
   * Paused state
   */
  private boolean paused = false;

  /**
   * @return the paused state for this packet info object
   */
  public final boolean getPaused() { return paused; }

  /**
   *
   * @param pt set the paused state for this packet info object
   * @return the current packet info object for chaining
   */
  public final PacketInfo setPaused(boolean pt) { paused = pt; return this;}
  /**
   * Locked state
   */
  private boolean locked = false;

  /**
   * @return the Locked state for this packet info object
   */
  public boolean getLocked() { return locked; }

  /**
   *
   * @param lk set the packet info object lock
   */
  public void setLocked(boolean lk) { locked = lk; }
  /**
   * Enabled state
   */
  private boolean enabled = false;

  /**
   * @return the enabled state for this packet info object
   */
  public boolean getEnabled() { return enabled; }

  /**
   *
   * @param enbl set the packet info object enabled state
   */
  public void setEnabled(boolean enbl) { enabled = enbl; }
  /**
   * Visible state
   */
  private boolean visible = false;

  /**
   * Sets the visible state
   */
  public void setVisible(boolean vsble) { visible = vsble; }
  /**
   * Done state
   */
  private boolean done = false;

  /**
   * @return the done state for this packet info object
   */
  public boolean getDone() { return done; }

  /**
   * Sets the done state
   */
  public void setDone(boolean dn) { done = dn; }
  /**
   * Items
   */
  private List items = new ArrayList<>();

  /**
   * @return the list of items
   */
  public List getItems() { return items; }


  /**
   * Sets the list of items
   */
  public void setItems(List itms) { items = itms; }

  /**
   * Total
   */
  private int total = 0;

  /**
   * @return the total
   */

  public int getTotal() { return total; }

  /**
   * Sets the total
   */
  public void setTotal(int pt) { total = pt; }


  /**
   * Note
   */
  private String note = "";

  /**
   * @return the note string
   */

  public String getNote() { return note; }

  /**
   * Sets the note
   */
  public void setNote(String pt) { note = pt; }

}
