/*
 * Describes a tile copy for group convolution, with slice offset and length, padding before and
 * after, stride and kernel stored as parameters. The full constructor stores the input and every
 * parameter and then calls calcOutputShape, which derives the output from the slice length alone.
 * The copy constructor stores the parameters again after the base copy. toTdBox expands the lists
 * with scalar2Vec and passes them, with stride, kernel and both port descriptors, to the
 * lower-level box.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CopyGroupConvTileTdb;

import java.util.ArrayList;
import java.util.List;

import services.math.general.Layouts;

public class CopyGroupConvTileSb extends ShapeBox{

        /* ports */
        public static String inPort = "input";
        public static String outPort = "output";

        /* parameters */
        public static String offset = "offset";
        /**
         * The list setters and getters below use their own literal keys ("prePadAfter",
         * "postPadAfter", "sliceOffset", "sliceLength") rather than these values, so lookups of
         * those lists must use the literals or the getters.
         */
        public static String length = "length";
        public static String beforePad = "beforePad";
        public static String afterPad = "afterPad";
        public static String strideVal = "strideVal";
        public static String kernelVal = "kernelVal";
        /**
         * Leading size of both the output mantissa and the exponent shape.
         */
        public static final int ICH_SIMD = 32;



        public int getStrideVal() {
                return getParamData(strideVal).getInt();
        }

        /**
         * Stored under the literal "strideVal", which matches the key getStrideVal reads through
         * the constant.
         */
        public void setStrideVal(int strideVal) {
                this.setParamData("strideVal", new Param(strideVal));
        }

        public int getKernelVal() {
                return getParamData(kernelVal).getInt();
        }

        public void setKernelVal(int kernelVal) {
                this.setParamData("kernelVal", new Param(kernelVal));
        }

        /**
         * Both ports start with empty SbData; parameters must be set before calcOutputShape or any
         * getter is used.
         */
        public CopyGroupConvTileSb(String tag) {
                super(tag);
                setInPort(inPort, new SbData());
                setOutPort(outPort, new SbData());
        }

        public CopyGroupConvTileSb(String tag, SbData in, List<Integer> beforePad,
                                List<Integer> afterPad, List<Integer> offset, List<Integer> length,
                                int strideVal, int kernel) {
                this(tag);
                setInPort(inPort, in);
                setBeforePad(beforePad);
                setAfterPad(afterPad);
                setOffset(offset);
                setLength(length);
                setStrideVal(strideVal);
                setKernelVal(kernel);
                calcOutputShape();
        }

        /**
         * Each list setter stores a fresh ArrayList copy under a fixed literal key, so the
         * caller's list can change afterwards without affecting the stored parameter.
         */
        private void setBeforePad(List<Integer> list) {
                setParamData("prePadAfter", new Param(new ArrayList<>(list)));
        }

        private void setAfterPad(List<Integer> list) {
                setParamData("postPadAfter", new Param(new ArrayList<>(list)));
        }

        private void setOffset(List<Integer> list) {
                setParamData("sliceOffset", new Param(new ArrayList<>(list)));
        }

        private void setLength(List<Integer> list) {
                setParamData("sliceLength", new Param(new ArrayList<>(list)));
        }

        public List<Integer> getBeforePad() {
                return getParamData("prePadAfter").getIntList();
        }

        public List<Integer> getAfterPad() {
                return getParamData("postPadAfter").getIntList();
        }

        public List<Integer> getOffset() {
                return getParamData("sliceOffset").getIntList();
        }

        public List<Integer> getLength() {
                return getParamData("sliceLength").getIntList();
        }

        /**
         * Every parameter is stored again from the source through the setters, which copy the
         * lists anew; the output shape is not recomputed here.
         */
        public CopyGroupConvTileSb(CopyGroupConvTileSb a) {
                super(a);
                setBeforePad(a.getBeforePad());
                setAfterPad(a.getAfterPad());
                setOffset(a.getOffset());
                setLength(a.getLength());
                setStrideVal(a.getStrideVal());
                setKernelVal(a.getKernelVal());
        }

        @Override
        public CopyGroupConvTileSb copy() {
                return new CopyGroupConvTileSb(this);
        }

        @Override
        public void calcOutputShape() {
                // Indices 1, 2 and 3 of the slice length serve as height, width and channel count,
                // so the list needs at least four entries; the input port is never read.
                int ofmapHeight = getLength().get(1);
                int ofmapWidth = getLength().get(2);
                // Example: slice length [1, 7, 7, 16] gives a mantissa of 32, 7, 7 and 64 placed
                // through the cHWC layout, with exponent sizes 32, 1, 1 and 1.
                int outChFactor = 4;
                int ofmapC = outChFactor * getLength().get(3);

                Shape ofmapMant = Shape.setByIndexList(
                        Layouts.cHWC.asList(),
                        new Integer[]{ICH_SIMD, ofmapHeight, ofmapWidth, ofmapC});

                Shape ofmapExp = Shape.setByIndexList(
                        Layouts.cHWC.asList(),
                        new Integer[]{ICH_SIMD, 1, 1, 1});

                SbData ofmapSbData = new SbData(ofmapMant, ofmapExp);

                setOutPortData(outPort, ofmapSbData);
        }

        /**
         * Only the four lists go through scalar2Vec; stride and kernel are passed as plain
         * integers.
         */
        @Override
        public CopyGroupConvTileTdb toTdBox() {
                List<Integer> offsetVec = scalar2Vec(getOffset());
                List<Integer> lengthVec = scalar2Vec(getLength());
                List<Integer> beforePadVec = scalar2Vec(getBeforePad());
                List<Integer> afterPadVec = scalar2Vec(getAfterPad());

                CopyGroupConvTileTdb tdBox = new CopyGroupConvTileTdb(getTag(),
                        beforePadVec,
                        afterPadVec,
                        offsetVec,
                        lengthVec,
                        getStrideVal(),
                        getKernelVal(),
                        new EtensorDescriptor((SbData) getPortData(inPort)),
                        new EtensorDescriptor((SbData) getPortData(outPort)));
                return tdBox;
        }
}
