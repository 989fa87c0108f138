/*
 * Stand-in for the RenderScript runtime, which these machines lack (Robolectric's own
 * ShadowRenderScript gives every object the id 1 and runs nothing). Registered in
 * robolectric.properties. It gives distinct ids, keeps the bytes copied into allocations and the
 * script globals set with setVar, and runs the kernel of the script loaded as "yuv420888", slot 1,
 * on the JVM: one RGBA pixel per launch cell from the Y, U and V allocations (BT.601 full range).
 * Only the members that the app calls are here.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptCacheDir;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = RenderScript.class, isInAndroidSdk = false)
public class StandInRenderScript extends ShadowRenderScript {
    private static final AtomicLong nextId = new AtomicLong(2);
    /** Each allocation's bytes and its row length in cells. */
    private static final Map<Long, Cells> allocations = new ConcurrentHashMap<>();
    private static final Map<Long, String> scriptNames = new ConcurrentHashMap<>();
    /** Script globals by script id and slot: a byte[] value or the id of an allocation. */
    private static final Map<Long, Map<Integer, Object>> globals = new ConcurrentHashMap<>();

    private static final class Cells {
        final int width;
        final byte[] bytes;

        Cells(int width, byte[] bytes) {
            this.width = width;
            this.bytes = bytes;
        }
    }

    /** ScriptC refuses every script on these hosts; the stand-in runs the kernel itself. */
    @Implements(ScriptC.class)
    public static class StandInScriptC {
        @Implementation
        protected static void throwExceptionIfScriptCUnsupported() {
        }
    }

    @Implementation
    protected static RenderScript internalCreate(Context context, int sdkVersion, RenderScript.ContextType contextType, int flags) {
        // A device's app start sets up this cache directory, which ScriptC asks for.
        RenderScriptCacheDir.setupDiskCache(context.getCacheDir());
        return ShadowRenderScript.internalCreate(context, sdkVersion, contextType, flags);
    }

    @Override
    @Implementation
    protected long rsnElementCreate(long con, long type, int kind, boolean normalized, int vectorSize) {
        return nextId.getAndIncrement();
    }

    @Implementation
    protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length) {
        long id = nextId.getAndIncrement();
        scriptNames.put(id, resName);
        globals.put(id, new ConcurrentHashMap<>());
        return id;
    }

    @Override
    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        return nextId.getAndIncrement();
    }

    @Override
    @Implementation
    protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bitmap, int usage) {
        long id = nextId.getAndIncrement();
        allocations.put(id, new Cells(bitmap.getWidth(), new byte[bitmap.getWidth() * bitmap.getHeight() * 4]));
        return id;
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object data, int sizeBytes, int dataType, int elementSize, boolean usePadding) {
        allocations.put(id, new Cells(count, Arrays.copyOf((byte[]) data, sizeBytes)));
    }

    @Implementation
    protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int lod, int face, int w, int h, Object data, int sizeBytes, int dataType, int elementSize, boolean usePadding) {
        allocations.put(id, new Cells(w, Arrays.copyOf((byte[]) data, sizeBytes)));
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long con, long id, Bitmap bitmap) {
        byte[] rgba = allocations.get(id).bytes;
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int p = 0; p < argb.length; p++) {
            argb[p] = Color.argb(rgba[4 * p + 3] & 0xff, rgba[4 * p] & 0xff, rgba[4 * p + 1] & 0xff, rgba[4 * p + 2] & 0xff);
        }
        bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected void rsnScriptSetVarV(long con, long script, int slot, byte[] value) {
        globals.get(script).put(slot, value.clone());
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long script, int slot, long object) {
        globals.get(script).put(slot, object);
    }

    @Implementation
    protected void rsnScriptForEach(long con, long script, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        if (!"yuv420888".equals(scriptNames.get(script)) || slot != 1) {
            throw new RSRuntimeException("No kernel " + slot + " in script " + scriptNames.get(script));
        }
        Map<Integer, Object> vars = globals.get(script);
        int width = u32(vars.get(2));
        int uvPixelStride = u32(vars.get(3));
        int uvRowStride = u32(vars.get(4));
        Cells y = allocations.get((Long) vars.get(5));
        byte[] u = allocations.get((Long) vars.get(6)).bytes;
        byte[] v = allocations.get((Long) vars.get(7)).bytes;
        byte[] out = allocations.get(aout).bytes;
        for (int row = limits[2]; row < limits[3]; row++) {
            for (int col = limits[0]; col < limits[1]; col++) {
                int luma = y.bytes[row * y.width + col] & 0xff;
                int uvIndex = uvRowStride * (row / 2) + uvPixelStride * (col / 2);
                int cb = (u[uvIndex] & 0xff) - 128;
                int cr = (v[uvIndex] & 0xff) - 128;
                int o = (row * width + col) * 4;
                out[o] = clamp(luma + 1.402 * cr);
                out[o + 1] = clamp(luma - 0.344 * cb - 0.714 * cr);
                out[o + 2] = clamp(luma + 1.772 * cb);
                out[o + 3] = (byte) 255;
            }
        }
    }

    private static int u32(Object packed) {
        return ByteBuffer.wrap((byte[]) packed).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
