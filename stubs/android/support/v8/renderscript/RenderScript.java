// Stand-in for the support RenderScript library (android.support.v8.renderscript.RenderScript),
// which is not served on Maven Central. The scripts of these stand-ins run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing runs outside the caller's thread here, so there is nothing to release. */
    public void destroy() {
    }
}
