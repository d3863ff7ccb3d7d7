// Stands in for the device's hardware video encoder: Robolectric's MediaCodec, except that it
// gives an input surface, as an encoder does, and for the frames drawn into it hands out small
// samples. Its first output after a frame is the format change to the configured format; after
// that each drain gets one sample and then "try again later", until signalEndOfInputStream, after
// which it ends the stream, with no format change if no frame came. Robolectric's MediaMuxer
// writes the samples into the file.
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class SurfaceEncoder extends ShadowMediaCodec {
    private final Map<Integer, ByteBuffer> given = new HashMap<>();
    private boolean formatChanged;
    private boolean sampleGiven;
    private boolean endOfInput;
    private int samples;
    /** The input surface that the latest encoder gave. */
    public static Surface inputSurface;

    /** The encoded sample of the frame with that number, counted from 1. */
    public static byte[] sample(int frame) {
        return new byte[] {0, 0, 0, 1, 0x65, (byte) frame};
    }

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new Surface(new SurfaceTexture(0));
        return inputSurface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        endOfInput = true;
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatChanged && !endOfInput) {
            formatChanged = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        long frameUs = 1000000L / getOutputFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
        byte[] data;
        if (endOfInput) {
            data = new byte[0];
            info.set(0, 0, samples * frameUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else if (sampleGiven) {
            sampleGiven = false;
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        } else {
            sampleGiven = true;
            data = sample(++samples);
            info.set(0, data.length, samples * frameUs, 0);
        }
        int index = 0;
        while (given.containsKey(index)) {
            index++;
        }
        given.put(index, ByteBuffer.wrap(data));
        return index;
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        return input ? super.getBuffer(true, index) : given.get(index);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        given.remove(index);
    }
}
