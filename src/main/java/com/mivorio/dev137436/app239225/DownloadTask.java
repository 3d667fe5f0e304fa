package com.mivorio.dev137436.app239225;

/** A pending track-info download request of the radio screen; it carries no state of its own. */
final class DownloadTask {
}
