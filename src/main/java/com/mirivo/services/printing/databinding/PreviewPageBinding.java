/*
 * View binding for the preview_page layout, whose root is a PreviewPageFrame. bind finds the page
 * content, footer, number and selector views by ID. It stops at the first one missing and throws a
 * NullPointerException naming it; otherwise it builds the binding, with the root itself also
 * filling previewPage. inflate creates the layout and passes its root to bind.
 */
package com.mirivo.services.printing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.widget.PageContentView;
import com.mirivo.services.printing.widget.PreviewPageFrame;

public final class PreviewPageBinding implements ViewBinding {
  @NonNull
  private final PreviewPageFrame rootView;

  @NonNull
  public final PageContentView pageContent;

  @NonNull
  public final RelativeLayout pageFooter;

  @NonNull
  public final TextView pageNumber;

  @NonNull
  public final ImageView pageSelector;

  /**
   * Set from the root view in bind, so it is the same object that getRoot returns.
   */
  @NonNull
  public final PreviewPageFrame previewPage;

  private PreviewPageBinding(@NonNull PreviewPageFrame rootView,
      @NonNull PageContentView pageContent, @NonNull RelativeLayout pageFooter,
      @NonNull TextView pageNumber, @NonNull ImageView pageSelector,
      @NonNull PreviewPageFrame previewPage) {
    this.rootView = rootView;
    this.pageContent = pageContent;
    this.pageFooter = pageFooter;
    this.pageNumber = pageNumber;
    this.pageSelector = pageSelector;
    this.previewPage = previewPage;
  }

  @Override
  @NonNull
  public PreviewPageFrame getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next line, so bind receives the page frame itself; with
    // attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.preview_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewPageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Because the ID is stored before each search, a break leaves id on the missing view; if
    // page_content and page_footer exist but page_number does not, the message names page_number
    // and page_selector is never searched.
    missingId: {
      id = R.id.page_content;
      PageContentView pageContent = ViewBindings.findChildViewById(rootView, id);
      if (pageContent == null) {
        break missingId;
      }

      id = R.id.page_footer;
      RelativeLayout pageFooter = ViewBindings.findChildViewById(rootView, id);
      if (pageFooter == null) {
        break missingId;
      }

      id = R.id.page_number;
      TextView pageNumber = ViewBindings.findChildViewById(rootView, id);
      if (pageNumber == null) {
        break missingId;
      }

      id = R.id.page_selector;
      ImageView pageSelector = ViewBindings.findChildViewById(rootView, id);
      if (pageSelector == null) {
        break missingId;
      }

      // The root must be a PreviewPageFrame for this cast; it involves no ID and cannot reach the
      // error path.
      PreviewPageFrame previewPage = (PreviewPageFrame) rootView;

      return new PreviewPageBinding((PreviewPageFrame) rootView, pageContent, pageFooter,
          pageNumber, pageSelector, previewPage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
