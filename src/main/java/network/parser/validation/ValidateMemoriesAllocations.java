/*
 * Cross-checks how one fln lays out memory, comparing its logical description (FlnInfoLogic sizes
 * and addresses) with its physical descriptors (FlnInfoFxp or DFlnInfoFxp) and the converter
 * graphs in FlnInfoGraph. Each check follows the same path: gather the ranges the logical side
 * allocates as MemUnit start/size pairs, derive the ranges the physical side uses from L2 tensor
 * descriptors, then test containment, disjointness or size bounds between the two lists. Failures
 * go either to TestOptions assertions, with the fln id and layers in the text, or to
 * Validation.exception, with both sizes in the message. No state is shared between calls, and each
 * method rebuilds its own lists.
 */
package network.parser.validation;

import const_names.flns.ConvTransposeNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.EndBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belberen.MemUnit;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.FlnInfoGraph;
import network.parser.general.Validation;

import services.graph.basic.Node;

/**
 * Has no fields, so one instance can run any of the checks in any order on any fln.
 */
public class ValidateMemoriesAllocations {
    /**
     * Ties a used L2 range to the graph node, the port and the half of the tensor (mantissa or
     * exponent) it came from, so that a containment failure can name its source.
     */
    private static class MemUnitDesc {
        public Node node;
        public String portName;
        public Boolean isMant;
        public MemUnit memUnit;

        /**
         * The second argument is stored as portName; callers pass the port key from the node's in
         * or out map.
         */
        public MemUnitDesc(Node node, String nodeName, Boolean isMant, MemUnit memUnit) {
            this.node = node;
            this.portName = nodeName;
            this.isMant = isMant;
            this.memUnit = memUnit;
        }

        /**
         * The text starts with a comma so it can be appended straight after the fln id and layers
         * in the warning; isMant is unboxed here, so it must not be null.
         */
        public String print(){
            String mantOrExp = isMant ? "Mant" : "Exp";
            return ",tag=" + node.getTag() + ",type=" + node.getNodeType() + ",port=" + portName + ",tensorType=" + mantOrExp + ",Address=" + memUnit.getStart() +",Size=" + memUnit.getSize();
        }
    }

