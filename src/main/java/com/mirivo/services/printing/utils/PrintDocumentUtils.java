package com.mirivo.services.printing.utils;

import android.graphics.Bitmap;

import com.mirivo.printer.Printer;
import com.mirivo.services.printing.MirivoPrintServiceApplication;
import com.mirivo.services.printing.MirivoPrintShareActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Page sizes, page ranges and the raster output of rendered document pages.
 */
public enum PrintDocumentUtils {
    INSTANCE;

    /** Paper sizes in thousandths of an inch, as the media sizes of the printers give them. */
    public static final class DocumentPageSize {
        public final int milsWidth;
        public final int milsHeight;

        DocumentPageSize(int milsWidth, int milsHeight) {
            this.milsWidth = milsWidth;
            this.milsHeight = milsHeight;
        }
    }

    public static final DocumentPageSize SIZE_2_INCHES = new DocumentPageSize(2000, 2820);
    public static final DocumentPageSize SIZE_3_INCHES = new DocumentPageSize(3000, 4230);
    public static final DocumentPageSize SIZE_4_INCHES = new DocumentPageSize(4000, 5634);
    public static final DocumentPageSize SIZE_8_INCHES = new DocumentPageSize(8000, 11270);
    public static final DocumentPageSize SIZE_ISO_A4 = new DocumentPageSize(8270, 11690);

    /** A page rendered for the printer, in printer dots. */
    public static final class DocumentPage {
        public final int width;
        public final int height;

        DocumentPage(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Printer dots across a paper width in mils: the printable width of 2" paper is 384 dots
     * (203 dpi), so 2" = 384, 3" = 576, 4" = 768, 8" = 1536.
     */
    private static int milsToDots(int mils) {
        return mils * 384 / 2000;
    }

    /**
     * With scaling enabled the page is scaled, keeping its aspect, to the width of the paper
     * (maxPageWidth, in mils). Without scaling one page unit (a PDF point, an image pixel) is one
     * dot.
     */
    public DocumentPage createDocumentPageWith(MirivoPrintServiceApplication application, int pageHeight, int maxPageWidth, int page, int pageWidth) {
        if (!application.isScalingEnabled()) {
            return new DocumentPage(pageWidth, pageHeight);
        }
        int width = milsToDots(maxPageWidth);
        return new DocumentPage(width, Math.round((float) pageHeight * width / pageWidth));
    }

    public static boolean isSelectedRangeValid(String range, int pagesCount) {
        return !computeSelectedPages(range, pagesCount).isEmpty();
    }

    /**
     * Zero-based pages of a range such as "1-3,5" (one-based, in the order written) or of
     * ALL_PAGES. A range with an item that is malformed, reversed or outside 1..pagesCount selects
     * nothing.
     */
    public static List<Integer> computeSelectedPages(String range, int pagesCount) {
        List<Integer> pages = new ArrayList<>();
        if (range == null) {
            return pages;
        }
        if (MirivoPrintShareActivity.ALL_PAGES.equals(range)) {
            for (int i = 0; i < pagesCount; i++) {
                pages.add(i);
            }
            return pages;
        }
        try {
            for (String item : range.split(",", -1)) {
                String[] bounds = item.split("-", -1);
                if (bounds.length > 2) {
                    return new ArrayList<>();
                }
                int first = Integer.parseInt(bounds[0].trim());
                int last = bounds.length == 2 ? Integer.parseInt(bounds[1].trim()) : first;
                if (first < 1 || first > last || last > pagesCount) {
                    return new ArrayList<>();
                }
                for (int i = first; i <= last; i++) {
                    pages.add(i - 1);
                }
            }
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
        return pages;
    }

    /**
     * The zero-based pages sorted, each once. Throws IllegalArgumentException for a null or empty
     * list or a missing or negative page.
     */
    public static List<Integer> getNormalizedSelectedPages(List<Integer> pages) {
        if (pages == null || pages.isEmpty()) {
            throw new IllegalArgumentException("No pages selected");
        }
        TreeSet<Integer> sorted = new TreeSet<>();
        for (Integer page : pages) {
            if (page == null || page < 0) {
                throw new IllegalArgumentException("Invalid page " + page);
            }
            sorted.add(page);
        }
        return new ArrayList<>(sorted);
    }

    /** Prints the bitmap as raster lines. */
    public static void printImage(Printer printer, Bitmap bitmap, int align, int feedLines, boolean trim) throws IOException {
        int width = bitmap.getWidth();
        int[] argb = toMonochrome(bitmap);
        int height = trim ? trimmedHeight(argb, width, bitmap.getHeight()) : bitmap.getHeight();
        if (height > 0) {
            printer.printImage(Arrays.copyOf(argb, width * height), width, height, align);
        }
        if (feedLines > 0) {
            printer.feedPaper(feedLines);
        }
        printer.flush();
    }

    /**
     * Prints the bitmap through the printer's page mode, the whole page at once. Page mode takes
     * no justification, so the page region is placed by the alignment.
     */
    public static void printBufferedImage(Printer printer, Bitmap bitmap, int align, int feedLines, boolean trim) throws IOException {
        int width = bitmap.getWidth();
        int[] argb = toMonochrome(bitmap);
        int height = trim ? trimmedHeight(argb, width, bitmap.getHeight()) : bitmap.getHeight();
        if (height > 0) {
            int space = Math.max(0, printer.getInformation().getMaxPageWidth() - width);
            int x = align == Printer.ALIGN_CENTER ? space / 2 : align == Printer.ALIGN_RIGHT ? space : 0;
            printer.selectPageMode();
            printer.setPageRegion(x, 0, width, height, 0);
            printer.printImage(Arrays.copyOf(argb, width * height), width, height, Printer.ALIGN_LEFT);
            printer.printPage();
            printer.selectStandardMode();
        }
        if (feedLines > 0) {
            printer.feedPaper(feedLines);
        }
        printer.flush();
    }

    /** Black where the pixel is dark and opaque enough to be a dot, white elsewhere. */
    private static int[] toMonochrome(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int luminance = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            argb[i] = ((c >>> 24) >= 128 && luminance < 128) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return argb;
    }

    /** Height without the blank rows at the bottom. */
    private static int trimmedHeight(int[] monochrome, int width, int height) {
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                if (monochrome[y * width + x] == 0xFF000000) {
                    return y + 1;
                }
            }
        }
        return 0;
    }
}
