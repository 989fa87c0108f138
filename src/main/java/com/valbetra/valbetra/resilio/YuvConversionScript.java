/*
 * Wraps a compiled RenderScript kernel that writes RGBA into a U8_4 allocation from YUV planes and
 * layout values bound as script globals. Setters write each global into its numbered slot, packing
 * numbers as 32-bit unsigned values through one reused FieldPacker, and keep a Java copy.
 * convertFrame passes no input allocation, so the planes reach the kernel only through the
 * allocation setters called beforehand.
 */
package com.valbetra.valbetra.resilio;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * The RenderScript kernel that converts YUV to RGBA.
 */
public class YuvConversionScript extends ScriptC {
    private FieldPacker fieldPacker;

    private long width;
    private Allocation yAllocation;
    private Allocation uAllocation;
    private Allocation vAllocation;
    private long uvPixelStride;
    private long uvRowStride;

    private Element intElement;
    private Element uintElement;
    private Element allocationElement;
    private Element u8x4Element;
    /**
     * Loads the kernel named yuv420888 from the bitcode and checksum that ScriptResources
     * supplies.
     */
    public YuvConversionScript(RenderScript rs) {
        super(rs, "yuv420888", ScriptResources.getBitcode(), ScriptResources.getChecksum());

        this.intElement = Element.I32(rs);

        this.uintElement = Element.U32(rs);

        this.allocationElement = Element.ALLOCATION(rs);

        this.u8x4Element = Element.U8_4(rs);
    }

    /**
     * Convert the given YUV_420_888 frame in the allocation to RGBA (U8_4).
     *
     * @param rgbaFrameAllocation An allocation in which to store the RGBA output.
     * @param opt The launch options used to specify the dimensions of the image.
     */
    public void convertFrame(Allocation rgbaFrameAllocation, Script.LaunchOptions opt) {
        Type rgbaFrameOutputType = rgbaFrameAllocation.getType();

        // Rejects output allocations whose element is not four unsigned bytes.
        if (!rgbaFrameOutputType.getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Kernel slot 1 runs with no input and writes the output over the range set in the launch
        // options.
        forEach(1, (Allocation) null, rgbaFrameAllocation, null, opt);
    }

    /**
     * Scalar setters share one FieldPacker and reset it before each value; synchronized keeps two
     * setters from mixing their packed bytes.
     */
    public synchronized void setWidth(long value) {
        if (this.fieldPacker != null) {
            this.fieldPacker.reset();
        } else {
            this.fieldPacker = new FieldPacker(4);
        }

        // A 4-byte packer holds exactly one U32.
        this.fieldPacker.addU32(value);

        // Global slots: 2 width, 3 UV pixel stride, 4 UV row stride, 5 Y, 6 U, 7 V.
        setVar(2, this.fieldPacker);

        this.width = value;
    }

    public synchronized void setUAllocation(Allocation value) {
        setVar(6, value);

        this.uAllocation = value;
    }

    public synchronized void setUvPixelStride(long value) {
        if (this.fieldPacker != null) {
            this.fieldPacker.reset();
        } else {
            this.fieldPacker = new FieldPacker(4);
        }

        this.fieldPacker.addU32(value);

        setVar(3, this.fieldPacker);

        this.uvPixelStride = value;
    }

    public synchronized void setUvRowStride(long value) {
        if (this.fieldPacker != null) {
            this.fieldPacker.reset();
        } else {
            this.fieldPacker = new FieldPacker(4);
        }

        this.fieldPacker.addU32(value);

        setVar(4, this.fieldPacker);

        this.uvRowStride = value;
    }

    public synchronized void setVAllocation(Allocation value) {
        setVar(7, value);

        this.vAllocation = value;
    }

    public synchronized void setYAllocation(Allocation value) {
        setVar(5, value);

        this.yAllocation = value;
    }
}
