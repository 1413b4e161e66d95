/*
 * Sets the CPU tool's toggle button text from one of two string resources, picked by action. Only
 * the value 0 selects the activate text; every other value selects the halt text.
 */
package app.reader;

import com.Zalvilor.jni_demo.CpuToolActivity;
import com.Zalvilor.jni_demo.R;

/**
 * CPU卡工具(CpuToolActivity)更新 toggleButton 文案的 Runnable.
 * case 0 与其余分支各设置一个不同的字串资源.
 */
public final class CpuStatusUpdater implements Runnable {

    /**
     * Only 0 is tested, so 1 and any other value take the same default branch.
     */
    public final int action;                  // case 0 / 1
    public final CpuToolActivity activity;

    public CpuStatusUpdater(CpuToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.toggleButton.setText(activity.getString(R.string.cpu_session_activate));
                break;
            default:
                activity.toggleButton.setText(activity.getString(R.string.cpu_session_halt));
                break;
        }
    }
}
