/*
 * Maps each URL to a JavaFX object property that starts empty and is filled once the image has
 * loaded on a background executor. Callers bind to the returned property, and every request for
 * the same URL gets the same property, because computeIfAbsent creates it and starts the load only
 * once. Images whose pixel area exceeds MAX_PIXELS are scaled down so their area lands near
 * GOOD_PIXELS. The result is published on the JavaFX application thread.
 */
package com.bramelia.apps.mm.controls;

import com.bramelia.apps.mm.datasource.DataUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Caches image properties by URL; images are loaded in the background and
 * scaled down when they are too large.
 */
public final class ImageCache extends HashMap <String, ObjectProperty<Image>>
{
    private ImageCache(){
    }
    
    public static void shutdownNow()
    {
    }

    /**
     * Shared cache; the private constructor leaves this as the only instance.
     */
    public static final ImageCache instance = new ImageCache();

    /**
     * Returns the argument unchanged when it is already a BufferedImage; otherwise it paints it
     * onto a new ARGB image of the same width and height.
     */
    public static BufferedImage toBufferedImage(java.awt.Image img)
    {
        if (img instanceof BufferedImage)
        {
            return (BufferedImage) img;
        }

        // Create a buffered image with transparency
        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bimage;
    }

    private Image resize(Image input, double factor)
    {
        BufferedImage image = SwingFXUtils.fromFXImage(input, null);
        // Target size is truncated by the int casts, e.g. 600x400 with factor 0.5 gives 300x200.
        java.awt.Image scaled = image.getScaledInstance((int)(input.getWidth() * factor), (int)(input.getHeight() * factor), BufferedImage.SCALE_SMOOTH);
        scaled = toBufferedImage(scaled);
        return SwingFXUtils.toFXImage((BufferedImage)scaled, new WritableImage(((BufferedImage) scaled).getWidth(), ((BufferedImage) scaled).getHeight()));
    }

    /**
     * Both limits are pixel areas, compared against width times height, not against a side length.
     */
    private static float MAX_PIXELS = 300*300;
    private static float GOOD_PIXELS = 250*250;

    public ObjectProperty<Image> getImage (final String url) {
        // The lambda runs only when the URL is absent, so the property and its background load are
        // created once per URL.
        return this.computeIfAbsent(url, key -> {
            final ObjectProperty<Image> property = new SimpleObjectProperty<>();
            DataUtils.getExe().submit(() -> {
                // Without the background-loading flag this constructor loads synchronously on the
                // executor thread, so width, height and any error are known on the next lines.
                Image image = new Image(url);
                // On a load error the stack trace is printed, but the failed Image is still set on
                // the property below.
                Exception exception = image.getException();
                if (exception != null){
                    exception.printStackTrace();
                }else if (image.getWidth()*image.getHeight() > MAX_PIXELS){
                    // Example: a 600x600 image has area 360000 > 90000, so the factor is
                    // sqrt(62500/360000) ≈ 0.4167 and the result is 250x250.
                    try {
                        // scale both sides so the area comes down to about GOOD_PIXELS
                        image = resize(image, Math.sqrt(GOOD_PIXELS / (image.getWidth() * image.getHeight())));
                    } catch (Exception e) {
                        // If scaling fails, the original full-size image is kept and published.
                        e.printStackTrace();
                    }
                }
                final Image fi = image;
                // The property is observed by UI bindings, so it is set on the FX thread; fi is a
                // final copy for the lambda.
                Platform.runLater(() -> property.set(fi));
            });
            return property;
        });
    }
}
