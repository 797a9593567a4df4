/*
 * Static helpers that read, write, scale and decorate icons held as BufferedImage, with PNG files
 * handled by ImageIO and resources taken from one fixed classpath folder. applyMask chains
 * applyGradient and then applyRoundedCorners: the icon is painted over a whitish gradient, and the
 * result is then cut to a rounded rectangle. applyBorder adds a faint one-pixel outline that is
 * either square or rounded. Both the corner clip and the rounded border take their radius from
 * getCornerRadius by width, and each decorating step draws into a new ARGB image.
 */
package com.mathworks.project.impl.settingsui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

public final class IconUtils {
    private static final String RES_PATH = "/com/mathworks/project/impl/resources/";

    private IconUtils() {
    }

    public static void writeIconToFile(final File file, final BufferedImage icon) throws IOException {
        ImageIO.write(icon, "PNG", file);
    }

    public static BufferedImage readIconFromFile(final File file) throws IOException {
        return ImageIO.read(file);
    }

    public static BufferedImage getIconFromResources(final String iconName) throws IOException {
        // A missing resource gives a null stream, and the method then returns null rather than
        // throwing; the finally block closes the stream even when reading fails.
        final InputStream s = IconUtils.class.getResourceAsStream(RES_PATH + iconName);
        if (s != null) {
            try {
                return ImageIO.read(s);
            } finally {
                s.close();
            }
        }
        return null;
    }
 
    public static void copyResourceIconToFile(final File target, final String iconName, final String fileSuffix) throws IOException {
        // The suffix is appended to the name, and a resource that is not found is skipped without
        // writing the target.
        final URL iconURL = IconUtils.class.getResource(RES_PATH + iconName + fileSuffix);
        if (iconURL != null) {
            FileUtils.copyURLToFile(iconURL, target);
        }
    }
    
    public static BufferedImage applyMask(final BufferedImage icon) {
        // Null passes through. The gradient comes first so that the rounded clip also cuts away
        // the gradient background at the corners.
        return (icon == null) ? null : applyRoundedCorners(applyGradient(icon));
    }

    public static BufferedImage scaleIcon(final BufferedImage original, final int width, final int height) {
        if (original == null) {
            return null;
        }
        final ImageIcon iconScaler = new ImageIcon(original);
        final Image image = iconScaler.getImage();
        final Image scaled = image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
        // Drawing the smooth-scaled Image into a new ARGB buffer gives exactly width by height
        // pixels and keeps transparency; BufferedImage rejects a width or height that is not
        // positive.
        final BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = scaledImage.createGraphics();
        g.drawImage(scaled, 0, 0, width, height, null);
        g.dispose();

        return scaledImage;
    }

    public static BufferedImage scaleIcon(final BufferedImage original, final int size) {
        return scaleIcon(original, size, size);
    }
    
    private static BufferedImage applyRoundedCorners(final BufferedImage input) {
        final int width = input.getWidth();
        final int height = input.getHeight();
        final int radius = getCornerRadius(width);
        final BufferedImage output = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g2 = output.createGraphics();
        // With Src, the white rounded shape is written into an image that starts fully
        // transparent, and antialiasing softens its edge. SrcAtop then draws the input only where
        // that shape left alpha, so the corners stay transparent.
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fill(new RoundRectangle2D.Float(0, 0, width,
                height, radius, radius));

        g2.setComposite(AlphaComposite.SrcAtop);
        g2.drawImage(input, 0, 0, null);

        g2.dispose();

        return output;
    }

    public static BufferedImage applyBorder(final BufferedImage input, final boolean rounded) {
        if (input == null) {
            return null;
        }
        final int w = input.getWidth();
        final int h = input.getHeight();

        final BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = output.createGraphics();
        g2d.setComposite(AlphaComposite.Src);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawImage(input, 0, 0, null);
        g2d.setComposite(AlphaComposite.SrcAtop);
        // A dark grey at alpha 75 of 255. SrcAtop keeps it off fully transparent pixels, and the w
        // - 1 and h - 1 bounds keep the one-pixel line inside the image.
        g2d.setColor(new Color(50, 50, 50, 75));
        g2d.setStroke(new BasicStroke(1));
        if (rounded) {
            final int radius = getCornerRadius(w);
            g2d.drawRoundRect(0, 0, w - 1, h - 1, radius, radius);
        } else {
            g2d.drawRect(0, 0, w - 1, h - 1);
        }
        g2d.dispose();

        return output;
    }

    private static int getCornerRadius(final int dim) {
        // For example, width 48 gives 22, width 24 gives 8, and any other width, such as 16 or 32,
        // gives 6.
        return (dim == 48) ? 22 : ((dim == 24) ? 8 : 6);
    }

    private static BufferedImage applyGradient(final BufferedImage input) {

        final int w = input.getWidth();
        final int h = input.getHeight();

        final BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g2d = output.createGraphics();
        // The gradient runs from white at alpha 150 at the origin to opaque white at the point (h
        // / 4, w / 2), which is (12, 24) for a 48 by 48 icon.
        g2d.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 150), h / 4, w / 2, new Color(255, 255, 255, 255)));
        g2d.fill(new Rectangle2D.Double(0, 0, w, h));
        // SrcAtop keeps the gradient's alpha everywhere, so transparent parts of the icon show the
        // whitish background instead of becoming clear.
        g2d.setComposite(AlphaComposite.SrcAtop);
        g2d.drawImage(input, 0, 0, null);
        g2d.dispose();

        return output;
    }
}
