/*
 * Builds the NwLayersInfo for one network. It first loads per-network compare thresholds from a
 * classpath JSON resource, falling back to the "Default" entry. In full mode, each FLN gets its
 * type-specific generator from FlnSelectorMap. Each constant tensor is then quantized, bit-packed
 * and written into l2staticDataFlp.bin under dirPath, at its static address minus
 * l2StaticStartAddress. Otherwise, which is the default of the four-argument constructor, each FLN
 * gets only an empty report. Any failure is rewrapped with the network id, FLN id and layers.
 */
package network.parser.layersinfogen;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.general.StaticData;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.etdmodel.layersinfo.NwLayersInfo;
import dsp.etdmodel.layersinfo.ThresholdsMapByNw;
import dsp.logic.FlnInfoLogic;
import dsp.logic.LogicModelPerNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import network.parser.nw.FlnSelectorMap;

import org.apache.commons.io.IOUtils;

public class LayersInfoGenerator {
    private final LogicModelPerNetwork nwLogicModel;
    private final String dirPath;
    private final boolean generateNonEmptyLayersModel;
    private final int netId;
    /**
     * Base of the static region; each constant's static address minus this value is its byte
     * offset in the binary file.
     */
    private final int l2StaticStartAddress;
    private static final String l2StaticDataFlpFileName = "l2staticDataFlp.bin";


    public LayersInfoGenerator(LogicModelPerNetwork nwLogicModel, int netId, String dirPath, int l2StaticStartAddress, boolean generateNonEmptyLayersModel) {
        this.nwLogicModel = nwLogicModel;
        this.dirPath = dirPath;
        this.l2StaticStartAddress = l2StaticStartAddress;
        this.netId = netId;
        this.generateNonEmptyLayersModel = generateNonEmptyLayersModel;
    }
    public LayersInfoGenerator(LogicModelPerNetwork nwLogicModel, int netId, String dirPath, int l2StaticStartAddress) {
        this(nwLogicModel, netId, dirPath, l2StaticStartAddress, false);
    }



