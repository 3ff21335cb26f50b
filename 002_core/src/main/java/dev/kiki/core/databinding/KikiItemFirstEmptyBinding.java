/*
 * Wraps the kiki_item_first_empty layout as a lone root view with no child lookups, so bind
 * accepts a root of any View type and keeps it as is.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dev.kiki.core.R;

public final class KikiItemFirstEmptyBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private KikiItemFirstEmptyBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KikiItemFirstEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KikiItemFirstEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kiki_item_first_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KikiItemFirstEmptyBinding bind(@NonNull View rootView) {
    // With no children to look up, this explicit check is the only validation bind performs. It
    // turns a null root into a NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new KikiItemFirstEmptyBinding(rootView);
  }
}
