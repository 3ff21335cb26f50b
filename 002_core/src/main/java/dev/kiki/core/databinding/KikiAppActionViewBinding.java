/*
 * Holds typed references to the five required children of the kiki_app_action_view layout: an
 * image view, a text view, a button, a LinearLayout and a ProgressBar, all under a FrameLayout
 * root. Either inflate overload builds the tree and routes to bind. bind looks up each child by id
 * and either returns a complete binding or throws, so every public field is non-null once an
 * instance exists.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

/**
 * A view binding class for the layout file 'kiki_app_action_view'.
 * This binding class is automatically generated using view binding.
 */
public final class KikiAppActionViewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final AppCompatImageView downloadActionButton;

    @NonNull
    public final AppCompatTextView downloadStateTextView;

    @NonNull
    public final AppCompatButton primaryButton;

    @NonNull
    public final LinearLayout progressParent;
    
    @NonNull
    public final ProgressBar progressbar;

    /**
     * Private, so instances come only from bind, which has already checked each view for null.
     */
    private KikiAppActionViewBinding(
            @NonNull FrameLayout rootView,
            @NonNull AppCompatImageView downloadActionButton,
            @NonNull AppCompatTextView downloadStateTextView,
            @NonNull AppCompatButton primaryButton,
            @NonNull LinearLayout progressParent,
            @NonNull ProgressBar progressbar
    ) {
        this.rootView = rootView;
        this.downloadActionButton = downloadActionButton;
        this.downloadStateTextView = downloadStateTextView;
        this.primaryButton = primaryButton;
        this.progressParent = progressParent;
        this.progressbar = progressbar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate a new instance of layout 'kiki_app_action_view' from the supplied LayoutInflater instance.
     */
    @NonNull
    public static KikiAppActionViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new instance of layout 'kiki_app_action_view' from the supplied LayoutInflater instance, and optionally
     * assign it as a child of the given parent ViewGroup.
     */
    @NonNull
    public static KikiAppActionViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater receives parent only to build the root's layout params. The root is added
        // to parent separately below, and only when attachToParent is true, which then needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.kiki_app_action_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Bind an existing view hierarchy to an instance of this binding class.
     */
    @NonNull
    public static KikiAppActionViewBinding bind(@NonNull View rootView) {
        // id is overwritten before every lookup and never after a failure. When a check fails, the
        // nested ifs fall through to the error lines below with id still naming the missing view.
        int id = R.id.download_action_button;
        AppCompatImageView downloadActionButton = ViewBindings.findChildViewById(rootView, id);
        if (downloadActionButton != null) {
            id = R.id.download_state_textView;
            AppCompatTextView downloadStateTextView = ViewBindings.findChildViewById(rootView, id);
            if (downloadStateTextView != null) {
                // Example: if primary_button is absent, the first two lookups succeed, id ends as
                // R.id.primary_button, and that name goes into the exception message.
                id = R.id.primary_button;
                AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
                if (primaryButton != null) {
                    id = R.id.progress_parent;
                    LinearLayout progressParent = ViewBindings.findChildViewById(rootView, id);
                    if (progressParent != null) {
                        id = R.id.progressbar;
                        ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
                        if (progressbar != null) {
                            // The cast assumes the layout's top element is a FrameLayout. Any
                            // other root type throws ClassCastException here instead of the
                            // missing-view error.
                            return new KikiAppActionViewBinding((FrameLayout) rootView, downloadActionButton, downloadStateTextView, primaryButton, progressParent, progressbar);
                        }
                    }
                }
            }
        }

        // getResourceName turns the saved id into its full resource name, so the exception text
        // names the missing view rather than showing a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
