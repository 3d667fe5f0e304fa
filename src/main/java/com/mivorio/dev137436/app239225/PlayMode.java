package com.mivorio.dev137436.app239225;

/**
 * How an episode is played: streamed from its URL, or downloaded into the audio cache first and
 * played from there. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
