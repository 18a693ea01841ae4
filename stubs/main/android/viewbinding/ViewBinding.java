// Stand-in for androidx's view binding runtime interface (android.viewbinding.ViewBinding), which
// no registry here serves under that name: the one member that LaucherBinding implements.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
