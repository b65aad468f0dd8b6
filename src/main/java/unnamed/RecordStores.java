/*
 * Static helpers that persist DataChannel objects in MIDP record stores as byte records. Each
 * method opens the named store by name, does one operation, and then closes it. Objects are
 * written with toBytes and rebuilt with fromBytes, and the RMS record ID is kept in the object
 * through setRecordId, so saveRecord can later overwrite the same record. Every method except
 * ensureStore opens without creating, so ensureStore must run before a new store is first used.
 * Most methods turn checked RMS exceptions into a RuntimeException with a short message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStores {
    /**
     * Returns the number of records in an existing store, which is 0 for a store that exists but
     * is empty. A missing store throws a RuntimeException instead of returning 0.
     */
    public static int getRecordCount(String recordStoreName) {
        RecordStore recordStore = null;
        int results = 0;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            int recordCount = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            return recordCount;
        } catch (RecordStoreNotFoundException ex) {
            throw new RuntimeException("RecordStore not found. Did you create it?");
        } catch (RecordStoreFullException ex) {
            throw new RuntimeException("RecordStore is full.");
        } catch (IllegalArgumentException ex) {
            throw new RuntimeException("Invalid Record Store name.");
        } catch (RecordStoreNotOpenException ex) {
            throw new RuntimeException("RecordStore is not open.");
        } catch (RecordStoreException ex) {
            throw new RuntimeException("RecordStore error.");
        }
    }

  /**
   * Builds one object per record by calling newInstance on recordClass. That class needs a public
   * no-argument constructor and must implement DataChannel, or the cast throws ClassCastException.
   * An empty store gives an empty Vector.
   */
  public static Vector loadRecords(String recordStoreName, Class recordClass) {
    RecordStore recordStore = null;
    RecordEnumeration enumeration = null;
    Vector results = new Vector();
    DataChannel dataChannelObject = null;
      try {
          recordStore = RecordStore.openRecordStore(recordStoreName, false);
          // The null filter and null comparator select every record in no defined order, so the
          // order of the Vector must not be relied on.
          enumeration = recordStore.enumerateRecords(null, null, false);
          while (enumeration.hasNextElement()) {
              dataChannelObject = ( DataChannel )recordClass.newInstance();
              // The ID is set first and then read back through getRecordId to fetch the bytes. A
              // later saveRecord on this object therefore updates this same record.
              dataChannelObject.setRecordId(enumeration.nextRecordId());
              dataChannelObject.fromBytes(recordStore.getRecord(dataChannelObject.getRecordId()));
              results.addElement(dataChannelObject);
          }
          recordStore.closeRecordStore();
      }
      catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      }
      catch (RecordStoreFullException ex) {
          throw new RuntimeException("RecordStore is full");
      }
      catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid Record Store name");
      }
      catch (RecordStoreNotOpenException ex) {
          throw new RuntimeException("RecordStore is not open");
      }
      catch (InvalidRecordIDException ex) {
          throw new RuntimeException("No more records are available");
      }
      catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }
      catch (InstantiationException ex) {
          throw new RuntimeException(ex.toString());
      }
      catch (IllegalAccessException ex) {
          throw new RuntimeException("Illegal Access Exception. Your RMS record class must have default constructor without parameters");
      }
    return results;
  }

  /**
   * Always adds a new record, even if the object already carries an ID. The ID that addRecord
   * returns is stored back into the object, so calling this twice on one object leaves two
   * records.
   */
  public static void appendRecord(String recordStoreName, DataChannel dataChannelObject) {
    RecordStore recordStore = null;
    RecordEnumeration enumeration = null;
    Vector results = new Vector();
    DataChannel dc = null;
    int position = 0;
      try {
          recordStore = RecordStore.openRecordStore(recordStoreName, false);
          enumeration = recordStore.enumerateRecords(null, null, false);
          byte[] bytes = dataChannelObject.toBytes();
          dataChannelObject.setRecordId(recordStore.addRecord(bytes, 0, bytes.length));
          recordStore.closeRecordStore();
      }
      catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      }
      catch (RecordStoreFullException ex) {
          throw new RuntimeException("RecordStore is full");
      }
      catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid Record Store name");
      }
      catch (RecordStoreNotOpenException ex) {
          throw new RuntimeException("RecordStore is not open");
      }
      catch (InvalidRecordIDException ex) {
          throw new RuntimeException("No more records are available");
      }
      catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }
  }
  /**
   * Each element is cast to DataChannel and appended with its own open and close of the store. If
   * one append fails, the elements before it are already written.
   */
  public static void appendRecords(String recordStoreName, Vector dataChannelObjects) {
      for (int I = 0;  I < dataChannelObjects.size(); I++) {
          appendRecord(recordStoreName, ((DataChannel) dataChannelObjects.elementAt(I)));
      }
  }
  /**
   * Opening with createIfNecessary true creates the store when it is missing. Closing it right
   * away keeps the open count balanced, so a later call can open it again. Calling this on an
   * existing store changes nothing.
   */
  public static void ensureStore(String recordStoreName) {
	try {
          RecordStore recordStore = RecordStore.openRecordStore(
               recordStoreName, true );
         recordStore.closeRecordStore();
	} catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      } catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid RecordStore name");
      } catch (InvalidRecordIDException ex) {
          throw new RuntimeException("No more records are available");
      } catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }
	
  }
  /**
   * Works as an upsert: it first tries to overwrite the record whose ID the object holds.
   */
  public static void saveRecord(String recordStoreName, DataChannel dataChannelObject) {
    RecordStore recordStore = null;
    RecordEnumeration enumeration = null;
    DataChannel dc = null;
    int position = 0;
      try {
          recordStore = RecordStore.openRecordStore(recordStoreName, false);
          byte[] bytes = dataChannelObject.toBytes();
          int recordId = dataChannelObject.getRecordId();
          try {
              recordStore.setRecord(recordId, bytes, 0, bytes.length);
          } catch (InvalidRecordIDException ex) {
              recordId = recordStore.addRecord(bytes, 0, bytes.length);
              dataChannelObject.setRecordId(recordId);
          }
          recordStore.closeRecordStore();
      }
      catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      }
      catch (RecordStoreFullException ex) {
          throw new RuntimeException("RecordStore is full");
      }
      catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid Record Store name");
      }
      catch (RecordStoreNotOpenException ex) {
          throw new RuntimeException("RecordStore is not open");
      }
      catch (InvalidRecordIDException ex) {
          throw new RuntimeException("Invalid record id");
      }
      catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }
  }

  /**
   * Reports whether the store can be opened without creating it. Every exception is caught and
   * gives false, so an invalid name or any other RMS error also reads as "does not exist".
   */
  public static boolean storeExists(String storeName) {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(storeName, false);
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Removes the one record with this ID. If no such record exists, setRecord's sibling
   * deleteRecord throws InvalidRecordIDException, which becomes a RuntimeException here.
   */
  public static void deleteRecord(String storeName, int recordId) {
    RecordStore theStore = null;
    try {
      theStore = RecordStore.openRecordStore(storeName, false);
      theStore.deleteRecord(recordId);
      theStore.closeRecordStore();
    }
      catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      }
      catch (RecordStoreFullException ex) {
          throw new RuntimeException("RecordStore is full");
      }
      catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid Record Store name");
      }
      catch (RecordStoreNotOpenException ex) {
          throw new RuntimeException("RecordStore is not open");
      }
      catch (InvalidRecordIDException ex) {
          throw new RuntimeException("No more records are available");
      }
      catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }
  }
  /**
   * Empties the store but leaves the store itself in place, so storeExists still returns true
   * afterwards.
   */
  public static void deleteAllRecords(String recordStoreName) {
      RecordStore recordStore = null;
      RecordEnumeration enumeration = null;
      try {
          recordStore = RecordStore.openRecordStore(recordStoreName, false);
          // keepUpdated is false, so the enumeration works from the set of IDs taken when it was
          // created. Deleting records while iterating therefore does not upset the traversal.
          enumeration = recordStore.enumerateRecords(null, null, false);
          while (enumeration.hasNextElement()) {
              recordStore.deleteRecord(enumeration.nextRecordId());
          }
          recordStore.closeRecordStore();
      }
      catch (RecordStoreNotFoundException ex) {
          throw new RuntimeException("RecordStore not found. Did you create it?");
      }
      catch (RecordStoreFullException ex) {
          throw new RuntimeException("RecordStore is full");
      }
      catch (IllegalArgumentException ex) {
          throw new RuntimeException("Invalid Record Store name");
      }
      catch (RecordStoreNotOpenException ex) {
          throw new RuntimeException("RecordStore is not open");
      }
      catch (InvalidRecordIDException ex) {
          throw new RuntimeException("No more records are available");
      }
      catch (RecordStoreException ex) {
          throw new RuntimeException("RecordStore error");
      }

  }
}
