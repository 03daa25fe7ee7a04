// Stand-in for the support RenderScript (android.support.v8.renderscript, not served as an artifact):
// an allocation's width and height.
package android.support.v8.renderscript;

public class Type
{
    final int m_x;
    final int m_y;

    Type(int x, int y)
    {
        m_x = x;
        m_y = y;
    }

    public int getX()
    {
        return m_x;
    }

    public int getY()
    {
        return m_y;
    }
}
