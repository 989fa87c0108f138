/*
 * Stand-in for the phone's camera, which these machines lack. Robolectric's camera shadows are the
 * device; the shadows here (registered in robolectric.properties) add what the app needs of it: a
 * capture session configured on the calling thread's looper when no handler is given, frames
 * handed to the app's ImageReader, and each frame completing the current repeating request with
 * the ISO that request asked for.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class StandInCamera {
    /** The open device, session and reader, and the looper of the thread that opened the session. */
    public static CameraDevice device;
    public static CameraCaptureSession session;
    public static ImageReader reader;
    public static Looper cameraLooper;
    public static CaptureRequest repeatingRequest;
    private static CameraCaptureSession.CaptureCallback repeatingCallback;
    private static Handler repeatingHandler;

    /** Forgets the camera of an earlier run in the same process. */
    public static void reset() {
        device = null;
        session = null;
        reader = null;
        cameraLooper = null;
        repeatingRequest = null;
    }

    /** Registers a camera with its facing, first aperture, ISO range, minimum focus distance and YUV sizes. */
    public static void addCamera(String id, int facing, float aperture, Range<Integer> isoRange, float minimumFocusDistance, Size... yuvSizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{aperture});
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, isoRange);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minimumFocusDistance);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : yuvSizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** Hands the open reader one frame of one colour. */
    public static void deliverColour(int argb) {
        int[] pixels = new int[reader.getWidth() * reader.getHeight()];
        Arrays.fill(pixels, argb);
        deliverFrame(pixels);
    }

    /** Hands the open reader one frame of ARGB pixels, row by row, and completes the repeating request. */
    public static void deliverFrame(int[] argb) {
        ((Reader) Shadow.extract(reader)).frames.add(new FrameImage(reader.getWidth(), reader.getHeight(), argb));
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        if (repeatingRequest != null) {
            CameraCaptureSession completedSession = session;
            CaptureRequest request = repeatingRequest;
            CameraCaptureSession.CaptureCallback callback = repeatingCallback;
            repeatingHandler.post(() -> callback.onCaptureCompleted(completedSession, request,
                    TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.SENSOR_SENSITIVITY, request.get(CaptureRequest.SENSOR_SENSITIVITY))
                            .build()));
        }
    }

    /** Runs what is queued: the main looper (frame listener), each live thread's looper (the camera thread), then the main looper again. */
    public static void runLoopers() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject
        private CameraDeviceImpl realDevice;

        /** A real device calls the session back on the calling thread's looper when no handler is given. */
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            device = realDevice;
            cameraLooper = Looper.myLooper();
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(cameraLooper));
        }

        @Implementation
        protected void close() {
            device = null;
            super.close();
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl realSession;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            session = realSession;
            repeatingRequest = request;
            repeatingCallback = callback;
            repeatingHandler = handler != null ? handler : new Handler(Looper.myLooper());
            return 1;
        }

        @Implementation
        protected void close() {
            session = null;
            repeatingRequest = null;
            super.close();
        }
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject
        private ImageReader realReader;
        private final Deque<Image> frames = new ArrayDeque<>();

        @Implementation
        protected Surface nativeGetSurface() {
            reader = realReader;
            return super.nativeGetSurface();
        }

        /** The newest frame handed over; older ones are closed, as a real reader drops them. */
        @Implementation
        protected Image acquireLatestImage() {
            Image latest = frames.pollLast();
            while (!frames.isEmpty()) {
                frames.poll().close();
            }
            return latest;
        }

        @Implementation
        protected void close() {
            if (reader == realReader) {
                reader = null;
            }
            super.close();
        }
    }
}
