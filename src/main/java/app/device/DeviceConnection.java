/*
 * Keeps one network device's state up to date from decoded packets and runs two background
 * threads: one keeps a TCP connection to the device, the other checks that the device can still be
 * reached. onPacket, the codec callback, stores each message it recognises into fields or into the
 * status and info objects, then restarts the data clock. The connect task picks a port from mode,
 * then either runs a PacketReader exchange (modes 1, 5, 7) or reads one remote timestamp when data
 * is old. The ping task probes the address while isAlive holds. The data, ack and ping times feed
 * isStale, isDataOld and the is*Expired checks; start creates the threads once and stop clears
 * their loop flags.
 */
package app.device;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Nearly all fields are volatile because onPacket, both task threads and outside callers read and
 * write them from different threads; status and info are replaced whole by copyFrom.
 */
public class DeviceConnection implements MessageCodec.ResponseListener {

	// Timeouts in milliseconds.
	protected final long minTimeoutMs = 4000L;
	/**
	 * isStale uses this limit when TheApp.isEnabled(), and mediumTimeoutMs otherwise.
	 */
	protected final long maxTimeoutMs = 15000L;
	/**
	 * isDataOld uses this limit, or dataStaleLongMs when TheApp.isEnabled().
	 */
	protected final long dataStaleMs = 1200L;
	protected final long dataStaleLongMs = 11000L;
	/**
	 * isAlive uses these two limits, the long one when TheApp.isEnabled().
	 */
	protected final long linkTimeoutShortMs = 1400L;
	protected final long linkTimeoutLongMs = 12000L;
	protected final long mediumTimeoutMs = 10000L;
	/**
	 * The is*Expired checks use this when TheApp is enabled; otherwise fastMode picks 10000 and
	 * its absence picks 4000.
	 */
	protected final long heartbeatTimeoutMs = 15000L;
	/**
	 * isStale also requires the newest of the three times to be older than this.
	 */
	protected final long windowMs = 30000L;

