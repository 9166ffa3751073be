/*
 * View binding for the activity_defaults layout. inflate creates the layout and hands its root to
 * bind, which finds the fragment container and the toolbar by ID and keeps them with the root
 * CoordinatorLayout. If either required view is absent, bind throws a NullPointerException naming
 * that view's resource.
 */
package com.mirivo.services.printing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirivo.services.printing.R;

public final class ActivityDefaultsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView defaultsFragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDefaultsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentContainerView defaultsFragmentContainer, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.defaultsFragmentContainer = defaultsFragmentContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDefaultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDefaultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so bind receives the layout root rather than
    // the parent; when attachToParent is true the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_defaults, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDefaultsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id on the first missing
    // view and skips the remaining lookups.
    missingId: {
      id = R.id.defaultsFragmentContainer;
      FragmentContainerView defaultsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (defaultsFragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The layout root must be a CoordinatorLayout, otherwise this cast throws
      // ClassCastException.
      return new ActivityDefaultsBinding((CoordinatorLayout) rootView, defaultsFragmentContainer,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
