// Stand-in for androidx's view binding runtime interface (androidx.viewbinding.ViewBinding, from
// androidx.databinding:viewbinding, which no registry here serves): the one member that
// LaucherBinding implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