    /**
     * Checks that every L2 range the converter graph's nodes read or write lies inside a single
     * range that the logical description allocates. The allowed list holds the static and dynamic
     * ranges of inputs and outputs plus the static ranges of consts, with zero sizes skipped. The
     * used list holds the mantissa and exponent range of every L2 port, sized through memInc by
     * getContinousMemUnit. A used range that straddles two adjacent allowed ranges still fails,
     * because containment is tested against one allowed range at a time.
     */
    public void checkDynamicMemoryAlloc (FlnInfoLogic flnInfoLogic, FlnInfoFxp flnInfoFxp, FlnInfoGraph flnInfoGraph) {
        List<MemUnit> allocMemUnits = new ArrayList<>();
        boolean unitTestMode = false;
        for(Map.Entry<String, TensorDescFlp> input : flnInfoLogic.getInputMap().entrySet()){
            if(input.getValue().getStaticSize() > 0)
                allocMemUnits.add(new MemUnit(input.getValue().getStaticAddr(), input.getValue().getStaticSize()));
            if(input.getValue().getDynamicSize() > 0)
                allocMemUnits.add(new MemUnit(input.getValue().getDynamicAddr(), input.getValue().getDynamicSize()));
        }

        for(Map.Entry<String, TensorDescFlp> output : flnInfoLogic.getOutputMap().entrySet()){

            if(output.getValue().getStaticSize() > 0)
                allocMemUnits.add(new MemUnit(output.getValue().getStaticAddr(), output.getValue().getStaticSize()));
            if(output.getValue().getDynamicSize() > 0)
            {
                MemUnit outDynMemUnit = new MemUnit(output.getValue().getDynamicAddr(), output.getValue().getDynamicSize());
                // A non-zero scratch size widens each output's dynamic range to its union with the
                // scratch range, as MemUnit.union forms it. Nodes that spill into scratch
                // therefore count as inside the output's allocation.
                if(flnInfoFxp.getScratchSize() != 0) {
                    MemUnit scratchMemUnit = new MemUnit(flnInfoFxp.getScratchAddr(), flnInfoFxp.getScratchSize());
                    outDynMemUnit = MemUnit.union(outDynMemUnit, scratchMemUnit);
                }

                allocMemUnits.add(outDynMemUnit);
            }

        }

        for(Map.Entry<String, TensorFlp> constt : flnInfoLogic.getConstMap().entrySet()){
            if(constt.getValue().getDesc().getStaticSize() > 0)
                allocMemUnits.add(new MemUnit(constt.getValue().getDesc().getStaticAddr(), constt.getValue().getDesc().getStaticSize()));
        }


        List <MemUnitDesc> usedMemUnits = new ArrayList<>();

        // Every node of the converter graph is cast to TdBox, so a node of any other type ends in
        // a ClassCastException.
        for(Node tdBoxNode :  flnInfoGraph.getTdbConverterGraph().nodes()){

            // Both in and out ports are collected, so a node that reads outside the allocations is
            // reported as well as one that writes outside them.
            for(Map.Entry<String, EtensorDescriptor> input : ((TdBox)tdBoxNode).getInPortsMap().entrySet()){
                TensorDescriptor mantDesc = input.getValue().getMant();
                if(mantDesc.getMemBankName().equals(MemBankNames.L2)){
                    usedMemUnits.add(new MemUnitDesc(tdBoxNode, input.getKey(),true, getContinousMemUnit(mantDesc)));
                }

                TensorDescriptor expDesc = input.getValue().getExp();
                if(expDesc.getMemBankName().equals(MemBankNames.L2)){
                    usedMemUnits.add(new MemUnitDesc(tdBoxNode, input.getKey(),false, getContinousMemUnit(expDesc)));

                }
            }

            for(Map.Entry<String, EtensorDescriptor> output : ((TdBox)tdBoxNode).getOutPortsMap().entrySet()){
                TensorDescriptor mantDesc = output.getValue().getMant();
                if(mantDesc.getMemBankName().equals(MemBankNames.L2)){
                    usedMemUnits.add(new MemUnitDesc(tdBoxNode, output.getKey(),true, getContinousMemUnit(mantDesc)));
                }

                TensorDescriptor expDesc = output.getValue().getExp();
                if(expDesc.getMemBankName().equals(MemBankNames.L2)){
                    usedMemUnits.add(new MemUnitDesc(tdBoxNode, output.getKey(),false, getContinousMemUnit(expDesc)));

                }
            }
        }

        // Each used range is scanned against the allowed list and the scan stops at the first
        // range that contains it. With U used and A allowed ranges this costs up to U*A tests, and
        // each uncovered range raises its own assertion.
        for(MemUnitDesc usedMemUnit : usedMemUnits){
            boolean memoryIsOk = false;
            for(MemUnit allocMemUnit : allocMemUnits){
                if(allocMemUnit.isSuperSetOf(usedMemUnit.memUnit)){
                    memoryIsOk = true;
                    break;
                }
            }

            if(!memoryIsOk){
                String layersStr = unitTestMode ? "" : ",layers=" + String.valueOf(flnInfoLogic.getLayersOfFln());
                TestOptions.getInstance().assertion(false,"Warning L2 Memory Leakage in dnnConvFln id = " + flnInfoLogic.getDnnConvFlnId() + layersStr + usedMemUnit.print());
            }
        }
    }
    /**
     * Static check for the FlnInfoFxp model. Allowed ranges are the static ranges of all inputs,
     * outputs and consts, zero sizes included. For inputs and outputs only the exponent half in L2
     * is checked; for consts both halves are. Each range is taken as base*32 plus one 32-wide
     * vector per shape element, with no memInc gaps. Example: base 10 and a shape totaling 4 give
     * MemUnit(320, 128), which passes if one allocation covers 320 up to 448.
     */
    public void checkStaticMemoryAlloc (FlnInfoLogic flnInfoLogic, FlnInfoFxp flnInfoFxp) {
        List<MemUnit> allocMemUnits = new ArrayList<>();
        boolean unitTestMode = false;
        for(Map.Entry<String, TensorDescFlp> input : flnInfoLogic.getInputMap().entrySet()){
            allocMemUnits.add(new MemUnit(input.getValue().getStaticAddr(), input.getValue().getStaticSize()));
        }

        for(Map.Entry<String, TensorDescFlp> output : flnInfoLogic.getOutputMap().entrySet()){
            allocMemUnits.add(new MemUnit(output.getValue().getStaticAddr(), output.getValue().getStaticSize()));
        }

        for(Map.Entry<String, TensorFlp> constt : flnInfoLogic.getConstMap().entrySet()){
            allocMemUnits.add(new MemUnit(constt.getValue().getDesc().getStaticAddr(), constt.getValue().getDesc().getStaticSize()));
        }


        List<Tuple2<String,MemUnit>> usedMemUnits = new ArrayList<>();

        for(Map.Entry<String, EtensorDescriptor> input : flnInfoFxp.getInputMap().entrySet()){
            TensorDescriptor expDesc = input.getValue().getExp();
            if(expDesc.getMemBankName().equals(MemBankNames.L2)){
                usedMemUnits.add(new Tuple2<>(input.getKey(), new MemUnit(expDesc.getBase()*32, expDesc.getShape().getTotalSize()*32)));
            }
        }

        for(Map.Entry<String, EtensorDescriptor> output : flnInfoFxp.getOutputMap().entrySet()){
            TensorDescriptor expDesc = output.getValue().getExp();
            if(expDesc.getMemBankName().equals(MemBankNames.L2)){
                usedMemUnits.add(new Tuple2<>(output.getKey(), new MemUnit(expDesc.getBase()*32, expDesc.getShape().getTotalSize()*32)));
            }
        }

        for(Map.Entry<String, ConstInfo> constt : flnInfoFxp.getConstMap().entrySet()){
            TensorDescriptor mantDesc = constt.getValue().getDescriptor().getMant();
            TensorDescriptor expDesc = constt.getValue().getDescriptor().getExp();
            if(mantDesc.getMemBankName().equals(MemBankNames.L2))
                usedMemUnits.add(new Tuple2<>(constt.getKey() + "_mant", new MemUnit(mantDesc.getBase()*32, mantDesc.getShape().getTotalSize()*32)));
            if(expDesc.getMemBankName().equals(MemBankNames.L2))
                usedMemUnits.add(new Tuple2<>(constt.getKey() + "_exp", new MemUnit(expDesc.getBase()*32, expDesc.getShape().getTotalSize()*32)));
        }

        for(Tuple2<String,MemUnit> usedMemUnit : usedMemUnits){
            boolean memoryIsOk = false;
            for(MemUnit allocMemUnit : allocMemUnits){
                if(allocMemUnit.isSuperSetOf(usedMemUnit.second)){
                    memoryIsOk = true;
                    break;
                }
            }

            // An uncovered range produces one assertion naming its key, start and size.
            if(!memoryIsOk) {
                String layersStr = unitTestMode ? "" : ",layers=" + String.valueOf(flnInfoLogic.getLayersOfFln());
                TestOptions.getInstance().assertion(false,"Warning Memory Leakage in dnnConvFln id = " + flnInfoLogic.getDnnConvFlnId() + layersStr + ", portname " + usedMemUnit.first + " ,Address=" + usedMemUnit.second.getStart() +",Size=" + usedMemUnit.second.getSize());
            }
        }
    }

