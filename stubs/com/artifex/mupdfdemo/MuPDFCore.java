/*
 * Stand-in for com.artifex.mupdfdemo.MuPDFCore of the MuPDF Android library (com.artifex.mupdf:fitz),
 * not the real library: that library is not served here. PDF pages are rendered with Apache PDFBox
 * and images are decoded with ImageIO, headless, and the pixels are copied into the android Bitmap.
 * Of an XPS/OXPS document (a zip package) it reads the pages of the fixed document sequence and
 * draws only their Glyphs texts, in black in a plain sans-serif font at each text's origin and em
 * size; paths, images, brushes and transforms of the page are not drawn.
 * Only the members the app calls.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class MuPDFCore {

    public class Cookie {
    }

    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private BufferedImage mImage;
    private List<Element> mXpsPages;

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
            if (n >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
                mXpsPages = readXpsPages(file);
                return;
            }
        }
        mImage = ImageIO.read(file);
        if (mImage == null) {
            throw new IOException("Cannot open document " + path);
        }
    }

    /**
     * The FixedPage elements in order: _rels/.rels names the fixed document sequence, its
     * DocumentReferences the fixed documents, and their PageContents the pages; each Source is
     * relative to the part that names it. XPS and OpenXPS differ in namespaces only.
     */
    private static List<Element> readXpsPages(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        List<Element> pages = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            String sequence = null;
            for (Element relationship : elements(readXpsPart(zip, builder, "/_rels/.rels"), "Relationship")) {
                if (relationship.getAttribute("Type").endsWith("/fixedrepresentation")) {
                    sequence = URI.create("/").resolve(relationship.getAttribute("Target")).getPath();
                }
            }
            if (sequence == null) {
                throw new IOException("No fixed document sequence in " + file);
            }
            for (Element reference : elements(readXpsPart(zip, builder, sequence), "DocumentReference")) {
                String document = URI.create(sequence).resolve(reference.getAttribute("Source")).getPath();
                for (Element content : elements(readXpsPart(zip, builder, document), "PageContent")) {
                    String page = URI.create(document).resolve(content.getAttribute("Source")).getPath();
                    pages.add(readXpsPart(zip, builder, page).getDocumentElement());
                }
            }
        }
        return pages;
    }

    private static Document readXpsPart(ZipFile zip, DocumentBuilder builder, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name.substring(1));
        if (entry == null) {
            throw new IOException("No part " + name + " in " + zip.getName());
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return builder.parse(in);
        }
    }

    private static List<Element> elements(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** A FixedPage's Width or Height in its units, 1/96 inch. */
    private float xpsPageSize(int page, String attribute) {
        return Float.parseFloat(mXpsPages.get(page).getAttribute(attribute));
    }

    public int countPages() {
        if (mXpsPages != null) {
            return mXpsPages.size();
        }
        return mDocument != null ? mDocument.getNumberOfPages() : 1;
    }

    /** Page size in points (1/72 inch) for PDF and XPS pages, in pixels for an image. */
    public PointF getPageSize(int page) {
        if (mXpsPages != null) {
            return new PointF(xpsPageSize(page, "Width") * 72 / 96, xpsPageSize(page, "Height") * 72 / 96);
        }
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
            if (mXpsPages != null) {
                g.scale(pageW / xpsPageSize(page, "Width"), pageH / xpsPageSize(page, "Height"));
                g.setColor(Color.BLACK);
                for (Element glyphs : elements(mXpsPages.get(page).getOwnerDocument(), "Glyphs")) {
                    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(
                            Float.parseFloat(glyphs.getAttribute("FontRenderingEmSize"))));
                    g.drawString(glyphs.getAttribute("UnicodeString"),
                            Float.parseFloat(glyphs.getAttribute("OriginX")),
                            Float.parseFloat(glyphs.getAttribute("OriginY")));
                }
            } else if (mDocument == null) {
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
        mXpsPages = null;
    }
}
