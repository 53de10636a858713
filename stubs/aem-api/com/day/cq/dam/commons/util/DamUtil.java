/*
 * Stand-in for AEM's DAM utilities (com.day.cq.dam.commons.util.DamUtil), written from this
 * project's callers.
 */
package com.day.cq.dam.commons.util;

public class DamUtil {

    public static String getThumbnailName(int width, int height) {
        return String.format("cq5dam.thumbnail.%d.%d.png", width, height);
    }

}
