// Stand-in for the support RenderScript library (android.support.v8.renderscript.Element): the
// cell format; only four unsigned bytes (a bitmap's ARGB_8888 pixel) exist here.
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
