/*
 * View binding for the activity_print_controls layout, whose root is a LinearLayout. bind searches
 * for eleven child views by ID, one after another, and uses the root itself for dynamicContent.
 * The first ID that finds nothing ends the search and is named in a NullPointerException message.
 * inflate creates the layout, attaches it to the parent when asked, and returns what bind builds.
 */
package com.mirivo.services.printing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.widget.CustomErrorEditText;
import com.mirivo.services.printing.widget.PrintOptionsLayout;

public final class ActivityPrintControlsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CustomErrorEditText copiesEdittext;

  @NonNull
  public final LinearLayout customRangeContainer;

  @NonNull
  public final LinearLayout draggableContent;

  /**
   * Refers to the root layout rather than to a separate child, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout dynamicContent;

  @NonNull
  public final FrameLayout expandCollapseHandle;

  @NonNull
  public final ImageView expandCollapseIcon;

  @NonNull
  public final Button moreOptionsButton;

  @NonNull
  public final PrintOptionsLayout optionsContainer;

  @NonNull
  public final CustomErrorEditText pageRangeEdittext;

  @NonNull
  public final TextView pageRangeTitle;

  @NonNull
  public final AppCompatSpinner paperSizeSpinner;

  @NonNull
  public final AppCompatSpinner rangeOptionsSpinner;

  private ActivityPrintControlsBinding(@NonNull LinearLayout rootView,
      @NonNull CustomErrorEditText copiesEdittext, @NonNull LinearLayout customRangeContainer,
      @NonNull LinearLayout draggableContent, @NonNull LinearLayout dynamicContent,
      @NonNull FrameLayout expandCollapseHandle, @NonNull ImageView expandCollapseIcon,
      @NonNull Button moreOptionsButton, @NonNull PrintOptionsLayout optionsContainer,
      @NonNull CustomErrorEditText pageRangeEdittext, @NonNull TextView pageRangeTitle,
      @NonNull AppCompatSpinner paperSizeSpinner, @NonNull AppCompatSpinner rangeOptionsSpinner) {
    this.rootView = rootView;
    this.copiesEdittext = copiesEdittext;
    this.customRangeContainer = customRangeContainer;
    this.draggableContent = draggableContent;
    this.dynamicContent = dynamicContent;
    this.expandCollapseHandle = expandCollapseHandle;
    this.expandCollapseIcon = expandCollapseIcon;
    this.moreOptionsButton = moreOptionsButton;
    this.optionsContainer = optionsContainer;
    this.pageRangeEdittext = pageRangeEdittext;
    this.pageRangeTitle = pageRangeTitle;
    this.paperSizeSpinner = paperSizeSpinner;
    this.rangeOptionsSpinner = rangeOptionsSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next line, so bind receives the layout root rather than the parent;
    // with attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_print_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintControlsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup stores its ID in id before searching. For example, if copies_edittext is found
    // but custom_range_container is not, the break leaves id on custom_range_container, the
    // message names it, and none of the later views are searched.
    missingId: {
      id = R.id.copies_edittext;
      CustomErrorEditText copiesEdittext = ViewBindings.findChildViewById(rootView, id);
      if (copiesEdittext == null) {
        break missingId;
      }

      id = R.id.custom_range_container;
      LinearLayout customRangeContainer = ViewBindings.findChildViewById(rootView, id);
      if (customRangeContainer == null) {
        break missingId;
      }

      id = R.id.draggable_content;
      LinearLayout draggableContent = ViewBindings.findChildViewById(rootView, id);
      if (draggableContent == null) {
        break missingId;
      }

      // No lookup is made for this field, so it cannot trigger the missing-ID path; the cast needs
      // the root to be a LinearLayout, the same condition the constructor call below depends on.
      LinearLayout dynamicContent = (LinearLayout) rootView;

      id = R.id.expand_collapse_handle;
      FrameLayout expandCollapseHandle = ViewBindings.findChildViewById(rootView, id);
      if (expandCollapseHandle == null) {
        break missingId;
      }

      id = R.id.expand_collapse_icon;
      ImageView expandCollapseIcon = ViewBindings.findChildViewById(rootView, id);
      if (expandCollapseIcon == null) {
        break missingId;
      }

      id = R.id.more_options_button;
      Button moreOptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreOptionsButton == null) {
        break missingId;
      }

      id = R.id.options_container;
      PrintOptionsLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      id = R.id.page_range_edittext;
      CustomErrorEditText pageRangeEdittext = ViewBindings.findChildViewById(rootView, id);
      if (pageRangeEdittext == null) {
        break missingId;
      }

      id = R.id.page_range_title;
      TextView pageRangeTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageRangeTitle == null) {
        break missingId;
      }

      id = R.id.paper_size_spinner;
      AppCompatSpinner paperSizeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (paperSizeSpinner == null) {
        break missingId;
      }

      id = R.id.range_options_spinner;
      AppCompatSpinner rangeOptionsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (rangeOptionsSpinner == null) {
        break missingId;
      }

      // The root appears twice in this call, once as rootView and once as dynamicContent.
      return new ActivityPrintControlsBinding((LinearLayout) rootView, copiesEdittext,
          customRangeContainer, draggableContent, dynamicContent, expandCollapseHandle,
          expandCollapseIcon, moreOptionsButton, optionsContainer, pageRangeEdittext,
          pageRangeTitle, paperSizeSpinner, rangeOptionsSpinner);
    }
    // id still holds the last ID written before the break, which is the one whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
