/*
 * Lets the user pick an image file for a parameter and previews it, scaled, inside a bordered
 * panel. A pick arrives through the select link's file chooser, a drop of a single file, or
 * setData. Each goes through select, which reads the image, swaps in a new preview label and
 * records the file; setData and removal then notify the change listeners. A centered prompt panel
 * painted above the preview shows the select link while nothing is picked and the remove link once
 * an image is shown. The panel has no layout manager, so its doLayout override places both
 * children by hand.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mlwidgets.explorer.model.MatlabPathModel;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.datatransfer.MJDataFlavor;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.filesetui.FileSetLinkUtils;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.FileSetRule;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ScreenshotPicker extends AbstractParamWidget<File>
{
    /**
     * The bordered panel returned by getComponent; it holds the preview, when there is one,
     * beneath the prompt.
     */
    private final MJPanel fComponent;
    private final MJPanel fPrompt;
    private final Component fSelectLink;
    private final Component fRemoveLink;
    /**
     * Replaced by a new label on every successful select; null until the first image is read.
     */
    private MJLabel fPreview;
    /**
     * The picked file, or null when nothing is picked or only the default screenshot is shown.
     */
    private File fSelectedFile;
    /**
     * A set, so a listener added twice is notified once, and in no fixed order.
     */
    private Set<ChangeListener> fChangeListeners = new HashSet<ChangeListener>();
    private final File fDefaultScreenshot;
    /**
     * Negative by default, which lets each image keep its own height-to-width ratio.
     */
    private double fFixedAspectRatio = -1;

    public ScreenshotPicker(final Param param, final Project project)
    {
        this(param, project, BuiltInResources.getString("details.selectscreenshot"), BuiltInResources.getString("details.screenshot"));
    }

    /**
     * The caption is the text of the select link and the instructions are the tool tip.
     */
    public ScreenshotPicker(final Param param, final Project project, final String caption, final String instructions)
    {
        this(param, project, caption, instructions, null);
    }

    /**
     * A default screenshot, if given, is shown while no image is selected; getData returns null
     * then, as in ImagePickerWithDefault.
     */
    public ScreenshotPicker(final Param param, final Project project, final String caption, final String instructions, final File defaultScreenshot)
    {
        super();
        fDefaultScreenshot = defaultScreenshot;
        fComponent = new MJPanel()
        {
            @Override
            public void doLayout()
            {
                super.doLayout();
                if (fPreview != null)
                {
                    // The preview always covers the whole panel and scales its image itself when
                    // painting.
                    fPreview.setLocation(0, 0);
                    fPreview.setSize(getWidth(), getHeight());
                }
                // Centers the prompt at its preferred size and clips it to the panel. Example: a
                // 300 by 200 panel with a 120 by 30 prompt places the prompt at (90, 85).
                fPrompt.setLocation((int) ((getWidth() / 2) - (fPrompt.getPreferredSize().getWidth() / 2)),
                                    (int) ((getHeight() / 2) - (fPrompt.getPreferredSize().getHeight() / 2)));
                fPrompt.setSize((int) Math.min(fPrompt.getPreferredSize().getWidth(), getWidth()),
                                (int) Math.min(fPrompt.getPreferredSize().getHeight(), getHeight()));
            }
        };
        // Without a layout manager, children keep only the bounds set in doLayout and select.
        fComponent.setLayout(null);
        fComponent.setToolTipText(instructions);
        fComponent.setBorder(new LineBorder(new Color(0xDDDDDD)));
        fComponent.setOpaque(false);
        fSelectLink = FileSetLinkUtils.createLink(caption,
                                                  "selectfile",
                                                  new Runnable()
                                                  {
                                                      public void run()
                                                      {
                                                          // The same five extensions that select accepts.
                                                          final FileSetFilter filter = new FileSetFilter(BuiltInResources.getString("details.imagefiles"));
                                                          filter.addRule(new FileSetRule("*.jpg", false));
                                                          filter.addRule(new FileSetRule("*.jpeg", false));
                                                          filter.addRule(new FileSetRule("*.bmp", false));
                                                          filter.addRule(new FileSetRule("*.png", false));
                                                          filter.addRule(new FileSetRule("*.gif", false));
                                                          // The chooser opens in the folder of the picked
                                                          // file, or in MatlabPathModel's current folder when
                                                          // nothing is picked.
                                                          File startLocation = MatlabPathModel.getInstance().getCurrentFolder().toFile();
                                                          if (fSelectedFile != null)
                                                          {
                                                              startLocation = fSelectedFile.getParentFile();
                                                          }
                                                          final FileChooser chooser = FileChooser.create(fComponent,
                                                                                                         BuiltInResources.getString("details.chooser"),
                                                                                                         startLocation,
                                                                                                         false,
                                                                                                         Arrays.asList(filter));
                                                          chooser.setMultiSelectionEnabled(false);
                                                          chooser.setAcceptAllFileFilterUsed(false);
                                                          final File[] files = chooser.showOpenDialog();
                                                          // Only a single chosen file is passed on; a
                                                          // cancelled chooser changes nothing.
                                                          if (files != null && files.length == 1)
                                                          {
                                                              setData(files[0]);
                                                          }
                                                      }
                                                  }).getComponent();
        fRemoveLink = FileSetLinkUtils.createLink(BuiltInResources.getString("details.removescreenshot"),
                                                  "removefile",
                                                  new Runnable()
                                                  {
                                                      public void run()
                                                      {
                                                          removeScreenshot();
                                                      }
                                                  }).getComponent();
        // Hidden until an image is shown.
        fRemoveLink.setVisible(false);
        fPrompt = new MJPanel(new FlowLayout())
        {
            @Override
            public void paintComponent(final Graphics graphics)
            {
                final Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(0, 0, 0, 0));
                g.fillRect(0, 0, getWidth(), getHeight());
                // A translucent white rounded box is painted behind whichever link is visible so
                // it stays readable over the preview. The box starts 4 pixels left of and above
                // the link and has 14-pixel corner arcs.
                g.setColor(new Color(255, 255, 255, 160));
                if (fSelectLink.isVisible())
                {
                    g.fill(new RoundRectangle2D.Double(fSelectLink.getX() - 4,
                                                       fSelectLink.getY() - 4,
                                                       fSelectLink.getWidth() + 4,
                                                       fSelectLink.getHeight() + 8,
                                                       14, 14));
                }
                else
                {
                    g.fill(new RoundRectangle2D.Double(fRemoveLink.getX() - 4,
                                                       fRemoveLink.getY() - 4,
                                                       fRemoveLink.getWidth() + 4,
                                                       fRemoveLink.getHeight() + 8,
                                                       14, 14));
                }
                g.dispose();
            }
        };
        fPrompt.add(fSelectLink);
        fPrompt.add(fRemoveLink);

        fPrompt.setOpaque(false);
        fComponent.add(fPrompt);
        new DropTarget(fComponent, new DropTargetAdapter()
        {
            @Override
            public void drop(final DropTargetDropEvent event)
            {
                // The drop must be accepted before its data is read; success is reported
                // separately through dropComplete.
                event.acceptDrop(event.getDropAction());
                boolean success = false;
                final Transferable dropData = event.getTransferable();
                if (dropData != null)
                {
                    try
                    {
                        if (MJDataFlavor.isDecodableFileFlavor(dropData))
                        {
                            final File[] files = MJDataFlavor.decodeJavaFileListFlavor(dropData);
                            // Only a drop of exactly one file is taken; several files or a
                            // decoding error report failure.
                            if (files.length == 1)
                            {
                                setData(files[0]);
                                success = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // can't grab the files
                    }
                }
                event.dropComplete(success);
            }
        });
        DetailedToolTip.install(fComponent, project.getConfiguration(), param);
        // Starts by showing the default image, if there is one.
        showDefaultScreenshot();
    }

    /**
     * The ratio is height divided by width, as in ImagePicker. A value of zero or below lets the
     * image keep its own ratio.
     */
    public void setFixedAspectRatio(double ratio)
    {
        fFixedAspectRatio = ratio;
        // Repaints so the current preview redraws with the new ratio at once.
        fComponent.repaint();
    }

    /**
     * Previews the default screenshot, if any, without selecting it.
     */
    private void showDefaultScreenshot()
    {
        if (fDefaultScreenshot != null)
        {
            select(fDefaultScreenshot);
            // select recorded the default as the picked file, so it is cleared here and the select
            // link is restored over the preview.
            fSelectedFile = null;
            fRemoveLink.setVisible(false);
            fSelectLink.setVisible(true);
        }
    }

    public Component getComponent()
    {
        return fComponent;
    }

    /**
     * Shows file as the preview if it exists, has one of the image extensions or no extension at
     * all, and ImageIO can decode it. Otherwise, including on a read error, the current preview
     * and fSelectedFile stay as they were.
     */
    private void select(final File file)
    {
        try
        {
            final FileSetFilter filter = new FileSetFilter(BuiltInResources.getString("details.imagefiles"));
            filter.addRule(new FileSetRule("*.jpg", false));
            filter.addRule(new FileSetRule("*.jpeg", false));
            filter.addRule(new FileSetRule("*.bmp", false));
            filter.addRule(new FileSetRule("*.png", false));
            filter.addRule(new FileSetRule("*.gif", false));
            // A name with no dot passes this check, leaving ImageIO to decide whether the file is
            // an image.
            if (file != null && file.exists() && (filter.accept(file) || file.getName().indexOf('.') == -1))
            {
                final BufferedImage image = ImageIO.read(file);
                // ImageIO.read returns null when no installed reader understands the file.
                if (image != null)
                {
                    fPreview = new MJLabel()
                    {
                        @Override
                        public void paintComponent(final Graphics graphics)
                        {
                            final Graphics2D g = (Graphics2D) graphics.create();
                            int width = fComponent.getWidth();
                            // Scales the image to the panel width, then to the panel height if it
                            // is too tall, and centers the result. Example: a 300 by 200 panel and
                            // an 800 by 600 image give aspect 0.75 and height 225. The height is
                            // cut to 200 and the width to 266, and the image is drawn at (17, 0).
                            final double aspect = fFixedAspectRatio > 0 ? fFixedAspectRatio : image.getHeight(null) / (double) image.getWidth(null);
                            int height = (int) (aspect * width);
                            if (height > fComponent.getHeight())
                            {
                                height = fComponent.getHeight();
                                width = (int) (height / aspect);
                            }
                            g.drawImage(image, (fComponent.getWidth() - width) / 2, (fComponent.getHeight() - height) / 2, width, height, null);
                            // The label's own painting runs after the image, so it draws on top of
                            // it.
                            super.paintComponent(g);
                            g.dispose();
                        }
                    };
                    fRemoveLink.setVisible(true);
                    fSelectLink.setVisible(false);
                    // Clears the old preview before adding the new one, then adds the prompt
                    // again.
                    fComponent.removeAll();
                    fPreview.setSize(fComponent.getSize());
                    fComponent.add(fPreview);
                    fComponent.add(fPrompt);
                    // Z order 0 is painted last, so the prompt sits above the preview.
                    fComponent.setComponentZOrder(fPreview, 1);
                    fComponent.setComponentZOrder(fPrompt, 0);
                    fComponent.revalidate();
                    fComponent.repaint();
                    fSelectedFile = file;
                }
            }
        }
        catch (IOException e)
        {
            // nothing to be done
        }
    }

    public void setEnabled(boolean enabled)
    {
        // Do nothing; the widget always stays enabled.
    }

    /**
     * Null or missing files are ignored and fire no event. Listeners are notified whenever the
     * file exists, even if select could not read it; in that case getData still returns the
     * earlier file.
     */
    public void setData(File data)
    {
        if (data != null && data.exists())
        {
            select(data);
            changeEvent();
        }
    }

    /**
     * Called from the remove link, which is visible only after a preview was shown. Clears the
     * pick, hides the preview, shows the default screenshot again if there is one, and notifies
     * listeners.
     */
    public void removeScreenshot()
    {
        fSelectedFile = null;
        fPreview.setVisible(false);
        fRemoveLink.setVisible(false);
        fSelectLink.setVisible(true);
        showDefaultScreenshot();
        changeEvent();
    }

    public File getData()
    {
        // Null while nothing is picked, including while the default screenshot is shown.
        return fSelectedFile;
    }

    private void changeEvent()
    {
        // Each listener gets its own ChangeEvent whose source is this picker.
        for (ChangeListener l : fChangeListeners)
        {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener l)
    {
        fChangeListeners.add(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        fChangeListeners.remove(l);
    }
}
