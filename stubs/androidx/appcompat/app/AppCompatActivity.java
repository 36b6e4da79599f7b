// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
// framework Activity, the base that GeneratorActivity needs.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * A plain Activity here, unlike androidx, whose class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
