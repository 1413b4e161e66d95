package base;

import android.app.Activity;

/**
 * Base of the demo's screens.
 */
public class BaseActivity extends Activity {
}
