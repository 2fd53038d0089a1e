// Stand-in for the outside save-restoring code: nothing says what it restores, so it only logs
// that it ran.
package com.savegame;

import android.content.Context;
import android.util.Log;

public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
        Log.d("SavesRestoringPortable", "DoSmth");
    }
}
