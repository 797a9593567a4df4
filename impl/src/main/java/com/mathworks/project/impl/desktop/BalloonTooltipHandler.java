package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlwidgets.importtool.Fader;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.ResourceUtils;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.widgets.tooltip.BalloonToolTip;
import com.sun.awt.AWTUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * BalloonTooltipHandler presents the user with a modeless error message
 * with an arrow pointing to the source of the error.
 */
public class BalloonTooltipHandler
{
    /**
     * Static methods only; never instantiated.
     */
    private BalloonTooltipHandler()
    {
    }

    /**
     * Set up and display a warning balloon tool tip bubble, which pops up
     * and goes away on its own after a few seconds.
     * @param message The warning message to be displayed.
     * @param source The component pointed to by the balloon arrow.
     */

    public static void createBalloonTooltipWarning(String message, final Component source)
    {
        createBalloonTooltip(message, source, true);
    }

    /**
     * Set up and display a balloon tool tip bubble which points back to the
     * calling control. The message will fade away on its own after a few seconds
     * @param message the text of the tooltip.
     * @param source the control whose bounding box is to be spanned by the tip of the arrow.
     */
    public static void createBalloonTooltip(String message, final Component source)
    {
        createBalloonTooltip(message, source, false);
    }

      // Don't call directly - only from the above

