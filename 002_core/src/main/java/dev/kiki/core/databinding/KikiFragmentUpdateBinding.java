/*
 * Binds the kiki_fragment_update layout, exposing its UpdateRecyclerView and AppActionView
 * children under a FrameLayout root. Inflation goes through bind, which resolves both children and
 * fails fast with the missing id's name if either is absent.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;
import dev.kiki.core.ui.widget.UpdateRecyclerView;
import dev.kiki.core.ui.widget.action.AppActionView;

public final class KikiFragmentUpdateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final UpdateRecyclerView recyclerView;

  @NonNull
  public final AppActionView updateButton;

  private KikiFragmentUpdateBinding(@NonNull FrameLayout rootView,
      @NonNull UpdateRecyclerView recyclerView, @NonNull AppActionView updateButton) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KikiFragmentUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KikiFragmentUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params here. The explicit addView below attaches the
    // root when requested, and for that it needs a non-null parent.
    View root = inflater.inflate(R.layout.kiki_fragment_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KikiFragmentUpdateBinding bind(@NonNull View rootView) {
    // id holds the last looked-up id, so a missing view can be reported by name.
    int id;
    // Each failed lookup uses break to jump out of this labeled block to the shared error code
    // after it. Only a full set of views reaches the return inside.
    missingId: {
      id = R.id.recyclerView;
      UpdateRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Order matters for the message: if both views are missing, the recyclerView id is reported,
      // because the block exits at the first null.
      id = R.id.updateButton;
      AppActionView updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      return new KikiFragmentUpdateBinding((FrameLayout) rootView, recyclerView, updateButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
