/*
 * Stand-in for the game's own activity, which the game's build generates; the plug-ins only
 * need it to be an Activity.
 */
package md5b6466f48f331f8623359405fb1a0dc9a;

import android.app.Activity;

public class AndroidActivity extends Activity {
}