	/**
	 * All three times start at 0, so every age check made before the first packet, ack or ping
	 * sees a huge gap and reports expired or old.
	 */
	protected volatile long lastDataTime = 0L;
	protected volatile long lastAckTime = 0L;
	protected volatile long lastPingTime = 0L;
	/**
	 * These flags latch: the checks set them, and only onPacket, markAckTime or markPingTime clear
	 * them.
	 */
	protected volatile boolean dataExpired = false;
	protected volatile boolean ackExpired = false;
	protected volatile boolean pingExpired = false;
	/**
	 * While this is null both tasks only sleep; onPacket fills it from 8195 or 8711 only while it
	 * is still null, and copyFrom can replace it.
	 */
	protected volatile InetAddress address = null;
	protected volatile byte state = 0;
	/**
	 * Read by the connect task to choose the port and whether to run the exchange.
	 */
	protected volatile byte mode = 0;
	protected volatile byte[] macBytes = null;
	protected volatile int revision = 0;
	protected volatile int profileIndex = 0;
	protected volatile int valueA = 0;
	protected volatile int valueB = 0;
	protected volatile boolean fastMode = true;
	protected volatile boolean bit1Enabled = false;
	protected volatile boolean bit2Enabled = false;
	protected volatile boolean flagBit3 = false;
	/**
	 * fastMode and flagBit4 start true; both are overwritten from bits 0 and 4 of an 8223 or 8723
	 * payload.
	 */
	protected volatile boolean flagBit4 = true;
	protected volatile boolean flagBit5 = false;
	protected volatile String deviceName = "";
	protected volatile String firmware = "";
	protected volatile String hardware = "";
	protected volatile String bootloader = "n/a";
	protected volatile String ident = "n/a";
	/**
	 * running and pinging are the loop flags of the two tasks; only stop clears them.
	 */
	protected volatile boolean running = true;
	/**
	 * Set by copyFrom when the address changes; the connect task clears it and drops its socket to
	 * the old address.
	 */
	protected volatile boolean addressChanged = false;
	protected volatile boolean pinging = true;
	protected DeviceInfo info = new DeviceInfo();
	protected DeviceStatus status = new DeviceStatus();
	/**
	 * Set once by start and never cleared, so each task runs on at most one thread.
	 */
	protected Thread connectThread = null;
	protected Thread pingThread = null;
	/**
	 * Time of the last 8380 message that published a timestamp; 0 means none yet.
	 */
	protected volatile long lastSyncTime = 0L;
	protected Runnable connectTask = new Runnable()
	{
	  public void run()
	  {
	    // One reader is reused for every exchange this thread makes.
	    PacketReader exchange = new PacketReader();
	    // Passed unchanged to every exchange call.
	    byte[] responseFlags = {32, (byte) 175, 0};
	    Socket socket = null;
	    InputStream inputStream = null;
	    OutputStream outputStream = null;

	    // Every pass ends with a one-second sleep, either at the bottom or before a continue, so a
	    // reconnect or exchange happens at most about once a second.
	    while (running) {
	      if (address == null)
	        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          // An interrupt during any sleep ends the task for good; start does not create a new
          // thread while connectThread is set.
          break;
        }
	      else {
	        // Closing here makes the next step connect to the new address instead of reusing the
	        // old link.
	        if (addressChanged) {
	          addressChanged = false;
	          if (socket != null) {
	            closeSocketOf(DeviceConnection.this, socket);
	            socket = null;
	          } 
	        }
	        if (socket == null) {
	          // Port by mode: 6 uses 44422; 1, 5 and 7 use 22333; any other mode uses 33322. For
	          // example, mode 5 connects to 22333.
	          socket = connectSocketOf(DeviceConnection.this, address, (mode == 6) ? 44422 : (((mode == 1) || (mode == 5) || (mode == 7)) ? 22333 : 33322));
	          if (socket == null) {
	            try {
	              Thread.sleep(1000L);
	            } catch (InterruptedException e) {
	              break;
	            }
	            continue;
	          } else {
	            try {
	              inputStream = socket.getInputStream();
	              outputStream = socket.getOutputStream();
	            } catch (Exception ignored) {
	            }
	            // A socket without usable streams is closed and retried on a later pass.
	            if ((inputStream == null) || (outputStream == null)) {
	              closeSocketOf(DeviceConnection.this, socket);
	              try {
	                Thread.sleep(1000L);
	              } catch (InterruptedException e) {
	                break;
	              } 
	              socket = null;
	              continue;
	            }
	          }
	        }
	        if ((mode == 1) || (mode == 5) || (mode == 7)) {
	          // Modes 1, 5 and 7 do one request and response per pass. Success needs code 8368 and
	          // flags divisible by 13: flags 26 record an ack, while flags 27 close the socket and
	          // reconnect.
	          exchange.exchange(inputStream, outputStream, responseFlags);
	          if ((exchange.getResponseCode() == 8368) && (exchange.getResponseFlags() % 13 == 0)) {
	            markAckTime();
	          } else {
	            closeSocketOf(DeviceConnection.this, socket);
	            try {
	              Thread.sleep(1000L);
	            } catch (InterruptedException e) {
	              break;
	            } 
	            socket = null;
	            continue;
	          } 
	        }
	        else if (isDataOld()) {
	          // Read the remote timestamp once, then reconnect on the next pass.
	          try {
	            DataInputStream dataInputStream = null;
	            try {
	              dataInputStream = new DataInputStream(inputStream);
	              // readLong reads 8 big-endian bytes and can block until the 5000 ms socket
	              // timeout, then throw, which skips the timestamp update and markAckTime.
	              long timestamp = dataInputStream.readLong();
	              dataInputStream.close();
	              // Locks the DeviceConnection, as copyFrom and the timestamp packet handler do.
	              // The check keeps status.timestamp from moving
	              // backwards.
	              synchronized (DeviceConnection.this)
	              {
	                DeviceStatus localDeviceStatus = status;
	                if (localDeviceStatus.timestamp < timestamp)
	                  localDeviceStatus.timestamp = timestamp;
	              }
	              // An ack is recorded only when a timestamp was actually read.
	              markAckTime();
	            } catch (Exception e) {
	            }
	            dataInputStream.close();
	          } catch (Exception e) {
	          }
	          // The socket is closed whether or not the read worked, so each pass with old data
	          // opens a new connection.
	          closeSocketOf(DeviceConnection.this, socket);
	          try {
	            Thread.sleep(1000L);
	          } catch (InterruptedException e) {
	            break;
	          } 
	          socket = null;
	          continue;
	        }
	          // Also reached after a successful exchange, and when data is fresh in the other
	          // modes.
	          try {
	            Thread.sleep(1000L);
	          } catch (InterruptedException e) {
	            break;
	          }
	      }
	    }
	    // Closes whatever socket is still open once stop or an interrupt ends the loop.
	    if (socket != null) {
	      closeSocketOf(DeviceConnection.this, socket);
	    }
	  }
	};
	protected Runnable pingTask = new Runnable()
	{
	  public void run()
	  {
	    while (pinging) {
	      if (address == null)
	        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          break;
        }
	      else if (!isAlive()) {
	        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          break;
        }
	      }
	      else {
	        try {
	          // Waits up to 2000 ms; only a reachable answer updates lastPingTime, so repeated
	          // failures let isPingExpired latch.
	          if (address.isReachable(2000)) {
	            markPingTime();
	          }
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          break;
        }
	      }
	    }
	  }
	};

	/**
	 * Writes two uppercase hex digits per byte, high nibble first; masking removes sign extension,
	 * so byte -1 gives "FF" and 0x3A gives "3A". Returns null for null input.
	 */
	private static String bytesToHex(byte[] bytes) {
	  if (bytes == null) {
	    return null;
	  }
	  StringBuilder result = new StringBuilder(bytes.length * 2);
	  for (byte b : bytes) {
	    result.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
	    result.append("0123456789ABCDEF".charAt(b & 0xF));
	  }
	  return result.toString();
	}

	/**
	 * A null address is allowed; both tasks then wait until a packet or copyFrom supplies one.
	 */
	public DeviceConnection(InetAddress deviceAddress) {
	  address = deviceAddress;
	}

	@Override
	public void onPacket(InetAddress sourceAddress, int messageId, int dataLength, byte[] payload) {
	  if ((messageId == 8193) && (dataLength == 1)) {
	    // Arrays such as macBytes keep a reference to the payload itself; they do not copy it.
	    state = payload[0];
	  } else if ((messageId == 8194) && (dataLength == 1)) {
	    mode = payload[0];
	  } else if ((messageId == 8195) && (dataLength > 0)) {
	    if (address == null) {
	      try {
	        address = InetAddress.getByAddress(payload);
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  } else if ((messageId == 8204) && (dataLength == 8)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    // Locks the same monitor as copyFrom and the connect task's timestamp update, so these
	    // writes do not interleave.
	    synchronized (this) {
	      status.timestamp = buf.getLong();
	    }
	  } else if ((messageId == 8205) && (dataLength > 0)) {
	    macBytes = payload;
	  } else if ((messageId == 8196) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8196 = buf.getInt();
	  } else if ((messageId == 8197) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8197 = buf.getInt();
	  } else if ((messageId == 8198) && (dataLength == 1)) {
	    status.flag8198 = (payload[0] == 0) ? false : true;
	  } else if ((messageId == 8199) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8199 = buf.getInt();
	  } else if ((messageId == 8200) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8200 = buf.getInt();
	  } else if ((messageId == 8201) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8201 = buf.getInt();
	  } else if ((messageId == 8202) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8202 = buf.getInt();
	  } else if ((messageId == 8203) && (dataLength > 0)) {
	    status.text8203 = new String(payload);
	  } else if ((messageId == 8206) && (dataLength > 0)) {
	    hardware = new String(payload);
	    status.hardware = hardware;
	  } else if ((messageId == 8207) && (dataLength > 0)) {
	    status.text8207 = new String(payload);
	  } else if ((messageId == 8208) && (dataLength == 8)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8208 = buf.getLong();
	  } else if ((messageId == 8209) && (dataLength > 0)) {
	    firmware = new String(payload);
	    status.firmware = firmware;
	  } else if ((messageId == 8210) && (dataLength > 0)) {
	    status.text8210 = new String(payload);
	  } else if ((messageId == 8211) && (dataLength > 0)) {
	    status.text8211 = new String(payload);
	  } else if ((messageId == 8212) && (dataLength > 0)) {
	    status.text8212 = new String(payload);
	  } else if ((messageId == 8213) && (dataLength > 0)) {
	    status.text8213 = new String(payload);
	  } else if ((messageId == 8214) && (dataLength > 0)) {
	    status.text8214 = new String(payload);
	  } else if ((messageId == 8223) && (dataLength == 1)) {
	    // Bits 0 to 5 of the single byte each set one flag; 0x05 turns on fastMode and bit2Enabled
	    // and turns off the other four.
	    fastMode = (payload[0] & 1) == 1;
	    bit1Enabled = (payload[0] & 2) == 2;
	    bit2Enabled = (payload[0] & 4) == 4;
	    flagBit3 = (payload[0] & 8) == 8;
	    flagBit4 = (payload[0] & 16) == 16;
	    flagBit5 = (payload[0] & 32) == 32;
	  } else if ((messageId == 8265) && (dataLength > 0)) {
	    deviceName = new String(payload);
	  } else if ((messageId == 8265) && (dataLength == 0)) {
	    // An empty 8265 payload clears the name, unlike the other text messages, which need a
	    // non-empty payload.
	    deviceName = "";
	  } else if ((messageId == 8347) && (dataLength == 4)) {
	    revision = ByteBuffer.wrap(payload).getInt();
	  } else if ((messageId == 8209) && (dataLength > 0)) {
	    firmware = new String(payload);
	  } else if ((messageId == 8206) && (dataLength > 0)) {
	    hardware = new String(payload);
	  } else if ((messageId == 8278) && (dataLength > 0)) {
	    bootloader = new String(payload);
	  } else if ((messageId == 8279) && (dataLength > 0)) {
	    ident = new String(payload);
	  } else if ((messageId == 8704) && (dataLength > 0)) {
	    info.text8704 = new String(payload);
	  } else if ((messageId == 8705) && (dataLength == 3)) {
	    // Each byte is a signed value, so {1, 2, 3} gives "1.2.3" and a byte of 0xFF prints as -1.
	    info.version = (int) payload[0] + "." + (int) payload[1] + "." + (int) payload[2];
	  } else if ((messageId == 8706) && (dataLength > 0)) {
	    info.text8706 = new String(payload);
	  } else if ((messageId == 8707) && (dataLength == 8)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8707 = buf.order(ByteOrder.LITTLE_ENDIAN).getDouble();
	  } else if ((messageId == 8708) && (dataLength > 0)) {
	    info.text8708 = new String(payload);
	  } else if ((messageId == 8709) && (dataLength > 0)) {
	    info.text8709 = new String(payload);
	  } else if ((messageId == 8710) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    // Only the first byte is stored, however long the payload.
	    info.value8710 = buf.get();
	  } else if ((messageId == 8711) && (dataLength > 0)) {
	    if (address == null) {
	      try {
	        address = InetAddress.getByAddress(payload);
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	  } else if ((messageId == 8712) && (dataLength > 0)) {
	    macBytes = payload;
	  } else if ((messageId == 8713) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8713 = buf.get();
	  } else if ((messageId == 8714) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8714 = buf.order(ByteOrder.LITTLE_ENDIAN).getFloat();
	  } else if ((messageId == 8715) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    // Messages 8715 to 8721 read 8 bytes after only checking that the payload is not empty, so
	    // a shorter payload throws BufferUnderflowException out of onPacket.
	    info.value8715 = buf.getDouble();
	  } else if ((messageId == 8716) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8716 = buf.getDouble();
	  } else if ((messageId == 8717) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8717 = buf.getDouble();
	  } else if ((messageId == 8718) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8718 = buf.getDouble();
	  } else if ((messageId == 8719) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8719 = buf.getDouble();
	  } else if ((messageId == 8720) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8720 = buf.getDouble();
	  } else if ((messageId == 8721) && (dataLength > 0)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    info.value8721 = buf.getDouble();
	  } else if ((messageId == 8722) && (dataLength > 0)) {
	    info.text8722 = new String(payload);
	  } else if ((messageId == 8723) && (dataLength == 1)) {
	    fastMode = (payload[0] & 1) == 1;
	    bit1Enabled = (payload[0] & 2) == 2;
	    bit2Enabled = (payload[0] & 4) == 4;
	    flagBit3 = (payload[0] & 8) == 8;
	    flagBit4 = (payload[0] & 16) == 16;
	    flagBit5 = (payload[0] & 32) == 32;
	  } else if ((messageId == 8268) && (dataLength == 4)) {
	    ByteBuffer buf = ByteBuffer.wrap(payload);
	    status.value8268 = buf.getInt();
	  } else if ((messageId == 8373) && (dataLength == 4)) {
	    profileIndex = ByteBuffer.wrap(payload).getInt();
	  } else if ((messageId == 8369) && (dataLength == 4)) {
	    valueA = ByteBuffer.wrap(payload).getInt();
	  } else if ((messageId == 8370) && (dataLength == 4)) {
	    valueB = ByteBuffer.wrap(payload).getInt();
	  } else if ((messageId == 8380) && (dataLength == 0)) {
	    // Publishes the current time only while armed, when the saved vision-init time is unset,
	    // in the future or over 600000 ms old, and the last sync is unset, in the future or older
	    // than getQrTimeout() * 2000 ms. With a QR timeout of 5, a second 8380 within 10 s is
	    // ignored.
	    if (StateMachineService.isArmed()) {
	      long now = System.currentTimeMillis();
	      long savedVisionInit = DeviceConfig.getVisionInit();
	      if (((savedVisionInit == 0L) || (now < savedVisionInit) || (now - savedVisionInit > 600000L))
	          && ((lastSyncTime == 0L) || (now < lastSyncTime) || (now - lastSyncTime > DeviceConfig.getQrTimeout() * 2000))) {
	        lastSyncTime = now;
	        StateMachineService.publicTimestamp = now;
	      }
	    }
	  } else {
	    // Messages not recognised here leave dataExpired and lastDataTime untouched.
	    return;
	  }
	  // Every handled message, including one that changes nothing, counts as fresh data.
	  dataExpired = false;
	  lastDataTime = System.currentTimeMillis();
	}

	/**
	 * Copies the identity and flag fields, but shares the other object's info and status objects
	 * instead of cloning them. profileIndex, valueA, valueB and all timing fields keep their own
	 * values. Any address that differs from a non-null current one replaces it and raises
	 * addressChanged.
	 */
	public synchronized void copyFrom(DeviceConnection other) {
	  state = other.state;
	  mode = other.mode;
	  macBytes = other.macBytes;
	  if ((address != null) && (!address.equals(other.address))) {
	    address = other.address;
	    addressChanged = true;
	  } else if (address == null) {
	    address = other.address;
	  }
	  info = other.info;
	  status = other.status;
	  fastMode = other.fastMode;
	  bit1Enabled = other.bit1Enabled;
	  bit2Enabled = other.bit2Enabled;
	  flagBit3 = other.flagBit3;
	  flagBit4 = other.flagBit4;
	  flagBit5 = other.flagBit5;
	  revision = other.revision;
	  deviceName = other.deviceName;
	  firmware = other.firmware;
	  hardware = other.hardware;
	  bootloader = other.bootloader;
	  ident = other.ident;
	}

	/**
	 * Records the probe time and clears the latch so isPingExpired and isStale start over.
	 */
	public void markPingTime() {
	  lastPingTime = System.currentTimeMillis();
	  if (pingExpired) {
	    pingExpired = false;
	  }
	}

	public void markAckTime() {
	  lastAckTime = System.currentTimeMillis();
	  if (ackExpired) {
	    ackExpired = false;
	  }
	}

	/**
	 * Latches each of the three flags once its gap exceeds 15000 ms (TheApp enabled) or 10000 ms.
	 * Returns true only when all three are latched and either the clock is behind the earliest
	 * time, or even the newest time is over 30000 ms old. With data 40 s, ack 35 s and ping 31 s
	 * ago, the result is stale.
	 */
	public boolean isStale() {
	  long time = System.currentTimeMillis();
	  long timeout = TheApp.isEnabled() ? maxTimeoutMs : mediumTimeoutMs;
	  if (!dataExpired && ((time < lastDataTime) || (time - lastDataTime > timeout))) {
	    dataExpired = true;
	  }
	  if (!ackExpired && ((time < lastAckTime) || (time - lastAckTime > timeout))) {
	    ackExpired = true;
	  }
	  if (!pingExpired && ((time < lastPingTime) || (time - lastPingTime > timeout))) {
	    pingExpired = true;
	  }
	  return dataExpired && ackExpired && pingExpired && 
	         ((time < Math.min(lastDataTime, Math.min(lastAckTime, lastPingTime))) || 
	          (time - Math.max(lastDataTime, Math.max(lastAckTime, lastPingTime)) > windowMs));
	}

	/**
	 * Also true when the clock is behind lastDataTime; at start lastDataTime is 0, so this is true
	 * until the first packet.
	 */
	public boolean isDataOld() {
	  long time = System.currentTimeMillis();
	  return (time < lastDataTime) || 
	         (time - lastDataTime > (TheApp.isEnabled() ? dataStaleLongMs : dataStaleMs));
	}

	/**
	 * When both times lie ahead of now, the result is true. Otherwise both gaps must exceed 1400
	 * ms (or 12000): data 2 s ago with an ack 500 ms ago gives false.
	 */
	public boolean isAlive() {
	  long time = System.currentTimeMillis();
	  if ((time < lastDataTime) && (time < lastAckTime)) {
	    return true;
	  }
	  long timeout = TheApp.isEnabled() ? linkTimeoutLongMs : linkTimeoutShortMs;
	  return (time - lastDataTime > timeout) && (time - lastAckTime > timeout);
	}

	public InetAddress getAddress() {
	  return address;
	}

	public int getMode() {
	  return mode;
	}

	/**
	 * Six MAC bytes become 12 hex digits, and other lengths are decoded as text. Without a MAC,
	 * the IP bytes in hex are padded with F and cut to 12, so a 4-byte address gives 8 digits plus
	 * "FFFF". With neither, the result is twelve zeros.
	 */
	public String getMacAddress() {
	  byte[] mac = macBytes;
	  InetAddress deviceAddress = address;
	  return (mac != null) ? 
	    ((mac.length == 6) ? bytesToHex(macBytes) : new String(macBytes)) : 
	    ((deviceAddress != null) ? (bytesToHex(deviceAddress.getAddress()) + "FFFFFFFFFFFF").substring(0, 12) : "000000000000");
	}

	public int getProfileIndex() {
	  return profileIndex;
	}

	public int getValueA() {
	  return valueA;
	}

	public int getValueB() {
	  return valueB;
	}

	public String getDeviceName() {
	  return deviceName;
	}

	public int getRevision() {
	  return revision;
	}

	public boolean isFastMode() {
	  return fastMode;
	}

	/**
	 * Latches on a backward clock or a gap over 15000 ms (TheApp enabled), 10000 ms (fastMode) or
	 * 4000 ms; once set, it stays true until markPingTime. isAckExpired and isDataExpired below
	 * apply the same rule to their own times.
	 */
	public boolean isPingExpired() {
	  if (!pingExpired) {
	    long time = System.currentTimeMillis();
	    boolean expired = false;
	    if (time < lastPingTime) {
	      expired = true;
	    } else {
	      long timeout = TheApp.isEnabled() ? heartbeatTimeoutMs : (fastMode ? mediumTimeoutMs : minTimeoutMs);
	      if (time - lastPingTime > timeout) {
	        expired = true;
	      }
	    }
	    if (expired) {
	      pingExpired = true;
	    }
	  }
	  return pingExpired;
	}

	public boolean isAckExpired() {
	  if (!ackExpired) {
	    long time = System.currentTimeMillis();
	    boolean expired = false;
	    if (time < lastAckTime) {
	      expired = true;
	    } else {
	      long timeout = TheApp.isEnabled() ? heartbeatTimeoutMs : (fastMode ? mediumTimeoutMs : minTimeoutMs);
	      if (time - lastAckTime > timeout) {
	        expired = true;
	      }
	    }
	    if (expired) {
	      ackExpired = true;
	    }
	  }
	  return ackExpired;
	}

	public boolean isDataExpired() {
	  if (!dataExpired) {
	    long time = System.currentTimeMillis();
	    boolean expired = false;
	    if (time < lastDataTime) {
	      expired = true;
	    } else {
	      long timeout = TheApp.isEnabled() ? heartbeatTimeoutMs : (fastMode ? mediumTimeoutMs : minTimeoutMs);
	      if (time - lastDataTime > timeout) {
	        expired = true;
	      }
	    }
	    if (expired) {
	      dataExpired = true;
	    }
	  }
	  return dataExpired;
	}

	public boolean isFlagBit3() {
	  return flagBit3;
	}

	public boolean isFlagBit4() {
	  return flagBit4;
	}

	/**
	 * Because the thread fields are never reset, calling start after stop creates no new threads.
	 */
	public synchronized void start() {
	  if (connectThread == null) {
	    connectThread = new Thread(connectTask);
	    connectThread.start();
	  }
	  if (pingThread == null) {
	    pingThread = new Thread(pingTask);
	    pingThread.start();
	  }
	}

	/**
	 * Neither thread is interrupted or joined; each one exits at its next loop check, which can
	 * wait for a blocked read of up to 5 s or a 2 s reachability probe.
	 */
	public synchronized void stop() {
	  running = false;
	  pinging = false;
	}

	public void clearDeviceName() {
	  deviceName = "";
	}
	/**
	 * Static helper that the anonymous connect task calls, passing its outer instance explicitly.
	 */
	static Socket connectSocketOf(DeviceConnection connection, InetAddress address, int port) {
	    return connection.createSocket(address, port);
	}
	
	static void closeSocketOf(DeviceConnection connection, Socket socket) {
	    connection.closeSocket(socket);
	}
	
	/**
	 * Sets 1 s linger and a 5000 ms read timeout, ignoring failures of either option, then
	 * connects with a 5000 ms timeout. A failed connect closes the socket and returns null, which
	 * the connect task treats as a retry after one second.
	 */
	private Socket createSocket(InetAddress address, int port) {
	    Socket socket = null;
	    try {
	        socket = new Socket();
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	    try {
	        socket.setSoLinger(true, 1);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        socket.setSoTimeout(5000);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        socket.connect(new InetSocketAddress(address, port), 5000);
	        return socket;
	    } catch (Exception e) {
	        try {
	            socket.close();
	        } catch (Exception ex) {
	        }
	        return null;
	    }
	}
	
	private void closeSocket(Socket socket) {
	    try {
	        socket.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
