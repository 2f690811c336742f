// Stand-in for the support RenderScript library (android.support.v8.renderscript.Allocation): a
// bitmap's pixels held as ARGB ints.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl { MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE }

    final Type type;
    final int[] pixels;

    private Allocation(Type type) {
        this.type = type;
        this.pixels = new int[type.x * type.y];
    }

    /**
     * The RenderScript context, mipmap control and usage flags are ignored in this stub, and the
     * bitmap's pixels are copied once into a Java array; the library uses those arguments to set
     * the allocation up.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        Allocation a = new Allocation(new Type(b.getWidth(), b.getHeight()));
        b.getPixels(a.pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return a;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    public void copyTo(Bitmap b) {
        if (b.getWidth() != type.x || b.getHeight() != type.y) throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        b.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }

    /** The pixels are plain Java memory, released with the object. */
    public void destroy() {
    }
}
