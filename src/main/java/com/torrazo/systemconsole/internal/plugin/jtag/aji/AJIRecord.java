/*
 * Models a named record made of a type token, a fixed-length list of numbers and flag bits, which
 * can be published to the local JTAG server or read back from it through native calls. LocalRecord
 * is created in this process and published or unpublished under the lock taken by
 * AJIChannel.callWithLockHeld, and it tracks whether it is currently visible. RemoteRecord is
 * built from native query results and cannot be published. A publish conflict is reported as
 * SingletonExistsException, naming the existing record of the same type when one can be found.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.lightclient.IJtagRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class AJIRecord implements IJtagRecord {
  /**
   * Flag sent with an unpublish request so that the server refuses to remove a record that is
   * still in use.
   */
  private static int CHECK_IN_USE = 0x40000000;

  /**
   * Inner (non-static) exception carrying the record that already holds the type, or null when
   * that record could not be identified.
   */
  public class SingletonExistsException extends Exception {
    private final AJIRecord existingRecord;

    private SingletonExistsException(AJIRecord existingRecord) {
      this.existingRecord = existingRecord;
    }

    public AJIRecord getExistingRecord() {
      return existingRecord;
    }
  }

  private final Type type;
  private final int[] numbers;
  private final String name;
  private final int flagMask;

  private AJIRecord(Type type, int[] numbers, String name, int flagMask) {
    if (type == null || numbers == null || name == null) {
      throw new NullPointerException();
    } else {
      // The number of entries must match what the type declares, so a type with two numbers needs
      // an array of length two.
      if (numbers.length != type.getNumberSize()) {
        throw new IllegalArgumentException();
      }
      this.type = type;
      this.numbers = numbers;
      this.name = name;
      this.flagMask = flagMask;
    }
  }

  public abstract void publish() throws SingletonExistsException;

  public abstract boolean tryUnpublish();

  public Type getType() {
    return type;
  }

  public int[] getNumbers() {
    return numbers;
  }

  public String getName() {
    return name;
  }

  /**
   * Decodes flagMask by testing each Flag's own mask bit; bits with no matching Flag are dropped.
   */
  public Set<Flag> getFlags() {
    EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
    for (Flag flag : Flag.values()) {
      if ((flagMask & flag.getMask()) != 0) {
        flags.add(flag);
      }
    }
    return flags;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Output is the token, then ".n" for each number, then " = name", so numbers {1, 2} and name
    // "x" give the token followed by ".1.2 = x".
    sb.append(type.getToken());
    for (int num : numbers) {
      sb.append('.').append(num);
    }
    sb.append(" = ");
    sb.append(name);
    return sb.toString();
  }

  public static AJIRecord create(Type type, int[] port, String name, Flag... flags) {
    return new LocalRecord(type, port, name, flags);
  }

  private static native void publish0(String type, int[] numbers, int flags, String name)
      throws JtagException;

  static class LocalRecord extends AJIRecord {
    private boolean visible;

    static {
      AJICable.loadNativeLibraries();
    }

    LocalRecord(Type type, int[] port, String name, Flag... flags) {
      super(type, port, name, encodeFlags(flags));
    }

    private static int encodeFlags(Flag[] flags) {
      // The mask starts at 1, so even an empty flag list yields 1. Each flag's bit is added before
      // the check, but a flag not allowed on local records still throws.
      int mask = 1;
      for (Flag flag : flags) {
        mask |= flag.getMask();
        if (!flag.isAllowOnLocal()) {
          throw new IllegalArgumentException();
        }
      }
      return mask;
    }
    
    @Override
    protected void finalize() {
      try {
        // Unpublishes without the in-use check when the record is collected.
        internalPublish(false, false);
      } catch (SingletonExistsException e) {
        // not thrown when unpublishing
      }
    }

    @Override
    public void publish() throws SingletonExistsException {
      internalPublish(true, false);
    }

    @Override
    public boolean tryUnpublish() {
      boolean ok;
      try {
        ok = internalPublish(false, true);
      } catch (SingletonExistsException e) {
        ok = false;
      }
      return ok;
    }

    private synchronized boolean internalPublish(final boolean enable,
        final boolean checkInUse) throws SingletonExistsException {
      // Asking for the state the record already has succeeds at once without a native call.
      if (enable == visible) return true;

      Boolean ok = null;
      try {
        ok = AJIChannel.callWithLockHeld(null, 5000, new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            return doPublish(enable, checkInUse);
          }
        });
      } catch (Exception e) {
        if (e instanceof SingletonExistsException) {
          throw (SingletonExistsException)e;
        }
        if (e instanceof UnsupportedOperationException) {
          throw (UnsupportedOperationException)e;
        }
      }
      // Exceptions other than the two rethrown above leave ok null, so the result is false.
      return ok != null && ok.booleanValue();
    }

    final boolean doPublish(boolean enable, boolean checkInUse)
        throws SingletonExistsException {
      // visible is set before the native call and corrected on failure, so a successful publish or
      // unpublish leaves it equal to enable.
      visible = enable;
      try {
        // Publishing sends the record's own flag mask. Unpublishing sends CHECK_IN_USE or 0,
        // depending on checkInUse.
        int flags = enable? super.flagMask : (checkInUse ? CHECK_IN_USE : 0);
        publish0(getType().getToken(), getNumbers(), flags, getName());
        return true;
      } catch (JtagException e) {
        visible = false;
        JtagException.AjiError code = e.getCode();
        if (code == JtagException.AjiError.UNIMPLEMENTED) {
          throw new UnsupportedOperationException("Local jtagserver/jtagd does not support records");
        }

        // A claimed-chains error while publishing looks up the records already published and
        // reports the first one of the same type.
        if (code == JtagException.AjiError.CHAINS_CLAIMED && enable) {
          try {
            AJIRecord[] publishedRecords = getPublishedRecords2(null, null);
            if (publishedRecords != null) {
              for (AJIRecord r : publishedRecords) {
                if (r.getType() == getType()) {
                  throw new SingletonExistsException(r);
                }
              }
            }
          } catch (JtagException e1) {
          }

          // it probably is a singleton but we don't know which one!
          throw new SingletonExistsException(null);
        }

        // unpublishing a record that is still in use fails and leaves it visible
        if (code == JtagException.AjiError.CHAIN_IN_USE && !enable) {
          visible = true;
          return false;
        }

        // On other errors visible returns to the state it had before this call, because enable
        // differed from visible on entry.
        visible = !enable;
        return false;
      }
    }
  }

  public static String[] getServers() {
    return AJICable.getServers();
  }

  public static List<AJIRecord> getPublishedRecords(String server) {
    return getPublishedRecords(server, null);
  }

  public static List<AJIRecord> getPublishedRecords(final String server, Type[] autostart) {
    AJICable.loadNativeLibraries();

    String[] tokens = null;
    // Type tokens for the native query, left null when no autostart types are given.
    if (autostart != null && autostart.length > 0) {
      tokens = new String[autostart.length];
      for (int i = 0; i < autostart.length; ++i) {
        tokens[i] = autostart[i].getToken();
      }
    }

    try {
      final String[] tokens2 = tokens;
      AJIRecord[] records = AJIChannel.callWithLockHeld(server, 5000, new Callable<AJIRecord[]>() {
        @Override
        public AJIRecord[] call() throws Exception {
          return getPublishedRecords2(server, tokens2);
        }
      });
      // A null result from the native call is reported as an empty list, and null entries are
      // skipped below.
      if (records == null) {
        return Collections.emptyList();
      }

      List<AJIRecord> result = new ArrayList<AJIRecord>(records.length);
      for (AJIRecord record : records) {
        if (record != null) {
          result.add(record);
        }
      }
      return result;
    } catch (Exception e) {
      if (e instanceof JtagException) {
        JtagException je = (JtagException)e;
        if (je.getCode() == JtagException.AjiError.UNIMPLEMENTED) {
          throw new UnsupportedOperationException("Local jtagserver/jtagd does not support records");
        }

        // A server-active error returns null rather than an empty list; every other failure gives
        // an empty list.
        if (je.getCode() == JtagException.AjiError.SERVER_ACTIVE) {
          return null;
        }
      }
      return Collections.emptyList();
    }
  }

  private static native AJIRecord[] getPublishedRecords2(String server, String[] tokens)
      throws JtagException;

  static AJIRecord createRemoteRecord(String token, int[] numbers, String name, int flags) {
    try {
      // Strips one trailing '@' to find the enum constant, then requires that constant's token to
      // equal the full input. A token that does not round-trip, or has no constant, yields null.
      Type type = Type.valueOf(token.replaceAll("[\\@]$", ""));
      if (!type.getToken().equals(token)) {
        return null;
      }
      return new RemoteRecord(type, numbers, name, flags);
    } catch (Exception e) {
      return null;
    }
  }

  static class RemoteRecord extends AJIRecord {
    RemoteRecord(Type type, int[] numbers, String name, int flags) {
      super(type, numbers, name, flags);
    }

    @Override
    public void publish() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean tryUnpublish() {
      throw new UnsupportedOperationException();
    }
  }
}
