package com.sonyericsson.sohualbum;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Utility for caching image data by using a simple Hashtable.
 */
public final class ImageCache {
    /**
     * Storage for cache items.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Filesystem root for caching.
     */
    private String directory = null;

    /**
     * Whether the cache directory is still to be checked, and made if missing; cleared once it exists.
     */
    private boolean checkDirectory = true;

    /**
     * Size limit for the image cache.
     */
    private final int imageCacheSize = 15 * 1048576;

    /**
     * Number of images that before trimming offset the last touched caches.
     */
    private final int imageCacheCount = 1000;

    /**
     * Minimum freespace allowed.
     */
    private final int imageCacheMinimumFreespace = 1048576;

    /**
     * Caching time limit: 10 days.
     */
    private final long cachingTimeLimit = 1000 * 3600 * 24 * 10;

    /**
     * Constructor, needs reporting directory.
     *
     * @param dataDirectory A directory for persistence and cache to be stored.
     */
    public ImageCache(final String dataDirectory) {

        // Set the data directory.
        if (dataDirectory.endsWith("/")) {
            directory = dataDirectory;
        } else {
            // Later paths are built by appending "cache/" or "CACHESTORE" directly onto directory,
            // so it must end with a slash.
            directory = dataDirectory + '/';
        }

        // Load the cache.
        load();
    }

    /**
     * Cleans and saves the database.
     *
     * @return True if the trim operation was successful.
     */
    public boolean trim() {
        Logger.log("close cache");

        // Cleaning cache.
        try {
            // The limits run in this order: bytes on disk, entry count, age, then free space. The
            // entries.size() check ends the loop when only files without an entry remain, since
            // those count toward the size but cannot be evicted.
            while (getCacheSize() > imageCacheSize && entries.size() > 0) {
                evictOldest();
            }

            while (entries.size() > imageCacheCount) {
                evictOldest();
            }

            // Entries are taken oldest first, so the loop stops at the first one within
            // cachingTimeLimit (864,000,000 ms). An empty key means the cache is empty or every
            // age is 0.
            for (String key = findOldestKey(); key != null && key.length() != 0;) {
                CacheEntry ce = (CacheEntry) entries.get(key);
                if (ce == null) {
                    break;
                }
                // Math.abs counts a timestamp ahead of the clock as aged too. cachingTimeLimit is
                // an int product, so a limit above 24 days would overflow it.
                long l = Math.abs(System.currentTimeMillis() - ce.getTimestamp());
                if (l > cachingTimeLimit) {
                    removeEntry(key);
                } else {
                    break;
                }
                key = findOldestKey();
            }

            // getFreeSpace returns 0 on error, so a failed query evicts every entry here.
            while (getFreeSpace() < imageCacheMinimumFreespace && entries.size() > 0) {
                evictOldest();
            }
        } catch (Exception ex) {
            Logger.log("Trim exception:" + ex.toString());
        }

        // Write cache info to disk.
        try {
            // save runs even after a failed trim, and trim always returns true.
            save();
        } catch (Exception ex3) {
            Logger.log("write exception:" + ex3.toString());
        }
        return true;
    }

