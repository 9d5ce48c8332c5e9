/*
 * Stand-in for the JSR-234 (AMMS) ImageFormatControl, which no package registry serves.
 */
package javax.microedition.amms.control;

import javax.microedition.media.Control;

/**
 * Declares only these two methods; the JSR-234 ImageFormatControl extends FormatControl, not
 * Control directly, and has more methods.
 */
public interface ImageFormatControl extends Control {

    void setFormat(String format);

    int setParameter(String parameter, int value);
}
