/*
 * Declares what a box exposes for merging dims: unitable groups, the main shape to unite by,
 * per-input unite pairs and the list update after a unite.
 */
package converter.stages.sb.blocks;

import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.List;

public interface SizeConstrainShapeInterface extends SizeConstrainInterface {
    List<List<Integer>> getListOfUnitableDims();

    List<Integer> getMainShapeToUniteBy();

    NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape, NewShapeParams mainNewShape);

    void updateListsAfterUnite(NewShapeParams newShapeParams);

}
