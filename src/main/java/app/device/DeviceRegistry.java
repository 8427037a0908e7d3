package app.device;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TLVException;
import net.pelrevex.display4.core.TheApp;

/** Thread-safe storage for discovered device connections. */
public class DeviceRegistry
{
  /**
   * All five maps are created together, so no method ever meets a null map. The constructor is
   * protected, so outside code gets instances through getInstance.
   */
  protected DeviceRegistry()
  {
    byAddress = new ConcurrentHashMap();
    primaryEntries = new ConcurrentHashMap();
    otherEntries = new ConcurrentHashMap();
    specialEntries = new ConcurrentHashMap();
    groupEntries = new ConcurrentHashMap();
  }

  /**
  * Provides the single app-wide instance, creating it only when necessary.
  */
  public static DeviceRegistry getInstance()
  {
    // The instance is created on the first call only. Every later call returns that same object.
    if (instance == null) {
      instance = new DeviceRegistry();
    }
    return instance;
  }

  /** Returns a snapshot collection of primary device entries. */
  public Collection primaryValues()
  {
    // This is the map's live values view, so later puts and removals show through it. Iterating it
    // never throws ConcurrentModificationException.
    return primaryEntries.values();
  }

  /** Returns a snapshot collection of special-mode device entries. */
  public Collection specialValues()
  {
    return specialEntries.values();
  }

  /** Returns the number of primary device entries. */
  public int primarySize()
  {
    return primaryEntries.size();
  }

  /** Returns the number of special-mode device entries. */
  public int specialSize()
  {
    return specialEntries.size();
  }

  /** Returns the number of group entries. */
  public int groupSize()
  {
    return groupEntries.size();
  }

  /**
  * Stores devices in the appropriate registry bucket based on the device type.
  */
  public synchronized void register(InetAddress src, DeviceConnection newConn)
  {
    DeviceConnection lookup=null;
    // The MAC string is the key in every bucket map. A null MAC makes containsKey throw
    // NullPointerException.
    String mac = newConn.getMacAddress();

    // a known primary device only takes the new data; its address mapping stays as is
    if(primaryEntries.containsKey(mac))
    {
      ((DeviceConnection) primaryEntries.get(mac)).copyFrom(newConn);
      return;
    }
    // Buckets are checked in the order special, group, other, and the first hit wins. A known
    // device keeps its bucket even if its mode has changed; only its data is refreshed.
    if (specialEntries.containsKey(mac)) lookup = (DeviceConnection) specialEntries.get(mac);
    else if (groupEntries.containsKey(mac)) lookup = (DeviceConnection) groupEntries.get(mac);
    else if (otherEntries.containsKey(mac)) lookup = (DeviceConnection) otherEntries.get(mac);

    if(lookup!=null)
    {
      lookup.copyFrom((DeviceConnection)newConn);
    }
    else if(newConn.getMode() == 5){
      specialEntries.put(mac,newConn);
    }
    else if(newConn.getMode() == 1 ||
            newConn.getMode() == 2 ||
            newConn.getMode() == 3 ||
            newConn.getMode() == 4) {
      primaryEntries.put(mac, newConn);
    }
    else if(newConn.getMode() == 8){
      groupEntries.put(mac, newConn);
    }
    else{
      otherEntries.put(mac, newConn);
    }
    // drop any address mapping currently held by this device
    Set<Map.Entry<InetAddress, DeviceConnection>> entries = byAddress.entrySet();
    // Only the first address entry with this MAC is removed, and stopped unless it is the connection
    // kept below; the break ends the scan.
    // Removing from a ConcurrentHashMap while iterating its entry set is allowed.
    for (Map.Entry entry : entries){
      DeviceConnection eff = (DeviceConnection) entry.getValue();
      String effMac = eff.getMacAddress();
      if(effMac.compareTo(mac) == 0){
        if (eff != lookup) eff.stop();
        byAddress.remove(entry.getKey());
        break;
      }
    }

    // A known device keeps its existing connection object under the new address. Only a newly
    // stored connection is started.
    if(lookup!=null)
    {
      byAddress.put(src, (DeviceConnection) lookup);
    }
    else
    {
      newConn.start();
      // This replaces any connection already mapped to src.
      byAddress.put(src, newConn);
    }
  }

  /**
   * Sends the supplied payload through the message codec.
   *
   * @param dstIp destination IP address.
   * @param toSend payload bytes.
   * @param ttl value passed on to the codec.
   * @param owner connection the payload belongs to.
   * @throws TLVException  if encoding fails
   */
  public synchronized void send(InetAddress dstIp, byte[] toSend, int ttl, DeviceConnection owner) throws TLVException
  {
    // Every send through the registry passes the same fixed 1 to the codec. Only address, payload,
    // ttl and owner vary.
    MessageCodec.sendPacket(dstIp, toSend, ttl, 1, owner);
  }

  /**
   * Looks up the connection associated with the supplied IP address.
   *
   * @param src source IP address.
   * @return the associated device connection, or {@code null} if absent
   */
  public synchronized DeviceConnection getByAddress(InetAddress src)
  {
    // Returns null when no connection is mapped to src. InetAddress keys compare by IP address.
    return (DeviceConnection) byAddress.get(src);
  }

