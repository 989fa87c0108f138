/*
 * Stand-in for a camera frame, which these machines lack: a YUV_420_888 image made from ARGB
 * pixels by the BT.601 full-range formulas. Y is full size; U and V take the top-left pixel of
 * each 2x2 block. Every row is padded beyond the width and U and V have a pixel stride of 2, as
 * on many phones.
 */
package standin;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class FrameImage extends Image {
    private static final int ROW_PADDING = 8;
    private static final int UV_PIXEL_STRIDE = 2;
    private final int width;
    private final int height;
    private final Plane[] planes;
    private boolean closed;

    public FrameImage(int width, int height, int[] argb) {
        this.width = width;
        this.height = height;
        int rowStride = width + ROW_PADDING;
        byte[] y = new byte[rowStride * height];
        byte[] u = new byte[rowStride * (height / 2)];
        byte[] v = new byte[rowStride * (height / 2)];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                y[row * rowStride + col] = StandInRenderScript.clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    int uv = (row / 2) * rowStride + (col / 2) * UV_PIXEL_STRIDE;
                    u[uv] = StandInRenderScript.clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    v[uv] = StandInRenderScript.clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                }
            }
        }
        planes = new Plane[]{plane(y, rowStride, 1), plane(u, rowStride, UV_PIXEL_STRIDE), plane(v, rowStride, UV_PIXEL_STRIDE)};
    }

    private static Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(bytes);
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        if (closed) {
            throw new IllegalStateException("Image is already closed");
        }
        return planes;
    }

    @Override
    public void close() {
        closed = true;
    }
}
