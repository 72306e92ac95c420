package id.fenvibex.android.dreamquran.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import id.fenvibex.android.dreamquran.entity.Block;

import org.junit.Test;

public class BlockUtilsTest {
    private static Block point(float left, float top) {
        Block b = new Block();
        b.setLeft(left);
        b.setTop(top);
        b.setWidth(1000);
        b.setHeight(1600);
        return b;
    }

    @Test
    public void hitTestScalesOutlineToViewSize() {
        // An ayah starting mid-line: right part of line 1 and all of line 2, on a 1000x1600 reference.
        Block[] outline = {point(1000, 0), point(400, 0), point(400, 100), point(0, 100),
                point(0, 200), point(1000, 200)};
        // The view is half the reference size.
        assertTrue(BlockUtils.isInside(outline, outline.length, point(300, 25), 500, 800));
        assertTrue(BlockUtils.isInside(outline, outline.length, point(100, 75), 500, 800));
        assertFalse(BlockUtils.isInside(outline, outline.length, point(100, 25), 500, 800));
        assertFalse(BlockUtils.isInside(outline, outline.length, point(300, 150), 500, 800));
    }
}
