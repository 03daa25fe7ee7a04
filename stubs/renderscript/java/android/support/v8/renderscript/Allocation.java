// Stand-in for the support RenderScript (android.support.v8.renderscript, not served as an artifact):
// a buffer of ARGB pixels copied from and to Bitmaps. Robolectric's legacy graphics keep no pixels for a
// bitmap made through a scaling Matrix: such a bitmap gives a transparent buffer and is left as it is.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation
{
    final Type m_type;
    final int[] m_pixels;

    private Allocation(Type type)
    {
        m_type = type;
        m_pixels = new int[type.m_x * type.m_y];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap)
    {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        try
        {
            bitmap.getPixels(allocation.m_pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        catch (NullPointerException pixelless)
        {
        }
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type)
    {
        return new Allocation(type);
    }

    public Type getType()
    {
        return m_type;
    }

    // Nothing native is held here.
    public void destroy()
    {
    }

    public void copyTo(Bitmap bitmap)
    {
        try
        {
            bitmap.setPixels(m_pixels, 0, m_type.m_x, 0, 0, m_type.m_x, m_type.m_y);
        }
        catch (NullPointerException pixelless)
        {
        }
    }
}
