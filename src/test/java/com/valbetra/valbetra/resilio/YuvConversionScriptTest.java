/*
 * Checks that CameraController.toBitmap turns a padded, interleaved YUV_420_888 frame from
 * FrameImage back into opaque ARGB within 1 per channel, and that YuvConversionScript.convertFrame
 * rejects an output allocation of the wrong element type.
 */
package com.valbetra.valbetra.resilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FrameImage;
import standin.PhoneRun;

@RunWith(RobolectricTestRunner.class)
public class YuvConversionScriptTest {
    @Test
    public void stridedFrameConvertsPixelByPixel() {
        PhoneRun.start(true);
        int width = PhoneRun.FRAME_SIZE.getWidth();
        int height = PhoneRun.FRAME_SIZE.getHeight();
        // Seven colours, among them near-black and near-white, which push the YUV values toward 0
        // and 255.
        int[] palette = {Color.rgb(200, 30, 30), Color.rgb(30, 200, 30), Color.rgb(30, 30, 200),
                Color.rgb(230, 220, 40), Color.rgb(128, 128, 128), Color.rgb(10, 10, 10), Color.rgb(250, 250, 250)};
        int[] argb = new int[width * height];
        for (int pixel = 0; pixel < argb.length; pixel++) {
            int row = pixel / width, col = pixel % width;
            // Each 2x2 block shares one colour, so the chroma taken from a block's top-left pixel
            // is right for all four and any error comes from the conversion alone.
            argb[pixel] = palette[((row / 2) * (width / 2) + col / 2) % palette.length];
        }
        // Row strides are wider than the width and U and V have a pixel stride of 2.
        Bitmap bitmap = CameraController.toBitmap(new FrameImage(width, height, argb).getPlanes(), width, height);
        for (int pixel = 0; pixel < argb.length; pixel++) {
            int got = bitmap.getPixel(pixel % width, pixel / width);
            assertEquals(Color.red(argb[pixel]), Color.red(got), 1);
            assertEquals(Color.green(argb[pixel]), Color.green(got), 1);
            assertEquals(Color.blue(argb[pixel]), Color.blue(got), 1);
            assertEquals(255, Color.alpha(got));
        }
    }

    @Test
    public void refusesAnOutputThatIsNotU8_4() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        YuvConversionScript script = new YuvConversionScript(rs);
        // U8 has one byte per cell, not the four of U8_4.
        Allocation output = Allocation.createTyped(rs, Type.createXY(rs, Element.U8(rs), 4, 4));
        RSRuntimeException refused = assertThrows(RSRuntimeException.class,
                () -> script.convertFrame(output, new Script.LaunchOptions()));
        assertEquals("Type mismatch with U8_4!", refused.getMessage());
    }
}
