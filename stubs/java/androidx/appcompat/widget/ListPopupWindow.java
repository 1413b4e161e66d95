/*
 * Stand-in for the library's list popup, reduced to what the project reaches: mDropDownList is its
 * drop-down list, null while the popup is not showing.
 */
package androidx.appcompat.widget;

public class ListPopupWindow {
    public DropDownListView mDropDownList;
}
