/*
 * Builds a one-row toolbar of six markup buttons for a WatermarkedStringWidget: bold, italic,
 * monospace, link, bulleted list and numbered list. Each button is a TextFormatButton that
 * receives the widget together with an opening and a closing HTML tag. Icons are read from the
 * classpath, the application's own through makeAppButton and the shared ones through
 * makeCommonButton.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.SectionPanel;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class MarkupableStringPanel extends MJPanel {
    private WatermarkedStringWidget fDescriptionWidget;
    
    private static final String COMMON_RES_PATH = "/com/mathworks/common/icons/resources/";
    private static final String APPS_RES_PATH = "/com/mathworks/project/impl/resources/";

    public MarkupableStringPanel(final WatermarkedStringWidget descriptionWidget) {
        fDescriptionWidget = descriptionWidget;

        // Six centred columns at default size in one row, one for each button in the order they
        // are added below.
        setLayout(new FormLayout("center:d:none, center:d:none, center:d:none, center:d:none, center:d:none, center:d:none", 
                                 "center:d:none"));
        setBackground(SectionPanel.APP_BACKGROUND);

        // All six buttons are built before any is added, so an IOException from any icon read
        // leaves the toolbar with no buttons. The stack trace is printed, and the panel still
        // finishes constructing.
        try {
            final MJButton boldButton = makeAppButton("Bold_16.png", "<b>", "</b>");
            final MJButton italicsButton = makeAppButton("Italic_16.png", "<i>", "</i>");
            final MJButton monospaceButton = makeAppButton("Monospace_16.png", "<tt>", "</tt>");
            final MJButton hyperlinkButton = makeAppButton("Link_16.png", "<a href=\"\">", "</a>");
            final MJButton bulletListButton = makeCommonButton("bulleted_list_ts_16.png", "<ul><li>", "</li></ul>");
            final MJButton numberedListButton = makeCommonButton("numbered_list_ts_16.png", "<ol><li>", "</li></ol>");
            
            final CellConstraints cc = new CellConstraints();
            add(boldButton, cc.xy(1, 1));
            add(italicsButton, cc.xy(2, 1));
            add(monospaceButton, cc.xy(3, 1));
            add(hyperlinkButton, cc.xy(4, 1));
            add(bulletListButton, cc.xy(5, 1));
            add(numberedListButton, cc.xy(6, 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private MJButton makeAppButton(String fileName, String tag1, String tag2) throws IOException {
        // The path is resolved through this object's class, while makeCommonButton resolves it
        // through IconEnumerationUtils, so shared icons load from wherever that class's resources
        // live. try-with-resources closes the stream once the image has been read.
        try (InputStream in = this.getClass().getResourceAsStream(APPS_RES_PATH + fileName)) {
            return new TextFormatButton(new ImageIcon(ImageIO.read(in)),
                                        fDescriptionWidget,
                                        tag1,
                                        tag2);
        }
    }

    private MJButton makeCommonButton(String fileName, String tag1, String tag2) throws IOException {
        try (InputStream in = IconEnumerationUtils.class.getResourceAsStream(COMMON_RES_PATH + fileName)) {
            return new TextFormatButton(new ImageIcon(ImageIO.read(in)),
                                        fDescriptionWidget,
                                        tag1,
                                        tag2);
        }
    }
}
