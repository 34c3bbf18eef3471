/*
 * Wraps the activity_permission_request layout, whose root is a FrameLayout, in a ViewBinding: the
 * inflate overloads build the view tree and bind casts the root and keeps it for getRoot.
 */
package jp.bralerex.pokemonsleep.audiostudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import jp.bralerex.pokemonsleep.audiostudio.R;

public final class ActivityPermissionRequestBinding implements ViewBinding {
    private final FrameLayout rootView;

    private ActivityPermissionRequestBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPermissionRequestBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPermissionRequestBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false and calling addView afterwards still lets parent
        // supply layout params; attachToParent true with a null parent throws NullPointerException
        // at addView.
        View root = inflater.inflate(R.layout.activity_permission_request, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPermissionRequestBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a FrameLayout fails here with ClassCastException.
        return new ActivityPermissionRequestBinding((FrameLayout) rootView);
    }
}
