/*
 * Runs a foreground service that mirrors the screen through MediaProjection into an ImageReader.
 * It turns frames into JPEG snapshots of at most 960 pixels on the long side, sent about three
 * times a second, and each is passed with the request id to MainActivity. Start-up posts the
 * ongoing notification and enters the foreground before it gets the projection. Then it sizes the
 * reader and builds the virtual display. The projection callback, reader listener and virtual
 * display all run on one worker thread, and onDestroy releases the display and reader there.
 */
package app.talrilin.messenger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public class ScreenShareService extends Service {
    private static final String CHANNEL = "talrilin-screen";
    private static final String STOP = "app.talrilin.STOP_SCREEN";
    private static final int NOTICE = 2205;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private HandlerThread worker;
    private Handler handler;
    /**
     * Id of the screen-share request. It is checked to be 36 characters of hex digits and dashes,
     * and it is sent back with every result and frame.
     */
    private String request;
    /**
     * Time of the last frame sent, from elapsedRealtime, used to throttle output.
     */
    private long lastFrame;
    private int width;
    private int height;
    /**
     * Volatile because onDestroy sets it on the main thread while frame and resize read it on the
     * worker.
     */
    private volatile boolean stopping;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as on a system restart, or the notification's stop action ends the
        // service.
        if (intent == null || STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // A start while a projection is already running is ignored, so each projection serves one
        // request.
        if (projection != null) return START_NOT_STICKY;
        request = intent.getStringExtra("request");
        Intent data = intent.getParcelableExtra("projection");
        if (request == null || !request.matches("[a-f0-9-]{36}") || data == null) {
            stopSelf(); return START_NOT_STICKY;
        }
        try {
            getSystemService(NotificationManager.class)
                    .createNotificationChannel(new NotificationChannel(CHANNEL,
                            "Показ экрана", NotificationManager.IMPORTANCE_LOW));
            PendingIntent stop = PendingIntent.getService(this, NOTICE,
                    new Intent(this, ScreenShareService.class).setAction(STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentTitle("Talrilin — показ экрана")
                    .setContentText("Экран виден участникам звонка.")
                    .setOngoing(true).setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, "Остановить", stop).build()).build();
            // The media-projection foreground service must be running before getMediaProjection is
            // called, so this comes first.
            startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            worker = new HandlerThread("TalrilinScreen");
            worker.start();
            handler = new Handler(worker.getLooper());
            projection = getSystemService(MediaProjectionManager.class)
                    .getMediaProjection(Activity.RESULT_OK, data);
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() { stopSelf(); }
                @Override public void onCapturedContentResize(int nextWidth, int nextHeight) {
                    if (!stopping && display != null) resize(nextWidth, nextHeight);
                }
            }, handler);
            Rect bounds = getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            // Creates the first reader before the display exists, so the display can be built on
            // reader.getSurface().
            resize(bounds.width(), bounds.height());
            display = projection.createVirtualDisplay("TalrilinScreen", width, height,
                    getResources().getConfiguration().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
            // Reports success only after the display is mirroring. Any failure above reports an
            // error and stops the service.
            MainActivity.deliverScreenResult(request, true, "");
        } catch (Exception exception) {
            MainActivity.deliverScreenResult(request, false,
                    "Не удалось начать показ экрана. Повторите разрешение.");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Scales so the longer side is at most 960 px, never upscales, and rounds each side down to an
     * even number of at least 2. For example, 1080×2400 gives a scale of 0.4 and a size of
     * 432×960. If the size has not changed, the current reader is kept.
     */
    private void resize(int nextWidth, int nextHeight) {
        if (nextWidth <= 0 || nextHeight <= 0 || stopping) return;
        double scale = Math.min(1.0, 960.0 / Math.max(nextWidth, nextHeight));
        int targetWidth = Math.max(2, ((int) (nextWidth * scale)) / 2 * 2);
        int targetHeight = Math.max(2, ((int) (nextHeight * scale)) / 2 * 2);
        ImageReader oldReader = reader;
        if (oldReader != null && targetWidth == width && targetHeight == height) return;
        width = targetWidth;
        height = targetHeight;
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, handler);
        if (display != null) {
            display.resize(width, height, getResources().getConfiguration().densityDpi);
            // The display is pointed at the new reader before the old one is closed, so it never
            // renders into a closed surface.
            display.setSurface(reader.getSurface());
        }
        if (oldReader != null) oldReader.close();
    }

    /**
     * Runs on the worker for each new image. It keeps only the newest image, drops any that arrive
     * within 330 ms of the last frame sent, and sends a frame only if the JPEG is 250,000 bytes or
     * less. The image and bitmaps are freed in every path.
     */
    private void frame(ImageReader source) {
        Image image = null;
        Bitmap raw = null;
        Bitmap cropped = null;
        try {
            if (stopping) return;
            image = source.acquireLatestImage();
            if (image == null) return;
            long time = SystemClock.elapsedRealtime();
            // The image is still closed in finally, so skipped frames free their buffer for the
            // two-image reader.
            if (time - lastFrame < 330) return;
            lastFrame = time;
            Image.Plane plane = image.getPlanes()[0];
            int outputWidth = image.getWidth();
            int outputHeight = image.getHeight();
            int pixelStride = plane.getPixelStride();
            // Rows can be padded past width × pixelStride. The bitmap is widened by that padding
            // so it matches the buffer layout, then cropped back to the real width.
            int rowPadding = plane.getRowStride() - pixelStride * outputWidth;
            raw = Bitmap.createBitmap(outputWidth + rowPadding / pixelStride,
                    outputHeight, Bitmap.Config.ARGB_8888);
            raw.copyPixelsFromBuffer(plane.getBuffer());
            cropped = Bitmap.createBitmap(raw, 0, 0, outputWidth, outputHeight);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 65, output);
            byte[] jpeg = output.toByteArray();
            if (jpeg.length <= 250_000 && !stopping)
                MainActivity.deliverScreenFrame(request,
                        Base64.encodeToString(jpeg, Base64.NO_WRAP), outputWidth, outputHeight);
        } catch (Exception ignored) {
        } finally {
            if (image != null) image.close();
            // createBitmap can return the source bitmap itself, so it is not recycled twice.
            if (cropped != null && cropped != raw) cropped.recycle();
            if (raw != null) raw.recycle();
        }
    }

    @Override public void onDestroy() {
        // Set first, so a frame or resize that is already queued returns early.
        stopping = true;
        // The display and reader are released on the worker, once a frame that it is converting
        // or a resize that is moving the display to a new reader has finished.
        if (handler != null) handler.post(() -> {
            if (display != null) display.release();
            if (reader != null) reader.close();
        });
        // Stopping the projection can call onStop, which calls stopSelf again on a service that is
        // already being destroyed.
        if (projection != null) projection.stop();
        // quitSafely still runs messages posted before it, so the release posted above runs before
        // the worker ends.
        if (worker != null) worker.quitSafely();
        // Tells MainActivity that sharing has ended. After a failed start this comes after the
        // failure report that has the message.
        if (request != null) MainActivity.deliverScreenResult(request, false, "");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
