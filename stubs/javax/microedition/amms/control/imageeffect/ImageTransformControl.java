/*
 * Stand-in for the JSR-234 (AMMS) ImageTransformControl, which no package registry serves.
 */
package javax.microedition.amms.control.imageeffect;

import javax.microedition.media.Control;

/**
 * Extends Control directly; in JSR-234 this interface extends EffectControl, which is where
 * setEnabled and other effect methods come from.
 */
public interface ImageTransformControl extends Control {

    void setEnabled(boolean enable);

    int getSourceWidth();

    int getSourceHeight();

    void setSourceRect(int x, int y, int width, int height);

    void setTargetSize(int width, int height, int rotation);
}
