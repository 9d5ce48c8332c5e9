package com.sonyericsson.sohualbum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds a timestamp and a key, stored as a fixed 42-byte record: writeLong takes 8 bytes, and
 * writeUTF takes a 2-byte length plus 32 bytes for a 32-character ASCII key.
 */
public final class CacheEntry {

    /** the timestamp stores the last use time.
     */
    private long timestamp;
    /** key
     */
    private String key = null;

    /**
     * Constructor.
     *
     * @param timestamp help identify if the entry is useful
     * @param key the key for the entry
     */
    public CacheEntry(final long timestamp, final String key)
    {
        initialize(timestamp, key);
    }

    /**
     * Constructor.
     *
     * @param data helps to construct a CacheEntry byte array
     */
    public CacheEntry(final byte[] data)
    {
        // If the data is short or unreadable, initialize is never reached, so the entry keeps
        // timestamp 0 and a null key.
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            initialize(dis.readLong(), dis.readUTF());
            dis.close();
            dis = null;
            bais.close();
            bais = null;
        } catch (Exception e) {
            // parse the entry error
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (Exception e) {
                // close dis error
            }
            try {
                if (bais != null)
                    bais.close();
            } catch (Exception e) {
                // close bais error
            }
        }
    }

    /**
     * return the timestamp for caching entry.
     *
     * @return timestamp the last used time of the entry.
     */
    public final long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Helper method validate the key for the caching entry.
     *
     * @return if the key is correct
     */
    public final boolean isKeyValid()
    {
        // Only the length is checked, so any 32-character string passes. initialize drops every
        // other key to null.
        if ((key != null) && (key.length() == 32))
            return true;
        return false;
    }

    /**
     * get the bytes of this entry.
     *
     * @return the bytes as an array
     */
    public final byte[] toBytes()
    {
        byte[] data = null;

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeLong(timestamp);
            // A null key is written as an empty string. That gives a 10-byte record, which the
            // cache's save step skips.
            if (key == null)
                dos.writeUTF("");
            else
                dos.writeUTF(key);
            dos.flush();
            data = baos.toByteArray();
            dos.close();
            dos = null;
            baos.close();
            baos = null;
        } catch (Exception e) {
            // failed to output
        } finally {
            try {
                if (dos != null)
                    dos.close();
            } catch (Exception ex) {
                // fail to close
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (Exception ex) {
                // fail to close
            }
        }
        // Null if writing failed.
        return data;
    }

    /**
     * initialize the caching entry.
     *
     * @param ts the timestamp for the entry.
     * @param k the key for the entry.
     */
    private void initialize(final long ts, final String k)
    {
        timestamp = ts;
        key = k;
        if (!isKeyValid())
            key = null;
    }

    /**
     * get the key for this entry.
     *
     * @return the key
     */
    public final String getKey()
    {
        return key;
    }
}
