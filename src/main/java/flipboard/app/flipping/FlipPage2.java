package flipboard.app.flipping;

/**
 * A page as rendered by the flipping surface, redrawn from its view when it needs an update.
 */
public abstract class FlipPage2 {
  /** Whether the page's view changed since it was last rendered */
  public boolean needsUpdate;
}
