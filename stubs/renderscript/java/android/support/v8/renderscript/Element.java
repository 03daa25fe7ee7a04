// Stand-in for the support RenderScript (android.support.v8.renderscript, not served as an artifact):
// the pixel element type; only 4 x 8-bit (ARGB) is used.
package android.support.v8.renderscript;

public class Element
{
    private static final Element U8_4 = new Element();

    public static Element U8_4(RenderScript rs)
    {
        return U8_4;
    }
}