    /**
     * The same containment check for the DFlnInfoFxp model, where a const has a single
     * DTensorDesc. Only consts are checked here, and each descriptor is labeled _mant. The address
     * comes from the memory info and the size from the product of the shape's dimensions, both
     * scaled by 32. Example: address 5 and shape [2,3] give MemUnit(160, 192).
     */
    public void checkStaticMemoryAlloc (FlnInfoLogic flnInfoLogic, DFlnInfoFxp flnInfoFxp) {
        List<MemUnit> allocMemUnits = new ArrayList<>();
        boolean unitTestMode = false;
        for(Map.Entry<String, TensorDescFlp> input : flnInfoLogic.getInputMap().entrySet()){
            allocMemUnits.add(new MemUnit(input.getValue().getStaticAddr(), input.getValue().getStaticSize()));
        }

        for(Map.Entry<String, TensorDescFlp> output : flnInfoLogic.getOutputMap().entrySet()){
            allocMemUnits.add(new MemUnit(output.getValue().getStaticAddr(), output.getValue().getStaticSize()));
        }

        for(Map.Entry<String, TensorFlp> constt : flnInfoLogic.getConstMap().entrySet()){
            allocMemUnits.add(new MemUnit(constt.getValue().getDesc().getStaticAddr(), constt.getValue().getDesc().getStaticSize()));
        }


        List<Tuple2<String,MemUnit>> usedMemUnits = new ArrayList<>();

        for(Map.Entry<String, DConstInfo> constt : flnInfoFxp.getConstMap().entrySet()){
            DTensorDesc mantDesc = constt.getValue().getDescriptor();
            if(mantDesc.getMemInfo().getMemBank().equals(MemBankNames.L2))
                usedMemUnits.add(new Tuple2<>(constt.getKey() + "_mant", new MemUnit(mantDesc.getMemInfo().getAddress()*32, Calc.vecProduct(mantDesc.getShape())*32)));
        }

        for(Tuple2<String,MemUnit> usedMemUnit : usedMemUnits){
            boolean memoryIsOk = false;
            for(MemUnit allocMemUnit : allocMemUnits){
                if(allocMemUnit.isSuperSetOf(usedMemUnit.second)){
                    memoryIsOk = true;
                    break;
                }
            }

            if(!memoryIsOk) {
                String layersStr = unitTestMode ? "" : ",layers=" + String.valueOf(flnInfoLogic.getLayersOfFln());
                TestOptions.getInstance().assertion(false,"Warning Memory Leakage in dnnConvFln id = " + flnInfoLogic.getDnnConvFlnId() + layersStr + ", portname " + usedMemUnit.first + " ,Address=" + usedMemUnit.second.getStart() +",Size=" + usedMemUnit.second.getSize());
            }
        }
    }
    /**
     * Returns the bytes a tensor occupies, or 0 for the VIRTUAL and NONE banks, which hold no
     * memory. Elements are the shape total times simd, bits are elements times the element width,
     * and bytes are bits/8 with a floor of 32. Example: total 10, simd 16 and 8 bits give 160
     * elements, 1280 bits and 160 bytes. Total 1, simd 1 and 4 bits give 4 bits, which integer
     * division turns into 0 and the floor raises to 32. The products are int, so very large shapes
     * wrap around.
     */
    private int getTotalSizeIfRealTensor(TensorDescriptor tf) {
        if (!tf.getMemBankName().equals(MemBankNames.VIRTUAL) &&
                !tf.getMemBankName().equals(MemBankNames.NONE)) {
            int nofElements = tf.getShape().getTotalSize() * tf.simd;
            int notBitsRequired = nofElements * tf.getBits();
            int nofBytesRequired = Math.max(notBitsRequired/8, 32);
            return nofBytesRequired;
        }
        else {
            return 0;
        }
    }

