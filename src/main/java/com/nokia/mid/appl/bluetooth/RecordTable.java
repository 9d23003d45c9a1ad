package com.nokia.mid.appl.bluetooth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

//-----------------------------------------------------------------------------------------
/**
 * Records stored to a RecordStore are converted to a table for sorting.
 */
public class RecordTable {

  /**
   * Name of the RecordStore whose record 1 holds the whole table; save() reopens the store by this
   * name.
   */
  private String storeName;
  private int rowCount;
  private int columnCount;
  private boolean descending;
  private String[][] strings;
  private int[][] ints;


  /**
   * Constructor. Reads the data from a named RecordStore.
   */
  public RecordTable (String storeName, String defaultText, int defaultValue, 
                      int rowCount, int columnCount, boolean sortDescending) 
    throws Exception {

    boolean createStore = false;
    
    this.storeName = storeName;
    // serialize() writes the defaults below with these
    this.rowCount = rowCount;
    this.columnCount = columnCount;
    this.descending = sortDescending;
    /* Try to open the requested RecordStore. */
    RecordStore store = null;
    // If the store cannot be opened, it is deleted and recreated empty, and defaults are written
    // below.
    try {
      store = RecordStore.openRecordStore (storeName, true);
    }
    catch (Exception e) {
      /* The store might have invalid data - delete, create a new one. */
      RecordStore.deleteRecordStore (storeName);
      store = RecordStore.openRecordStore (storeName, true);
      createStore = true;
    }

    /* If there is data in the store, initialize the table with it.	*/
    if (0 != store.getNumRecords()) {
      // The table lives only in record 1; save() overwrites that same record id.
      byte record[] =  store.getRecord (1);
      DataInputStream dataIn = null;
      try {
        dataIn = new DataInputStream (new ByteArrayInputStream (record));
        // Record layout: byte rows, byte columns, boolean descending, then for each row and column
        // a UTF string followed by an int. readByte is signed, so counts above 127 never match and
        // the store is rebuilt each time.
        byte rows = dataIn.readByte();
        byte columns = dataIn.readByte();
        boolean isDescending = dataIn.readBoolean();
        // Any header mismatch, including a changed sort order, discards the stored scores instead
        // of converting them.
        if (rows == rowCount && columns == columnCount && 
            isDescending == sortDescending) {
          strings = new String[rowCount][];
          ints = new int[rowCount][];
          for (int r = 0; r < rowCount; r++) {
            strings[r] = new String[columnCount];
            ints[r] = new int[columnCount];
            for (int c = 0; c < columnCount; c++) {
              strings[r][c] = dataIn.readUTF();
              ints[r][c] = dataIn.readInt();
            }
          }
          dataIn.close();
          dataIn = null;
        } 
        else {
          /* If the sizes do not match, delete the existing data. */
          dataIn.close();
          dataIn = null;
          // The store must be closed before deleteRecordStore, which fails on an open store.
          store.closeRecordStore();
          RecordStore.deleteRecordStore (storeName);
          store = RecordStore.openRecordStore (storeName, true);
          createStore = true;
        }
      }
      catch (Exception e) {
        /* The store might have been corrupted - delete, create a new one.	*/
        store.closeRecordStore();
        RecordStore.deleteRecordStore (storeName);
        store = RecordStore.openRecordStore (storeName, true);
        createStore = true;
      }
      finally {
        // Still non-null only when reading threw before one of the explicit closes.
        if (dataIn != null) {
          dataIn.close();
          dataIn = null;
        }
      }
    }

    /* Create a new set of default data and write it to the RecordStore. */
    if ((0 == store.getNumRecords()) || createStore) {
      strings = new String[rowCount][];
      ints = new int[rowCount][];
      for (int r = 0; r < rowCount; r++) {
        strings[r] = new String[columnCount];
        ints[r] = new int[columnCount];
        for (int c = 0; c < columnCount; c++){
          strings[r][c] = defaultText;
          ints[r][c] = defaultValue;
        }
      }
      byte record[] = serialize();
      store.addRecord (record, 0, record.length);
    }

    store.closeRecordStore();
  }


  /**
   * Saves the current contents of the table to the RecordStore and closes
   * the store.
   */
  public void save()
    throws Exception {

    RecordStore store = RecordStore.openRecordStore (storeName, true);
    byte[] record = serialize();
    // Requires record 1 to exist, which the constructor guarantees.
    store.setRecord (1, record, 0, record.length);
    store.closeRecordStore();
  }


  /**
   * Serializes the table data into one RecordStore record.
   */
  private byte[] serialize() 
    throws Exception {

    byte[] recordData = null;
    ByteArrayOutputStream out = null;
    try {
      out = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream (out);
      dataOut.writeByte (rowCount);
      dataOut.writeByte (columnCount);
      dataOut.writeBoolean (descending);
      for (int r = 0; r < rowCount; r++) {
        for (int c = 0; c < columnCount; c++) {
          dataOut.writeUTF (strings[r][c]);
          dataOut.writeInt (ints[r][c]);
        }
      }
      recordData = out.toByteArray();
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      if (out != null) {
        out.close();
        out = null;
      }
    }
    return recordData;
  }


  /**
   * Returns the number of columns in the table. 
   */
  public int getColumnCount() {
    return columnCount;
  }


  /**
   * Returns the string at a given location in the table.
   */
  public String getString (int row, int column) {
    return strings[row][column];
  }


  /**
   * Returns the value at a given location in the table.
   */
  public int getInt (int row, int column) {
    return ints[row][column];
  }


  /**
   * Inserts a new set of sortable data in the table.  The table's sort order
   * (ascending/descending) is used.
   */
  public void insertEntry (int row, String text, int value) {
    // Null or empty text is stored as a single space; writeUTF would throw on null.
    if ((text == null) || text.equals ("")) {
      text = " ";
    }

    // The row is kept sorted. The scan walks back from the last column while the new value ranks
    // ahead; equal values stop it, so a tie goes after existing entries.
    int column = columnCount - 1;
    if (descending) {
      while ((column >= 0) && (value > ints[row][column])) {
        column--;
      }
    } 
    else {
      while ((column >= 0) && (value < ints[row][column])) {
        column--;
      }
    }

    // Shifts later entries one column right and drops the last. Example, ascending row 10,20,30
    // with 15: column stops at 0, the row becomes 10,20,20, then 10,15,20.
    for (int i = columnCount-2; i >= column+1; i--) {
      strings[row][i+1] = strings[row][i];
      ints[row][i+1] = ints[row][i];
    }

    // A value that does not rank ahead of the last entry leaves the row unchanged.
    if (column+1 < columnCount) {
      strings[row][column+1] = text;
      ints[row][column+1] = value;
    }
  }


}
