package com.mivorio.dev137436.app239225;

/** Constants of the ad calls. */
public final class AdConstants {
    private AdConstants() {
    }

    /** Where on a screen a banner goes. */
    public enum AdPosition {
        CONTENT
    }
}
