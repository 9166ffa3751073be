/*
 * View binding for the activity_print layout, whose root is a PrintContentView. bind looks up
 * eleven child views by ID in a fixed order. It stops at the first one that is missing and throws
 * a NullPointerException with that view's resource name; otherwise it builds the binding from the
 * root and the views it found. inflate creates the layout, optionally adds it to a parent, and
 * routes it through bind.
 */
package com.mirivo.services.printing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.support.widget.DeviceSpinner;
import com.mirivo.services.printing.widget.CustomRecyclerView;
import com.mirivo.services.printing.widget.EmbeddedContentContainer;
import com.mirivo.services.printing.widget.PrintContentView;
import com.mirivo.services.printing.widget.PrintFloatingActionButton;

public final class ActivityPrintBinding implements ViewBinding {
  @NonNull
  private final PrintContentView rootView;

  @NonNull
  public final TextView copiesCountSummary;

  @NonNull
  public final DeviceSpinner destinationSpinner;

  @NonNull
  public final EmbeddedContentContainer embeddedContentContainer;

  /**
   * Kept as a plain View, so the scrim may be any widget type.
   */
  @NonNull
  public final View embeddedContentScrim;

  /**
   * Not found by a child lookup: bind sets this to the root view, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final PrintContentView optionsContent;

  @NonNull
  public final TextView paperSizeSummary;

  @NonNull
  public final CustomRecyclerView previewContent;

  @NonNull
  public final PrintFloatingActionButton printButton;

  @NonNull
  public final LinearLayout progress;

  @NonNull
  public final FrameLayout staticContent;

  @NonNull
  public final LinearLayout summaryContent;

  @NonNull
  public final Toolbar toolbar;

  private ActivityPrintBinding(@NonNull PrintContentView rootView,
      @NonNull TextView copiesCountSummary, @NonNull DeviceSpinner destinationSpinner,
      @NonNull EmbeddedContentContainer embeddedContentContainer,
      @NonNull View embeddedContentScrim, @NonNull PrintContentView optionsContent,
      @NonNull TextView paperSizeSummary, @NonNull CustomRecyclerView previewContent,
      @NonNull PrintFloatingActionButton printButton, @NonNull LinearLayout progress,
      @NonNull FrameLayout staticContent, @NonNull LinearLayout summaryContent,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.copiesCountSummary = copiesCountSummary;
    this.destinationSpinner = destinationSpinner;
    this.embeddedContentContainer = embeddedContentContainer;
    this.embeddedContentScrim = embeddedContentScrim;
    this.optionsContent = optionsContent;
    this.paperSizeSummary = paperSizeSummary;
    this.previewContent = previewContent;
    this.printButton = printButton;
    this.progress = progress;
    this.staticContent = staticContent;
    this.summaryContent = summaryContent;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public PrintContentView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; attaching happens on the next line so that bind always
    // gets the layout root, and a null parent with attachToParent true would fail there.
    View root = inflater.inflate(R.layout.activity_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step first writes the ID it is about to search into id, so when a lookup returns null
    // the break leaves id pointing at that view. For example, if copies_count_summary and
    // destination_spinner exist but embedded_content_container does not, bind stops there and the
    // later views are never searched.
    missingId: {
      id = R.id.copies_count_summary;
      TextView copiesCountSummary = ViewBindings.findChildViewById(rootView, id);
      if (copiesCountSummary == null) {
        break missingId;
      }

      id = R.id.destination_spinner;
      DeviceSpinner destinationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (destinationSpinner == null) {
        break missingId;
      }

      id = R.id.embedded_content_container;
      EmbeddedContentContainer embeddedContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (embeddedContentContainer == null) {
        break missingId;
      }

      id = R.id.embedded_content_scrim;
      View embeddedContentScrim = ViewBindings.findChildViewById(rootView, id);
      if (embeddedContentScrim == null) {
        break missingId;
      }

      // The options content is the root itself, so this step needs no ID and can never break out;
      // the cast requires the root to be a PrintContentView.
      PrintContentView optionsContent = (PrintContentView) rootView;

      id = R.id.paper_size_summary;
      TextView paperSizeSummary = ViewBindings.findChildViewById(rootView, id);
      if (paperSizeSummary == null) {
        break missingId;
      }

      id = R.id.preview_content;
      CustomRecyclerView previewContent = ViewBindings.findChildViewById(rootView, id);
      if (previewContent == null) {
        break missingId;
      }

      id = R.id.print_button;
      PrintFloatingActionButton printButton = ViewBindings.findChildViewById(rootView, id);
      if (printButton == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.static_content;
      FrameLayout staticContent = ViewBindings.findChildViewById(rootView, id);
      if (staticContent == null) {
        break missingId;
      }

      id = R.id.summary_content;
      LinearLayout summaryContent = ViewBindings.findChildViewById(rootView, id);
      if (summaryContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups have succeeded; the root is passed once as rootView
      // and a second time as optionsContent.
      return new ActivityPrintBinding((PrintContentView) rootView, copiesCountSummary,
          destinationSpinner, embeddedContentContainer, embeddedContentScrim, optionsContent,
          paperSizeSummary, previewContent, printButton, progress, staticContent, summaryContent,
          toolbar);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
