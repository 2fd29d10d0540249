/*
 * Converts a network's logic FLN list into a PhyModel and then checks its static L2 memory. The
 * constructor walks the FLNs in list order and selects each type's FlnLogic2Phy handler from
 * FlnSelectorMap. It runs execTuple, stamps the dnnConvFlnId on both halves of the result, appends
 * the pair and advances the progress counter. Any error is rethrown with the network and FLN in
 * its message. Once every FLN has been added, checkConstSharing collects each L2 constant and
 * exponent region and asserts on any two regions that overlap while holding different bytes.
 */
package network.parser.logicToPhysical;

import evsaTec.advisors.common.Provider;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.EtensorDescriptor;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.StaticData;
import dsp.etdmodel.general.TensorType;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;
import dsp.logic.LogicModelPerNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.flnL2P.common.PlaceHolderL2P;
import network.parser.nw.FlnSelectorMap;

public class PhyModelGenerator {
    private PhyModel phyModel;

    /**
     * The whole conversion and the check run inside the constructor, so getPhyModel returns a
     * finished, checked model.
     */
    public PhyModelGenerator(LogicModelPerNetwork logicModelPerNetwork,int netId,String dstPath) {
        int nofFlns = logicModelPerNetwork.getFlnInfoLogicList().size();
        // Progress phase 0 is sized to the FLN count and is advanced once for each successful FLN.
        TestOptions.getInstance().progressManager.setPhase(0,netId,nofFlns);

        phyModel = new PhyModel(logicModelPerNetwork.getNwInfo(),dstPath);

        // Standalone mode applies only when the network has exactly one FLN. Only the Placeholder
        // handler receives it.
        boolean standAlonMode = logicModelPerNetwork.getFlnInfoLogicList().size()==1;
        for (FlnInfoLogic flnLogicInfo : logicModelPerNetwork.getFlnInfoLogicList()) {

            try {

                TestOptions.getInstance().logger.info("L2p of fln: Network=" + netId + ",dnnConvFlnId=" + flnLogicInfo.getDnnConvFlnId() + ",FlnId=" + flnLogicInfo.getFlnId() + ",FlnType=" + flnLogicInfo.getFlnType());

                //set current FLN type in the converter provider
                Provider.converterProvider.setCurrentFlnType(flnLogicInfo.getFlnType());

                // The handler is chosen by FLN type. The Placeholder case is cast to
                // PlaceHolderL2P because only that class's execTuple overload takes the standalone
                // flag.
                final FlnLogic2Phy l2p = FlnSelectorMap.getFlnL2PByType(flnLogicInfo.getFlnType());
                Tuple2<FlnInfoFxp,DFlnInfoFxp> tuple;

                if(flnLogicInfo.getFlnType().equals(FlnType.Placeholder)){
                    final PlaceHolderL2P placeHolderL2p = (PlaceHolderL2P) l2p;
                    tuple = placeHolderL2p.execTuple(flnLogicInfo, standAlonMode);
                }
                else {
                    tuple = l2p.execTuple(flnLogicInfo);
                }

                // Both halves get the id, because checkConstSharing reads it from whichever half
                // is populated.
                tuple.first.setDnnConvFlnId(flnLogicInfo.getDnnConvFlnId());
                tuple.second.setDnnConvFlnId(flnLogicInfo.getDnnConvFlnId());
                // Pairs are appended in the order of getFlnInfoLogicList, and checkConstSharing
                // later looks entries up by position.
                phyModel.addFlnPhys(tuple);
                TestOptions.getInstance().progressManager.incProgressInPhase();
            }
            catch(Throwable e){
                final String newMsg = "Step:PhyModelGenerator Network:"+netId+" FlnId:"+flnLogicInfo.getDnnConvFlnId()+" Layers:"+flnLogicInfo.getLayersOfFln() +  " Error:"+e.getLocalizedMessage();
                final RuntimeException newE = new RuntimeException(newMsg);
                newE.setStackTrace(e.getStackTrace());
                throw new RuntimeException(newE);
            }

        }

        // Runs only after every FLN is in the model, because overlaps are checked across all FLNs
        // at once.
        checkPhyModel();

    }

