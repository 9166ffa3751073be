/*
 * Stand-in for com.artifex.mupdfdemo.MuPDFCore of the MuPDF Android library (com.artifex.mupdf:fitz),
 * not the real library: that library is not served here. PDF pages are rendered with Apache PDFBox
 * and images are decoded with ImageIO, headless, and the pixels are copied into the android Bitmap.
 * Only the members the app calls. XPS/OXPS documents are not read by this stand-in.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class MuPDFCore {

    public class Cookie {
    }

    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private BufferedImage mImage;

    public MuPDFCore(String path) throws Exception {
        if (path == null) {
            throw new IOException("No document path");
        }
        File file = new File(path);
        byte[] head = new byte[5];
        try (InputStream in = new FileInputStream(file)) {
            int n = in.read(head);
            if (n == 5 && Arrays.equals(head, "%PDF-".getBytes("US-ASCII"))) {
                mDocument = Loader.loadPDF(file);
                mRenderer = new PDFRenderer(mDocument);
                return;
            }
        }
        mImage = ImageIO.read(file);
        if (mImage == null) {
            throw new IOException("Cannot open document " + path);
        }
    }

    public int countPages() {
        return mDocument != null ? mDocument.getNumberOfPages() : 1;
    }

    /** Page size in points (1/72 inch) for PDF pages, in pixels for an image. */
    public PointF getPageSize(int page) {
        if (mDocument == null) {
            return new PointF(mImage.getWidth(), mImage.getHeight());
        }
        PDPage pdPage = mDocument.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders the page scaled to pageW x pageH and copies the patch (patchX, patchY, patchW, patchH)
     * of it, on a white background, into the top left corner of the bitmap.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                         int patchW, int patchH, Cookie cookie) {
        BufferedImage patch = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = patch.createGraphics();
        try {
            // PDFBox clears the page with the background colour before drawing
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, patchW, patchH);
            g.translate(-patchX, -patchY);
            if (mDocument == null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(mImage, 0, 0, pageW, pageH, null);
            } else {
                PointF size = getPageSize(page);
                mRenderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + page, e);
        } finally {
            g.dispose();
        }
        int[] pixels = patch.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    public void stopAlerts() {
        // The stand-in runs no document scripts, so there are no alerts to stop.
    }

    public void onDestroy() {
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException ignored) {
            }
            mDocument = null;
        }
        mImage = null;
    }
}
