package com.privano.song.devpersia;

/**
 * How tracks are played: STREAM plays them through the app's AudioService.
 */
public enum PlayerType {
    STREAM
}
