// Stand-in for the support RenderScript (android.support.v8.renderscript, not served as an artifact):
// a Gaussian blur approximated by three box-blur passes per direction (sigma = 0.4 * radius + 0.6).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur
{
    private float m_radius = 5.0f;
    private Allocation m_input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e)
    {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius)
    {
        if (radius <= 0.0f || radius > 25.0f)
        {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        m_radius = radius;
    }

    public void setInput(Allocation input)
    {
        m_input = input;
    }

    // Nothing native is held here.
    public void destroy()
    {
    }

    public void forEach(Allocation output)
    {
        int w = m_input.m_type.m_x;
        int h = m_input.m_type.m_y;
        // Radius 25 gives sigma 10.6 and r 10, so each pass averages 21 pixels. The result only
        // approximates the true Gaussian the library computes.
        double sigma = 0.4 * m_radius + 0.6;
        // Three boxes of width 2r+1 have variance 3 * ((2r+1)^2 - 1) / 12 = sigma^2.
        int r = (int) Math.round((Math.sqrt(4.0 * sigma * sigma + 1.0) - 1.0) / 2.0);
        int[] a = m_input.m_pixels.clone();
        int[] b = new int[a.length];
        for (int pass = 0; pass < 3; pass++)
        {
            boxBlur(a, b, w, h, r, true);
            boxBlur(b, a, w, h, r, false);
        }
        System.arraycopy(a, 0, output.m_pixels, 0, a.length);
    }

    // One running-sum box blur along rows (horizontal) or columns, edges clamped.
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal)
    {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int size = 2 * r + 1;
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++)
        {
            int start = horizontal ? line * w : line;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            for (int k = -r; k <= r; k++)
            {
                add(sum, in[start + clamp(k, length) * step], 1);
            }
            for (int i = 0; i < length; i++)
            {
                out[start + i * step] = (sum[0] + r) / size << 24 | (sum[1] + r) / size << 16 | (sum[2] + r) / size << 8 | (sum[3] + r) / size;
                add(sum, in[start + clamp(i + r + 1, length) * step], 1);
                add(sum, in[start + clamp(i - r, length) * step], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign)
    {
        for (int c = 0; c < 4; c++)
        {
            sum[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xFF);
        }
    }

    private static int clamp(int i, int length)
    {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
