// Stand-in for the player SDK's init parameters; the stand-in loads no native library, so it keeps none of them.
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {
    public void setContext(Context context) {
    }

    public void setLibraryPath(String path) {
    }
}