    public  NwLayersInfo generate(){

        ClassLoader classLoader = getClass().getClassLoader();
        String data = null ;
        // Try-with-resources closes the resource stream even when reading fails.
        try (InputStream is = classLoader.getResourceAsStream("flnNonInjectionThr.json")) {
            data = IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        ThresholdsMapByNw allNetworksThresholds = ThresholdsMapByNw.fromJsonString(data);
        String networkName = nwLogicModel.getNwInfo().getNetworkName();
        // A network name not found in the map uses the "Default" list. If neither key exists, null
        // is passed on.
        List<CompareDetails> nwCompareDetailsList =  allNetworksThresholds.thresholdMap.getOrDefault(networkName, allNetworksThresholds.thresholdMap.get("Default"));
        NwLayersInfo nwLayersInfo = new NwLayersInfo(netId, nwCompareDetailsList);
        for(FlnInfoLogic flnLogicInfo: nwLogicModel.getFlnInfoLogicList()){
            try{
                if(generateNonEmptyLayersModel) {
                    // The shared provider is told the current FLN type before the generator runs,
                    // so code used during exec sees this FLN's type.
                    Provider.converterProvider.setCurrentFlnType(flnLogicInfo.getFlnType());
                    FlnLogic2LayersInfo logic2LayersInfo = FlnSelectorMap.getFlnLogic2LayersInfoByType(flnLogicInfo.getFlnType());
                    LayersInfo layersInfo = logic2LayersInfo.exec(flnLogicInfo);
                    nwLayersInfo.addFlnLayersInfo(layersInfo);
                    // Constants are written only in full mode, after the report is added, one file
                    // write per constant.
                    for (Map.Entry<String, TensorFlp> entry : flnLogicInfo.getConstMap().entrySet())
                        setConstDataFlp(entry.getValue());
                }else {
                    LayersInfo layersInfo = new EmptyLayersInfoGen().exec(flnLogicInfo);
                    nwLayersInfo.addFlnLayersInfo(layersInfo);
                }
            } catch (Throwable e) {
                String newMsg = "Step:LayersInfoGen Network:"+netId+" FlnId:"+flnLogicInfo.getDnnConvFlnId()+" Layers:"+flnLogicInfo.getLayersOfFln()+" Error:"+e.getLocalizedMessage()  ;
                RuntimeException newE = new RuntimeException(newMsg);
                newE.setStackTrace(e.getStackTrace());
                throw new RuntimeException(newE);
            }
        }
        return nwLayersInfo;
    }


    private void setConstDataFlp(TensorFlp tensor) throws  RuntimeException, IOException {
        TensorDescFlp descriptor = tensor.getDesc();
        String binaryFilePath = Calc.fullfile(new String[] {dirPath, "l2staticDataFlp.bin"});
        // Example: a static address of 0x1200 with a start of 0x1000 gives offset 0x200, which is
        // 512 bytes.
        int byteOffset = descriptor.getStaticAddr() - l2StaticStartAddress;

        // Mode "rw" creates the file if it is missing. Writing past the current end makes the file
        // longer, so constants can be written in any order.
        try (RandomAccessFile raf = new RandomAccessFile(binaryFilePath, "rw")) {
            raf.seek(byteOffset);
            byte[] byteArr = tensorFlp2ByteArr(tensor);
            raf.write(byteArr);
            raf.close();
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Quantizes the tensor to integers, then packs each value into noOfBits bits through
     * StaticData.
     */
    public byte[] tensorFlp2ByteArr(TensorFlp tensorFlp) {
        int[] quantizedData = getQuantizedData(tensorFlp);
        int noOfBits = tensorFlp.getNBits();
        byte[] byteArr = StaticData.dataArr2ByteArr(quantizedData, noOfBits);
        return byteArr;
    }

    /**
     * Turns a floating tensor into integer mantissas. Each ML becomes an exponent by truncating
     * log2 toward zero: an ML of 0.25 gives -2, and an ML of 3 gives 1. A single ML becomes a
     * one-element exponent tensor with all-ones dims. Several MLs use the descriptor's ML shape.
     */
    private int[] getQuantizedData(TensorFlp flp) {
        int[] mantData;
        int nofBits = flp.getNBits();
        int nofDims = flp.getShape().size();
        boolean unsigned = flp.getDesc().getUnsigned();
        List<Integer> mlOrigDims = Calc.getConstList(nofDims, 1);
        int mlSize = flp.getMl().size();

        int[] expDataTemp1;
        if (mlSize ==1) {
            expDataTemp1 = new int[1];
            expDataTemp1[0]=  (int) Calc.log2(flp.getMl().get(0));
        } else {
            mlOrigDims = flp.getDesc().getMlShape();
            int mlSizeRequired = Calc.vecProduct(mlOrigDims);
            // The array is sized by the product of the ML shape, but only the first mlSize entries
            // are filled; any remaining entries stay 0.
            expDataTemp1 = new int[mlSizeRequired];
            for(int idx=0; idx < mlSize; idx++){
                expDataTemp1[idx] = (int)  Calc.log2(flp.getMl().get(idx));
            }
        }

        // Exponent and mantissa dims are both reversed, so the two tensors use the same reversed
        // axis order.
        Collections.reverse(mlOrigDims);
        Tensor expOrig = new Tensor(new Shape(mlOrigDims), expDataTemp1, nofBits);

        // The shape is copied before reversing, so the descriptor's own shape list is not
        // reordered.
        List<Integer> mantOrigDims = new ArrayList<>(flp.getShape());
        Collections.reverse(mantOrigDims);
        Shape mantOrigShape = new Shape(mantOrigDims);
        Shape.div(mantOrigShape, expOrig.getShape());

        // One exponent means a single scale for the whole tensor, so the scalar ML is passed to
        // flpToInt. Otherwise the per-element overload is used.
        if(expOrig.getTotalSize() == 1){
            mantData = flp.flpToInt(flp.getData(), flp.getMl().get(0), nofBits, unsigned, true, !(flp.getDesc().getRecurrentValues().isEmpty()));
        }else{
            mantData = flp.flpToInt(nofBits, unsigned, !flp.getDesc().getRecurrentValues().isEmpty(), false);
        }

        Tensor mant = new Tensor(mantOrigShape, mantData, flp.getNBits());
        // Marks the mantissa tensor signed or unsigned to match the descriptor.
        mant.setUnsigned(unsigned);
        //permute:
        Etensor origEtensor = new Etensor(mant,expOrig);
        // Mantissas and exponents are permuted together by the axis order from
        // Calc.getSeries(nofDims - 1, -1, nofDims). Only the permuted mantissa data is returned
        // for packing.
        Etensor permute = Etensor.permute(origEtensor,Calc.getSeries(nofDims - 1, -1, nofDims));
        return permute.getMant().getData();
    }
}
