/*
 * View binding for the activity_preferences layout. It holds the same two views as the defaults
 * binding, a fragment container and a toolbar, looked up under the IDs defaultsFragmentContainer
 * and toolbar. inflate creates the layout and passes its root to bind, which either returns the
 * binding or throws a NullPointerException naming the first required view it could not find.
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

public final class ActivityPreferencesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView defaultsFragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  private ActivityPreferencesBinding(@NonNull CoordinatorLayout rootView,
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
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding afterwards keeps the returned root the layout
    // itself; the parent is needed, and must be non-null, only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreferencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from this labeled block jumps straight to the error path with id still holding the
    // ID of the view that was not found; for example, if the container is present but the toolbar
    // is not, the message names the toolbar.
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

      // This cast requires the inflated root to be a CoordinatorLayout.
      return new ActivityPreferencesBinding((CoordinatorLayout) rootView,
          defaultsFragmentContainer, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
