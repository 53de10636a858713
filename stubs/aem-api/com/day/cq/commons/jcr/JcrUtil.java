/*
 * Stand-in for AEM's JCR utilities (com.day.cq.commons.jcr.JcrUtil), written from this project's
 * callers.
 */
package com.day.cq.commons.jcr;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class JcrUtil {

    public static String createValidName(String title) {
        String name = title == null ? "" : title.trim().toLowerCase().replaceAll("[^a-z0-9_.-]+", "_");
        return name.isEmpty() ? "_" : name;
    }

    public static Node createUniqueNode(Node parent, String name, String type, Session session)
            throws RepositoryException {
        String unique = name;
        for (int i = 0; parent.hasNode(unique); i++) {
            unique = name + i;
        }
        return parent.addNode(unique, type);
    }

}