    /**
     * DTensorDesc counterpart using the same formula. The shape product comes from
     * Calc.vecProduct, the simd factor from getSimdSize and the bit width from the quantization
     * info.
     */
    private int getTotalSizeIfRealTensor(DTensorDesc tf){
        if (!tf.getMemInfo().getMemBank().equals(MemBankNames.VIRTUAL) &&
                !tf.getMemInfo().getMemBank().equals(MemBankNames.NONE)) {
            int nofElements = Calc.vecProduct(tf.getShape()) * tf.getSimdSize();
            int notBitsRequired = nofElements * tf.getQinfo().getnBits();
            int nofBytesRequired = Math.max(notBitsRequired / 8, 32);
            return nofBytesRequired;
        }
        else {
            return 0;
        }
    }

    /**
     * Checks that the sizes the logical description reserves are at least what the physical
     * descriptors need, and that consts present only on the physical side fit into the leftover
     * space. For inputs and outputs, the exponent descriptor is measured against the static size
     * and the mantissa against the dynamic size. A const is measured as mantissa plus exponent
     * against its static size, and it needs no dynamic size. Const slack is kept as the largest
     * single surplus; output slack is kept as the sum of surpluses.
     */
    public void checkMemoryAllocLogicAndPhy(FlnInfoLogic flnInfoLogic, FlnInfoFxp flnInfoFxp) {
        for (String inputName: flnInfoLogic.getInputMap().keySet()) {
            TensorDescFlp inputLogic = flnInfoLogic.getInputMap().get(inputName);
            // Each logical input name is expected as a key of the physical input map too;
            // otherwise get returns null and the getExp call below throws.
            EtensorDescriptor inputPhy = flnInfoFxp.getInputMap().get(inputName);


            int staticSizeCalcFromAdv = inputLogic.getStaticSize(); ;
            int dynSizeCalcFromAdv = inputLogic.getDynamicSize();

            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(inputPhy.getExp());;
            int dynSizeCalcFromL2p = getTotalSizeIfRealTensor(inputPhy.getMant());

            boolean dynMemEq = dynSizeCalcFromAdv >= dynSizeCalcFromL2p;
            boolean staticMemEq = staticSizeCalcFromAdv >= staticSizeCalcFromL2p;
            Validation.exception(dynMemEq,"in input " + inputName + " dynamic size from Adv is " + dynSizeCalcFromAdv + " and from L2P is " + dynSizeCalcFromL2p);
        }

        int extraMemOnConst = 0;
        for (String constName: flnInfoLogic.getConstMap().keySet()) {
            // Consts that only the logical side has are skipped, since there is nothing to
            // measure. For ConvTranspose, the bias const is left out of the comparison.
            if (!flnInfoFxp.getConstMap().containsKey(constName)) continue;
            else if (flnInfoLogic.getFlnType().equals(FlnType.ConvTranspose) && constName.equals(ConvTransposeNames.INSTANCE.getBiasName())) continue;
            TensorFlp constLogic = flnInfoLogic.getConstMap().get(constName);
            ConstInfo constPhy = flnInfoFxp.getConstMap().get(constName);
            int staticSizeCalcFromAdv = constLogic.getDesc().getStaticSize(); ;
            int dynSizeCalcFromAdv = constLogic.getDesc().getDynamicSize();

            // A const's physical footprint is mantissa plus exponent, each at least 32 bytes
            // unless its bank is VIRTUAL or NONE.
            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(constPhy.descriptor.getMant())+ getTotalSizeIfRealTensor(constPhy.descriptor.getExp());;
            int dynSizeCalcFromL2p = 0;

            boolean dynMemEq = dynSizeCalcFromAdv >= dynSizeCalcFromL2p;
            boolean staticMemEq = staticSizeCalcFromAdv >= staticSizeCalcFromL2p;

            // Surplus of this const. Only the largest surplus is kept, so surpluses of 16 and 64
            // give 64; a negative surplus never pulls the value below its starting 0.
            int currExtraMemOnConst = staticSizeCalcFromAdv - staticSizeCalcFromL2p;
            extraMemOnConst = Math.max(extraMemOnConst, currExtraMemOnConst);


            Validation.exception(dynMemEq,"in const " + constName + " dynamic size from Adv is " + dynSizeCalcFromAdv + " and from L2P is " + dynSizeCalcFromL2p);
            Validation.exception(staticMemEq,"in const " + constName + " static size from Adv is " + staticSizeCalcFromAdv + " and from L2P is " + staticSizeCalcFromL2p);
        }

        int extraStaticMemOnOutput = 0;
        for (String outputName: flnInfoLogic.getOutputMap().keySet()) {
            // The output named scratch is left out of both the size comparison and the surplus
            // sum.
            if (outputName.equals("scratch"))
                continue;
            TensorDescFlp outputLogic = flnInfoLogic.getOutputMap().get(outputName);
            EtensorDescriptor outputPhy = flnInfoFxp.getOutputMap().get(outputName);


            int staticSizeCalcFromAdv = outputLogic.getStaticSize(); ;
            int dynSizeCalcFromAdv = outputLogic.getDynamicSize();

            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(outputPhy.getExp());
            int dynSizeCalcFromL2p = getTotalSizeIfRealTensor(outputPhy.getMant());

            boolean dynMemEq = dynSizeCalcFromAdv >= dynSizeCalcFromL2p;
            boolean staticMemEq = staticSizeCalcFromAdv >= staticSizeCalcFromL2p;

            int currExtraMemOnOutput = staticSizeCalcFromAdv - staticSizeCalcFromL2p;
            // Output surpluses add up: two outputs with 32 and 96 spare give 128. A negative
            // surplus lowers the total as well.
            extraStaticMemOnOutput +=currExtraMemOnOutput;

            Validation.exception(dynMemEq,"in output " + outputName + " dynamic size from Adv is " + dynSizeCalcFromAdv + " and from L2P is " + dynSizeCalcFromL2p);
            Validation.exception(staticMemEq,"in output " + outputName + " static size from Adv is " + staticSizeCalcFromAdv + " and from L2P is " + staticSizeCalcFromL2p);
        }

        Set<String> constInL2pAndNotInLogic = new HashSet<>(flnInfoFxp.getConstMap().keySet());

        // The two slack pools are the output total and the const maximum, ordered by size so that
        // the smaller pool is drawn on first.
        int smallerExtra = Math.min(extraStaticMemOnOutput, extraMemOnConst);
        int biggerExtra = Math.max(extraStaticMemOnOutput, extraMemOnConst);

        constInL2pAndNotInLogic.removeAll(flnInfoLogic.getConstMap().keySet());
        // Each const that only the physical side has is sized by its mantissa descriptor alone.
        // Its size comes out of the smaller pool if it fits there, else out of the bigger pool,
        // else the const is reported. Example: pools of 40 and 100 with extra consts of 32 and 64
        // end at 8 and 36, and a further const of 48 fits neither pool.
        for (String extraConst :constInL2pAndNotInLogic) {
            ConstInfo constPhy = flnInfoFxp.getConstMap().get(extraConst);
            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(constPhy.descriptor.getMant());
            if (smallerExtra >= staticSizeCalcFromL2p) {
                smallerExtra -= staticSizeCalcFromL2p;
            }
            else if (biggerExtra >= staticSizeCalcFromL2p) {
                biggerExtra -= staticSizeCalcFromL2p;
            }
            else {
                Validation.exception(false, "in const " + extraConst + " there is not enough extra mem alloc");
            }
        }
    }

