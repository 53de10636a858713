/*
 * Stand-in for AEM's image layer (com.day.image.Layer), written from this project's callers,
 * on java.awt and javax.imageio.
 */
package com.day.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Layer {

    private BufferedImage image;

    public Layer(InputStream in) throws IOException {
        image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not an image");
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    public void resize(int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        image = resized;
    }

    public void merge(Layer layer) {
        BufferedImage merged = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = merged.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.drawImage(layer.image, 0, 0, null);
        g.dispose();
        image = merged;
    }

}
