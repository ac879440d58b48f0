package flipboard.model;

/**
 * Two bricks in one row: this one and {@link #childBrick}.
 */
public class DualBrick extends Brick {
    public Brick childBrick;
}
