/*
 * Extends an SWT button with a hover image and a disabled look. Without an explicit disabled
 * image, the first paint copies the button's own pixels, dims each one through ColorTools.change
 * and caches the result in paintDisabledImage. With a disabled image, setEnabled(false) shows it
 * and forces a paint, in which the same listener captures it and then restores the normal image.
 * The native button is disabled only once the cached image exists. While disabled, every paint
 * draws that image over the button, so isEnabled reports the enabled field rather than the native
 * state.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.vellario.ext.org.magicwerk.brownies.swt.ColorTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

public class ImageButton extends Button {
    private static Logger LOG = LoggerFactory.getLogger(ImageButton.class);

    private Image enabledImage;
    private Image disabledImage;
    private Image overImage;
    /**
     * Snapshot of the disabled look built in the paint listener. The button owns and disposes it,
     * unlike the three images set by callers.
     */
    private Image paintDisabledImage;
    private boolean enabled = true;

    /**
     * Overridden as empty so the SWT check that forbids subclassing Button does not throw.
     */
    protected void checkSubclass() {
        // NOP
    }

    public ImageButton(Composite composite, int flags) {
        super(composite, flags);
        addOwnerDraw();
    }

    @Override
    public void setImage(Image image) {
        // Kept so the mouse-exit handler and the paint listener can put the normal image back
        // after a hover or disabled image replaced it.
        enabledImage = image;
        super.setImage(image);
    }

    public void setOverImage(Image image) {
        overImage = image;
    }

    public void setDisabledImage(Image image) {
        disabledImage = image;
        // The cached snapshot no longer matches, so it is dropped and rebuilt on the next paint.
        if (paintDisabledImage != null) {
            paintDisabledImage.dispose();
        }
        paintDisabledImage = null;
        // While disabled, the new image is shown for the next paint to capture
        if (!enabled) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        LOG.debug("setEnabled: {}", enabled);
        this.enabled = enabled;
        if (enabled) {
            super.setEnabled(enabled);
        } else {
            if (paintDisabledImage != null) {
                LOG.debug("printDisabledImage != null");
                // Handle painting of image in own listener
                super.setEnabled(enabled);
            } else if (disabledImage != null) {
                // else we rely on disabledImage
                LOG.debug("setImage(disabledImage)");
                // update() forces an immediate paint. In that paint the listener snapshots the
                // disabled image, restores the enabled image and disables the native button.
                super.setImage(disabledImage);
                update();
            } else {
                // Neither image exists yet, so the native button stays enabled until a paint
                // builds the dimmed snapshot and disables it.
                LOG.debug("noop");
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    void addOwnerDraw() {
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (paintDisabledImage != null) {
                    paintDisabledImage.dispose();
                }
            }
        });
        addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                // Hover swapping is skipped while disabled, so it cannot replace the disabled
                // look.
                if (!enabled) {
                    return;
                }
                if (overImage != null) {
                    LOG.debug("enter");
                    ImageButton.super.setImage(overImage);
                }
            }

            @Override
            public void mouseExit(MouseEvent e) {
                if (!enabled) {
                    return;
                }
                if (overImage != null) {
                    LOG.debug("exit");
                    ImageButton.super.setImage(enabledImage);
                }
            }
        });
        addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                if (paintDisabledImage == null) {
                    // disabledImage is not set yet or we already generated image:
                    // in both cases, we have to generate pseudo disabled image
                    if (disabledImage == null || disabledImage == getImage()) {
                        // The snapshot has the button's size and is copied from the control's own
                        // drawing, so it holds whatever the button shows at that moment.
                        paintDisabledImage = new Image(getDisplay(), getBounds());
                        e.gc.copyArea(paintDisabledImage, 0, 0);
                        LOG.debug("created paintDisabledImage");

                        if (disabledImage == null) {
                            // Each pixel is mapped to an RGB through the palette, changed with
                            // factor 0.5 and mapped back. The edited data then becomes a new Image
                            // that replaces the first snapshot.
                            ImageData paintDisabledImageData = paintDisabledImage.getImageData();
                            int lineData[] = new int[paintDisabledImageData.width];
                            for (int y = 0; y < paintDisabledImageData.height; y++) {
                                paintDisabledImageData.getPixels(0, y, paintDisabledImageData.width, lineData, 0);
                                for (int x = 0; x < lineData.length; x++) {
                                    int pixel = lineData[x];
                                    RGB rgb = paintDisabledImageData.palette.getRGB(pixel);
                                    rgb = ColorTools.change(rgb, 0.5);
                                    pixel = paintDisabledImageData.palette.getPixel(rgb);
                                    paintDisabledImageData.setPixel(x, y, pixel);
                                }
                            }
                            paintDisabledImage.dispose();
                            paintDisabledImage = new Image(getDisplay(), paintDisabledImageData);
                        } else {
                            // disabledImage already set: only need to set enabledImage again
                        	if (getImage() == disabledImage) {
	                            // Reached after setEnabled(false) swapped in disabledImage. Going
	                            // through the overridden setImage also keeps enabledImage as the
	                            // remembered normal image.
	                            LOG.debug("Resetting enabledImage");
	                            setImage(enabledImage);
                        	}
                        }
                    }
                    if (!enabled) {
                        // The deferred native disable happens here, once the snapshot exists.
                        ImageButton.super.setEnabled(enabled);
                    }
                }

                if (!enabled) {
                    LOG.debug("Paint disabled image");
                    // Drawn at the button's origin over the native painting, on every paint while
                    // disabled.
                    e.gc.drawImage(paintDisabledImage, 0, 0);
                }
            }
        });
    }
}
