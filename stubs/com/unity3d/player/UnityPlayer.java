// Stand-in for Unity's UnityPlayer: the Unity engine is not rebuilt here. A plain view with no game.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    /** The engine would stop here; the stand-in has no engine to stop. */
    public void quit() {
    }
}
