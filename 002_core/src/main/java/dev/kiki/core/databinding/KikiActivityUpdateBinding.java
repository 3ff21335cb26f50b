/*
 * Wraps the kiki_activity_update layout, whose root FrameLayout is itself the container callers
 * fill, so the binding holds one view under two names. Both inflate overloads end in bind, which
 * checks the root for null and casts it.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dev.kiki.core.R;

public final class KikiActivityUpdateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  private KikiActivityUpdateBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KikiActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KikiActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root for parent.
    // Attaching happens next and requires a non-null parent.
    View root = inflater.inflate(R.layout.kiki_activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KikiActivityUpdateBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here. A root that is not a FrameLayout throws ClassCastException at
    // this cast.
    FrameLayout container = (FrameLayout) rootView;

    return new KikiActivityUpdateBinding((FrameLayout) rootView, container);
  }
}
