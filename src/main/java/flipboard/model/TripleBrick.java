package flipboard.model;

/**
 * Three bricks in one row: this one, {@link #secondColumn} and {@link #thirdColumn}.
 */
public class TripleBrick extends Brick {
    public Brick secondColumn;
    public Brick thirdColumn;
}
