// Stand-in for Amazon Publisher Services (not served here): an ad size and the slot it is bid for.
package com.amazon.device.ads;

public final class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUuid;

    public DTBAdSize(int width, int height, String slotUuid) {
        this.width = width;
        this.height = height;
        this.slotUuid = slotUuid;
    }

    @Override
    public String toString() {
        return width + "x" + height + " (" + slotUuid + ")";
    }
}
