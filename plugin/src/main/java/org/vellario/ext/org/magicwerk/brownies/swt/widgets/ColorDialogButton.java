/*
 * Shows a small color swatch that opens the platform color dialog when clicked, plus a check box
 * that switches between no color and the last color when null is permitted. The dialog, the check
 * box, setRGB and setColor all route through setColor, which keeps the swatch, the check box and
 * the remembered color in step and then notifies selection listeners. The widget owns the colors
 * it holds: a replaced color is kept as lastColor and disposed on the next replacement, and both
 * fields are disposed with the widget.
 */
package org.vellario.ext.org.magicwerk.brownies.swt.widgets;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Let the user choose a color using a button.
 */
public class ColorDialogButton extends Composite {

    private Canvas		colorCanvas;
    private Button		checkBox;
    /**
     * Color restored when the check box is ticked again; it starts as black, a color of its own,
     * as this widget disposes it.
     */
    private Color		lastColor = new Color(0, 0, 0);
    private Color		color;
    private boolean		allowNull;

    /**
     * permitNull decides whether the check box exists and whether setColor and setRGB accept null.
     * The color starts as null either way, so the swatch shows the empty cross until a color is
     * set.
     */
    public ColorDialogButton(Composite parent, boolean permitNull) {
        super(parent, SWT.NONE);
        allowNull = permitNull;
        if (permitNull) {
            createCheckBox(this);
        }
        // Created after the check box, so MigLayout, which places children in creation order, puts
        // the check box left of the swatch.
        createColorCanvas(this);
        // Disposes the current and the remembered color, including colors that callers passed to
        // setColor, so callers must not dispose those themselves.
        addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                if (color != null) {
                    color.dispose();
                }
                if (lastColor != null) {
                    lastColor.dispose();
                }
            }
        });
        setLayout(new MigLayout());
        colorCanvas.setLayoutData("wmin 32, wmax 32, hmin 16, hmax 16");
    }

    public void addSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        // One TypedListener serves both event types, so removeSelectionListener can find and
        // remove it through the original listener for each type.
        TypedListener typedListener = new TypedListener(listener);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        checkWidget();
        if (listener == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        removeListener(SWT.Selection, listener);
        removeListener(SWT.DefaultSelection, listener);
    }

    /**
     * Fires only SWT.Selection, never DefaultSelection, and does so for programmatic setColor and
     * setRGB calls as well as for user actions.
     */
    void fireEvent() {
        Event e = new Event();
        e.widget = this;
        e.type = SWT.Selection;
        notifyListeners(SWT.Selection, e);
    }

    void createCheckBox(Composite parent) {
        checkBox = new Button(parent, SWT.CHECK);
        checkBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The check box state has already changed when this runs. Ticking restores
                // lastColor; unticking clears the color, which makes setColor store the current
                // color as lastColor.
                if (checkBox.getSelection()) {
                    // Restore previous color
                    setColor(lastColor);
                } else {
                    // Deactivate color
                    setColor(null);
                }
            }
        });
    }

    void createColorCanvas(Composite parent) {
        colorCanvas = new Canvas(parent, SWT.BORDER);
        colorCanvas.addListener(SWT.MouseUp, new Listener() {
            @Override
            public void handleEvent(Event event) {
                showColorDialog();
            }
        });
        colorCanvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                Rectangle rect = colorCanvas.getClientArea();
                if (color != null) {
                    gc.setBackground(color);
                    gc.fillRectangle(rect);
                } else {
                    // No color: white fill with a gray border and a cross.
                    gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                    gc.fillRectangle(rect);
                    gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
                    // GC.drawRectangle covers width + 1 by height + 1 pixels, so shrinking by one
                    // keeps the border and diagonals inside the client area. For example, a 30 by
                    // 14 area is outlined from 0,0 to 29,13.
                    rect.width--;
                    rect.height--;
                    gc.drawRectangle(rect);
                    gc.drawLine(0, 0, rect.width, rect.height);
                    gc.drawLine(0, rect.height, rect.width, 0);
                }
            }
        });
    }

    public RGB getRGB() {
        if (color != null) {
            return color.getRGB();
        }
        return null;
    }

    public Color getColor() {
        return color;
    }

    public void setRGB(RGB rgb) {
        CheckTools.check(rgb != null || allowNull, "color cannot be null");
        if (rgb != null) {
            // Each non-null RGB becomes a new Color that this widget then owns.
            setColor(new Color(getDisplay(), rgb));
        } else {
            setColor(null);
        }
    }

    public void setColor(Color color) {
        CheckTools.check(color != null || allowNull, "color cannot be null");
        // Dispose old color, unless it is the current one restored by the check box
        if (this.color != null) {
            if (lastColor != null && lastColor != this.color) {
                lastColor.dispose();
            }
            // Ownership trace: setColor(c1) then setColor(c2) keeps c1 as lastColor; a following
            // setColor(c3) disposes c1 and keeps c2. While the color is null, lastColor is left
            // alone, so the check box can restore it.
            lastColor = this.color;
        }
        this.color = color;
        // Reflect new color selection in check box
        if (checkBox != null) {
            checkBox.setSelection(color != null);
        }
        colorCanvas.redraw();
        fireEvent();
    }

    public void showColorDialog() {
        ColorDialog dlg = new ColorDialog(getShell());
        // Passes null when no color is set; open returns null on cancel, which leaves the current
        // color untouched.
        dlg.setRGB(getRGB());
        RGB rgb = dlg.open();
        if (rgb != null) {
            setRGB(rgb);
        }
    }
}
