package dsp.etdmodel.general;

import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The static data of the L2 memory (consts and start exponents), kept in the binary file
 * l2staticData.bin whose byte 0 is the L2 static start address. A tensor is stored as vectors of
 * 32 bytes, each holding the tensor's lanes (dim 0) packed at its bit width; the written regions
 * are kept for NwModelChecks.
 */
public class StaticData {
    public static final String FILE_NAME = "l2staticData.bin";
    public static final int BYTES_PER_VEC = 32;

    /**
     * Bytes written for owner, at byteOffset from the L2 static start address.
     */
    public static class Region {
        public final String owner;
        public final int byteOffset;
        public final byte[] bytes;

        public Region(String owner, int byteOffset, byte[] bytes) {
            this.owner = owner;
            this.byteOffset = byteOffset;
            this.bytes = bytes;
        }
    }

    private final String filePath;
    private final int l2StaticStartAddress;
    private final List<Region> regions = new ArrayList<>();

    public StaticData(String filePath, int l2StaticStartAddress) {
        this.filePath = filePath;
        this.l2StaticStartAddress = l2StaticStartAddress;
    }

    public List<Region> getRegions() {
        return regions;
    }

    /**
     * Writes the tensor where the descriptor places it: vector v (column-major over the
     * descriptor's shape) at vector address base + sum(idx[k] * meminc[k]). Vectors at
     * consecutive addresses are written as one region. A tensor dim of 1 where the descriptor's
     * is larger (an exponent per channel of an input's exponent vector) is repeated over it.
     */
    public void addTensor(String owner, Tensor tensor, TensorDescriptor desc) {
        List<Integer> vecDims = desc.getShape().getDimSizes();
        List<Integer> memInc = desc.getMeminc();
        int nofVecs = desc.getShape().getTotalSize();
        int lanes = tensor.getShape().getDimSizes(0);
        int nbits = desc.getBits();
        List<Integer> tensorVecDims = tensor.getShape().getDimSizes().subList(1, tensor.getShape().getDimSizes().size());
        boolean repeated = tensor.getTotalSize() != lanes * nofVecs && isRepeatedOver(tensorVecDims, vecDims);
        TestOptions.getInstance().assertion(tensor.getTotalSize() == lanes * nofVecs || repeated,
                "static data of " + owner + ": tensor size " + tensor.getTotalSize() + " is not " + lanes + " lanes x " + nofVecs + " vectors");
        TestOptions.getInstance().assertion(lanes * nbits <= BYTES_PER_VEC * 8,
                "static data of " + owner + ": " + lanes + " lanes of " + nbits + " bits exceed a vector");

        // vector address -> index of the vector in the tensor
        TreeMap<Integer, Integer> vecByAddr = new TreeMap<>();
        for (int vecIdx = 0; vecIdx < nofVecs; vecIdx++) {
            int rem = vecIdx;
            int vecAddr = desc.getBase();
            int tensorVecIdx = 0;
            int tensorVecStride = 1;
            for (int dim = 0; dim < vecDims.size(); dim++) {
                int idx = rem % vecDims.get(dim);
                vecAddr += idx * memInc.get(dim);
                if (repeated) {
                    tensorVecIdx += (tensorVecDims.get(dim) == 1 ? 0 : idx) * tensorVecStride;
                    tensorVecStride *= tensorVecDims.get(dim);
                }
                rem /= vecDims.get(dim);
            }
            vecByAddr.put(vecAddr, repeated ? tensorVecIdx : vecIdx);
        }

        int[] data = tensor.getData();
        List<Integer> addrs = new ArrayList<>(vecByAddr.keySet());
        int runStart = 0;
        for (int i = 1; i <= addrs.size(); i++) {
            if (i < addrs.size() && addrs.get(i) == addrs.get(i - 1) + 1) {
                continue;
            }
            byte[] bytes = new byte[(i - runStart) * BYTES_PER_VEC];
            for (int j = runStart; j < i; j++) {
                packBits(data, vecByAddr.get(addrs.get(j)) * lanes, lanes, nbits, bytes, (j - runStart) * BYTES_PER_VEC);
            }
            write(new Region(owner, addrs.get(runStart) * BYTES_PER_VEC - l2StaticStartAddress, bytes));
            runStart = i;
        }
    }

    /**
     * True when each tensor dim is 1 or the descriptor's dim.
     */
    private static boolean isRepeatedOver(List<Integer> tensorVecDims, List<Integer> vecDims) {
        if (tensorVecDims.size() != vecDims.size()) {
            return false;
        }
        for (int dim = 0; dim < vecDims.size(); dim++) {
            if (tensorVecDims.get(dim) != 1 && !tensorVecDims.get(dim).equals(vecDims.get(dim))) {
                return false;
            }
        }
        return true;
    }

    private void write(Region region) {
        TestOptions.getInstance().assertion(region.byteOffset >= 0,
                "static data of " + region.owner + " lies below the L2 static start address " + l2StaticStartAddress);
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.seek(region.byteOffset);
            raf.write(region.bytes);
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
        regions.add(region);
    }

    /**
     * Packs the values at nbits each, the first value in the lowest bits, bytes in little-endian
     * order: {1, 2} at 4 bits gives {0x21}, {0x1234} at 16 bits gives {0x34, 0x12}. Negative
     * values are stored in two's complement.
     */
    public static byte[] dataArr2ByteArr(int[] data, int nbits) {
        byte[] bytes = new byte[(int) (((long) data.length * nbits + 7) / 8)];
        packBits(data, 0, data.length, nbits, bytes, 0);
        return bytes;
    }

    private static void packBits(int[] data, int from, int count, int nbits, byte[] dst, int dstByteOffset) {
        long bitPos = (long) dstByteOffset * 8;
        for (int i = from; i < from + count; i++) {
            int value = data[i];
            for (int bit = 0; bit < nbits; bit++, bitPos++) {
                if (((value >> Math.min(bit, 31)) & 1) != 0) {
                    dst[(int) (bitPos >> 3)] |= (byte) (1 << (bitPos & 7));
                }
            }
        }
    }

    /**
     * Splits every group of 8 consecutive nofBits-bit values into nofBits/2 words of eight 2-bit
     * elements: word k of a group holds bits 2k and 2k+1 of each of its 8 values, in value order.
     * The data length must be a multiple of 8; a 12-bit group gives 6 words (48 elements).
     */
    public static int[] IspFormatTo2bits(int[] data, int nofBits) {
        final int groupSize = 8;
        int nofWords = nofBits / 2;
        int[] out = new int[data.length * nofWords];
        for (int group = 0; group < data.length / groupSize; group++) {
            for (int word = 0; word < nofWords; word++) {
                for (int elem = 0; elem < groupSize; elem++) {
                    out[(group * nofWords + word) * groupSize + elem] = (data[group * groupSize + elem] >> (2 * word)) & 3;
                }
            }
        }
        return out;
    }
}
