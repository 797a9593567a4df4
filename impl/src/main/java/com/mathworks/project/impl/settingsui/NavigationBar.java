/*
 * Lays out, draws and hit-tests a horizontal bar of icon-and-text buttons in a Swing panel, and
 * passes the chosen button's component to the selector callback given at construction. Each paint
 * pass of the inner panel computes every button's rectangle into fElementRects and the total width
 * into fRightEdge, then draws through a painter picked by platform. Mouse listeners and the hover
 * timer hit-test against those stored rectangles, so hits only resolve after a layout pass.
 * change() snapshots elements and rectangles, applies edits, and animates a timer-driven
 * transition before running a completion callback, while FocusDetector damps window-focus flicker
 * for painting.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.services.FontPrefs;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class NavigationBar {

    /**
     * One button: fixed key, label and icon, plus the component sent to the selector when it is
     * selected; only the component can be swapped, through replaceElement.
     */
    private static class Element {
        private final String fKey, fText;
        private final Icon fIcon;
        private Component fComponent;
        
        Element(String key, String text, Icon icon, Component component) {
            fKey = key;
            fText = text;
            fIcon = icon;
            fComponent = component;
        }
        
        public void setComponent(Component component) {
            fComponent = component;
        }
        
        public String getKey() {
            return fKey;
        }
        
        public String getText() {
            return fText;
        }
        
        public Icon getIcon() {
            return fIcon;
        }
        
        public Component getComponent() {
            return fComponent;
        }        
    }

    private final MJPanel fComponent;
    private final NavigationBarPainter fPainter = !PlatformInfo.isMacintosh() ? new DefaultNavigationBarPainter() : new MacNavigationBarPainter();
    private final ParameterRunnable<Component> fSelector;
    private final List<Element> fElements;
    /**
     * Filled only by BarComponent.paint, in panel coordinates; until the first paint or size query
     * it is empty, so getElementAtPoint and getPointForElementKey find nothing.
     */
    private final Map<Element, Rectangle2D> fElementRects;
    private final FocusDetector fFocusDetector;
    /**
     * Width of all laid-out buttons including the 4px left margin, rewritten on every paint; 0
     * means no layout has run yet.
     */
    private int fRightEdge;
    private Element fSelectedElement, fPressedElement, fHoveredElement;
    private Icon fDarkIcon;
    /**
     * Screen point of the last press or drag step, set only when the press misses every button; on
     * macOS dragging from there moves the window.
     */
    private Point fMouseDownLocation;
    /**
     * Runs only while some element is hovered and re-reads the global pointer every 200ms, so
     * hover clears even without a motion event over the panel.
     */
    private Timer fHoverTimer;
    
    // These are for animations (let's keep them all together).
    private double fChangeRatio, fChangeIncrement;
    /**
     * Copy of fElements taken when change() starts; non-null exactly while a transition is
     * animating, which is how paint knows to interpolate.
     */
    private List<Element> fOriginalElements;
    /**
     * Rectangles from the last layout before the edits; an element absent here is new and fades in
     * instead of sliding.
     */
    private Map<Element, Rectangle2D> fOriginalElementRects;
    private Timer fChangeTimer;
    
    public NavigationBar(ParameterRunnable<Component> selector) {
        fComponent = new BarComponent();
        // Lets code holding only the JComponent get back to this bar.
        fComponent.putClientProperty("NavigationBar", this);
        fComponent.setName("settings.navigation");
        fSelector = selector;
        fElements = new ArrayList<>();
        fElementRects = new HashMap<>();
        fFocusDetector = new FocusDetector();
        
        fComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Element clickedElement = getElementAtPoint(e.getPoint());
                // A press only marks the element; selection waits for the release.
                if (clickedElement != fPressedElement) {
                    fPressedElement = clickedElement;
                    fDarkIcon = SettingsPaintingUtils.makeDarkIcon(fPressedElement.getIcon());
                    fComponent.revalidate();
                    fComponent.repaint();
                }
                if (clickedElement == null) {
                    // Stored in screen coordinates because the panel itself moves with the window
                    // during the drag, which would skew panel-relative deltas.
                    fMouseDownLocation = e.getPoint();
                    SwingUtilities.convertPointToScreen(fMouseDownLocation, fComponent);
                } else {
                    fMouseDownLocation = null;
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Selects only if released over the element that was pressed, using the hover
                // state the drag handler keeps current; releasing elsewhere cancels the press.
                if (fPressedElement != null && fPressedElement == fHoveredElement) {
                    fSelectedElement = fPressedElement;
                    fSelector.run(fSelectedElement.getComponent());
                }
                fPressedElement = null;
                fComponent.revalidate();
                fComponent.repaint();
            }
        });
        
        fComponent.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (PlatformInfo.isMacintosh() && fMouseDownLocation != null) {
                    Point newLocation = e.getPoint();
                    SwingUtilities.convertPointToScreen(newLocation, fComponent);
                    Window w = SwingUtilities.windowForComponent(fComponent);
                    // Moves the window by the pointer delta since the previous drag event, e.g.
                    // previous (100,50) and now (110,48) shift the window 10 right and 2 up; the
                    // new point then becomes the reference.
                    w.setLocation((int) (w.getX() + newLocation.getX() - fMouseDownLocation.getX()),
                            (int) (w.getY() + newLocation.getY() - fMouseDownLocation.getY()));
                    fMouseDownLocation = newLocation;
                }
                updateHover(e.getPoint());
            }
            
            @Override
            public void mouseMoved(MouseEvent e) {
                updateHover(e.getPoint());
            }
        });
    }

    /**
     * Stops the hover and animation timers and drops all element references and snapshots.
     */
    public void dispose() {
        stopHoverTimer();
        if (fChangeTimer != null) {
            fChangeTimer.stop();
            fChangeTimer = null;
        }
        fElements.clear();
        fElementRects.clear();
        fSelectedElement = fHoveredElement = fPressedElement = null;
        fOriginalElementRects = null;
        fOriginalElements = null;
    }
    
    private void startHoverTimer() {
        // Starting is idempotent: an already running hover timer is kept.
        if (fHoverTimer == null) {
            fHoverTimer = new Timer(200, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    PointerInfo pi = MouseInfo.getPointerInfo();
                    // With no pointer information the point is null, which clears hover and
                    // therefore stops this timer.
                    Point p = pi == null ? null : pi.getLocation();
                    if (p != null) {
                        SwingUtilities.convertPointFromScreen(p, fComponent);
                    }
                    updateHover(p);
                }
            });
            fHoverTimer.start();
        }        
    }
    
    private void stopHoverTimer() {
        if (fHoverTimer != null) {
            fHoverTimer.stop();
            fHoverTimer = null;
        }        
    }
    
    /**
     * Repaints and starts or stops the hover timer only when the hovered element actually changes,
     * so motion within one button costs just a hit test.
     */
    private void updateHover(Point p) {
        Element hover = p == null ? null : getElementAtPoint(p);
        if (hover != fHoveredElement) {
            if (hover != null) {
                startHoverTimer();
            } else {
                stopHoverTimer();
            }
            fHoveredElement = hover;
            fComponent.revalidate();
            fComponent.repaint();
        }        
    }
    
    /**
     * Index -1 appends; any other index goes to List.add and must lie between 0 and the current
     * size. The first element added while nothing is selected becomes selected and is shown at
     * once through the selector.
     */
    public void addElement(int index, String key, String text, Icon icon, Component component) {
        Element el = new Element(key, text, icon, component);
        if (index == -1) {
            fElements.add(el);
        } else {
            fElements.add(index, el);
        }
        if (fSelectedElement == null) {
            fSelectedElement = el;
            fSelector.run(el.getComponent());
        }
        fComponent.revalidate();
        fComponent.repaint();
    }
    
    /**
     * Only the first element with a matching key is updated; an unknown key changes nothing.
     */
    public void replaceElement(String key, Component component) {
        for (Element el : fElements) {
            if (el.getKey().equals(key)) {
                el.setComponent(component);
                if (el == fSelectedElement) {
                    // If the selected component is being replaced, fire the selection event to make sure the new component gets shown.
                    fSelector.run(component);
                }
                fComponent.revalidate();
                fComponent.repaint();
                return;
            }
        }
    }
    
    public void removeElement(String key) {
        for (Iterator<Element> iter = fElements.iterator(); iter.hasNext();) {
            Element el = iter.next();
            if (el.getKey().equals(key)) {
                iter.remove();
                // Dropping the rectangle too keeps hit tests from returning the removed element
                // before the next paint.
                fElementRects.remove(el);
                if (el == fSelectedElement) {
                    // Losing the selected element moves selection to the first remaining one, or
                    // to none if the bar is now empty.
                    fSelectedElement = fElements.isEmpty() ? null : fElements.get(0);
                    if (fSelectedElement != null) {
                        fSelector.run(fSelectedElement.getComponent());
                    }
                }
                fComponent.revalidate();
                fComponent.repaint();
                return;
            }
        }
    }
    
    /**
     * The loop does not stop at a match, so with duplicate keys the selector fires once per match
     * and the last one stays selected.
     */
    public void select(String key) {
        for (Element el : fElements) {
            if (el.getKey().equals(key)) {
                fSelectedElement = el;
                fComponent.revalidate();
                fComponent.repaint();
                fSelector.run(fSelectedElement.getComponent());
            }
        }
    }
    
    public void change(List<Runnable> changes, final Runnable afterCompletion) {
        // Snapshots must be taken before the edits run so paint can tell moved elements from new
        // ones.
        fOriginalElements = new ArrayList<>(fElements);
        fOriginalElementRects = new HashMap<>(fElementRects);
        fChangeRatio = 0d;
        // The step grows 6% per tick (0.04, 0.0424, 0.0449, ...), so the ratio passes 1 after
        // about 16 ticks, roughly 240ms at 15ms per tick, easing in.
        fChangeIncrement = 0.04d;
        for (Runnable r : changes) {
            r.run();
        }

        if (fChangeTimer != null) {
            // A transition already running is stopped here and its completion callback never runs.
            fChangeTimer.stop();
        }
        fChangeTimer = new Timer(15, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fChangeRatio += fChangeIncrement;
                fChangeIncrement *= 1.06;
                if (fChangeRatio >= 1d) {
                    // Clearing the snapshots before the final repaint makes the last frame draw
                    // every element at its end position even when the ratio overshoots 1.
                    fOriginalElements = null;
                    fOriginalElementRects = null;
                    fChangeTimer.stop();
                    fChangeTimer = null;
                }
                fComponent.revalidate();
                fComponent.repaint();
                // True only on the final tick, so afterCompletion runs once, posted to the event
                // queue rather than inside the timer callback.
                if (fOriginalElements == null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            afterCompletion.run();
                        }
                    });
                }
            }
        });
        fChangeTimer.setRepeats(true);
        fChangeTimer.start();
    }
    
    public List<String> getElementKeys() {
        List<String> keys = new ArrayList<>();
        for (Element el : fElements) {
            keys.add(el.getKey());
        }
        return keys;
    }
    
    /**
     * Returns the center of the element's last laid-out rectangle, truncated to int, e.g. x 4,
     * width 60, y 2, height 68 gives (34, 36); null for an unknown key or before layout.
     */
    public Point getPointForElementKey(String key) {
        for (Map.Entry<Element, Rectangle2D> e : fElementRects.entrySet()) {
            if (e.getKey().getKey().equals(key)) {
                return new Point((int) (e.getValue().getX() + e.getValue().getWidth() / 2d), (int) (e.getValue().getY() + e.getValue().getHeight() / 2d));
            }
        }
        return null;
    }
    
    /**
     * Rectangles sit side by side with half-open edges, so at most one contains a point despite
     * HashMap order; during a transition they hold end positions, not the animated ones.
     */
    private Element getElementAtPoint(Point p) {
        for (Map.Entry<Element, Rectangle2D> e : fElementRects.entrySet()) {
            if (e.getValue().contains(p)) {
                return e.getKey();
            }
        }
        return null;
    }
    
    public JComponent getComponent() {
        return fComponent;
    }

    private class BarComponent extends MJPanel {
        
        @Override
        public Dimension getPreferredSize() {
            // getGraphics may return null before the panel is displayable; paint then measures
            // text with a scratch image context.
            if (fRightEdge == 0) {
                // We might get queried before we are ever drawn.
                Graphics g = getGraphics();
                paint(g, true);
                if (g != null) {
                    g.dispose();
                }
            }
            // Adds an 8px right margin; height is fixed per platform.
            return new Dimension(fRightEdge + 8, PlatformInfo.isMacintosh() ? 52 : 72);
        }
        
        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
        
        @Override
        public void paint(Graphics g) {
            paint(g, false);
        }
        
        public void paint(Graphics g, boolean measureOnly) {
            fFocusDetector.notifyValue(SwingUtilities.windowForComponent(fComponent).isFocused());
            final boolean focus = fFocusDetector.isFocused();
            Graphics2D g2 = (Graphics2D) g;
            if (g2 == null) {
                // Scratch 1x1 image context used only for font metrics; it is disposed at the end
                // of this method.
                g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            }
            Font f = PlatformInfo.isMacintosh() ? FontPrefs.getTextFont().deriveFont(10f) : FontUtils.getSystemUIFont().deriveFont(11f);
            g2.setFont(f);
            
            if (!measureOnly) {
                fPainter.paintBackground(g2, new Rectangle2D.Double(0, 0, getWidth(), getHeight()), focus);
            }

            // Buttons are laid left to right: width is text width plus extraSpace, which is 24 for
            // the first button and 6 more off macOS.
            int currentLeft = 4;
            Icon prevIcon = null;
            int previousButtonCenter = 0;
            Composite originalComposite = g2.getComposite();
            for (Element el : fElements) {
                Icon icon = el.getIcon();
                int textWidth = (int) f.getStringBounds(el.getText(), g2.getFontRenderContext()).getWidth();
                int extraSpace = 24;
                if (prevIcon != null) {
                    // Must be at least 24px, but shift left of previous icon to average the spacing.
                    extraSpace = Math.max(24, 64 - (currentLeft + icon.getIconWidth() / 2 - (previousButtonCenter + prevIcon.getIconWidth() / 2)));
                }
                // For example, after a first button 40 wide at x 4 with 32px icons, its icon sits
                // at 8 and the next left edge is 44, so extraSpace is max(24, 64-36) = 28, then 34
                // off macOS.
                if (!PlatformInfo.isMacintosh()) {
                    extraSpace += 6;
                }
                int buttonWidth = textWidth + extraSpace;
                // Despite its name this is the x where the icon is painted: the button's midpoint
                // minus half the icon width.
                int buttonCenter = currentLeft + buttonWidth / 2 - icon.getIconWidth() / 2;
                previousButtonCenter = buttonCenter;
                prevIcon = icon;
                Rectangle2D rect = new Rectangle2D.Double(currentLeft, 2, buttonWidth, getHeight() - 4);
                // Stored before any animation offset, so hit tests and the next snapshot use end
                // positions.
                fElementRects.put(el, rect);
                
                // Draws when not animating, when the element existed before the change, or for new
                // elements only in the second half; removed elements are no longer in fElements
                // and simply vanish.
                if (!measureOnly && (fOriginalElements == null || fOriginalElementRects.containsKey(el) || fChangeRatio > 0.5d)) {
                    if (fOriginalElements != null) {
                        if (!fOriginalElementRects.containsKey(el)) {
                            // New elements fade in over the second half, e.g. ratio 0.75 gives
                            // opacity (0.75-0.5)/0.5 = 0.5.
                            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1f, (float) ((fChangeRatio-0.5d)/0.5f))));
                        } else {
                            Rectangle2D origRect = fOriginalElementRects.get(el);
                            // Existing elements slide linearly from old to new x, e.g. old 100,
                            // new 60, ratio 0.25 gives 90.
                            rect = new Rectangle2D.Double(origRect.getX() + (rect.getX() - origRect.getX()) * fChangeRatio, rect.getY(), rect.getWidth(), rect.getHeight());
                            buttonCenter = (int) (rect.getX() + buttonWidth/2 - icon.getIconWidth()/2);
                            // The animated icon position then feeds the next button's spacing
                            // calculation.
                            previousButtonCenter = buttonCenter;
                        }
                    }
                    
                    fPainter.paintButton(g2, el.getText(), el.getIcon(), fDarkIcon, buttonCenter, rect, extraSpace, focus,
                            el == fSelectedElement, el == fHoveredElement, (el == fPressedElement && el == fHoveredElement));
                    // Restoring after each button keeps the fade confined to the new element.
                    g2.setComposite(originalComposite);
                }

                currentLeft += buttonWidth;
            }
            g2.setComposite(originalComposite);
            // Updated in measure-only passes too, since getPreferredSize reads it.
            fRightEdge = currentLeft;
            if (g == null) {
                g2.dispose();
            }
        }
    }

    /**
     * Damps window focus changes: a change reported within 500ms of the last accepted one is not
     * taken; instead a one-shot timer repaints when that span ends, so the next paint reports
     * again and the change is accepted if it persists.
     */
    private class FocusDetector {
        
        private boolean fValue = true;
        private Long fFirstQueryTime;
        private long fLastChangeTime = System.currentTimeMillis();
        private Timer fNoiseCancellationTimer;
        private final int fNoiseDelay = 500;
        
        public void notifyValue(boolean newValue) {
            if (newValue != fValue) {
                // This sometimes is a false change that will immediately reverse.
                if (System.currentTimeMillis() - fLastChangeTime > fNoiseDelay) {
                    setValue(newValue);
                } else {
                    waitForNoiseToEnd();
                }
            }
        }
        
        private void waitForNoiseToEnd() {
            if (fNoiseCancellationTimer == null) {
                // Delay is whatever remains of the 500ms span, e.g. a change accepted 200ms ago
                // gives 300ms, floored at 0; only one such timer exists at a time.
                fNoiseCancellationTimer = new Timer((int) Math.max(0, (fNoiseDelay - (System.currentTimeMillis() - fLastChangeTime))), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Repaint once the noise delay has passed so the settled focus state gets picked up.
                        fNoiseCancellationTimer = null;
                        fComponent.revalidate();
                        fComponent.repaint();
                    }
                });
                fNoiseCancellationTimer.setRepeats(false);
                fNoiseCancellationTimer.start();
            }            
        }
        
        private void setValue(boolean newValue) {
            fValue = newValue;
            fLastChangeTime = System.currentTimeMillis();
        }
        
        public boolean isFocused() {
            if (fFirstQueryTime == null) {
                fFirstQueryTime = System.currentTimeMillis();
            }
            // For 1.5 seconds after the first query the bar always reports focused, regardless of
            // the window's state, and only afterwards uses the damped value.
            return System.currentTimeMillis() - fFirstQueryTime < 1500 ? true : fValue;
        }
    }
}
