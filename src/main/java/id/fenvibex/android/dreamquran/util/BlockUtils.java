package id.fenvibex.android.dreamquran.util;

import id.fenvibex.android.dreamquran.entity.Block;

public class BlockUtils {

    /**
     * Whether the point (left, top of p, in pixels of a width x height view) lies inside the
     * outline made by the first n blocks, each scaled from its own reference size to the view.
     * Even-odd ray casting: a point on the outline may fall on either side.
     */
    public static boolean isInside(Block[] polygon, int n, Block p, int width, int height) {
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Block a = normalize(polygon[i], width, height);
            Block b = normalize(polygon[j], width, height);
            if ((a.getTop() > p.getTop()) != (b.getTop() > p.getTop())
                    && p.getLeft() < (b.getLeft() - a.getLeft()) * (p.getTop() - a.getTop()) / (b.getTop() - a.getTop()) + a.getLeft()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * A copy of the block with its point scaled from its reference size to width x height.
     */
    public static Block normalize(Block block, int width, int height) {
        Block normalized = new Block();
        normalized.setPage(block.getPage());
        normalized.setSurah(block.getSurah());
        normalized.setAyah(block.getAyah());
        normalized.setBlock(block.getBlock());
        normalized.setLeft(block.getLeft() * width / block.getWidth());
        normalized.setTop(block.getTop() * height / block.getHeight());
        normalized.setWidth(width);
        normalized.setHeight(height);
        return normalized;
    }
}
