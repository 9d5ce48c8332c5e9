/*
 * Stand-in for the JSR-234 (AMMS) MediaProcessor for JPEG images, which no package
 * registry serves. It is its own ImageTransformControl and ImageFormatControl:
 * complete() decodes the input, takes the source rectangle, scales it to the
 * target size and writes it as JPEG at the quality set (java.awt.image, javax.imageio).
 */
package javax.microedition.amms;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public class MediaProcessor implements ImageTransformControl, ImageFormatControl {

    private BufferedImage source;

    private OutputStream output;

    private boolean enabled = false;

    private int sourceX, sourceY, sourceWidth, sourceHeight;

    private int targetWidth, targetHeight;

    private String format = "image/jpeg";

    private int quality = 75;

    MediaProcessor() {
    }

    public void setInput(InputStream input, int length) throws MediaException {
        try {
            // The stub reads exactly length bytes, so the length must be known; a negative value
            // such as MediaProcessor.UNKNOWN throws NegativeArraySizeException here, unlike AMMS,
            // which accepts an unknown length.
            byte[] data = new byte[length];
            new DataInputStream(input).readFully(data);
            source = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        if (source == null) {
            throw new MediaException("Input is not a readable image");
        }
        setSourceRect(0, 0, source.getWidth(), source.getHeight());
        setTargetSize(source.getWidth(), source.getHeight(), 0);
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public Control getControl(String controlType) {
        if (controlType.endsWith(".ImageTransformControl") || controlType.endsWith(".ImageFormatControl")) {
            return this;
        }
        return null;
    }

    public void complete() throws MediaException {
        if (source == null || output == null) {
            throw new MediaException("Input and output must be set");
        }
        if (!"image/jpeg".equals(format)) {
            throw new MediaException("Unsupported output format: " + format);
        }
        BufferedImage result = source;
        if (enabled) {
            result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = result.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, targetWidth, targetHeight, sourceX, sourceY,
                    sourceX + sourceWidth, sourceY + sourceHeight, null);
            g.dispose();
        }
        try {
            ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            ImageOutputStream ios = ImageIO.createImageOutputStream(output);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(result, null, null), param);
            ios.flush();
            writer.dispose();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public int getSourceWidth() {
        return source.getWidth();
    }

    public int getSourceHeight() {
        return source.getHeight();
    }

    public void setSourceRect(int x, int y, int width, int height) {
        sourceX = x;
        sourceY = y;
        sourceWidth = width;
        sourceHeight = height;
    }

    /**
     * Rotation is ignored in this stub, unlike AMMS, where it turns the output by that many
     * degrees.
     */
    public void setTargetSize(int width, int height, int rotation) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Only "quality" has an effect, and any value is kept exactly as given; AMMS instead returns
     * the value it actually set.
     */
    public int setParameter(String parameter, int value) {
        if ("quality".equals(parameter)) {
            quality = value;
        }
        return value;
    }
}
