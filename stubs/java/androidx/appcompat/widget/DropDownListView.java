/*
 * Stand-in for an obfuscated library type that no registry serves: a popup's drop-down list,
 * whose selection highlight can be hidden.
 */
package k;

import android.content.Context;
import android.widget.ListView;

public class z0_2 extends ListView {
    public boolean listSelectionHidden;

    public z0_2(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }
}