  /**
  * Removes stale devices from every bucket and updates the app's enabled state.
  */
  public synchronized void purgeExpired()
  {
    // The four buckets are swept in the order primary, other, special, group. Each stale entry
    // also loses the first address mapping that carries its MAC.
    Set<Map.Entry<String, DeviceConnection>> entries1 = primaryEntries.entrySet();
    for (Map.Entry entry : entries1)
    {
      DeviceConnection conn = (DeviceConnection) entry.getValue();
      if (conn.isStale())
      {
        String mac = (String) entry.getKey();
        primaryEntries.remove(mac);
        Set<Map.Entry<InetAddress, DeviceConnection>> entries = byAddress.entrySet();
        for (Map.Entry entry1 : entries)
        {
          DeviceConnection eff = (DeviceConnection) entry1.getValue();
          String effMac = eff.getMacAddress();
          if (effMac.compareTo(mac) == 0)
          {
            eff.stop();
            byAddress.remove(entry1.getKey());
            break;
          }
        }
      }
    }

    Set<Map.Entry<String, DeviceConnection>> entries0 = otherEntries.entrySet();
    for (Map.Entry entry : entries0)
    {
      DeviceConnection conn = (DeviceConnection) entry.getValue();
      if (conn.isStale())
      {
        String mac = (String) entry.getKey();
        otherEntries.remove(mac);
        Set<Map.Entry<InetAddress, DeviceConnection>> entries2 = byAddress.entrySet();
        for (Map.Entry entry3 : entries2)
        {
          DeviceConnection eff = (DeviceConnection) entry3.getValue();
          String effMac = eff.getMacAddress();
          if (effMac.compareTo(mac) == 0)
          {
            eff.stop();
            byAddress.remove(entry3.getKey());
            break;
          }
        }
      }
    }

    Set<Map.Entry<String, DeviceConnection>> entries3 = specialEntries.entrySet();
    for (Map.Entry entry : entries3)
    {
      DeviceConnection conn = (DeviceConnection) entry.getValue();
      if (conn.isStale())
      {
        String mac = (String) entry.getKey();
        specialEntries.remove(mac);
        Set<Map.Entry<InetAddress, DeviceConnection>> entries4 = byAddress.entrySet();
        for (Map.Entry entry5 : entries4)
        {
          DeviceConnection eff = (DeviceConnection) entry5.getValue();
          String effMac = eff.getMacAddress();
          if (effMac.compareTo(mac) == 0)
          {
            eff.stop();
            byAddress.remove(entry5.getKey());
            break;
          }
        }
      }
    }

    Set<Map.Entry<String, DeviceConnection>> entries4 = groupEntries.entrySet();
    for (Map.Entry entry : entries4)
    {
      DeviceConnection conn = (DeviceConnection) entry.getValue();
      if (conn.isStale())
      {
        String mac = (String) entry.getKey();
        groupEntries.remove(mac);
        Set<Map.Entry<InetAddress, DeviceConnection>> entries4a = byAddress.entrySet();
        for (Map.Entry entry5a : entries4a)
        {
          DeviceConnection eff = (DeviceConnection) entry5a.getValue();
          String effMac = eff.getMacAddress();
          if (effMac.compareTo(mac) == 0)
          {
            eff.stop();
            byAddress.remove(entry5a.getKey());
            break;
          }
        }
      }
    }

    // This is computed after the sweep, so special devices just purged no longer block enabling.
    boolean cleanup5Needed = specialEntries.size() > 0;
    long now = System.currentTimeMillis();
    // If the clock has moved backwards, the timestamp resets to 0, which counts as no cleanup and
    // enables at once.
    if(now < lastCleanupMillis) lastCleanupMillis = 0;
    // enabled only without special devices and outside the timeout after the last cleanup
    boolean cleanupNeeded = !cleanup5Needed && (lastCleanupMillis == 0 || now - lastCleanupMillis >= timeoutMillis);
    TheApp.setEnabled(cleanupNeeded);
  }

  /**
   * Marks the current time as the last cleanup time.
   */
  public synchronized void updateCleanupTime()
  {
    // purgeExpired reads this value, and both methods lock on the registry.
    lastCleanupMillis = System.currentTimeMillis();
  }

  /**
   * This is a 10 second hold-off in milliseconds, measured from the last cleanup.
   */
  protected final long timeoutMillis = 10000L;

  /**
   * 0 means no cleanup has been recorded yet.
   */
  long lastCleanupMillis = 0;

  /**
   * byAddress is keyed by InetAddress, and the other four maps are keyed by MAC string.
   */
  ConcurrentHashMap byAddress = null;
  ConcurrentHashMap primaryEntries = null;
  ConcurrentHashMap otherEntries = null;
  ConcurrentHashMap specialEntries = null;
  ConcurrentHashMap groupEntries = null;

  /** Singleton instance. */
  protected static DeviceRegistry instance;
}
