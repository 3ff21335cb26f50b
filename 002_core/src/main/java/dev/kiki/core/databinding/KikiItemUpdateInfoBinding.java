/*
 * Exposes the eleven public views of the kiki_item_update_info layout plus its LinearLayout root.
 * The views include the icon, name, version, download size, description, close button and
 * release-note controls. Callers use either inflate overload, which leads to bind. bind resolves
 * ten children by id in a fixed order and constructs a binding only when all are present.
 * Otherwise it throws with the name of the first missing one.
 */
package dev.kiki.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

/**
 * A view binding class for the layout file 'kiki_item_update_info'.
 * This binding class is automatically generated using view binding.
 */
public final class KikiItemUpdateInfoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootLayout;

    @NonNull
    public final AppCompatImageView closeButton;

    @NonNull
    public final AppCompatTextView description;

    @NonNull
    public final LinearLayout developerInfoParent;

    @NonNull
    public final AppCompatTextView downloadSize;

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final AppCompatTextView name;

    @NonNull
    public final AppCompatTextView releaseNoteButton;

    @NonNull
    public final AppCompatTextView releaseNoteTextView;

    /**
     * This field is not found by id. bind fills it with the root itself, cast to LinearLayout, so
     * it refers to the same object that rootLayout and getRoot return.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final AppCompatTextView version;

    @NonNull
    public final LinearLayout versionsParent;

    /**
     * Private, so instances come only from bind, after every child has been checked for null.
     */
    private KikiItemUpdateInfoBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull AppCompatImageView closeButton,
            @NonNull AppCompatTextView description,
            @NonNull LinearLayout developerInfoParent,
            @NonNull AppCompatTextView downloadSize,
            @NonNull AppCompatImageView icon,
            @NonNull AppCompatTextView name,
            @NonNull AppCompatTextView releaseNoteButton,
            @NonNull AppCompatTextView releaseNoteTextView,
            @NonNull LinearLayout rootView,
            @NonNull AppCompatTextView version,
            @NonNull LinearLayout versionsParent
    ) {
        this.rootLayout = rootLayout;
        this.closeButton = closeButton;
        this.description = description;
        this.developerInfoParent = developerInfoParent;
        this.downloadSize = downloadSize;
        this.icon = icon;
        this.name = name;
        this.releaseNoteButton = releaseNoteButton;
        this.releaseNoteTextView = releaseNoteTextView;
        this.rootView = rootView;
        this.version = version;
        this.versionsParent = versionsParent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflate a new instance of layout 'kiki_item_update_info' from the supplied LayoutInflater instance.
     */
    @NonNull
    public static KikiItemUpdateInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflate a new instance of layout 'kiki_item_update_info' from the supplied LayoutInflater instance, and optionally
     * assign it as a child of the given parent ViewGroup.
     */
    @NonNull
    public static KikiItemUpdateInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root layout params meant for
        // parent. The explicit addView then attaches the root only when requested, and that needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.kiki_item_update_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Bind an existing view hierarchy to an instance of this binding class.
     */
    @NonNull
    public static KikiItemUpdateInfoBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup and never after a failure. Whichever check fails
        // leaves id holding the missing view's id for the message at the end.
        int id = R.id.closeButton;
        AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
        if (closeButton != null) {
            id = R.id.description;
            AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
            if (description != null) {
                id = R.id.developerInfoParent;
                LinearLayout developerInfoParent = ViewBindings.findChildViewById(rootView, id);
                if (developerInfoParent != null) {
                    id = R.id.downloadSize;
                    AppCompatTextView downloadSize = ViewBindings.findChildViewById(rootView, id);
                    if (downloadSize != null) {
                        id = R.id.icon;
                        AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
                        if (icon != null) {
                            id = R.id.name;
                            AppCompatTextView name = ViewBindings.findChildViewById(rootView, id);
                            if (name != null) {
                                id = R.id.releaseNoteButton;
                                AppCompatTextView releaseNoteButton = ViewBindings.findChildViewById(rootView, id);
                                if (releaseNoteButton != null) {
                                    id = R.id.releaseNoteTextView;
                                    AppCompatTextView releaseNoteTextView = ViewBindings.findChildViewById(rootView, id);
                                    if (releaseNoteTextView != null) {
                                        // The root is cast here, between the release-note and
                                        // version lookups, and the result becomes the rootView
                                        // field. A root that is not a LinearLayout throws
                                        // ClassCastException at this point, before version and
                                        // versionsParent are checked.
                                        LinearLayout rootViewCheck = (LinearLayout) rootView;
                                        id = R.id.version;
                                        AppCompatTextView version = ViewBindings.findChildViewById(rootView, id);
                                        if (version != null) {
                                            id = R.id.versionsParent;
                                            // Example: if every view exists except versionsParent,
                                            // nine lookups succeed, id ends as
                                            // R.id.versionsParent, and the exception names it.
                                            LinearLayout versionsParent = ViewBindings.findChildViewById(rootView, id);
                                            if (versionsParent != null) {
                                                // The first argument repeats the cast of rootView,
                                                // so rootLayout and rootViewCheck refer to the same
                                                // object.
                                                return new KikiItemUpdateInfoBinding((LinearLayout) rootView, closeButton, description, developerInfoParent, downloadSize, icon, name, releaseNoteButton, releaseNoteTextView, rootViewCheck, version, versionsParent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached by falling out of any nested if. getResourceName renders id as its full
        // package:type/entry name, and the NullPointerException carries that name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
