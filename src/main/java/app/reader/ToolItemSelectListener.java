/*
 * A shared selection listener whose mode decides what a choice does: fill the serial address from
 * a port name, apply a USB mode preset, unhide the popup list's selection, or forward the position
 * to a SearchView. target is cast to the type that each mode expects, so a mismatched mode and
 * target throws ClassCastException. Clearing the selection does nothing.
 */
package app.reader;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;

import com.Zalvilor.jni_demo.SerialToolActivity;
import com.Zalvilor.jni_demo.UsbToolActivity;

public final class ToolItemSelectListener implements AdapterView.OnItemSelectedListener
{
  public final int mode;
  public final Object target;

  public ToolItemSelectListener(int mode, Object target)
  {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void onItemSelected(AdapterView parent, View view, int position, long id)
  {
    switch (mode) {
    case 0:
      final String portName = parent.getSelectedItem().toString();
      // The address is the text before the first "(", so "ttyS1(x)" gives "ttyS1"; a name without
      // "(", or one starting with it, leaves the field unchanged.
      int pos = portName.indexOf("(");//找到出现(的位置索引
      if (pos >= 1) {//设置串口选址输入
        ((SerialToolActivity)target).addressInput.setText(portName.substring(0, pos));
      }
      return;
    case 1:
      final UsbToolActivity usbTool = (UsbToolActivity)target;
      // The second argument tells applyModePreset whether the device is both open and running.
      usbTool.applyModePreset(position, usbTool.usbComm.isOpen() && usbTool.running);
      return;
    case 2:
      if (position != AdapterView.INVALID_POSITION) {
        ListPopupWindow popup = (ListPopupWindow)target;
        DropDownListView menuList = popup.mDropDownList;
        if (menuList != null) {
          menuList.setListSelectionHidden(false);
        }
      }
      return;
    default:
      ((SearchView)target).onItemSelected(position);
    }
  }

  @Override
  public final void onNothingSelected(AdapterView parent)
  {
    return;
  }
}
