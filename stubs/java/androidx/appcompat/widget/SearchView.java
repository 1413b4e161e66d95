/*
 * Stand-in for the library's search view, reduced to what the project calls: onItemSelected(int)
 * puts the suggestion at that position into the query.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    private final Adapter suggestions;
    private CharSequence query = "";

    public SearchView(Context context, Adapter suggestions) {
        super(context);
        this.suggestions = suggestions;
    }

    public CharSequence getQuery() {
        return query;
    }

    public void onItemSelected(int position) {
        query = String.valueOf(suggestions.getItem(position));
    }
}
