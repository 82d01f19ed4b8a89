// Stand-in for the recorder library's settings (com.zlw.main.recorderlib): format, sample rate, channels,
// encoding, noise reduction and the folder the files go to.
package com.zlw.main.recorderlib.recorder;

import android.media.AudioFormat;

public class RecordConfig {
    public enum RecordFormat {
        MP3(".mp3"), WAV(".wav"), PCM(".pcm"), AAC(".aac");

        final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }
    }

    RecordFormat format = RecordFormat.WAV;
    int sampleRate = 16000;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int encodingConfig = AudioFormat.ENCODING_PCM_16BIT;
    float reduceNoise;
    String recordDir;

    public RecordConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public RecordConfig setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    public RecordConfig setEncodingConfig(int encodingConfig) {
        this.encodingConfig = encodingConfig;
        return this;
    }

    /** Above 0, the platform's noise suppressor works on the microphone where the device has one. */
    public RecordConfig setReduceNoise(float reduceNoise) {
        this.reduceNoise = reduceNoise;
        return this;
    }
}
