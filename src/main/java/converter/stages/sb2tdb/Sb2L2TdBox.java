/*
 * Builds TdBoxes from shape boxes as Shapebox2TdBox does, except that shape boxes of the node type
 * given at construction are converted with toL2TdBox.
 */
package converter.stages.sb2tdb;

import converter.stages.sb.blocks.ShapeBox;

import dsp.etdmodel.general.TdBox;

public class Sb2L2TdBox extends Shapebox2TdBox {

    private String sbToL2TdbType;

    public Sb2L2TdBox(String sbToL2TdbType) {
        super();
        this.sbToL2TdbType = sbToL2TdbType;
    }


    @Override
    protected TdBox getTdb(ShapeBox sbNode) {
        return this.sbToL2TdbType.equals(sbNode.getNodeType()) ? sbNode.toL2TdBox() : sbNode.toTdBox();
    }

}
