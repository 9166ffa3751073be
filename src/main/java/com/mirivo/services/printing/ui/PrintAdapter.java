package com.mirivo.services.printing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.mirivo.services.printing.MirivoPrintShareActivity;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.databinding.PreviewPageBinding;
import com.mirivo.services.printing.utils.PrintDocumentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page previews of the print screen: one per page of a document, or a single page of text.
 * A page is drawn at the width the printer prints the chosen paper size; a click on a page adds it
 * to or takes it out of the selected range.
 */
public class PrintAdapter extends RecyclerView.Adapter<PrintAdapter.PageViewHolder> {

    /**
     * The screen area showing the previews.
     */
    public interface PreviewArea {
        int getWidth();

        int getHeight();

        void setColumnCount(int columnCount);

        void setPadding(int left, int top, int right, int bottom);

        PrintDocumentUtils.DocumentPageSize getPageSize();

        void onSelectionChanged(String selection);
    }

    static final class PageViewHolder extends RecyclerView.ViewHolder {
        final PreviewPageBinding mPage;

        PageViewHolder(PreviewPageBinding page) {
            super(page.getRoot());
            mPage = page;
        }
    }

    // The printers print 384 dots across 2 inches (2000 mils) of paper.
    private static final int DOTS_PER_2000_MILS = 384;
    // The height in dots of the printers' standard font.
    private static final float TEXT_SIZE = 24;

    private final Context mContext;
    private final PreviewArea mPreviewArea;
    private final MuPDFCore mDocument;
    private final String mText;
    private final int mPageCount;
    private final Bitmap[] mPreviews;
    private PrintDocumentUtils.DocumentPageSize mPreviewSize;
    private List<Integer> mSelectedPages;
    private int mColumnCount;

    public PrintAdapter(Context context, MuPDFCore document, PreviewArea previewArea) {
        this(context, document, null, document.countPages(), previewArea);
    }

    public PrintAdapter(Context context, String text, PreviewArea previewArea) {
        this(context, null, text, 1, previewArea);
    }

    private PrintAdapter(Context context, MuPDFCore document, String text, int pageCount, PreviewArea previewArea) {
        mContext = context;
        mDocument = document;
        mText = text;
        mPageCount = pageCount;
        mPreviewArea = previewArea;
        mPreviews = new Bitmap[pageCount];
        mSelectedPages = PrintDocumentUtils.computeSelectedPages(MirivoPrintShareActivity.ALL_PAGES, pageCount);
        mColumnCount = context.getResources().getInteger(R.integer.preview_page_per_row_count);
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final PageViewHolder holder = new PageViewHolder(
                PreviewPageBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        holder.mPage.previewPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageClicked(holder.getBindingAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        boolean selected = mSelectedPages.contains(position);
        holder.mPage.pageContent.setImageBitmap(getPreview(position));
        holder.mPage.pageNumber.setText(String.valueOf(position + 1));
        holder.mPage.pageSelector.setActivated(selected);
        holder.mPage.pageSelector.setImageResource(selected
                ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
    }

    @Override
    public int getItemCount() {
        return mPageCount;
    }

    /**
     * Shows the pages the given range (or ALL_PAGES) selects; an invalid range selects none.
     */
    public void onSelectionChanged(String selection) {
        mSelectedPages = PrintDocumentUtils.computeSelectedPages(selection, mPageCount);
        notifyDataSetChanged();
    }

    /**
     * Lays the previews out again in the area's current size and paper size.
     */
    public void onPreviewAreaSizeChanged() {
        int columnCount = Math.max(1, Math.min(mPageCount, mColumnCount));
        // A margin of a sixteenth of the area's width is kept around the pages.
        int padding = mPreviewArea.getWidth() / 16;
        mPreviewArea.setColumnCount(columnCount);
        mPreviewArea.setPadding(padding, padding, padding, padding);
        notifyDataSetChanged();
    }

    /**
     * The number of pages in a row depends on the orientation.
     */
    public void handleOrientationChange() {
        mColumnCount = mContext.getResources().getInteger(R.integer.preview_page_per_row_count);
        onPreviewAreaSizeChanged();
    }

    private void onPageClicked(int page) {
        // The only page of a document cannot be taken out of the range.
        if (page == RecyclerView.NO_POSITION || mPageCount < 2) {
            return;
        }
        List<Integer> pages = new ArrayList<>(mSelectedPages);
        if (!pages.remove(Integer.valueOf(page))) {
            pages.add(page);
        }
        Collections.sort(pages);
        mSelectedPages = pages;
        notifyItemChanged(page);
        mPreviewArea.onSelectionChanged(pages.size() == mPageCount ? MirivoPrintShareActivity.ALL_PAGES : toRange(pages));
    }

    /**
     * Writes sorted page indexes as a range of page numbers, e.g. 0, 1, 2, 4 as "1-3,5".
     */
    private static String toRange(List<Integer> pages) {
        StringBuilder range = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            int first = pages.get(i);
            while (i + 1 < pages.size() && pages.get(i + 1) == pages.get(i) + 1) {
                i++;
            }
            if (range.length() > 0) {
                range.append(',');
            }
            range.append(first + 1);
            if (pages.get(i) != first) {
                range.append('-').append(pages.get(i) + 1);
            }
        }
        return range.toString();
    }

    private Bitmap getPreview(int page) {
        PrintDocumentUtils.DocumentPageSize size = mPreviewArea.getPageSize();
        if (size != mPreviewSize) {
            mPreviewSize = size;
            Arrays.fill(mPreviews, null);
        }
        if (mPreviews[page] == null) {
            int width = size.milsWidth * DOTS_PER_2000_MILS / 2000;
            mPreviews[page] = mDocument != null ? drawPage(page, width) : drawText(width);
        }
        return mPreviews[page];
    }

    private Bitmap drawPage(int page, int width) {
        PointF pageSize = mDocument.getPageSize(page);
        int height = Math.max(1, Math.round(width * pageSize.y / pageSize.x));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mDocument.drawPage(bitmap, page, width, height, 0, 0, width, height, mDocument.new Cookie());
        return bitmap;
    }

    @SuppressWarnings("deprecation")
    private Bitmap drawText(int width) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(TEXT_SIZE);
        paint.setColor(Color.BLACK);
        StaticLayout text = new StaticLayout(mText, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, text.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        text.draw(canvas);
        return bitmap;
    }
}
