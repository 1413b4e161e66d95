/*
 * Tests ToolItemSelectListener in two modes. Mode 2, wrapping a ListPopupWindow, makes the popup
 * list show its selection again for a real position but not for INVALID_POSITION. Mode 3, wrapping
 * a SearchView, puts the chosen suggestion's text into the query.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The popup and search modes of ToolItemSelectListener. */
@RunWith(RobolectricTestRunner.class)
public class ToolItemSelectListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void popupShowsItsSelectionAgainUnlessNoneIsSelected() {
        ListPopupWindow popup = new ListPopupWindow();
        ToolItemSelectListener listener = new ToolItemSelectListener(2, popup);
        ListView parent = new ListView(context);
        // This first call comes before the popup has any drop-down list, so the listener must not
        // fail when mDropDownList is absent.
        listener.onItemSelected(parent, null, 0, 0);
        popup.mDropDownList = new DropDownListView(context);
        // Starts from a hidden selection so the two calls below can show whether the flag changes.
        popup.mDropDownList.setListSelectionHidden(true);
        // An invalid position leaves the selection hidden.
        listener.onItemSelected(parent, null, AdapterView.INVALID_POSITION, 0);
        assertTrue(popup.mDropDownList.listSelectionHidden);
        // A real position, here 1, clears the hidden flag.
        listener.onItemSelected(parent, null, 1, 1);
        assertFalse(popup.mDropDownList.listSelectionHidden);
    }

    @Test
    public void searchTakesTheChosenSuggestionAsQuery() {
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new String[] {"ttyS0", "ttyUSB0"});
        SearchView search = new SearchView(context, suggestions);
        // Position 1 of the adapter is "ttyUSB0", which must become the query.
        new ToolItemSelectListener(3, search).onItemSelected(new ListView(context), null, 1, 1);
        assertEquals("ttyUSB0", search.getQuery().toString());
    }
}