    /**
     * Gets the size of the file that contains the cached item.
     *
     * @param key The key for the cached item.
     * @return the size of the file or -1 if it is missing.
     */
    public long getFileSize(final String key) {
        // Returns -1 for a null or empty key, a missing file or any error. Callers treat 0 or more
        // as a cache hit.
        try {
            String path = getCachePath(key);
            if (path == null) {
                return -1;
            }

            FileConnection file = (FileConnection) Connector.open(path, Connector.READ_WRITE, false);

            // If the file does not exist, return -1.
            long size = -1;
            boolean exists = file.exists();
            if (exists) {
                size = file.fileSize();
            }
            file.close();
            if (!exists) {
                return -1;
            }
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes the data to the file specified in the path.
     *
     * @param data The data to write to file.
     * @param filepath The path for the file.
     * @return True if the write operation was successful.
     */
    private boolean writeFile(final byte[] data, final String filepath) {
        // Open the file.

        try {
            // Create directory if not exists.
            if (checkDirectory) {
                // Directory URLs must end with '/', so the slash is added back after cutting at
                // the last one. checkDirectory is cleared only when the directory already exists,
                // so the call after mkdir checks once more.
                final int lastslash = filepath.lastIndexOf('/');
                String testdir = filepath.substring(0, lastslash);
                testdir = testdir + '/';
                FileConnection fcTestDir = (FileConnection) Connector.open(testdir, Connector.READ_WRITE, false);

                if (!fcTestDir.exists()) {
                    fcTestDir.mkdir();
                } else {
                    checkDirectory = false;
                }
                fcTestDir.close();
            }

            // create() fails when the file already exists, so writing a key that is already cached
            // returns false.
            FileConnection file = (FileConnection) Connector.open(filepath, Connector.READ_WRITE, false);


            // Create the file.

            file.create();


            // Write the data to the file and close it.
            OutputStream os = file.openOutputStream();
            os.write(data);
            os.flush();
            os.close();
            file.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Puts data into the cache in a file named by the hash of the key and the file-extension ".jpg".
     *
     * @param key The key for the item to be cached.
     * @param data The data to cache for the key.
     * @return True if the operation was successful.
     */
    public boolean put(final String key, final byte[] data) {
        Logger.log("Add cache:");

        // A null or empty key gives a null path, which makes writeFile fail and put return false.
        String filename = getCachePath(key);

        boolean result = writeFile(data, filename);
        if (result) {
            Logger.log("Add cache1:" + entries.size());
            String keyHash = hashKey(key);
            Logger.log("Add cache2:" + keyHash);
            // Map keys are the file names (hash plus ".jpg") so cleanOrphans and deleteFile can
            // match them against the cache folder. The entry itself holds only the 32-character
            // hash.
            entries.put(keyHash + ".jpg", new CacheEntry(System.currentTimeMillis(), keyHash));
            Logger.log("Add cache3:" + entries.size());
            // Evicting one entry keeps the count at imageCacheCount. The new entry has the
            // smallest age, so it is not picked while an older entry exists.
            if (entries.size() > imageCacheCount) {
                evictOldest();
            }
            Logger.log("Add cache4:");
            return true;
        }
        Logger.log("Add cache failed");
        return false;
    }

    /**
     * Helper for getting a filename-key based on the cache-key.
     *
     * @param key The key for the CacheEntry
     * @return The key for the file for the CacheFile.
     */
    private static String hashKey(final String key) {
        // Null for a null or empty key, or when Utils.md5 cannot hash.
        String keyHash = null;
        if (key != null) {
            if (key.length() != 0) {
                keyHash = Utils.md5(key);
            }
        }
        return keyHash;
    }

    /**
     * Helper for getting a filepath for the cached file with a specific cache key. Does not test if the file exists!
     *
     * @param key The key for the CacheEntry
     * @return the path for the file
     */
    public String getCachePath(final String key) {
        if (key != null) {
            if (key.length() != 0) {
                String filename = hashKey(key);
                String path = directory + "cache/" + filename + ".jpg";
                return path;
            }
        }
        return null;
    }

    /**
     * Helper for deleting a file.
     *
     * @param file the File-key to delete.
     * @return True if the file was deleted.
     */
    private boolean deleteFile(final String file) {
        try {
            // file is a name inside the cache folder, including its ".jpg". A file that is already
            // gone counts as deleted.
            String path = directory + "cache/" + file;
            FileConnection fc = (FileConnection) Connector.open(path, Connector.READ_WRITE, false);
            if (fc.exists()) {
                fc.delete();
            }
            fc.close();
            return true;
        } catch (Exception e) {

            Logger.log("DeleteFile:" + e.toString());
            Logger.log("File:" + file);

            return false;
        }
    }

    /**
     * Helper for removing entries.
     *
     * @param key The key to remove.
     * @return True if operation is successful.
     */
    private boolean removeEntry(final String key) {
        // The map entry is removed first. A failed file delete is only logged and leaves an orphan
        // for the next load.
        if (entries.containsKey(key)) {
            entries.remove(key);
            deleteFile(key);
        }
        return true;
    }

    /**
     * Helper for measuring free freespace on reporting space.
     *
     * @return the freespace
     */
    private long getFreeSpace() {
        try {
            String path = directory;
            FileConnection fc = (FileConnection) Connector.open(path, Connector.READ, false);
            long available = fc.availableSize();
            fc.close();
            return available;
        } catch (Exception ex) {
            Logger.log("get free space error:" + ex.toString());
        }
        // An error reads as no free space.
        return 0;
    }

    /**
     * Helper for finding the oldest entry in the cache.
     */
    private String findOldestKey() {
        // Returns "" when the map is empty. Ties keep the first key seen, and an entry aged 0 ms
        // is never chosen.
        String key = "";
        long now = System.currentTimeMillis();
        Enumeration en = entries.keys();

        long oldestAge = 0;
        while (en.hasMoreElements()) {
            String current = (String) en.nextElement();
            CacheEntry ce = (CacheEntry) entries.get(current);
            if (Math.abs(now - ce.getTimestamp()) > oldestAge) {
                oldestAge = Math.abs(now - ce.getTimestamp());
                key = current;
            }
        }
        return key;
    }

    /**
     * Helper for getting rid of the oldest item in the cache.
     *
     * @return True if operation is successful.
     */
    private boolean evictOldest() {
        String key = findOldestKey();
        // removeEntry ignores "" and unknown keys, so an empty result evicts nothing.
        removeEntry(key);
        return true;
    }

    /**
     * Bytes in the cache folder, not counting subfolders. Creates the folder if it is missing, and
     * returns 0 on error or right after creating it.
     */
    private long getCacheSize() {
        long l = 0;
        try {
            String path = directory + "cache/";
            FileConnection fc = (FileConnection) Connector.open(path, Connector.READ, false);
            if (!fc.exists()) {
                fc.mkdir();
            } else {
                l = fc.directorySize(false);
            }
            fc.close();
        } catch (Exception ex) {
        }
        return l;
    }

    /**
     * Loads the contents of the persisted cache. Called by constructor.
     *
     * @return always false
     */
    private boolean load() {
        entries.clear();
        // Try to load the cache file.
        try {
            String path = directory + "CACHESTORE";
            FileConnection file = (FileConnection) Connector.open(path, Connector.READ, false);

            // Test if the cache exists.
            if (file.exists()) {
                // Open the cache for reading.
                DataInputStream dis = file.openDataInputStream();

                // Iterate over the entries until all items are read.
                byte[] data = null;
                // CACHESTORE is a run of fixed 42-byte records written by save. A short read ends
                // the load.
                do {
                    data = new byte[42];
                    int l = dis.read(data);
                    if (l != 42) {
                        break;
                    }
                    CacheEntry ce = new CacheEntry(data);
                    entries.put(ce.getKey() + ".jpg", ce);
                    if (dis.available() <= 0) {
                        break;
                    }
                } while (true);

                // Close the datainputstream and the file.
                dis.close();
                file.close();
            } else {
                file.close();
            }
        } catch (Exception e) {
            return false;
        }
        // Must run after the entries are loaded, because any file without an entry is deleted.
        // With no CACHESTORE the whole cache folder is emptied. If reading the store throws, this
        // step is skipped.
        cleanOrphans();
        return false;
    }

    /**
     * Delete all orphaned files (files in cache folder that does not exist in the cache).
     *
     * @return True if operation is successful.
     */
    private boolean cleanOrphans() {

        try {
            String path = directory + "cache/";
            FileConnection file = (FileConnection) Connector.open(path, Connector.READ, false);

            // List all the files in the cache folder.
            Enumeration files = file.list();
            file.close();

            // Loop over all the items and delete the ones that should not be
            // there.
            while (files.hasMoreElements()) {
                String f = (String) files.nextElement();
                // Names in the listing must equal the map keys, that is, the hash plus ".jpg".
                if (entries.containsKey(f) == false) {
                    deleteFile(f);
                }
            }
        } catch (Exception ex) {
            // Failed to clean orphans.
        }
        return true;
    }

    private boolean save() {
        // Get the connector to the cache file key for writing all data.
        try {
            String path = directory + "CACHESTORE";
            FileConnection file = (FileConnection) Connector.open(path, Connector.READ_WRITE, false);

            // Only 42-byte records for 32-character keys are written, so load can read the file in
            // fixed steps.
            if (!file.exists()) {
                file.create();
            } else {
                // Drop the records of an earlier, longer save.
                file.truncate(0);
            }
            // Open the datastream for writing.
            DataOutputStream os = file.openDataOutputStream();

            // Iterate the entries and write them to the file.
            Enumeration el = entries.elements();
            while (el.hasMoreElements()) {
                CacheEntry ce = (CacheEntry) el.nextElement();
                if (ce.isKeyValid() == false) {
                    continue;
                }
                byte[] data = ce.toBytes();
                if (data == null) {
                    continue;
                }
                if (data.length != 42) {
                    continue;
                }
                os.write(data);
            }
            os.flush();
            os.close();
            file.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
