/*
 * Base for device connections: subclasses supply readRaw, writeRaw, flush and disconnect, while
 * this class keeps a holder count in lock and disconnects when the last holder releases it. When
 * flag bit 16 is set, reads pass through filterEscapes, which separates 0x7F 'B' 'C' framed
 * payloads from plain bytes, keeps partial frames and unterminated text across calls in buffer and
 * pending, and queues each CR-terminated payload line in messages. detectMode and scanCommands
 * inspect raw data for 4-byte little-endian status words.
 */
package jpos.connection;

import android.hardware.usb.UsbDeviceConnection;

import printer.escpos.ChunkedByteWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class BaseTransport
  implements Transport
{
  /**
   * Holder count; isOpen is true while it is non-zero and release disconnects when it drops from
   * 1.
   */
  public Counter lock = null;
  public String deviceName = null;
  public int deviceId = 0;
  public OutputStream output = null;
  public InputStream input = null;
  public UsbDeviceConnection usbConnection = null;
  /**
   * Queue that startSession feeds with a Message and that release puts a null into when the last
   * holder leaves.
   */
  public MessageQueue state = null;
  public String address = null;
  public int port = 0;
  public boolean open = false;
  /**
   * Bit set tested with hasFlag; bit 16 turns on escape filtering in read and readLocked.
   */
  public byte flags;
  /**
   * When false, filterEscapes treats all input as both plain output and frame payload.
   */
  public boolean escapeEnabled;
  /**
   * Payload bytes after the last CR that still wait for their terminator; never null after
   * construction.
   */
  public byte[] pending = null;
  /**
   * Completed payload lines without their CR and optional LF; guarded by synchronizing on the
   * vector itself.
   */
  public Vector messages = null;
  /**
   * Start of a frame or frame header cut off by the end of the previous input, prepended to the
   * next input.
   */
  public ChunkedByteWriter buffer = null;
  /**
   * Last status word found by detectMode, kept when a later call finds none.
   */
  public int lastMode = 0;
  public ChunkedByteWriter readBuffer = new ChunkedByteWriter();

  public abstract void disconnect();

  public int count = 0;

  public Object readLock;
  public Object writeLock;
  public BaseTransport()
    throws JposException
  {
    this.lock = new Counter();
    this.output = null;
    this.input = null;
    this.usbConnection = null;
    this.state = new MessageQueue();
    this.flags = 0;
    this.escapeEnabled = false;
    this.pending = new byte[0];
    this.messages = new Vector(0);
    this.buffer = new ChunkedByteWriter();

    this.readLock = new Object();
    this.writeLock = new Object();

    // Throws 10001 if the new Counter does not start at zero.
    if (this.lock.getCount() != 0)
      throw new JposException(10001);
  }

  /**
   * With more than one holder this only decrements and clears the flag; with exactly one it
   * disconnects first, and if that throws it reports 10000 with the count still 1, so the
   * transport stays open. With no holders it does nothing.
   */
  public final synchronized void release(byte flag)
    throws JposException
  {
    synchronized (this.lock) {
      if (this.lock.getCount() == 0) {
        return;
      }

      if (this.lock.getCount() > 1) {
        synchronized (this.lock) {
          this.lock.count--;
        }
        clearFlag(flag);
      }
      else {
        try {
          disconnect();
        } catch (Throwable localDisconnectException) {
          throw new JposException(10000);
        }

        synchronized (this.lock) {
          this.lock.count--;
        }
        clearFlag(flag);
        // Only once the count reaches zero is the device closed in DeviceRegistry by id and name
        // and a null put on the state queue.
        DeviceRegistry.getInstance().close(this.deviceId, this.deviceName);
        this.state.put(null);
      }
    }
  }

  public abstract int readRaw(byte[] data, int size) throws JposException;
  public abstract int writeRaw(byte[] data, int size) throws JposException;
  public abstract void flush()
    throws JposException;

  public final int read(byte[] data, int size)
          throws JposException
  {
    synchronized (this.writeLock) {
      size = writeRaw(data, size);
    }
    // With bit 16 set, frames are removed from data and the returned size counts only the plain
    // bytes left.
    if (hasFlag((byte) 16)) {
      size = filterEscapes(data, size);
    }
    return size;
  }

  /**
   * Reads through readRaw while holding writeLock, so it cannot overlap the flush in startSession.
   */
  public final int readLocked(byte[] data, int size)
          throws JposException
  {
    synchronized (this.writeLock)
    {
      size = readRaw(data, size);
    }
    if (hasFlag((byte) 16)) {
      size = filterEscapes(data, size);
    }
    return size;
  }

  public final synchronized int filterEscapes(byte[] data, int size) {
    if (size != 0 && data != null) {
      Vector plainBytes = new Vector();
      ChunkedByteWriter frames = new ChunkedByteWriter();
      Vector chunks = new Vector();
      int plainLength;

      if (this.escapeEnabled) {
        int total;
        // Bytes held back from the previous call go first, so a frame split across reads is
        // rejoined.
        ChunkedByteWriter carried = this.buffer;
        if (carried.length > 0) {
          byte[] carriedBytes = carried.toByteArray();
          chunks.addElement(carriedBytes);
          total = carriedBytes.length;
          this.buffer = new ChunkedByteWriter();
        } else {
          total = 0;
        }

        for (int n = 0; n < size; n++) {
          chunks.addElement(new byte[] { data[n] });
          total++;
        }

        byte[] joined = new byte[total];
        int pos = 0;
        for (int i = 0; i < chunks.size(); i++) {
          byte[] chunk = (byte[])chunks.elementAt(i);
          for (int j = 0; j < chunk.length; j++, pos++) {
            joined[pos] = chunk[j];
          }
        }

        // Frames look like 0x7F 'B' 'C' len(2) payload; everything else passes through.
        plainLength = 0;
        for (int n = 0; n < joined.length; n++) {
          if (joined.length - n >= 5 && joined[n] == Byte.MAX_VALUE && joined[n + 1] == 66 && joined[n + 2] == 67) {
            // The payload length is big-endian in the two bytes after the header.
            int frameLength = ((joined[n + 3] & 0xFF) << 8) + (joined[n + 4] & 0xFF);
            if (frameLength <= joined.length - n - 5) {
              n += 5;
              frames.writeRange(joined, n, frameLength);
              // Decremented because the loop's n++ makes the final step past the payload.
              frameLength--;
            } else {
              // incomplete frame, kept for the next call
              this.buffer.writeRange(joined, n, joined.length - n);
              frameLength = joined.length - n;
            }

            n += frameLength;
          } else if (joined.length - n < 5 && joined[n] == Byte.MAX_VALUE
                  && (joined.length - n < 2 || joined[n + 1] == 66) && (joined.length - n < 3 || joined[n + 2] == 67)) {
            // a header cut off by the end of the input, kept for the next call
            this.buffer.writeRange(joined, n, joined.length - n);
            break;
          } else {
            plainBytes.addElement(new byte[] { joined[n] });
            plainLength++;
          }
        }

      } else {
        // Without escapes all input goes to the line splitter and is also returned unchanged as
        // plain bytes.
        frames.writeByteRange(data, size);
        plainLength = 0;
        for (int k = 0; k < size; k++) {
          plainBytes.addElement(new byte[] { data[k] });
          plainLength++;
        }
      }

      byte[] lineEnd = { 13 }; // CR terminator

      // Each pass joins pending with the frame bytes, cuts off the first CR-terminated line and
      // feeds the rest back through frames; it stops when no CR is left, with the tail saved in
      // pending.
      while (frames.length > 0) {
        Vector line = new Vector();
        byte[] block = frames.toByteArray();
        frames = new ChunkedByteWriter();

        if (this.pending.length > 0) {
          Vector parts = new Vector();
          byte[] previous = this.pending;
          int total;
          if (previous != null) {
            parts.addElement(previous);
            total = previous.length;
          } else {
            total = 0;
          }

          parts.addElement(block);
          block = new byte[total + block.length];
          int pos = 0;
          for (int i = 0; i < parts.size(); i++) {
            byte[] part = (byte[])parts.elementAt(i);
            for (int j = 0; j < part.length; j++, pos++) {
              block[pos] = part[j];
            }
          }

          this.pending = new byte[0];
        }

        int index = -1;
        for (int i = 0; i < block.length - lineEnd.length + 1; i++) {
          int j;
          for (j = 0; j < lineEnd.length && block[i + j] == lineEnd[j]; j++) {}
          if (j == lineEnd.length) {
            index = i;
            break;
          }
        }

        if (index == -1) {
          this.pending = block;
        } else {
          int lineLength = 0;
          for (int i = 0; i < index; i++) {
            line.addElement(new byte[] { block[i] });
            lineLength++;
          }

          frames = new ChunkedByteWriter();
          int rest = index + lineEnd.length;
          int restLength = block.length - rest;
          // One LF right after the CR is dropped, so both CR and CR LF end a line.
          if (restLength > 0 && block[rest] == 10) {
            rest++;
            restLength--;
          }

          if (restLength > 0) {
            frames.writeRange(block, rest, restLength);
          }

          // Empty lines, e.g. from CR CR, are not queued.
          if (lineLength > 0) {
            byte[] message = new byte[lineLength];
            int pos = 0;
            for (int m = 0; m < line.size(); m++) {
              byte[] chunk = (byte[])line.elementAt(m);
              for (int j = 0; j < chunk.length; j++, pos++) {
                message[pos] = chunk[j];
              }
            }

            synchronized (this.messages) {
              this.messages.add(message);
            }
          }
        }
      }

      byte[] plain = new byte[plainLength];
      int pos = 0;
      for (int i = 0; i < plainBytes.size(); i++) {
        byte[] chunk = (byte[])plainBytes.elementAt(i);
        for (int j = 0; j < chunk.length; j++, pos++) {
          plain[pos] = chunk[j];
        }
      }

      System.arraycopy(plain, 0, data, 0, plainLength);
      return plainLength;
    }
    return size;
  }

  /**
   * True only when every bit in flag is set.
   */
  public final boolean hasFlag(byte flag) {
    return ((this.flags & flag) == flag);
  }

  public final boolean setFlag(byte flag) {
    if (hasFlag(flag)) {
      return false;
    }
    this.flags = (byte)(this.flags | flag);
    return true;
  }

  public final boolean clearFlag(byte flag) {
    if (!hasFlag(flag)) {
      return false;
    }
    // flag ^ 0xFFFFFFFF is the bitwise complement, so only the bits in flag are cleared.
    this.flags = (byte)(this.flags & (flag ^ 0xFFFFFFFF));
    return true;
  }

  /**
   * Queues the data as a Message on state, then flushes under writeLock so the flush cannot
   * overlap reads holding the same lock.
   */
  public final void startSession(byte[] data)
    throws JposException
  {
    Message message = new Message(new DataBlock(data));
    this.state.put(message);
    synchronized (this.writeLock) {
      flush();
    }
  }

  /**
   * Returns 1 when data holds a status word or the bytes ';1', else 0, and records the last status
   * word found in lastMode. Words are read little-endian at each offset from size - 4 back to 0,
   * so the match at the highest offset wins. A size of 0 or less returns 0 and leaves lastMode
   * alone.
   */
  public final int detectMode(byte[] data, int size)
  {
    if (size <= 0)
      return 0;
    int k;
    int matched;
    if (size >= 4) {
      matched = 0;
      // search backwards for the last status word
      for (k = size - 4; k >= 0; k--) {
        // The mask requires bit 4 set and bits 0, 1 and 7 clear in the first byte, and bits 4 and
        // 7 clear in the other three.
        if (((data[k] | data[k + 1] << 8 | data[k + 2] << 16 | data[k + 3] << 24) & 0x90909093) == 16) {
          matched = 1;
        } else {
          matched = 0;
        }

        if (matched == 1 || k == 0)
          break;
      }
    } else {
      k = 0;
      matched = 0;
    }

    int status;
    if (matched == 1) {
      status = data[k] | data[k + 1] << 8 | data[k + 2] << 16 | data[k + 3] << 24;
    } else status = this.lastMode;
    this.lastMode = status;

    if (size >= 3) {
      for (int i = 0; i < size - 2; i++) {
        // ";1"
        if (data[i] == 59 && data[i + 1] == 49) {
          // Any ';1' gives 1 whether or not a status word was found.
          return matched | 1;
        }
      }
    }

    return matched;
  }

  /**
   * Scans forward for the first status word that maps to a code and returns {code, offset just
   * past that word}; the code is 201, 203 or 108 from the bit tests below, or 0 when none
   * qualifies. For example 1C 00 00 00 returns {108, 4}. Fewer than 4 bytes return {0, 0}.
   */
  public final int[] scanCommands(byte[] data, int size)
  {
    int[] result = new int[2];
    if (size < 4) {
      return result;
    }

    for (result[1] = 0; result[1] < size; ) {
      int found = 0;
      int pos;
      for (pos = result[1]; pos < size; pos++) {
        // A byte passing this 0x93 test is only a candidate start; the full 4-byte mask is checked
        // afterwards.
        if ((data[pos] & 0x93) == 16) {
          found = 1;
          break;
        }
      }

      // Also ends the scan when no candidate exists, because pos then equals size.
      if (pos > size - 4) {
        return result;
      }

      int status = data[pos] | data[pos + 1] << 8 | data[pos + 2] << 16 | data[pos + 3] << 24;

      if ((status & 0x90909093) == 16) {
        // Bits are tested in order, so 0x20 wins over 0x40000 and 0x8 over the 0x800 case, which
        // also needs both 0x30000 bits clear.
        if ((status & 0x20) != 0) {
          result[0] = 201;
        } else if ((status & 0x40000) != 0) {
          result[0] = 203;
        } else if ((status & 0x8) != 0) {
          result[0] = 108;
        } else if ((status & 0x30000) == 0 && (
          (status & 0x800) != 0)) {
          result[0] = 108;
        }
      }

      if (found != 0)
        pos += 4;
      else {
        pos = result[1] + 4;
      }
      result[1] = pos;

      if (result[0] != 0) {
        return result;
      }
    }

    return result;
  }

  public final boolean isOpen() {
    return this.lock.getCount() != 0;
  }

}
