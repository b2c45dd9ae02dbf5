package com.mivorio.dev614087.app999467;

/**
 * A cache request an audio screen holds while its cache service connection is not there; the
 * screen drops it when the connection goes.
 */
final class CacheBinding {
}
