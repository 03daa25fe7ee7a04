// Stand-in for the support RenderScript (android.support.v8.renderscript, not served as an artifact):
// a context object only; the work is done in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript
{
    public static RenderScript create(Context context)
    {
        return new RenderScript();
    }

    // Nothing native is held here.
    public void destroy()
    {
    }
}
