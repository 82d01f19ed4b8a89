// Stand-in for the recorder library's engine (com.zlw.main.recorderlib): records from the microphone with
// android.media.AudioRecord on its own thread into a temporary PCM file, reports the sound size of each buffer,
// and on stop writes the file in the chosen format (PCM as recorded, WAV with its header, MP3 through jump3r, AAC
// through MediaCodec) into the record folder. Listeners are called on the main looper.
package com.zlw.main.recorderlib.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordHelper {
    public enum RecordState { IDLE, RECORDING, PAUSE, STOP, FINISH }

    private static final String TAG = "RecordHelper";
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final RecordHelper instance = new RecordHelper();

    private volatile RecordState state = RecordState.IDLE;
    private Context context;
    private boolean showLog;
    private RecordConfig config = new RecordConfig();
    private RecordStateListener stateListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;
    private RecordFftDataListener fftDataListener;

    private Session session;
    private volatile int turn;
    private boolean startWaiting;

    public static RecordHelper getInstance() {
        return instance;
    }

    public void init(Context context, boolean showLog) {
        this.context = context;
        this.showLog = showLog;
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.format = format;
    }

    public void changeRecordDir(String recordDir) {
        config.recordDir = recordDir;
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void setRecordFftDataListener(RecordFftDataListener listener) {
        fftDataListener = listener;
    }

    public void setNotificationText(String text) {
        RecordService.notificationText = text;
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            RecordService.update(context);
        }
    }

    /** Starts a new recording unless one is under way; after a stop, once the last file is written. */
    public synchronized void start() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            log("start ignored in " + state);
            return;
        }
        if (state == RecordState.STOP) {
            startWaiting = true;
            return;
        }
        Session s = session = new Session();
        setState(RecordState.RECORDING);
        RecordService.show(context);
        int mine = ++turn;
        s.chain(() -> s.record(mine));
    }

    public synchronized void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public synchronized void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
            Session s = session;
            int mine = ++turn;
            s.chain(() -> s.record(mine));
        }
    }

    /** Ends the recording; the file is written once the recording thread has ended. */
    public synchronized void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.STOP);
            RecordService.hide(context);
            Session s = session;
            s.chain(s::makeFile);
        }
    }

    /** The file is written: FINISH and the result, then IDLE, and a start that waited for it goes on. */
    private synchronized void finished(File result) {
        setState(RecordState.FINISH);
        post(() -> {
            if (resultListener != null) {
                resultListener.onResult(result);
            }
        });
        idle();
    }

    private void idle() {
        setState(RecordState.IDLE);
        if (startWaiting) {
            startWaiting = false;
            start();
        }
    }

    /** A failure reports the error, and ends the recording without a file while it is still in the given state. */
    private synchronized void fail(Session s, Exception e, RecordState in) {
        Log.e(TAG, "recording failed", e);
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        post(() -> {
            if (stateListener != null) {
                stateListener.onError(message);
            }
        });
        if (state == in) {
            s.pcmFile.delete();
            RecordService.hide(context);
            idle();
        }
    }

    private synchronized void setState(RecordState state) {
        this.state = state;
        log("state " + state);
        post(() -> {
            if (stateListener != null) {
                stateListener.onStateChange(state);
            }
        });
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void log(String message) {
        if (showLog) {
            Log.d(TAG, message);
        }
    }

    /** One recording, with the settings it started with, its temporary PCM file and its result file. */
    private class Session {
        final RecordConfig.RecordFormat format = config.format;
        final int rate = config.sampleRate;
        final int channelConfig = config.channelConfig;
        final int encoding = config.encodingConfig;
        final float reduceNoise = config.reduceNoise;
        final int channels = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
        final int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        final String name = "record_" + new SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS", Locale.US).format(new Date());
        final File resultFile = new File(config.recordDir, name + format.extension);
        final File pcmFile = new File(context.getCacheDir(), name + ".pcm");
        long pcmBytes;
        Thread thread;

        /** Runs the next step on a new thread once the previous step's thread has ended. */
        void chain(Runnable next) {
            Thread previous = thread;
            thread = new Thread(() -> {
                try {
                    if (previous != null) {
                        previous.join();
                    }
                    next.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, TAG);
            thread.start();
        }

        void record(int mine) {
            byte[] buffer = new byte[rate * channels * bytesPerSample / 10];
            AudioRecord record = null;
            NoiseSuppressor suppressor = null;
            try (OutputStream out = new FileOutputStream(pcmFile, true)) {
                int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, encoding);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, encoding, Math.max(minSize, 2 * buffer.length));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("the microphone could not be opened");
                }
                if (reduceNoise > 0 && NoiseSuppressor.isAvailable()) {
                    suppressor = NoiseSuppressor.create(record.getAudioSessionId());
                    if (suppressor != null) {
                        suppressor.setEnabled(true);
                    }
                }
                record.startRecording();
                while (state == RecordState.RECORDING && turn == mine) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        throw new IOException("reading the microphone failed: " + n);
                    }
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        pcmBytes += n;
                        report(buffer, n, (int) (pcmBytes * 1000 / ((long) rate * channels * bytesPerSample)));
                    }
                }
                record.stop();
            } catch (IOException | RuntimeException e) {
                fail(this, e, RecordState.RECORDING);
            } finally {
                if (suppressor != null) {
                    suppressor.release();
                }
                if (record != null) {
                    record.release();
                }
            }
        }

        /** The sound size in dB of the buffer's samples (0 for silence), whether they vary at all, and their spectrum. */
        private void report(byte[] buffer, int length, int time) {
            int count = length / bytesPerSample;
            double sum = 0;
            double squares = 0;
            boolean varies = false;
            int first = sample(buffer, 0);
            for (int i = 0; i < count; i++) {
                int s = sample(buffer, i);
                sum += s;
                squares += (double) s * s;
                varies |= s != first;
            }
            boolean hasSound = varies;
            double mean = sum / count;
            double rms = Math.sqrt(Math.max(0, squares / count - mean * mean));
            int soundSize = rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
            // Magnitude spectrum (dB) of the first channel's first frames, by a plain DFT.
            int n = Math.min(128, count / channels);
            byte[] fft = new byte[n / 2];
            for (int k = 0; k < fft.length; k++) {
                double re = 0;
                double im = 0;
                for (int t = 0; t < n; t++) {
                    double s = sample(buffer, t * channels) - mean;
                    re += s * Math.cos(2 * Math.PI * k * t / n);
                    im -= s * Math.sin(2 * Math.PI * k * t / n);
                }
                double magnitude = Math.hypot(re, im) / n;
                fft[k] = (byte) Math.max(0, Math.min(127, magnitude < 1 ? 0 : 20 * Math.log10(magnitude)));
            }
            post(() -> {
                if (soundSizeListener != null) {
                    soundSizeListener.onSoundSize(soundSize, hasSound, time);
                }
                if (fftDataListener != null) {
                    fftDataListener.onFftData(fft);
                }
            });
        }

        /** Sample i as a signed 16-bit value (8-bit samples are unsigned). */
        private int sample(byte[] buffer, int i) {
            if (bytesPerSample == 1) {
                return ((buffer[i] & 0xff) - 128) << 8;
            }
            return (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }

        void makeFile() {
            try {
                File dir = resultFile.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(resultFile))) {
                    switch (format) {
                        case WAV:
                            writeWavHeader(out);
                            copy(in, out);
                            break;
                        case MP3:
                            writeMp3(in, out);
                            break;
                        case AAC:
                            writeAac(in, out);
                            break;
                        default:
                            copy(in, out);
                    }
                }
                pcmFile.delete();
                log("file " + resultFile);
                finished(resultFile);
            } catch (IOException | RuntimeException e) {
                resultFile.delete();
                fail(this, e, RecordState.STOP);
            }
        }

        private void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }

        private void writeWavHeader(OutputStream out) throws IOException {
            int byteRate = rate * channels * bytesPerSample;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + pcmBytes)).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                    .putInt(byteRate).putShort((short) (channels * bytesPerSample)).putShort((short) (8 * bytesPerSample));
            header.put("data".getBytes()).putInt((int) pcmBytes);
            out.write(header.array());
        }

        /** Reads up to into.length bytes of 16-bit samples, widening 8-bit ones; returns the bytes read. */
        private int read16(InputStream in, byte[] into, int length) throws IOException {
            int wide = bytesPerSample == 1 ? 2 : 1;
            int want = length / wide / channels / bytesPerSample * channels * bytesPerSample;
            int got = 0;
            int n;
            while (got < want && (n = in.read(into, got, want - got)) > 0) {
                got += n;
            }
            if (wide == 2) {
                for (int i = got - 1; i >= 0; i--) {
                    int s = sample(into, i);
                    into[2 * i] = (byte) s;
                    into[2 * i + 1] = (byte) (s >> 8);
                }
            }
            return got * wide;
        }

        private void writeMp3(InputStream in, OutputStream out) throws IOException {
            LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(rate, 16, channels, true, false),
                    LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            try {
                byte[] pcm = new byte[encoder.getPCMBufferSize()];
                byte[] mp3 = new byte[encoder.getMP3BufferSize()];
                int n;
                while ((n = read16(in, pcm, pcm.length)) > 0) {
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
                }
                out.write(mp3, 0, encoder.encodeFinish(mp3));
            } finally {
                encoder.close();
            }
        }

        /** AAC-LC from the platform's encoder, each frame with its ADTS header. */
        private void writeAac(InputStream in, OutputStream out) throws IOException {
            int rateIndex = 0;
            while (AAC_RATES[rateIndex] != rate) {
                rateIndex++;
            }
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            try {
                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long frames = 0;
                boolean inputDone = false;
                while (true) {
                    int index = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffer(index);
                        byte[] pcm = new byte[input.remaining()];
                        int n = read16(in, pcm, pcm.length);
                        long time = frames * 1000000 / rate;
                        input.put(pcm, 0, n);
                        inputDone = n == 0;
                        codec.queueInputBuffer(index, 0, n, time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        frames += n / 2 / channels;
                    }
                    index = codec.dequeueOutputBuffer(info, 10000);
                    if (index >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            ByteBuffer output = codec.getOutputBuffer(index);
                            byte[] frame = new byte[info.size];
                            output.position(info.offset);
                            output.get(frame);
                            int length = frame.length + 7;
                            out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rateIndex << 2 | channels >> 2),
                                    (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
                            out.write(frame);
                        }
                        codec.releaseOutputBuffer(index, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }
                codec.stop();
            } finally {
                codec.release();
            }
        }
    }
}
