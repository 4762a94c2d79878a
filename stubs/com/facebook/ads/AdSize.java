// Stand-in for Meta Audience Network's AdSize (com.facebook.ads): a banner size in dp (-1 = full width).
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "AdSize{" + width + "x" + height + "}";
    }
}
