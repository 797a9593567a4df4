/*
 * Builds a Swing panel for choosing one image file, showing it scaled inside the panel and telling
 * listeners when the choice changes. Files arrive from the select link's file chooser, from a drop
 * onto the panel, or from setData; each reaches select, which checks and decodes the file and then
 * calls createPreview to rebuild the panel's children. The panel has no layout manager. Its own
 * doLayout stretches the preview over the whole panel and places the row of links centred or at
 * the bottom. Its preferred size comes from the preview size recorded during the last paint.
 * fSelectedFile is the picker's value, while fPreviewImage is what gets drawn, and overridePreview
 * can replace the image without changing the value.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.datatransfer.MJDataFlavor;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.HyperlinkMJLabel;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.FileSetRule;
import com.mathworks.util.NativeJava;
import com.mathworks.util.ResolutionUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImagePicker {

    private final MJPanel fComponent;
    private final MJPanel fPrompt;
    private final Component fSelectLink;
    private final Component fRemoveLink;
    private MJLabel fPreview;
    private BufferedImage fPreviewImage;
    private File fSelectedFile;
    /**
     * A positive value draws the preview as a square of this scaled size. A negative value makes
     * the preferred width at least a scaled 200. Zero fits the image to the panel with no minimum
     * width.
     */
    private int fFixedPreviewSize;
    /**
     * Height divided by width. Values of zero or below mean the image's own ratio is used; the
     * constructor sets it to -1.
     */
    private double fFixedAspectRatio;
    private boolean fRenderLabelBelowImage;
    private boolean suppressInvalidImageError;
    /**
     * Written by the preview's paint method and read by getPreferredSize. It is zero until the
     * first fitted paint, which gives a preferred height of a scaled 80.
     */
    private int fPreviewHeight;
    private int fPreviewWidth;
    private Set<ChangeListener> fChangeListeners = new HashSet<ChangeListener>();
    /**
     * Unlike fChangeListeners, this is called only after the select link's chooser closes, whether
     * or not a file was picked.
     */
    private ChangeListener fActiveListener;

    public ImagePicker(String selectText, String removeText, int fixedPreviewSize, boolean allowDrop) {
        // Non-negative sizes are scaled for screen resolution; a negative value is kept unscaled
        // as a flag.
        if (fixedPreviewSize >= 0) {
            fFixedPreviewSize = ResolutionUtils.scaleSize(fixedPreviewSize);
        } else {
            fFixedPreviewSize = fixedPreviewSize;
        }

        fComponent = new MJPanel() {
            @Override
            public void doLayout() {
                super.doLayout();
                if (fPreview != null) {
                    fPreview.setLocation(0, 0);
                    fPreview.setSize(getWidth(), getHeight());
                }

                if (fRenderLabelBelowImage) {
                    fPrompt.setLocation((int) (getWidth() / 2 - fPrompt.getPreferredSize().getWidth() / 2), (int) (getHeight() - fPrompt.getPreferredSize().getHeight()));
                } else {
                    fPrompt.setLocation((int) (getWidth() / 2 - fPrompt.getPreferredSize().getWidth() / 2), (int) (getHeight() / 2 - fPrompt.getPreferredSize().getHeight() / 2));
                }
                fPrompt.setSize(fPrompt.getPreferredSize());
            }

            @Override
            public Dimension getPreferredSize() {
                int width;
                int height;

                // Holds the prompt's current width plus a scaled margin, which acts as the minimum
                // width. It is zero while fPrompt is still unassigned during this constructor.
                int promptHeight = fPrompt == null ? 0 : fPrompt.getWidth() + ResolutionUtils.scaleSize(10);
                height = fPreviewHeight == 0 ? ResolutionUtils.scaleSize(80) : fPreviewHeight;
                width = fPreviewWidth > promptHeight ? fPreviewWidth : promptHeight;

                // With a fixed ratio the shorter side is derived from the longer. For example,
                // ratio 0.5 with width 160 and height 80 gives height 80; width 100 and height 120
                // gives width 240, then at least the prompt width.
                if ((fFixedAspectRatio > 0) && height < width) {
                    height = (int) (width * fFixedAspectRatio);
                } else if (fFixedAspectRatio > 0) {
                    width = (int) (height / fFixedAspectRatio);
                    width = width > promptHeight ? width : promptHeight;
                } else if (fFixedPreviewSize < 0 && width < ResolutionUtils.scaleSize(200)) {
                    width = ResolutionUtils.scaleSize(200);
                }

                return new Dimension(width, height);
            }
        };
        fComponent.setLayout(null);
        fComponent.setBorder(new LineBorder(new Color(14540253)));
        fComponent.setOpaque(false);


        fSelectLink = new HyperlinkMJLabel(selectText, new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {

                FileSetFilter thisFilter = new FileSetFilter(BuiltInResources.getString("details.imagefiles"));
                thisFilter.addRule(new FileSetRule("*.jpg", false));
                thisFilter.addRule(new FileSetRule("*.jpeg", false));
                thisFilter.addRule(new FileSetRule("*.bmp", false));
                thisFilter.addRule(new FileSetRule("*.png", false));
                thisFilter.addRule(new FileSetRule("*.gif", false));

                // The chooser opens in the folder of the current file if there is one, otherwise
                // in the current directory.
                File selectedFolder = new File(NativeJava.getCurrentDirectory());
                if (fSelectedFile != null) {
                    selectedFolder = fSelectedFile.getParentFile();
                }

                final FileChooser fc = FileChooser.create(ProjectGUI
                        .getInstance().getCurrentClient().getComponent(), BuiltInResources.getString("details.chooser"), selectedFolder, false, Arrays.asList(thisFilter));
                fc.setMultiSelectionEnabled(false);
                fc.setAcceptAllFileFilterUsed(false);
                File[] response = fc.showOpenDialog();
                // Cancelling, or getting anything other than exactly one file, leaves the current
                // image as it was.
                if (response != null && response.length == 1) {
                    setData(response[0]);
                }
                if (fActiveListener != null) {
                    fActiveListener.stateChanged(new ChangeEvent(ImagePicker.this));
                }
            }
        }, "selectfile");

        if (removeText == null) {
            fRemoveLink = null;
        } else {
            fRemoveLink = new HyperlinkMJLabel(removeText, new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    removeImage();
                }
            }, "removefile");
            // Hidden until select shows an image, when it trades visibility with the select link.
            fRemoveLink.setVisible(false);
        }

        fPrompt = new MJPanel(new FlowLayout()) {
            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                g2.setColor(new Color(0, 0, 0, 0));
                g2.fillRect(0, 0, getWidth(), getHeight());

                g2.setColor(new Color(255, 255, 255, 160));
                int pad = ResolutionUtils.scaleSize(4);
                // fSelectLink is hidden only when fRemoveLink exists, so the chosen link is never
                // null here.
                Component selectedLink = fSelectLink.isVisible() ? fSelectLink : fRemoveLink;
                // A translucent white rounded backing behind the visible link keeps it readable
                // over the preview.
                g2.fill(new RoundRectangle2D.Double(selectedLink.getX() - pad,
                        selectedLink.getY() - pad,
                        selectedLink.getWidth() + 2 * pad,
                        selectedLink.getHeight() + 2 * pad,
                        ResolutionUtils.scaleSize(14),
                        ResolutionUtils.scaleSize(14)));

                g2.dispose();
            }
        };
        fPrompt.add(fSelectLink);
        if (fRemoveLink != null) {
            fPrompt.add(fRemoveLink);
        }

        fPrompt.setOpaque(false);
        fComponent.add(fPrompt);
        fFixedAspectRatio = -1;

        if (allowDrop) {
            new DropTarget(fComponent, new DropTargetAdapter() {
                public void drop(DropTargetDropEvent evt) {
                    // The drop is accepted before the data is examined. success only reports
                    // whether exactly one decoded file was handed to setData, and any exception
                    // leaves it false.
                    evt.acceptDrop(evt.getDropAction());
                    boolean success = false;
                    Transferable data = evt.getTransferable();
                    if (data != null) {
                        try {
                            if (MJDataFlavor.isDecodableFileFlavor(data)) {
                                File[] files = MJDataFlavor.decodeJavaFileListFlavor(data);
                                if (files.length == 1) {
                                    setData(files[0]);
                                    success = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    evt.dropComplete(success);
                }
            });
        }
    }

    public void setFixedAspectRatio(double ratio) {
        fFixedAspectRatio = ratio;
    }

    public void dispose() {
        // Loops over a copy because removeChangeListener changes the set being iterated.
        for (ChangeListener l : new ArrayList<ChangeListener>(fChangeListeners)) {
            removeChangeListener(l);
        }
    }

    public Component getComponent() {
        return fComponent;
    }

    // Loads the image file and shows it as the preview; reports an error for invalid files.
    private void select(File file) {
        try {
            boolean validImage = true;
            // Make sure file is an image.
            FileSetFilter thisFilter = new FileSetFilter(BuiltInResources.getString("details.imagefiles"));
            thisFilter.addRule(new FileSetRule("*.jpg", false));
            thisFilter.addRule(new FileSetRule("*.jpeg", false));
            thisFilter.addRule(new FileSetRule("*.bmp", false));
            thisFilter.addRule(new FileSetRule("*.png", false));
            thisFilter.addRule(new FileSetRule("*.gif", false));

            // Confirm that the selected file has an allowed file extension. Files without an
            // extension are not rejected here.
            if (file == null || !file.exists() || (!thisFilter.accept(file) && file.getName().indexOf('.') != -1)) {
                validImage = false;
            }

            if (validImage) {
                // ImageIO returns null when no reader supports the content. That case throws the
                // same IOException as a failed check, so both share one error path.
                fPreviewImage = ImageIO.read(file);
                if (fPreviewImage != null) {
                    
                    createPreview(file);
                    
                    if (fRemoveLink != null) {
                        fRemoveLink.setVisible(true);
                        fSelectLink.setVisible(false);
                    }
                } else {
                    throw new IOException();
                }
            } else {
                throw new IOException();
            }

        } catch (IOException e) {
            // Suppression covers only invalid files; the out-of-memory dialog below always shows.
            // On either failure fSelectedFile keeps its previous value.
            if (!suppressInvalidImageError) {
                MJOptionPane.showMessageDialog(fComponent, BuiltInResources.getString("error.invalid.image"), BuiltInResources.getString("error.invalid.image.title"), MJOptionPane.ERROR_MESSAGE);
            }
        } catch (OutOfMemoryError e) {
            MJOptionPane.showMessageDialog(fComponent, BuiltInResources.getString("error.image.out.of.memory"), BuiltInResources.getString("error.invalid.image.title"), MJOptionPane.ERROR_MESSAGE);
        }
    }

    private void createPreview(File file) {
        fPreview = new MJLabel() {
            @Override
            public void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                // In fixed-size mode the image is a square at the top, centred across the panel's
                // width.
                if (fFixedPreviewSize > 0) {
                    g2.drawImage(fPreviewImage, (fComponent.getWidth() - fFixedPreviewSize)
                            / 2, 0, fFixedPreviewSize, fFixedPreviewSize, null);
                } else {
                    // Fits the image to the width, then clamps it to the height. For example, a
                    // 400x300 image in a 200x100 panel has ratio 0.75 and height 150, clamped to
                    // 100 with width 133, drawn at x 33, y 0.
                    int width = fComponent.getWidth();
                    double aspectRatio = fFixedAspectRatio > 0 ? fFixedAspectRatio : (double) (fPreviewImage
                            .getHeight(null)) / (double) (fPreviewImage.getWidth(null));
                    int height = (int) (width * aspectRatio);

                    if (height > fComponent.getHeight()) {
                        height = fComponent.getHeight();
                        width = (int) (height / aspectRatio);
                    }

                    // Recorded so getPreferredSize follows the fitted image size on the next
                    // layout pass.
                    fPreviewWidth = width;
                    fPreviewHeight = height;
                    g2.drawImage(fPreviewImage, (fComponent.getWidth() - width) / 2,
                            (fComponent.getHeight() - height) / 2, width, height, null);
                }

                super.paintComponent(g2);
                g2.dispose();
            }
        };

        // Drops the old preview label. The prompt is re-added with z-order 0 so the links paint
        // above the preview at 1.
        fComponent.removeAll();
        // Sized to the preferred size first so the new label starts with matching bounds before
        // revalidation.
        fComponent.setSize(fComponent.getPreferredSize());
        fPreview.setSize(fComponent.getSize());

        fComponent.add(fPreview);
        fComponent.add(fPrompt);
        fComponent.setComponentZOrder(fPreview, 1);
        fComponent.setComponentZOrder(fPrompt, 0);
        fComponent.revalidate();
        fComponent.repaint();

        // Set last. When called from overridePreview it receives the current value, which may be
        // null.
        fSelectedFile = file;
    }

    public void removeImage() {
        fSelectedFile = null;
        // Only hides the label; the next createPreview replaces it.
        fPreview.setVisible(false);
        if (fRemoveLink != null) {
            fRemoveLink.setVisible(false);
        }
        fSelectLink.setVisible(true);
        changeEvent();
    }

    // Validates icon file and preview image, sets fSelectedFile
    public void setData(File file) {
        // Null or missing files are ignored with no notification. Other invalid files still fire
        // changeEvent after select rejects them, and getData stays unchanged.
        if (file != null && file.exists()) {
            select(file);
            changeEvent();
        }
    }

    public void forceNull() {
        // Clears the value only, with no preview change, link swap or listener notification.
        fSelectedFile = null;
    }

    public void overridePreview(BufferedImage buffImage) {
        if (buffImage != null) {
            fPreviewImage = buffImage;
            // Keeps the current value and shows the given image in place of the file's content.
            createPreview(fSelectedFile);
        }
    }

    public File getData() {
        return fSelectedFile;
    }

    public void setRenderLabelBelowImage(boolean renderBelow) {
        fRenderLabelBelowImage = renderBelow;
    }

    public void removeBorder() {
        fComponent.setBorder(null);
    }
    
    private void changeEvent(){
        for (ChangeListener lis : fChangeListeners ) {
            // Each listener gets its own event with this picker as the source.
            lis.stateChanged(new ChangeEvent(this));
        }
    }
    
    public void addChangeListener(ChangeListener lis) {
        fChangeListeners.add(lis);
    }

    public void removeChangeListener(ChangeListener lis) {
        fChangeListeners.remove(lis);
    }
    
    public void setActiveListener(ChangeListener lis) {
        // Replaces any earlier active listener; null turns the notification off.
        fActiveListener = lis;
    }
    
    public void setLinkName(String name) {
        // Names only the select link component, not the remove link.
        fSelectLink.setName(name);
    }

    /**
     * By default, selecting an invalid image file will cause a pop-up showing an explanatory error. If you don't want
     * that behaviour, call this method to suppress invalid image error messages.
     */
    public void disableInvalidImageErrors() {
        suppressInvalidImageError = true;
    }
}
