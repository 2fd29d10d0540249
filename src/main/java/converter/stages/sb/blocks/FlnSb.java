/*
 * Shape box holding only a tag; it adds no ports, parameters or shape logic.
 */
package converter.stages.sb.blocks;

public class FlnSb extends ShapeBox {

    public FlnSb (String tag) {
        super(tag);
    }

    @Override
    public FlnSb copy() {
        return new FlnSb(this);
    }

    public FlnSb(FlnSb a) {
        super(a);
    }
}
