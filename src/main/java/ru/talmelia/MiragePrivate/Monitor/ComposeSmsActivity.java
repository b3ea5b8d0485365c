package ru.talmelia.MiragePrivate.Monitor;

import android.app.Activity;

/**
 * Declares no behaviour beyond the plain Activity it extends.
 */
public class ComposeSmsActivity extends Activity {


}
