package com.privano.song.devpersia;

/**
 * Type under which Audio526316 holds an AudioCacheService (pendingLoader). Nothing is called
 * through it, so it declares no methods.
 */
public interface AudioCacheListener {
}
