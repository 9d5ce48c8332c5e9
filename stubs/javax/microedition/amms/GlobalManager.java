/*
 * Stand-in for the JSR-234 (AMMS) GlobalManager, which no package registry serves.
 */
package javax.microedition.amms;

import javax.microedition.media.MediaException;

public class GlobalManager {

    public static MediaProcessor createMediaProcessor(String contentType) throws MediaException {
        if (!"image/jpeg".equals(contentType)) {
            throw new MediaException("Unsupported content type: " + contentType);
        }
        return new MediaProcessor();
    }
}
