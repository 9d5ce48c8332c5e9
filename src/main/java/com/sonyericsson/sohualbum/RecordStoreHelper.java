package com.sonyericsson.sohualbum;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one byte array per record store, as record 1.
 */
public final class RecordStoreHelper {

    /** the record store instance.
     */
    private RecordStore recordStore;
    /**
     * Close RecordStore;
     *
     * @return true if the record store closed successfully.
     */

    private boolean closeStore()
    {
        try {
            if (recordStore == null)
                return true;

            // RMS counts opens, so each open here is paired with one close. Nulling the field
            // makes a second close a no-op.
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            System.out.println("Close RecordStore error:" + e.toString());
            return false;
        }
    }

    /**
     * Open the RecordStore. If the record
     * store does not exist it is not created.
     *
     * @return True if the RecordStore was opened, false if RecordStore
     * could not be opened.
     */
    private boolean openStore(String storename)
    {
        boolean bOpen = true;
        try {
            // With false, a missing store fails instead of being created.
            recordStore = RecordStore.openRecordStore(storename, false);
        } catch (Exception e) {
            // Open RecordStore error
            bOpen = false;
        }
        if (recordStore == null)
            bOpen = false;
        return bOpen;
    }

    /**
     * delete a RecordStore by given Name.
     *
     * @param storename RecordStore Name
     *
     * @return always true, errors are only printed
     */
    private boolean deleteStore(String storename)
    {
        closeStore();
        try {
            // A record store cannot be deleted while it is open, hence the close first.
            RecordStore.deleteRecordStore(storename);
        } catch (Exception e) {
            //cannot to delete
            System.out.println("Delete DB " + storename + " error:" + e.toString());
        }
        return true;
    }

    /**
     * create db by Name
     *
     * @param dbName name of recordname
     *
     * @return true if create
     */
    private boolean createStore(String dbName)
    {
        boolean bOpen = true;
        try {
            recordStore = RecordStore.openRecordStore(dbName, true);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            bOpen = false;
        }
        if (recordStore == null)
            bOpen = false;
        return bOpen;
    }

    /**
     * Open the RecordStore by dbName,and read first record to a byte[]
     *
     * @param dbName record store name
     *
     * @return the first record in byte[]
     */
    public final byte[] readRecord(String dbName)
    {
        if (!openStore(dbName))
            return null;

        byte[] content = null;
        try {
            // RMS numbers records from 1, so this is the first record added.
            content = recordStore.getRecord(1);
        } catch (Exception e) {
            System.out.println("Read DB error:" + e.toString());
        }
        closeStore();
        return content;
    }

    /**
     * Write byte[] into RecordStore with a dbName.Create a new one if dbname not exist.
     *
     * @param dbName name of to write
     * @param dataToWrite byte[] is ready to write into RecordStore
     *
     * @return true if successfully
     */
    public final boolean writeRecord(String dbName, byte[] dataToWrite)
    {
        try {
            closeStore();
            // The store is deleted and made anew so that the record added next gets ID 1, the one
            // readRecord reads. Any failure, such as a failed create leaving recordStore null,
            // returns false.
            deleteStore(dbName);
            if (createStore(dbName))
                openStore(dbName);

            // Taken only if the delete left records behind, since a new store has none.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(dataToWrite, 0, dataToWrite.length);
            else
                recordStore.setRecord(1, dataToWrite, 0, dataToWrite.length);
        } catch (Exception e) {
            closeStore();
            return false;
        }
        closeStore();
        return true;
    }
}
