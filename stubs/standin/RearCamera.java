/*
 * Stand-in for the phone's rear camera: Robolectric opens a camera and configures its session, but
 * its capture does nothing and its ImageReader images have no planes. install() adds a back-facing
 * camera to the CameraManager; a capture fills each target reader's surface, and the image that the
 * reader then gives holds one plane: a JPEG of a plain solid picture of the reader's size. The two
 * shadows are registered in robolectric.properties.
 */
package standin;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class RearCamera extends ShadowCameraCaptureSessionImpl {
    /** Adds camera "0", facing back and mounted at 90 degrees, as a phone has it. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class))).addCamera("0", characteristics);
    }

    @Implementation @Override
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        for (Surface target : request.getTargets()) target.unlockCanvasAndPost(target.lockCanvas(null));
        return 1;
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            var picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            var graphics = picture.createGraphics();
            graphics.setColor(new Color(0x2E7D32));
            graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
            graphics.dispose();
            var jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpg", jpeg);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            var buffer = ByteBuffer.wrap(jpeg.toByteArray());
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
