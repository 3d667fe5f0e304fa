package com.mivorio.dev137436.app239225;

/** Something that gives the cache status of a list's items (a type only; Podcast7038 holds none). */
interface CacheStatusProvider {
}
