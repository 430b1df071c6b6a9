package com.selsalin.avapi.support;

/**
 * Audio output thread of SelsalinAudioPlayer; the player creates it when it is first used.
 */
public class AudioThread extends Thread {
}