    private static void createBalloonTooltip(String message, Component source, boolean warning)
    {
        // Screen coordinates are captured once, and the source must be showing or
        // getLocationOnScreen throws. The balloon does not follow later moves, so the window
        // listeners below hide it instead.
        final Point locationOnScreen = source.getLocationOnScreen();
        final Dimension size = new Dimension(source.getSize());
        final Rectangle boundsOfThingPointedAt = new Rectangle(locationOnScreen, size);

        List<BalloonToolTip.ArrowDirection> arrowDirections = new ArrayList<BalloonToolTip.ArrowDirection>();
        // Only a south-pointing arrow is offered.
        arrowDirections.add(BalloonToolTip.ArrowDirection.SOUTH);

        // Set up the content of the panel

        String textWidth = "140";
        // 2dlu padding around a text column bounded by textWidth; the message goes in row 3.
        FormLayout balloonLayout = new FormLayout("2dlu, [pref, " + textWidth +"dlu], 2dlu", "2dlu, pref, pref, 2dlu");

        MJPanel balloonPanel = new MJPanel(balloonLayout);
        CellConstraints cc = new CellConstraints();

        balloonPanel.setOpaque(false);

        Font mainFont = balloonPanel.getFont();
        // Text is 20% larger, for example a 10 pt font becomes 12 pt.
        Font newFont = mainFont.deriveFont(Font.PLAIN, mainFont.getSize() * 1.20F);
        balloonPanel.setFont(newFont);

        // Use a staging panel with the text column width in order to calculate
        // the place to break the text into multiple lines

        MJPanel stagingPanel =
                new MJPanel(new FormLayout(textWidth + "dlu", "pref"));
        // Pixel width of textWidth dialog units, used as the width at which the message wraps.
        final double workingWidth = stagingPanel.getPreferredSize().getWidth();

        // An empty message adds no label, leaving a balloon of padding only.
        if (!message.isEmpty())
        {
            MJLabel messageText = new MJLabel();
            messageText.setFont(balloonPanel.getFont());
            double params = workingWidth;
            if (warning)
            {
                ImageIcon icon = ResourceUtils.WARNING_ICON;
                messageText.setIcon(icon);
                // The icon shares the line with the text, so its width comes off the wrap width.
                params -= icon.getIconWidth();
            }
                // The replaceAll turns the strings returned from addWordWrappingWithNewLines
                // into something the HTML format for the label can interpret. Otherwise
                // all the newline characters vanish.
            String cookedText = StringUtils.addWordWrappingWithNewLines(message, balloonPanel, (int) params, false).replaceAll("\n", "<br>");
            messageText.setText("<html>" + cookedText+ "</html>");
            balloonPanel.add(messageText, cc.xy(2, 3));
        }
        final Dimension preferredSize = balloonPanel.getPreferredSize();
        // Pinned so the size handed to BalloonToolTip matches the panel.
        balloonPanel.setPreferredSize(preferredSize);

        // show the tool tip

        final BalloonToolTip balloonToolTip = new BalloonToolTip(new Frame(), balloonPanel, arrowDirections, preferredSize, boundsOfThingPointedAt, null, getTranslucencyAvailable());
        final JDialog dialog = balloonToolTip.getDialog();
        dialog.setName("balloon.popup.message");

        final Window windowComponent = SwingUtilities.getWindowAncestor(source);
        final ComponentAdapter windowMovedComponentAdapter = new ComponentAdapter()
        {
            public void componentMoved(final ComponentEvent e)
            {
                balloonToolTip.hide();
            }
        };
        final WindowAdapter windowClosedComponentAdapter = new WindowAdapter()
        {
            public void windowClosed(final WindowEvent e)
            {
                balloonToolTip.hide();
            }
        };
        // Hide the balloon when its window moves or closes; setupAndRunCleanup removes these
        // listeners once the balloon is gone.
        windowComponent.addComponentListener(windowMovedComponentAdapter);
        windowComponent.addWindowListener(windowClosedComponentAdapter);

        // On the off chance that there is an opaque frame on top of this, let the user
        // get rid of the tip by mouse clicking anywhere in that frame:
        balloonPanel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(final MouseEvent e)
                {
                    e.consume();
                    balloonToolTip.hide();
                }
            }
        );

        if (getTranslucencyAvailable())
        {
            // Keep the popup visible while the mouse is over it and let it
            // fade away over a few seconds otherwise.

            final Fader fader = new Fader(dialog);

            balloonPanel.addMouseListener(new MouseAdapter()
                                              {
                                                  public void mouseEntered(final MouseEvent e)
                                                  {
                                                      fader.reset();
                                                  }

                                                  public void mouseExited(final MouseEvent e)
                                                  {
                                                      fader.fade();
                                                  }
                                              }
            );

            MJUtilities.runOnEventDispatchThread(new Runnable()
                                                 {
                                                     public void run()
                                                     {
                                                         balloonToolTip.show();
                                                         // Fading starts right after showing; hovering resets
                                                         // it.
                                                         fader.fade();
                                                         // Ensure the balloon tooltip is shown, and start the thread to
                                                         // tidy up after when it is closed
                                                         setupAndRunCleanup(balloonToolTip,windowComponent, windowMovedComponentAdapter, windowClosedComponentAdapter);
                                                     }
                                                 }
            );
        }
        else
        {
            MJUtilities.runOnEventDispatchThread(new Runnable()
                                                 {
                                                     public void run()
                                                     {
                                                         balloonToolTip.show();
                                                         setupAndRunCleanup(balloonToolTip, windowComponent, windowMovedComponentAdapter, windowClosedComponentAdapter);
                                                     }
                                                 }
            );
        }
    }

    /**
     * Polls once a second on a separate thread until the balloon is no longer showing, then
     * releases it and detaches the window listeners on the event dispatch thread. Cleanup can lag
     * the hide by up to a second.
     */
    private static void setupAndRunCleanup(final BalloonToolTip balloonToolTip, final Window windowComponent, final ComponentAdapter windowMovedComponentAdapter, final WindowAdapter windowClosedComponentAdapter)
    {
        new Thread(new Runnable() {
            public void run()
            {
                while (balloonToolTip.isShowing())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (final InterruptedException e)
                    {
                        // An interrupt only prints; polling goes on until the balloon is hidden.
                        System.out.println("thread interrupted");
                        e.printStackTrace();
                    }
                }
                MJUtilities.runOnEventDispatchThread(new Runnable()
                {
                    public void run()
                    {

                        balloonToolTip.cleanup();
                        windowComponent.removeComponentListener(windowMovedComponentAdapter);
                        windowComponent.removeWindowListener(windowClosedComponentAdapter);
                    }
                }
                );

            }
        }).start();
    }
    /*
*  Returns true if translucency is available
*/
    private static boolean getTranslucencyAvailable()
    {
        // Checks only the default screen's configuration.
        return AWTUtilities.isTranslucencyCapable(GraphicsEnvironment
                .getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
    }
}
