/*
 * Shows a balloon tooltip with a summary line and, when detailed HTML exists, a button that
 * expands an HTML details pane, opened when the mouse rests over a registered component. Each
 * install records one Listener per component in the static sListeners map. The Listener reacts to
 * AWT mouse events: on the first move inside the component it runs its retriever for a
 * DetailedToolTipData and passes it to show, which builds the balloon. The static sShowingTip lets
 * only one tip stay open, because showing a new tip cleans up the previous one. The details button
 * rebuilds the content with the opposite expanded state and swaps it into the same balloon.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.common.icons.MiscellaneousIcon;
import com.mathworks.mwswing.ComponentUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DetailedToolTipProvider;
import com.mathworks.project.impl.model.Param;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.widgets.HyperlinkTextLabel;
import com.mathworks.widgets.LightButton;
import com.mathworks.widgets.LightScrollPane;
import com.mathworks.widgets.tooltip.BalloonToolTip;
import com.mathworks.widgets.tooltip.ToolTipAndComponentAWTListener;
import com.mathworks.widgets.tooltip.TooltipUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public final class DetailedToolTip
{
    /**
     * Null until show() finds a non-null summary; cleanup, getDialog and containsScreenPoint all
     * check for null before using it.
     */
    private BalloonToolTip fBalloon;
    /**
     * Assigned each time expanded content is built and null until then; mouseWheeledInsideTip
     * relies on catching the failure when it is null.
     */
    private HyperlinkTextLabel fDetailsContainer;

    /**
     * Shared by all instances so that show() can close whichever tip was opened last, even one
     * opened through a different Listener.
     */
    private static DetailedToolTip sShowingTip;
    private final Rectangle fTargetBounds;
    private final DetailedToolTipData fData;
    private final Point fPoint;
    /**
     * Copied from the caller's list, so later changes to that list do not move this balloon.
     */
    private final List<BalloonToolTip.ArrowDirection> fPossiblePositions;


    /**
     * Margin in pixels added on every side in containsScreenPoint, so the mouse can stray slightly
     * past the balloon without leaving it; a 100x50 balloon at (10,20) is tested as 124x74 at
     * (-2,8).
     */
    private static final int WINDOW_MOUSE_MOVE_BUFFER = 12;

    /**
     * Param tooltips offer only one placement, with the arrow pointing SOUTH.
     */
    private static final List<BalloonToolTip.ArrowDirection> sParamDirections;
    
    
    static
    {
        sParamDirections = new ArrayList<BalloonToolTip.ArrowDirection>();
        sParamDirections.add(BalloonToolTip.ArrowDirection.SOUTH);
    }

    /**
     * Installs a lazy detailed tooltip on the given component for the given Param
     * in the given Configuration. Does nothing if the param is null. If there is no
     * description in HTML then a regular tooltip is set with the non-HTML description.
     */
    public static void install(Component component, Configuration configuration, Param param)
    {
        if (param != null)
        {
            // A provider class named by the target takes precedence over the param's own HTML; the
            // provider is loaded and asked for content only when the tip first shows, through
            // ToolTipRetriever.
            if (configuration.getTarget().getDetailedToolTipProviderClassName() != null)
            {
                install(component, new ToolTipRetriever(configuration, param), sParamDirections);
            }
            else
            {
                String detailedDescriptionHtml = param.getDetailedDescriptionHtml();
                if (detailedDescriptionHtml != null)
                {
                    install(component,
                            new DetailedToolTipData(param.getDescription(), detailedDescriptionHtml), sParamDirections);
                }
                else
                {
                    // Without HTML the plain description becomes an ordinary Swing tooltip, and
                    // only on a JComponent; in every other case nothing is installed.
                    if (param.getDescription() != null)
                    {
                        if (component instanceof JComponent)
                        {
                            ((JComponent) component).setToolTipText(param.getDescription());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Wraps fixed data in a retriever that returns the same object on every show. A second install
     * on a component that is already registered is ignored, so uninstall must come first to
     * replace the content.
     */
    public static void install(Component component, final DetailedToolTipData data, List<BalloonToolTip.ArrowDirection> possibleDirections)
    {
        if (!sListeners.containsKey(component))
        {
            ReturnRunnable<DetailedToolTipData> retriever = new ReturnRunnable<DetailedToolTipData>()
            {
                public DetailedToolTipData run()
                {
                    return data;
                }
            };
            sListeners.put(component, new Listener(component, retriever, possibleDirections));
        }
    }

    /**
     * Same duplicate rule as above: an existing registration for the component wins and the new
     * retriever is dropped.
     */
    public static void install(Component component, ReturnRunnable<DetailedToolTipData> retriever, List<BalloonToolTip.ArrowDirection> possibleDirections)
    {
        if (!sListeners.containsKey(component))
        {
            sListeners.put(component, new Listener(component, retriever, possibleDirections));
        }
    }

    /**
     * Removes the map entry first, so a later install on the same component registers again; a
     * component that was never registered is ignored.
     */
    public static void uninstall(Component component)
    {
        ToolTipAndComponentAWTListener listener = sListeners.remove(component);
        if (listener != null)
        {
            listener.uninstall();
        }
    }

    /**
     * The caller owns the returned tip and must call cleanup on it; if the summary is null no
     * balloon is made and getDialog returns null.
     */
    public static DetailedToolTip show(DetailedToolTipData data, Rectangle targetBounds, List<BalloonToolTip.ArrowDirection> possibleDirections, Point point)
    {
    	DetailedToolTip tip = new DetailedToolTip(data, targetBounds, possibleDirections, point);
        tip.show();
        return tip;
    }

    private DetailedToolTip(DetailedToolTipData data, Rectangle targetBounds, List<BalloonToolTip.ArrowDirection> possibleDirections, Point point)
    {
        fData = data;
        fTargetBounds = targetBounds;
        fPossiblePositions = new ArrayList<BalloonToolTip.ArrowDirection>(possibleDirections);
        fPoint = point;
    }
    
    public void cleanup()
    {
        if (fBalloon != null)
        {
            fBalloon.cleanup();
        }
    }

    private void show()
    {
        // The previous tip is cleaned up before this one becomes the shown tip, so two balloons
        // never stay open together.
        if (sShowingTip != null && sShowingTip != this)
        {
            sShowingTip.cleanup();
        }

        sShowingTip = this;

        // A null summary leaves the tip without a balloon, although it is still recorded as the
        // shown tip.
        if (fData.getSummaryText() != null)
        {
            JComponent content = createContent(false);
            // The balloon opens with collapsed content, and its initial size comes from that
            // content's preferred size.
            fBalloon = new BalloonToolTip((Frame)null,
                                          content,
                                          fPossiblePositions,
                                          content.getPreferredSize(),
                                          fTargetBounds,
                                          fPoint);

            fBalloon.getDialog().setName("settings.tooltip");
            fBalloon.show();
        }
    }

    /**
     * Builds a new component tree on each call. The flag fixes the separator line, the arrow icon,
     * the wrapper size and whether the HTML pane exists. The button calls this again with the flag
     * negated, so each click alternates between the two layouts.
     */
    private JComponent createContent(final boolean detailsExpanded)
    {
        MJPanel outerPanel = new MJPanel(new BorderLayout(3, 3))
        {
            @Override
            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);

                // Separator line under the summary when the details are shown
                if(detailsExpanded)
                {
                    g.setColor(Color.LIGHT_GRAY);
                    g.fillRect(0, getHeight() - 1, getWidth(), 1);
                }
            }
        };
        outerPanel.setBackground(TooltipUtils.getTooltipBackground());
        outerPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 4));

        final MJLabel summaryLabel = new MJLabel(fData.getSummaryText());
        // On Mac the summary font is made two points smaller than the label default.
        if(PlatformInfo.isMacintosh())
        {
            Font f = summaryLabel.getFont();
            summaryLabel.setFont(f.deriveFont(f.getSize() - 2.0f));
        }

        final LightButton detailsButton = new LightButton(BuiltInResources.getString("button.tooltip.details"));
        detailsButton.setIcon(detailsExpanded ? MiscellaneousIcon.OPEN_ARROW.getIcon() : MiscellaneousIcon.CLOSE_ARROW.getIcon());
        detailsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Replaces the whole balloon content with a fresh tree in the opposite state
                // instead of toggling visibility in place.
                fBalloon.setNewContent(createContent(!detailsExpanded), true);
            }
        });

        outerPanel.add(summaryLabel, BorderLayout.CENTER);

        // Without detailed HTML the tip is the summary alone, with no details button and no fixed
        // size.
        if (fData.getDetailedHtml() == null)
        {
            return outerPanel;
        }

        outerPanel.add(detailsButton, BorderLayout.WEST);

        MJPanel wrapper = new MJPanel(new BorderLayout())
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension result = super.getPreferredSize();

                if(detailsExpanded)
                {
                    result.height = 200;
                    // Expanded width is the larger of 350 and summary plus button plus 16; a
                    // 300-pixel summary and a 60-pixel button give 376, and height is always 200.
                    result.width = (int)Math.max(350, summaryLabel.getPreferredSize().getWidth() + detailsButton.getPreferredSize().getWidth() + 16.0);
                }

                return result;
            }
        };
        wrapper.setOpaque(true);
        wrapper.setBackground(TooltipUtils.getTooltipBackground());
        wrapper.add(outerPanel, BorderLayout.NORTH);

        if(detailsExpanded)
        {
            // Scrolling goes through a LightScrollPane, whose component is the one
            // mouseWheeledInsideTip forwards wheel events to.
            fDetailsContainer = new HyperlinkTextLabel(fData.getDetailedHtml())
            {
                @Override
                protected JScrollPane makeScrollPane(JComponent component)
                {
                    return new LightScrollPane(component);
                }
            };
            // Scrolls to the top so a newly expanded pane starts at the beginning of the HTML.
            fDetailsContainer.scrollToTop();
            fDetailsContainer.setFont(TooltipUtils.getTooltipHtmlFont());
            fDetailsContainer.setFontColor(TooltipUtils.getTooltipFontColor());
            wrapper.add(fDetailsContainer.getComponent(), BorderLayout.CENTER);
        }

        return wrapper;
    }

    public JDialog getDialog()
    {
        return fBalloon == null ? null : fBalloon.getDialog();
    }
    
    public HyperlinkTextLabel getDetailsContainer()
    {
    	return fDetailsContainer;
    }

    /**
     * Tests a screen point against the balloon bounds grown by WINDOW_MOUSE_MOVE_BUFFER; with no
     * balloon the answer is false.
     */
    public boolean containsScreenPoint(Point point)
    {
        if (fBalloon != null)
        {
            Rectangle r = fBalloon.getBounds();
            r.x -= WINDOW_MOUSE_MOVE_BUFFER;
            r.y -= WINDOW_MOUSE_MOVE_BUFFER;
            r.height += 2 * WINDOW_MOUSE_MOVE_BUFFER;
            r.width += 2 * WINDOW_MOUSE_MOVE_BUFFER;

            return r.contains(point);
        }

        return false;
    }

    /**
     * Keys are held strongly until uninstall is called for that component.
     */
    private static final Map<Component, Listener> sListeners = new HashMap<Component, Listener>();

    /**
     * Loads the provider class named by the configuration's target, by reflection, on the first
     * run and reuses that instance afterwards. The class name is read at run time, not at install
     * time. Loading or instantiation failures are rethrown as IllegalStateException.
     */
    private static class ToolTipRetriever implements ReturnRunnable<DetailedToolTipData>
    {
        private final Configuration fConfiguration;
        private final Param fParam;
        private DetailedToolTipProvider fProvider;

        ToolTipRetriever(Configuration configuration, Param param)
        {
            fConfiguration = configuration;
            fParam = param;
        }

        public DetailedToolTipData run()
        {
            if (fProvider == null)
            {
                try
                {
                    fProvider = (DetailedToolTipProvider)Class.forName(fConfiguration.getTarget().getDetailedToolTipProviderClassName()).newInstance();
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
                catch (InstantiationException e)
                {
                    throw new IllegalStateException(e);
                }
            }

            // The summary comes from the param's plain description and the details from the
            // provider, so a provider returning null yields a tip without a details button.
            return new DetailedToolTipData(fParam.getDescription(), fProvider.getContent(fConfiguration, fParam));
        }
    }

    /**
     * Connects mouse tracking to a single DetailedToolTip: the tip is created on the first move
     * inside the component and dropped on hide, and fToolTip being non-null means it is showing.
     */
    private static class Listener extends ToolTipAndComponentAWTListener
    {
        private final Component fTargetComponent;
        private final ReturnRunnable<DetailedToolTipData> fRetriever;
        private final List<BalloonToolTip.ArrowDirection> fPossibleDirections;
        private DetailedToolTip fToolTip;


        Listener(final Component targetComponent, ReturnRunnable<DetailedToolTipData> retriever, final List<BalloonToolTip.ArrowDirection> possibleDirections)
        {
            // Waits for the same initial delay as Swing's shared tooltip manager.
            super(targetComponent, ToolTipManager.sharedInstance().getInitialDelay());

            setPersistentInsideSource(true);

            fTargetComponent = targetComponent;
            fRetriever = retriever;
            fPossibleDirections = new ArrayList<BalloonToolTip.ArrowDirection>(possibleDirections);
        }

        protected void hideTip()
        {
            if (fToolTip != null)
            {
                fToolTip.cleanup();
                fToolTip = null;
            }
        }

        /**
         * The first move shows a tip anchored at the mouse position converted to screen
         * coordinates. Later moves while it is showing stop the hide timer, so the tip stays open.
         */
        protected void movedInsideSource(MouseEvent event)
        {
            if (fToolTip == null)
            {
                Point eventPoint = event.getPoint();
                SwingUtilities.convertPointToScreen(eventPoint, event.getComponent());
                // The retriever runs on each new show, so provider content is fetched again every
                // time, while the provider instance stays the same.
                fToolTip = DetailedToolTip.show(fRetriever.run(), getTargetRect(), fPossibleDirections, eventPoint);
            }
            else
            {
                stopHideTimer();
            }
        }

        private Rectangle getTargetRect()
        {
            // getBounds is relative to the parent, so the location is converted through the parent
            // to get screen coordinates.
            Rectangle r = fTargetComponent.getBounds();
            Point location = r.getLocation();
            SwingUtilities.convertPointToScreen(location, fTargetComponent.getParent());
            return new Rectangle(location, r.getSize());
        }

        protected boolean isTipShowing()
        {
            return fToolTip != null;
        }

        protected boolean shouldStartHideTimer()
        {
            return fToolTip != null;
        }

        protected boolean doesTipContainScreenCoordinates(Point screenCoordinates)
        {
            return fToolTip != null && fToolTip.containsScreenPoint(screenCoordinates);
        }

        protected void mouseClickedInsideTip(MouseEvent event)
        {
        }

        /**
         * Passes wheel events over the tip to the details pane's own listeners so the HTML
         * scrolls. When the tip has no details pane the resulting exception is swallowed and the
         * event has no effect.
         */
        protected void mouseWheeledInsideTip(MouseWheelEvent e)
        {
            try
            {
	            Component c = fToolTip.getDetailsContainer().getComponent();
	            MouseWheelListener[] mouseWheelListeners = c.getMouseWheelListeners();
	            for(MouseWheelListener mwl : mouseWheelListeners)
	            {
	            	mwl.mouseWheelMoved(e);
	            }
            }
            catch(Exception ex)
            {
            }
        }

        /**
         * Mouse events that fall within the target component and come from it, its
         * children or its ancestors are re-dispatched as if they came from the target component.
         */
        @Override
        public void eventDispatched(AWTEvent event)
        {
            // The cast assumes this listener only receives mouse events.
            MouseEvent mouseEvent = (MouseEvent)event;
            Point eventPoint = mouseEvent.getPoint();

            if (mouseEvent.getSource() instanceof Component)
            {
                // Maps the point from the source component's coordinates through the screen into
                // the target's coordinates.
                SwingUtilities.convertPointToScreen(eventPoint, (Component) event.getSource());
                SwingUtilities.convertPointFromScreen(eventPoint, fTargetComponent);
                // Rewriting applies only when the point lies inside the target and the source is
                // the target, a child of it or an ancestor of it; events from unrelated components
                // pass through unchanged below.
                if (fTargetComponent.contains(eventPoint) &&
                    (ComponentUtils.isChild(fTargetComponent, (Component) mouseEvent.getSource()) ||
                     ComponentUtils.isChild((Component) mouseEvent.getSource(), fTargetComponent)))
                {

                    // Wheel events are rebuilt as MouseWheelEvent so that scroll type, amount and
                    // rotation survive the change of source.
                    if (mouseEvent instanceof MouseWheelEvent)
                    {
                        super.eventDispatched(new MouseWheelEvent(fTargetComponent,
                                                                  mouseEvent.getID(),
                                                                  mouseEvent.getWhen(),
                                                                  mouseEvent.getModifiers(),
                                                                  (int)eventPoint.getX(),
                                                                  (int)eventPoint.getY(),
                                                                  mouseEvent.getXOnScreen(),
                                                                  mouseEvent.getYOnScreen(),
                                                                  mouseEvent.getClickCount(),
                                                                  mouseEvent.isPopupTrigger(),
                                                                  ((MouseWheelEvent)mouseEvent).getScrollType(),
                                                                  ((MouseWheelEvent)mouseEvent).getScrollAmount(),
                                                                  ((MouseWheelEvent)mouseEvent).getWheelRotation()));
                    } else
                    {
                        super.eventDispatched(new MouseEvent(fTargetComponent, mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(),
                                                             (int)eventPoint.getX(),
                                                             (int)eventPoint.getY(),
                                                             mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton()));
                    }
                    // Returns so the original event is not dispatched a second time.
                    return;
                }
            }
            super.eventDispatched(mouseEvent);
        }
    }
}
