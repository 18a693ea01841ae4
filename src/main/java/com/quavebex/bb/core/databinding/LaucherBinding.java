/*
 * Binds the laucher layout to typed fields. inflate builds the view tree and hands it to bind,
 * which looks up the required fullscreen_content_controls LinearLayout and wraps it together with
 * the root. A missing child therefore fails at bind time instead of on later use.
 */
package com.quavebex.bb.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavebex.bb.core.R;

public final class LaucherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fullscreenContentControls;

  private LaucherBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fullscreenContentControls) {
    this.rootView = rootView;
    this.fullscreenContentControls = fullscreenContentControls;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LaucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LaucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and then adding by hand makes root the layout's own root
    // rather than the parent. Passing attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.laucher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LaucherBinding bind(@NonNull View rootView) {
    int id = R.id.fullscreen_content_controls;
    LinearLayout fullscreenContentControls = (LinearLayout) rootView.findViewById(id);
    if (fullscreenContentControls == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
    return new LaucherBinding((LinearLayout) rootView, fullscreenContentControls);
  }
}