    public PhyModel getPhyModel() {
        return phyModel;
    }

    private void checkPhyModel(){
        checkConstSharing();
    }

    /**
     * Gathers L2 regions from each FLN into one list and then compares every pair. The
     * emptyImplementation flag on the second half decides which half holds the real data. On the
     * FlnInfoFxp side, constant mantissas, constant exponents and input exponents are collected.
     * On the DFlnInfoFxp side, only constant mantissas are collected.
     */
    private void checkConstSharing(){
        List<ConstId> l2List = new ArrayList<>();
        for(Tuple2<FlnInfoFxp,DFlnInfoFxp> tuple2:phyModel.getFlns()){
            if(tuple2.second.emptyImplementation){
                final FlnInfoFxp flnInfoFxp = tuple2.first;
                final int dnnConvFlnId = flnInfoFxp.getDnnConvFlnId();
                final int flnId = flnInfoFxp.getFlnId();
                for (Map.Entry<String ,ConstInfo> entry : flnInfoFxp.getConstMap().entrySet()) {
                    final ConstInfo constInfo = entry.getValue();
                    final TensorDescriptor mantDesc = constInfo.getDescriptor().getMant();
                    final String tag = entry.getKey();
                    // A mantissa is recorded only when it sits in the L2 bank. Its size is the
                    // total element count of its shape.
                    if(mantDesc.getMemBankName().equals(MemBankNames.L2)){
                        final Tensor mantTensor = constInfo.getEtensor().getMant();
                        final int addr = mantDesc.getBase();
                        final int size = mantDesc.getShape().getTotalSize();
                        final TensorType tensorType = TensorType.Mant;
                        final ConstId constId = new ConstId(dnnConvFlnId,flnId,tag,addr,size,tensorType, mantTensor);
                        l2List.add(constId);
                    }
                    final TensorDescriptor expDesc = constInfo.getDescriptor().getExp();
                    // An exponent counts only when it sits in L2 and the tensor is not of type
                    // FXP.
                    if(expDesc.getMemBankName().equals(MemBankNames.L2) && !entry.getValue().getDescriptor().getType().equals(EtensorType.FXP)){
                        final Tensor expTensor = constInfo.getEtensor().getExp();
                        final int addr = expDesc.getBase();
                        final int size = expDesc.getShape().getTotalSize();
                        final TensorType tensorType = TensorType.Exp;
                        final ConstId constId = new ConstId(dnnConvFlnId,flnId,tag,addr,size,tensorType, expTensor);
                        l2List.add(constId);
                    }
                }
                // Inputs add only their exponent part, under the same L2 and non-FXP rule. The
                // data comes from getInputExp for the same tag.
                for (Map.Entry<String, EtensorDescriptor> entry : flnInfoFxp.getInputMap().entrySet()) {
                    final TensorDescriptor expDesc = entry.getValue().getExp();
                    final String tag = entry.getKey();
                    if(expDesc.getMemBankName().equals(MemBankNames.L2) && !entry.getValue().getType().equals(EtensorType.FXP)){
                        final Tensor expTensor = flnInfoFxp.getInputExp(tag);
                        final int addr = expDesc.getBase();
                        final int size = expDesc.getShape().getTotalSize();
                        final TensorType tensorType = TensorType.Exp;
                        final ConstId constId = new ConstId(dnnConvFlnId,flnId,tag,addr,size,tensorType, expTensor);
                        l2List.add(constId);
                    }
                }
            }
            else{
                // In this representation the address and bank come from the descriptor's memory
                // info, and the size comes from getTotalVecSize.
                final DFlnInfoFxp flnInfoFxp = tuple2.second;
                final int dnnConvFlnId = flnInfoFxp.getDnnConvFlnId();
                final int flnId = flnInfoFxp.getFlnId();
                for (Map.Entry<String, DConstInfo> entry : flnInfoFxp.getConstMap().entrySet()) {
                    final DConstInfo constInfo = entry.getValue();
                    final DTensorDesc desc = constInfo.getDescriptor();
                    final String tag = entry.getKey();
                    if(desc.getMemInfo().getMemBank().equals(MemBankNames.L2)){
                        final Tensor mantTensor = constInfo.getEtensor().getMant();
                        final int addr = desc.getMemInfo().getAddress();
                        final int size = desc.getTotalVecSize();
                        final TensorType tensorType = TensorType.Mant;
                        final ConstId constId = new ConstId(dnnConvFlnId,flnId,tag,addr,size,tensorType, mantTensor);
                        l2List.add(constId);
                    }
                }
            }

        }
        // The outer loop stops one short of the end while the inner loop covers the whole list, so
        // a pair not involving the last entry is checked from both sides, and an empty or
        // one-entry list does no comparisons. For example, with three entries, pair (0,1) is seen
        // at idx1=0 and at idx1=1, while pair (0,2) is seen only at idx1=0.
        for(int idx1=0; idx1<l2List.size()-1;idx1++){
            ConstId constId1 = l2List.get(idx1);
            for(int idx2=0; idx2<l2List.size();idx2++) {
                ConstId constId2 = l2List.get(idx2);
                // Overlapping regions with identical data are allowed; this is how a constant may
                // be shared. The data is compared as stored, so 32 8-bit and 16 16-bit zeros match.
                if ((idx1!=idx2) && isMemOverlap(constId1,constId2) && !Arrays.equals(storedBytes(constId1.getTensor()),storedBytes(constId2.getTensor()))){
                    // flnId is used as a list index here, so it must equal the FLN's position in
                    // phyModel.getFlns().
                    final Tuple2<FlnInfoFxp, DFlnInfoFxp> tupleFln1 = phyModel.getFlns().get(constId1.getFlnId());
                    final Tuple2<FlnInfoFxp, DFlnInfoFxp> tupleFln2 = phyModel.getFlns().get(constId2.getFlnId());
                    // The FLN type is read from the same half that supplied the region.
                    final FlnType flnType1 = tupleFln1.second.emptyImplementation ? tupleFln1.first.getFlnType() : tupleFln1.second.getFlnType();
                    final FlnType flnType2 = tupleFln2.second.emptyImplementation ? tupleFln2.first.getFlnType() : tupleFln2.second.getFlnType();
                    final String lineSep = System.lineSeparator();
                    final String extraInfo1 = ",dnnConvFlnIdx=" + constId1.getDnnConvFlnId() + ",FlnType=" + flnType1;
                    final String extraInfo2 = ",dnnConvFlnIdx=" + constId2.getDnnConvFlnId() + ",FlnType=" + flnType2;
                    // The assertion message gives both ConstIds, each with its dnnConvFlnId and
                    // FLN type.
                    TestOptions.getInstance().assertion(false, "Const Sharing not Allowed ! Memory OverLap static memory ! " + lineSep + constId1 + extraInfo1 + lineSep + constId2 + extraInfo2);
                }
            }
        }
    }

    /**
     * Packs the tensor data at its own bit width, so two tensors match when their stored bytes
     * match, even if their element types differ.
     */
    private static byte[] storedBytes(Tensor tensor) {
        return StaticData.dataArr2ByteArr(tensor.getData(), tensor.getNofBits());
    }

    /**
     * For example, base 100 with size 16 ends at 115, and base 112 with size 8 ends at 119, so the
     * overlap is 115-112+1 = 4 and the method returns true. A block starting at 116 gives
     * 115-116+1 = 0 and does not overlap. A size of 0 makes the end base-1, so such a block never
     * overlaps anything.
     */
    private static boolean isMemOverlap(ConstId const1, ConstId const2) {
        final int base1 = const1.getAddr();
        final int size1 = const1.getSize();
        final int end1 = base1+size1-1;
        final int base2 = const2.getAddr();
        final int size2 = const2.getSize();
        final int end2 = base2+size2-1;
        // ends are inclusive, so the overlap length needs +1
        final int intersection = Math.max(0, Math.min(end1, end2) - Math.max(base1, base2) + 1);
        if(intersection==0){
            return false;
        }
        return true;

    }
}
