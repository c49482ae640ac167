// Stands in for the native PDF engine's entry points: page rendering through PDFBox, the memory bitmap cache, the licence answers.
package com.pspdfkit.framework.jni;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class PSPDFKitNative {
    private static final LinkedHashMap<String, int[]> cache = new LinkedHashMap<>(16, 0.75f, true);
    private static long cacheLimit, cacheBytes;

    /** The licence check: this engine holds no key and accepts none, so it always refuses. */
    public static boolean setLicenseKey(String licenseKey, String applicationId) {
        // Both arguments are ignored here, whereas the real engine checks the key against the
        // application id it is bound to.
        return false;
    }

    /** No licence is ever accepted, so none is a demo licence either. */
    public static boolean isDemoLicense() {
        return false;
    }

    /** The id of the accepted licence: there is none. */
    public static String lid() {
        return null;
    }

    /**
     * Renders the page scaled to width x height pixels, its top left corner at (left, top) of the bitmap;
     * (0, 0, bitmap width, bitmap height) renders the whole page. The bitmap's pixels show where the page is transparent.
     */
    public static void renderPageToBitmap(long page, Bitmap bitmap, int left, int top, int width, int height) {
        Page p = Page.fromPointer(page);
        Size size = Page.sizeOf(p.pdPage());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage rendered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rendered.createGraphics();
        g.setBackground(new Color(0, true));
        g.translate(left, top);
        try {
            p.document.renderer().renderPageToGraphics(p.index, g, width / size.getWidth(), height / size.getHeight());
        } catch (IOException e) {
            throw new RuntimeException("Could not render page " + p.index + ": " + e.getMessage(), e);
        } finally {
            g.dispose();
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D o = out.createGraphics();
        o.drawImage(rendered, 0, 0, null);
        o.dispose();
        out.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Sets the memory cache's size in bytes (4 per pixel). */
    public static synchronized void initCache(long maxBytes) {
        cacheLimit = maxBytes;
        trim();
    }

    /** Copies the cached pixels for key into bitmap; false when none are cached for its size. */
    public static synchronized boolean getFromCache(String key, Bitmap bitmap) {
        int[] pixels = cache.get(key);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (pixels == null || pixels.length != w * h) return false;
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    public static synchronized void putToCache(String key, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] old = cache.put(key, pixels);
        cacheBytes += 4L * (pixels.length - (old == null ? 0 : old.length));
        trim();
    }

    public static synchronized void clearCache() {
        cache.clear();
        cacheBytes = 0;
    }

    private static void trim() {
        for (Iterator<int[]> it = cache.values().iterator(); cacheBytes > cacheLimit && it.hasNext(); ) {
            cacheBytes -= 4L * it.next().length;
            it.remove();
        }
    }
}
