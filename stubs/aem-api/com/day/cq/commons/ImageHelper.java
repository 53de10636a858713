/*
 * Stand-in for AEM's image helper (com.day.cq.commons.ImageHelper), written from this project's
 * callers, on javax.imageio.
 */
package com.day.cq.commons;

import com.day.cq.dam.api.Rendition;
import com.day.image.Layer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.commons.JcrUtils;

public class ImageHelper {

    public static Layer createLayer(Rendition rendition) throws IOException {
        InputStream in = rendition == null ? null : rendition.getStream();
        if (in == null) {
            return null;
        }
        try {
            return new Layer(in);
        } finally {
            in.close();
        }
    }

    public static Node saveLayer(Layer layer, String mimeType, double quality, Node parent,
            String name, boolean replace) throws RepositoryException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Here quality and replace are ignored and an existing file is overwritten, whereas AEM's
        // helper encodes with the given quality and honours replace.
        ImageIO.write(layer.getImage(), mimeType.substring(mimeType.indexOf('/') + 1), out);
        Node file = JcrUtils.putFile(parent, name, mimeType, new ByteArrayInputStream(out.toByteArray()));
        parent.getSession().save();
        return file;
    }

}
