/*
 * Static helpers used by the album code. md5 turns a string into the lowercase hex key that
 * ImageCache uses for cache file names. scaleImage re-encodes a JPEG with the AMMS MediaProcessor.
 * getPlatformName reads the device platform string. getArgValue reads "name=value" style
 * invocation arguments by prefix.
 */
package com.sonyericsson.sohualbum;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;

public final class Utils {

    /**
     * Computes the MD5 hash of a string as a hex string.
     *
     * @param s the string to hash.
     * @return The hashed string.
     */
    public static String md5(final String s)
    {
        byte[] hash = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when MD5 is not available, and ImageCache then gets a null hash.
            return null;
        }

        // Bytes come from the platform default encoding, so the same text can hash differently
        // under another encoding.
        byte[] bytes = s.getBytes();
        md.update(bytes, 0, bytes.length);

        // Get the generated MD5 hsh as a byte array
        hash = new byte[16];
        int l = 0;
        try {
            l = md.digest(hash, 0, hash.length);
        } catch (DigestException e) {
        }

        // A digest length of 0, including when DigestException was caught, gives null instead of a
        // hex string.
        if (l > 0) {
            // Convert the byte array to a hex string
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Setting the upper 24 bits makes toHexString always give 8 digits, so
                // substring(6) keeps two: byte 0x0A gives "ffffff0a", which becomes "0a". The 16
                // bytes give 32 characters, the key length CacheEntry accepts.
                sb.append(Integer.toHexString(0xFF & hash[i] | 0xFFFFFF00).substring(6));
            }
            return (sb.toString());
        }
        return (null);
    }

    /**
     * Creates a scaled Image from an InputStream.
     *
     * @param inputStream
     *            The inputStream of the image to be scaled
     * @param outputStream
     *            The outputStream where the scaled image is written.
     * @param maxPixels
     *            The length in pixels of the longer side of the scaled image.
     */
    public static void scaleImage(final InputStream inputStream,
        final OutputStream outputStream, final int maxPixels, final int minPixels,
        final boolean enforceMaxOutput)
    {
        try {
            int inputSize = inputStream.available();

            MediaProcessor processor = GlobalManager.createMediaProcessor("image/jpeg");
            processor.setInput(inputStream, inputSize);
            processor.setOutput(outputStream);

            String imageTransformControlType = "javax.microedition.amms.control.imageeffect.ImageTransformControl";
            ImageTransformControl imageTransformControl = (ImageTransformControl) processor
                    .getControl(imageTransformControlType);

            String formatControlType = "javax.microedition.amms.control.ImageFormatControl";
            ImageFormatControl formatControl = (ImageFormatControl) processor.getControl(formatControlType);

            imageTransformControl.setEnabled(true);

            // Set the target size for the transzation
            int targetHeight = 0;
            int targetWidth = 0;

            int sourceWidth = imageTransformControl.getSourceWidth();
            int sourceHeight = imageTransformControl.getSourceHeight();

            // The longer source side becomes maxPixels and the other is scaled in proportion and
            // truncated: 1200x1600 with 320 gives height 320 and width 240. A square image goes to
            // the else branch with both sides equal to maxPixels.
            if (sourceWidth > sourceHeight) {
                targetWidth = maxPixels;
                targetHeight = (int) (targetWidth * ((float) sourceHeight / sourceWidth));
            } else {
                targetHeight = maxPixels;
                targetWidth = (int) (targetHeight * ((float) sourceWidth / sourceHeight));
            }

            imageTransformControl.setSourceRect(0, 0, sourceWidth, sourceHeight);
            imageTransformControl.setTargetSize(targetWidth, targetHeight, 0);
            formatControl.setFormat("image/jpeg");
            // Output is JPEG at quality 75, whatever the input was.
            formatControl.setParameter("quality", 75);

            // complete() blocks until the processed image has been written to outputStream.
            processor.complete();
        } catch (Exception e) {
            // Errors are only printed, so the caller finds whatever the output stream holds, which
            // may be nothing.
            e.printStackTrace();
        }
    }

    public static String getPlatformName()
    {
        String platformName = System.getProperty("microedition.platform");
        String result = null;
        if (platformName == null) {
            result = "SonyEricssonW725";
        } else {
            // Keeps the text before the first slash, so "ABC/1.0" gives "ABC". A missing property,
            // no slash, or a slash at index 0 all give the fixed default name.
            int n = platformName.indexOf("/");
            if (n > 0) {
                result = platformName.substring(0, n);
            } else {
                result = "SonyEricssonW725";
            }
        }
        return result;
    }

    public static String getArgValue(final String[] args, final String name)
    {
        if (args == null) {
            return null;
        }

        // An empty name would match every argument, so it returns null instead.
        if (name.length() == 0) {
            return null;
        }

        for (int x = 0; x < args.length; x++) {
            // The first argument that starts with the name wins, and the rest of it is returned:
            // name "album:id=" and argument "album:id=42" give "42".
            if (args[x].startsWith(name)) {
                return (args[x].substring(name.length()));
            }
        }
        return null;
    }
}