    /**
     * DFlnInfoFxp counterpart covering inputs and consts. An input's single descriptor is measured
     * against the logical dynamic size, and a const's descriptor against its static size. The
     * output surplus stays 0, so the smaller pool is 0 and extra consts draw on the largest const
     * surplus alone. Only zero-size descriptors, such as VIRTUAL ones, fit the empty pool.
     */
    public void checkMemoryAllocLogicAndPhy(FlnInfoLogic flnInfoLogic, DFlnInfoFxp flnInfoFxp) {
        for (String inputName: flnInfoLogic.getInputMap().keySet()) {
            TensorDescFlp inputLogic = flnInfoLogic.getInputMap().get(inputName);
            DTensorDesc inputPhy = flnInfoFxp.getInputMap().get(inputName);


            int staticSizeCalcFromAdv = inputLogic.getStaticSize(); ;
            int dynSizeCalcFromAdv = inputLogic.getDynamicSize();

            int dynSizeCalcFromL2p = getTotalSizeIfRealTensor(inputPhy);

            boolean dynMemEq = dynSizeCalcFromAdv >= dynSizeCalcFromL2p;
            Validation.exception(dynMemEq,"in input " + inputName + " dynamic size from Adv is " + dynSizeCalcFromAdv + " and from L2P is " + dynSizeCalcFromL2p);
        }

        int extraMemOnConst = 0;
        for (String constName: flnInfoLogic.getConstMap().keySet()) {
            if (!flnInfoFxp.getConstMap().containsKey(constName)) continue;
            else if (flnInfoLogic.getFlnType().equals(FlnType.ConvTranspose) && constName.equals(ConvTransposeNames.INSTANCE.getBiasName())) continue;
            TensorFlp constLogic = flnInfoLogic.getConstMap().get(constName);
            DConstInfo constPhy = flnInfoFxp.getConstMap().get(constName);
            int staticSizeCalcFromAdv = constLogic.getDesc().getStaticSize(); ;
            int dynSizeCalcFromAdv = constLogic.getDesc().getDynamicSize();

            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(constPhy.getDescriptor());
            int dynSizeCalcFromL2p = 0;

            boolean dynMemEq = dynSizeCalcFromAdv >= dynSizeCalcFromL2p;
            boolean staticMemEq = staticSizeCalcFromAdv >= staticSizeCalcFromL2p;

            int currExtraMemOnConst = staticSizeCalcFromAdv - staticSizeCalcFromL2p;
            extraMemOnConst = Math.max(extraMemOnConst, currExtraMemOnConst);


            Validation.exception(dynMemEq,"in const " + constName + " dynamic size from Adv is " + dynSizeCalcFromAdv + " and from L2P is " + dynSizeCalcFromL2p);
            Validation.exception(staticMemEq,"in const " + constName + " static size from Adv is " + staticSizeCalcFromAdv + " and from L2P is " + staticSizeCalcFromL2p);
        }

        int extraStaticMemOnOutput = 0;

        Set<String> constInL2pAndNotInLogic = new HashSet<>(flnInfoFxp.getConstMap().keySet());

        int smallerExtra = Math.min(extraStaticMemOnOutput, extraMemOnConst);
        int biggerExtra = Math.max(extraStaticMemOnOutput, extraMemOnConst);

        constInL2pAndNotInLogic.removeAll(flnInfoLogic.getConstMap().keySet());
        for (String extraConst :constInL2pAndNotInLogic) {
            DConstInfo constPhy = flnInfoFxp.getConstMap().get(extraConst);
            int staticSizeCalcFromL2p = getTotalSizeIfRealTensor(constPhy.getDescriptor());
            if (smallerExtra >= staticSizeCalcFromL2p) {
                smallerExtra -= staticSizeCalcFromL2p;
            }
            else if (biggerExtra >= staticSizeCalcFromL2p) {
                biggerExtra -= staticSizeCalcFromL2p;
            }
            else {
                Validation.exception(false, "in const " + extraConst + " there is not enough extra mem alloc");
            }
        }
    }

