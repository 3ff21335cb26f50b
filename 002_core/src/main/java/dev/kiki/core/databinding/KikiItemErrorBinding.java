/*
 * Gives typed access to the kiki_item_error layout: an icon, a retry button and a message text
 * under a ConstraintLayout root. The inflate overloads build the view tree and hand it to bind.
 * bind looks up the three children in a fixed order and returns a binding only when all of them
 * exist.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class KikiItemErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView errorIcon;

  @NonNull
  public final AppCompatButton errorRetryButton;

  @NonNull
  public final AppCompatTextView errorTextView;

  private KikiItemErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView errorIcon, @NonNull AppCompatButton errorRetryButton,
      @NonNull AppCompatTextView errorTextView) {
    this.rootView = rootView;
    this.errorIcon = errorIcon;
    this.errorRetryButton = errorRetryButton;
    this.errorTextView = errorTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KikiItemErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KikiItemErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kiki_item_error, parent, false);
    // attachToParent set to true requires a non-null parent. The child is added only after
    // inflation, so the inflater can still use parent for layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KikiItemErrorBinding bind(@NonNull View rootView) {
    // id holds the last looked-up id, so a missing view can be reported by name.
    int id;
    // A break from this labeled block skips the return and lands on the error lines below, with id
    // still naming the view whose lookup gave null.
    missingId: {
      id = R.id.errorIcon;
      AppCompatImageView errorIcon = ViewBindings.findChildViewById(rootView, id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.errorRetryButton;
      AppCompatButton errorRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (errorRetryButton == null) {
        break missingId;
      }

      // Example: with errorIcon and errorRetryButton present but errorTextView absent, id ends as
      // R.id.errorTextView and the thrown message names that entry.
      id = R.id.errorTextView;
      AppCompatTextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      // The root cast assumes the inflated top element is a ConstraintLayout. Otherwise it throws
      // ClassCastException.
      return new KikiItemErrorBinding((ConstraintLayout) rootView, errorIcon, errorRetryButton,
          errorTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
