package com.obvotra.components.audioEdit;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * SoundFile represents an audio file, and allows the file to be loaded
 * so that its data can be read or manipulated.
 *
 * SoundFile用于创建音频文件，它允许对文件解码，以便读取或者操作数据
 *
 */
public class SoundFile {
    /**
     * Number of decoded samples per channel grouped into one gain frame. getSamplesPerFrame
     * returns it, and the gain, length and offset arrays hold one entry per group.
     */
    private static final int FRAME_SIZE = 1024;
    private int fileSize;
    private String extension;

    /**
     * Instances come only from create, which loads the file before returning it.
     */
    private SoundFile() {
    }

    // 读取所有支持的文件的扩展名（mp3，wav等等）
    public static String[] supportedExtensions() {
        // create compares these against the lowercased text after the last dot of the file name.
        String[] extensions = { "mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg" };
        return extensions;
    }


    private int bitrate;

    private int sampleRate;
    private int channels;
    private int numFrames;
    private int[] frameGains;
    private int[] frameLens;
    private int[] frameOffsets;

    private ByteBuffer decodedBytes;
    private ShortBuffer decodedShorts;
    private int frames;

    private ProgressListener progressListener = null;


    /**
     * 创建SoundFile类的实例，扩展名不受支持时返回null
     */
    public static SoundFile create(String fileName, ProgressListener progressListener)
            throws IOException, SoundFileException {
        // A missing file throws, but an unsupported or missing extension returns null instead.
        File f = new File(fileName);
        if (!f.exists()) {
            throw new FileNotFoundException(fileName);
        }

        // 获取文件扩展名
        String[] components = f.getName().toLowerCase().split("\\.");
        // A name with no dot, such as "track", splits into one component and gets null.
        if (components.length < 2) {
            return null;
        }
        // The name was lowercased before splitting, so "SONG.MP3" matches "mp3".
        if (!Arrays.asList(supportedExtensions()).contains(components[components.length - 1]))
            return null;

        SoundFile soundFile = new SoundFile();
        soundFile.setProgressListener(progressListener);
        soundFile.loadFromFile(f);

        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getNumFrames() { return numFrames; }


    public int getFrames() { return frames; }

    public int getSamplesPerFrame() {
        return FRAME_SIZE;
    }
    public int[] getFrameGains() {
        return frameGains;
    }
    /**
     * This is null when the progress listener stopped loading, because loadFromFile returns before
     * setting it. Otherwise callers get a read-only view with its own position.
     */
    public ShortBuffer getDecodedShorts() {
        return decodedShorts!=null? decodedShorts.asReadOnlyBuffer():null;
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    /**
     * SoundFileException自定义异常
     */
    public class SoundFileException extends Exception {
        public SoundFileException(String message) { super(message); }
    }

    /**
     * ProgressListener监听者，返回完成的比例，返回true继续读取，否则返回false停止
     */
    public interface ProgressListener {

        /**
         * fractionComplete is compressed bytes fed to the decoder divided by the file size.
         * Returning false stops loading at once.
         */
        boolean onProgress(double fractionComplete);
    }

    /** 从文件中读取声音，使用同步方式解码。
     *
     * loadFromFile 用于初始化MediaExtractor，并选择第一条音轨。
     *
     * 一个解码器被创建，初始化并且启动。
     * 循环内部，我们往解码器的输入端填充数据，同时从解码器的输出端读取解码数据，需要时扩大ByteBuffer。
     * 当所有的数据读取完毕，解码器被关闭，字节缓存被转换为ShortBuffer对象，并且帧的增益(gain)将被计算进一个数组。
     */
    private void loadFromFile(File inputFile) throws IOException, SoundFileException {
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        int i;

        //文件扩展名
        String[] components = inputFile.getPath().split("\\.");
        // Taken from the full path without lowercasing, so the case is kept as on disk.
        extension = components[components.length - 1];
        //文件长度
        fileSize = (int)inputFile.length();
        extractor.setDataSource(inputFile.getPath());
        int numTracks = extractor.getTrackCount();
        // Find the first audio track in the file, and select it.
        for (i = 0; i < numTracks; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        // i only equals numTracks when no track matched, including a file with zero tracks, where
        // format is still null.
        if (i == numTracks) {
            throw new SoundFileException("No audio track found in " + inputFile);
        }
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // 计算期望的总的采样数，长度 * 采样率
        int expectedNumSamples =
                (int)((format.getLong(MediaFormat.KEY_DURATION) / 1000000.f) * sampleRate + 0.5f);
        // KEY_DURATION is in microseconds. For example, 3,000,000 us at 44100 Hz gives 3.0 * 44100
        // + 0.5, which is 132300 samples per channel. The +0.5 rounds to the nearest whole sample.
        AppUtils.logDebug("SoundFile", "expectedNumSamples: " + expectedNumSamples);
        AppUtils.logDebug("SoundFile", "KEY_DURATION: " + format.getLong(MediaFormat.KEY_DURATION));
        // There is no output surface, so decoded PCM arrives in the byte buffers read below.
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        int decodedSamplesSize = 0;  // size of the output buffer containing decoded samples.
        byte[] decodedSamples = null;
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // This array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED. Stale entries would point at
        // buffers the codec no longer uses.
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int sample_size;
        long presentation_time;
        int tot_size_read = 0;
        boolean done_reading = false;

        // Set the size of the decoded samples buffer to 1MB (~6sec of a stereo stream at 44.1kHz).
        // For longer streams, the buffer size will be increased later on, calculating a rough
        // estimate of the total size needed to store all the samples in order to resize the buffer
        // only once.
        decodedBytes = ByteBuffer.allocate(1<<20);
        boolean firstSampleData = true;

        while (true) {
            // Read data from file and feed it to the decoder input buffers.
            //从文件中读取数据，并将它填充到输入缓存中
            int inputBufferIndex = codec.dequeueInputBuffer(100);
            // The 100 us timeout can yield a negative index. The loop then skips input this pass
            // and still drains output.
            if (!done_reading && inputBufferIndex >= 0) {
                sample_size = extractor.readSampleData(inputBuffers[inputBufferIndex], 0);
                if (firstSampleData
                        && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")
                        && sample_size == 2) {
                    // Skip the first two bytes of an AAC stream: they hold stream info
                    // (e.g. channel configuration and sampling frequency), not music data.
                    extractor.advance();
                    // The skipped header bytes still count toward progress.
                    tot_size_read += sample_size;
                } else if (sample_size < 0) {
                    // All samples have been read.
                    // 从流中读取到结尾了
                    sample_size = 0;
                    codec.queueInputBuffer(
                            inputBufferIndex, 0, sample_size, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // After end of stream is queued, no more input is read. The loop keeps
                    // draining output until the codec echoes the end-of-stream flag.
                    done_reading = true;
                } else {
                    presentation_time = extractor.getSampleTime();
                    codec.queueInputBuffer(inputBufferIndex, 0, sample_size, presentation_time, 0);
                    extractor.advance();
                    tot_size_read += sample_size;
                    if (progressListener != null) {
                        // Example: 512,000 of 2,048,000 bytes fed reports 0.25.
                        if (!progressListener.onProgress((float)(tot_size_read / (float)fileSize))) {
                            // We are asked to stop reading the file. Returning immediately. The
                            // SoundFile object is invalid and should NOT be used afterward!
                            extractor.release();
                            codec.stop();
                            codec.release();
                            // Returning here leaves numFrames at 0 and the gain arrays null, yet
                            // create still returns this instance.
                            return;
                        }
                    }
                }
                firstSampleData = false;
            }

            // Get decoded stream from the decoder output buffers and release it.
            // 从解码器输出缓存中读取解码流，并将它释放。
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 100);
            if (outputBufferIndex >= 0 && info.size > 0) {
                // The scratch array only grows, to the largest chunk seen, and is reused for later
                // chunks.
                if (decodedSamplesSize < info.size) {
                    decodedSamplesSize = info.size;
                    decodedSamples = new byte[decodedSamplesSize];
                }
                outputBuffers[outputBufferIndex].get(decodedSamples, 0, info.size);
                outputBuffers[outputBufferIndex].clear();
                // Check if buffer is big enough. Resize it if it's too small.
                //检测内存，重新设置缓存大小
                //如果剩余空间小于当前需要的空间，再次设置缓存大小，防止数组越界
                if (decodedBytes.remaining() < info.size) {

                    // Getting a rough estimate of the total size, allocate 20% more, and
                    // make sure to allocate at least 5MB more than what is needed now.
                    // 得到一个大概的总的内存，多分配20%，并且确保，至少比当前需要的内存多5M
                    //并且这里优先使用扩大20%
                    int position = decodedBytes.position();
                    // The position is scaled by total over fed file bytes, plus 20%. Example:
                    // 1,048,576 bytes decoded after 10% of the file gives 12,582,912.
                    int tmp = (int)((position * (1.0 * fileSize / tot_size_read)) * 1.2);
                    // The new buffer always leaves at least the current chunk plus 5 MB free.
                    if (tmp - position < info.size + (5<<20)) {
                        //tmp - position < info.size + 5M
                        tmp = position + info.size + (5<<20);
                    }
                    ByteBuffer newDecodedBytes = null;
                    // Try to allocate memory, retrying on OOM.
                    //试着分配内存，如果OOM，则重试。
                    int retry = 10;
                    // Up to 10 attempts, in case memory is freed between them.
                    while (retry > 0) {
                        try {


                            newDecodedBytes = ByteBuffer.allocate(tmp);
                            break;
                        } catch (OutOfMemoryError oome) {
                            retry--;
                        }
                    }
                    // This break leaves the decoding loop. The current chunk is dropped and
                    // loading finishes with the bytes already stored.
                    if (retry == 0) {
                        // Failed to allocate memory... Stop reading more data and finalize the
                        // instance with the data decoded so far.
                        // 无法申请到内存了，停止读取更多数据并终结解码数据
                        break;
                    }
                    // Rewind keeps the limit at the old capacity, so the whole old buffer is
                    // copied. The position is then restored to the end of the real data.
                    decodedBytes.rewind();
                    newDecodedBytes.put(decodedBytes);
                    decodedBytes = newDecodedBytes;
                    decodedBytes.position(position);
                }
                decodedBytes.put(decodedSamples, 0, info.size);
                // Released only after copying, since the codec may refill the buffer once it is
                // returned.
                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            }

            // Stop reading the file when we reach the end, or when the expected number of samples has been decoded.
            // 当到末尾时停止读取文件
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;
            }
            //numSamples数量小于expectedNumSamples的时候继续
            int numSamples = decodedBytes.position() / (channels * 2);  // One sample = 2 bytes.
            if (numSamples >= expectedNumSamples) {
                break;
            }

        }

        //byte/2获得采样数，再除通道数，获得样品数
        numFrames = decodedBytes.position() / (channels * 2);
        // Reset the ByteBuffer pointer to the beginning so that users of the
        // SoundFile can read the data.
        // 重新设置ByteBuffer的指针到开始
        decodedBytes.rewind();
        // allocate defaults to big-endian. The order must be set before asShortBuffer, because the
        // view takes the order at creation.
        decodedBytes.order(ByteOrder.LITTLE_ENDIAN);
        // The view runs to the buffer's limit, its full capacity, so it can extend past the
        // numFrames * channels decoded shorts.
        decodedShorts = decodedBytes.asShortBuffer();

        // Result is in kbit/s. Example: 2,000,000 bytes over 4,410,000 samples at 44100 Hz is 100
        // s, giving 160.
        bitrate = (int)((fileSize * 8) *  ((float)sampleRate / numFrames) / 1000);

        extractor.release();
        codec.stop();
        codec.release();

        // Compute the per-frame gains, used for drawing the preview.
        // 计算每帧的gain，用于画一个预览图
        this.frames = numFrames / getSamplesPerFrame();
        if ((numFrames % getSamplesPerFrame()) != 0) {
            this.frames ++;
        }

        frameGains = new int[this.frames];
        frameLens = new int [this.frames];
        frameOffsets = new int [this.frames];

        int value;
        // This local shadows the field, hence this.frameLens below. Example: 160 kbit/s is 20,000
        // B/s, times 1024/44100, which is about 464 bytes.
        int frameLens = (int)( (bitrate * 1000 / 8) * ((float)getSamplesPerFrame() / sampleRate) );
        //ShortBuffer一个short占两个字节
        int j;
        int gain, value2;
        for (i = 0; i < this.frames; i++) {
            // Starts at -1 so the first value, which is at least 0, always replaces it.
            gain = -1;
            for (j = 0; j < getSamplesPerFrame(); j++) {
                value2 = 0;
                for (int k = 0; k < channels; k++) {
                    // Reads past the end of the view are skipped, but the sum is still divided by
                    // the full channel count.
                    if (decodedShorts.remaining() > 0) {
                        value = Math.abs(decodedShorts.get());
                        value2 += value;
                    }
                }
                value2/=channels;
                if (gain < value2) {
                    gain = value2;
                }
            }
            // The square root compresses the range. A full-scale value of 32768 gives 181.
            frameGains[i] = (int)Math.sqrt(gain);  // gain = sqrt(max channel-averaged value)
            this.frameLens[i] = frameLens;  // estimate

            // The offset grows by one estimated frame length per frame. Example: frame 10 at the
            // rates above is about 4644 bytes.
            frameOffsets[i] = (int)((bitrate * 1000 / 8) * i * ((float)getSamplesPerFrame() / sampleRate));


        }
        // Rewound so that getDecodedShorts views start at the first sample.
        decodedShorts.rewind();
    }

}