    /**
     * Checks that no real engine in the converter graph writes an L2 output over memory reserved
     * for the fln's inputs. The fln types in the list are not checked. An input range counts only
     * when the input's node in the SB init graph is real. Output ranges are sized through memInc,
     * and each overlapping pair of output half and input range raises its own assertion.
     */
    public void checkPersistancy (FlnInfoLogic flnInfoLogic, FlnInfoFxp flnInfoFxp, FlnInfoGraph flnInfoGraph) {
        List<FlnType> nonInputPersistancyFlnType = Arrays.asList(FlnType.Placeholder, FlnType.Output, FlnType.NMS, FlnType.ArgMax, FlnType.NMSOBB);
        FlnType flnType = flnInfoFxp.getFlnType();
        int dnnConvflnId = flnInfoLogic.getDnnConvFlnId();
        if (!nonInputPersistancyFlnType.contains(flnType)) {
            List<MemUnit> allocMemUnits = new ArrayList<>();
            boolean unitTestMode = false;
            for(Map.Entry<String, TensorDescFlp> input : flnInfoLogic.getInputMap().entrySet()){
                if(input.getValue().getStaticSize() > 0 && isRealMem(input.getKey(), flnInfoGraph))
                    allocMemUnits.add(new MemUnit(input.getValue().getStaticAddr(), input.getValue().getStaticSize()));
                if(input.getValue().getDynamicSize() > 0  && isRealMem(input.getKey(), flnInfoGraph))
                    allocMemUnits.add(new MemUnit(input.getValue().getDynamicAddr(), input.getValue().getDynamicSize()));
            }

            String layersStr = unitTestMode ? "" : ",layers=" + String.valueOf(flnInfoLogic.getLayersOfFln());
            for(Node node :  flnInfoGraph.getTdbConverterGraph().nodes()) {
                TdBox tdBox = (TdBox) node;
                if(tdBox.isRealEngine()) {
                    for (Map.Entry<String, EtensorDescriptor> portEntry : tdBox.getOutPortsMap().entrySet()) {

                        String portName = portEntry.getKey();
                        TensorDescriptor mantDesc = portEntry.getValue().getMant();
                        TensorDescriptor expDesc = portEntry.getValue().getExp();
                        if (mantDesc.getMemBankName().equals(MemBankNames.L2)) {

                            MemUnit mantMenUnit = getContinousMemUnit(mantDesc);
                            for (MemUnit allocUnit : allocMemUnits) {
                                boolean noOverLap = allocUnit.isDisjoint(mantMenUnit);

                                if (!noOverLap)
                                    TestOptions.getInstance().assertion(false, "L2 Memory input Persistancy check fail ! dnnConvFlnIdx=" + dnnConvflnId + layersStr + ",tag=" + tdBox.getTag() + ",type=" + tdBox.getNodeType() + ",portName" + portName+ ",type=Mant" + ",addr=" + mantDesc.getBase() + ",shape=" + mantDesc.getShape() + ",memInc=" + mantDesc.getMeminc());
                            }
                        }

                        // The exponent half is checked only when it has a base address;
                        // getContinousMemUnit unboxes the base into an int, which would throw on
                        // null.
                        if (expDesc.getMemBankName().equals(MemBankNames.L2) && expDesc.getBase() != null) {
                                MemUnit expMemUnit = getContinousMemUnit(expDesc);
                                for (MemUnit allocUnit : allocMemUnits) {
                                    boolean noOverLap = allocUnit.isDisjoint(expMemUnit);

                                    if (!noOverLap)
                                        TestOptions.getInstance().assertion(false, "L2 Memory input Persistancy check fail ! dnnConvFlnIdx=" + dnnConvflnId + layersStr + ",tag=" + tdBox.getTag() + ",type=" + tdBox.getNodeType() + ",portName" + portName+ ",type=Exp" + ",addr=" + expDesc.getBase() + ",shape=" + expDesc.getShape() + ",memInc=" + expDesc.getMeminc());
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Checks that each real input, and each output, has the same bit width and signedness in the
     * logical description as on its boundary node in the converter graph. The boundary node can be
     * of the newer type (StartBox or EndBox, read through DTensorDesc quantization info) or the
     * older type (StartTdb or EndTdb, read from the mantissa descriptor). The type is chosen by
     * comparing getNodeType with the box class's simple name.
     */
    public void checkPersistancyOfOfQinfo (FlnInfoLogic flnInfoLogic, FlnInfoGraph flnInfoGraph){
        for(String inputName: flnInfoLogic.getInputMap().keySet()){
            // Non-real inputs are skipped; the remaining inputs are still checked.
            if(!isRealMem(inputName, flnInfoGraph))
                continue;
            TensorDescFlp input = flnInfoLogic.getInputMap().get(inputName);
            // The start node is looked up by the input's own name, so the graph's boundary node
            // must carry that tag.
            Node startNode = flnInfoGraph.getTdbConverterGraph().getNodeByTag(inputName);

            int numOfBitsFromTdb;
            boolean signNumOfBitsFromTdb;

            if(startNode.getNodeType().equals(StartBox.class.getSimpleName())){
                StartBox startBox = (StartBox)startNode;
                // Only the first output port is read, so a start node is assumed to carry exactly
                // one; with no ports, next() throws NoSuchElementException.
                DTensorDesc graphTensorDesc = startBox.getOutPortsMap().values().iterator().next();
                numOfBitsFromTdb = graphTensorDesc.getQinfo().getnBits();
                signNumOfBitsFromTdb = graphTensorDesc.getQinfo().isUnsigned();
            }
            else {
                StartTdb startTdb = (StartTdb) flnInfoGraph.getTdbConverterGraph().getNodeByTag(inputName);
                EtensorDescriptor startOut = startTdb.getOutPortsMap().values().iterator().next();
                numOfBitsFromTdb = startOut.getMant().getBits();
                signNumOfBitsFromTdb = startOut.getMant().getUnsigned();
            }


            int numOfBitsFromModel = input.getNBits();
            boolean signNumOfBitsFromModel = input.getUnsigned();
            boolean signsValid = signNumOfBitsFromModel == signNumOfBitsFromTdb;
            boolean bitsValid = numOfBitsFromModel == numOfBitsFromTdb;
            Validation.exception(signsValid,"input " + inputName + " sign is not persistance between the dnnModel and the graph. in model: " + signNumOfBitsFromModel + " in graph: " + signNumOfBitsFromTdb);
            Validation.exception(bitsValid,"input " + inputName +" numOfBits is not persistance between the dnnModel and the graph. in model: " + numOfBitsFromModel + " in graph: " + numOfBitsFromTdb);
        }

        for(String outputName: flnInfoLogic.getOutputMap().keySet()){
            // The output named scratch is not compared.
            if (outputName.equals("scratch"))
                continue;
            TensorDescFlp output = flnInfoLogic.getOutputMap().get(outputName);
            Node endNode = flnInfoGraph.getTdbConverterGraph().getNodeByTag(outputName);

            int numOfBitsFromTdb;
            boolean signNumOfBitsFromTdb;

            if(endNode.getNodeType().equals(EndBox.class.getSimpleName())){
                EndBox endBox = (EndBox)endNode;
                // As with start nodes, only the first input port of the end node is read.
                DTensorDesc graphTensorDesc = endBox.getInPortsMap().values().iterator().next();
                numOfBitsFromTdb = graphTensorDesc.getQinfo().getnBits();
                signNumOfBitsFromTdb = graphTensorDesc.getQinfo().isUnsigned();
            }else {
                EndTdb endTdb = (EndTdb) flnInfoGraph.getTdbConverterGraph().getNodeByTag(outputName);
                EtensorDescriptor etensorDesc = endTdb.getInPortsMap().values().iterator().next();
                numOfBitsFromTdb = etensorDesc.getMant().getBits();
                signNumOfBitsFromTdb = etensorDesc.getMant().getUnsigned();
            }

            int numOfBitsFromModel = output.getNBits();
            boolean signNumOfBitsFromModel = output.getUnsigned();
            boolean signsValid = signNumOfBitsFromModel == signNumOfBitsFromTdb;
            boolean bitsValid = numOfBitsFromModel == numOfBitsFromTdb;
            Validation.exception(signsValid,"output " + outputName + "sign is not persistance between the dnnModel and the graph. in model: " + signNumOfBitsFromModel + " in graph: " + signNumOfBitsFromTdb);
            // IspFormat writes its output as 2-bit elements, whatever width the model gives it.
            if (flnInfoLogic.getFlnType() != FlnType.IspFormat)
                Validation.exception(bitsValid,"output " + outputName +" numOfBits is not persistance between the dnnModel and the graph. in model: " + numOfBitsFromModel + " in graph: " + numOfBitsFromTdb);

        }
    }

    /**
     * Checks the logical description on its own: every pair of non-empty ranges, static and
     * dynamic, across inputs, outputs and consts must be disjoint. Names get a StaticAddr or
     * DynamicAddr suffix for the message. The fln types in the list are not checked.
     */
    public static void checkPersistancy (FlnInfoLogic flnInfoLogic) {
        List<FlnType> nonInputPersistancyFlnType = Arrays.asList(FlnType.Placeholder, FlnType.Output, FlnType.NMS, FlnType.ArgMax);
        FlnType flnType = flnInfoLogic.getFlnType();
        if (!nonInputPersistancyFlnType.contains(flnType)) {
            List<Tuple2<String,MemUnit>> allocMemUnits = new ArrayList<>();
            for(Map.Entry<String, TensorDescFlp> input : flnInfoLogic.getInputMap().entrySet()){
                if(input.getValue().getStaticSize() > 0)
                    allocMemUnits.add(new Tuple2<>(input.getKey() + "StaticAddr", new MemUnit(input.getValue().getStaticAddr(), input.getValue().getStaticSize())));
                if(input.getValue().getDynamicSize() > 0)
                    allocMemUnits.add(new Tuple2<>(input.getKey() + "DynamicAddr", new MemUnit(input.getValue().getDynamicAddr(), input.getValue().getDynamicSize())));
            }

            for(Map.Entry<String, TensorDescFlp> output : flnInfoLogic.getOutputMap().entrySet()){

                if(output.getValue().getStaticSize() > 0)
                    allocMemUnits.add(new Tuple2<>(output.getKey() + "StaticAddr", new MemUnit(output.getValue().getStaticAddr(), output.getValue().getStaticSize())));
                if(output.getValue().getDynamicSize() > 0)
                {
                    allocMemUnits.add(new Tuple2<>(output.getKey() + "DynamicAddr", new MemUnit(output.getValue().getDynamicAddr(), output.getValue().getDynamicSize())));
                }

            }

            for(Map.Entry<String, TensorFlp> constant : flnInfoLogic.getConstMap().entrySet()){
                if(constant.getValue().getDesc().getStaticSize() > 0)
                    allocMemUnits.add(new Tuple2<>(constant.getKey() + "StaticAddr", new MemUnit(constant.getValue().getDesc().getStaticAddr(), constant.getValue().getDesc().getStaticSize())));
                if(constant.getValue().getDesc().getDynamicSize() > 0)
                    allocMemUnits.add(new Tuple2<>(constant.getKey() + "DynamicAddr",new MemUnit(constant.getValue().getDesc().getDynamicAddr(), constant.getValue().getDesc().getDynamicSize())));
            }

            // Every ordered pair is tested, so each overlap between two ranges is reported twice,
            // once per order. The equals test keeps an entry from being compared with itself.
            for(Tuple2<String,MemUnit> firstMemUnit : allocMemUnits){
                for(Tuple2<String,MemUnit> secMemUnit : allocMemUnits){
                    if (firstMemUnit.equals(secMemUnit))
                        continue;
                    boolean noOverLap = firstMemUnit.second.isDisjoint(secMemUnit.second);

                    if (!noOverLap)
                        TestOptions.getInstance().assertion(false, "flnInfoLogic has overlaping memories between " + firstMemUnit.first + " and " + secMemUnit.first);
                }
            }
        }
    }

    // Byte range from the first vector up to the last element reached through the memory increments
    private MemUnit getContinousMemUnit(TensorDescriptor td) {
        int nofDims = td.getShape().getNumOfDim();
        // Worked example: shape [2,3], memInc [3,1] and base 4 give lastIndices [1,2] and
        // 1+1*3+2*1 = 6 vectors, so the range starts at 128 with size 192. A memInc larger than
        // the packed stride leaves gaps inside the range, and those gaps are still counted as
        // used.
        List<Integer> lastIndices = Calc.vecSubtract(td.getShape().getDimSizes(), Calc.getConstList(nofDims, 1));
        int firstVecAddr = td.getBase();
        int nofVecs = 1 + Calc.dotProduct(lastIndices, td.getMeminc());
        MemUnit memUnit = new MemUnit(firstVecAddr * 32, nofVecs * 32);
        return memUnit;
    }

    /**
     * Asks the SB init graph whether the node tagged with this input name is real. DBox nodes
     * answer directly; any other node is cast to ShapeBox, so it must be one.
     */
    private Boolean isRealMem(String inputName, FlnInfoGraph flnInfoGraph) {
        Node node = flnInfoGraph.getSbInitGraph().getNodeByTag(inputName);
        if(node instanceof DBox)
        {
            return ((DBox) node).getIsRealSb();
        }
        boolean realMem = ((ShapeBox)flnInfoGraph.getSbInitGraph().getNodeByTag(inputName)).getIsRealSb();
        return realMem;
    }
}
