/*
 * Checks TextureFont.stringToBitmap under Robolectric's native graphics. Rendered text fills the
 * buffer and reports its size, empty text needs no pixels, and a buffer that is too small is left
 * untouched while the needed pixel count is still returned. sizes receives width and height from
 * each call.
 */
package jp.galvoza.mkf.gfx;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureFontTest {
    private final int[] sizes = new int[2];

    @Test
    public void drawsTheTextIntoThePixels() {
        int[] pixels = new int[200 * 100];
        int count = TextureFont.stringToBitmap("Hi", 32f, true, pixels, pixels.length, sizes);
        // The width is also expected to be even.
        assertTrue(sizes[0] > 0 && sizes[0] % 2 == 0 && sizes[1] > 0);
        assertEquals(sizes[0] * sizes[1], count);
        // At least one written pixel must be nonzero, which shows that something was drawn.
        assertTrue(Arrays.stream(pixels, 0, count).anyMatch(p -> p != 0));
    }

    @Test
    public void emptyTextNeedsNoPixels() {
        assertEquals(0, TextureFont.stringToBitmap("", 32f, false, new int[4], 4, sizes));
    }

    @Test
    public void tooSmallBufferGetsOnlyTheSize() {
        int[] pixels = {7, 7};
        int count = TextureFont.stringToBitmap("Hi", 32f, false, pixels, 2, sizes);
        assertEquals(sizes[0] * sizes[1], count);
        assertTrue(count > 2);
        // Both sentinel values are unchanged, so nothing was written into the short buffer.
        assertArrayEquals(new int[]{7, 7}, pixels);
    }
}
