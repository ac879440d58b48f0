/*
 * Keeps one container per page, in the order pages were added, and currentIndex picks the one
 * shown. Adding a page or ending a flip only schedules a refresh. refreshPages then matches the
 * renderer's page count, each renderer page's visibility and any stale snapshot to the containers.
 * Neighbours of the current page go through readyContainer, which checks the index and calls
 * ensurePage before the container is returned or captured. Flip callbacks move currentIndex by one
 * in the flip's direction, never past either end.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.flipping.FlipEvents.FlipDirection;

/**
 * The flipping layout of a feed: it holds a {@link FlippingContainer} for each of its pages, shows the current
 * one and flips between them on the renderer's pages.
 */
public class FlippingLayout extends FlipLayout {
    private final List<FlippingContainer> containers = new ArrayList<>();

    public FlippingLayout(Context context, boolean vertical, Drawable tiledDrawable, Drawable frameDrawable) {
        super(context, vertical, tiledDrawable, frameDrawable);
    }

    /** Adds {@code page} as the last page. */
    public void addPage(FlipPage page) {
        FlippingContainer container = new FlippingContainer(getContext(), page, null, containers.size());
        // The new container's index is the list size before it is added, so only a page added at
        // currentIndex starts visible.
        container.setVisible(containers.size() == currentIndex);
        containers.add(container);
        // Index 0 puts each new container first among the children, so it is drawn behind those
        // added earlier.
        addView(container, 0);
        scheduleRefresh();
    }

    public void requestRender() {
        glView.requestRender();
    }

    /** Brings the renderer's pages in line with the containers: the current page is the one shown. */
    @Override
    protected void refreshPages() {
        renderer.setPageCount(containers.size());
        for (int i = 0; i < containers.size(); i++) {
            FlippingContainer container = containers.get(i);
            boolean current = i == currentIndex;
            // While any flip runs, container visibility is left as it is; only the renderer pages'
            // flags follow currentIndex.
            if (runningFlips.get() == 0) {
                container.setVisible(current);
            }
            FlipPage2 page = renderer.getPage(i);
            page.visible = current;
            // A container flagged for a large update has both flags cleared, and its renderer page
            // is marked dirty so its snapshot is taken again.
            if (container.pendingLargeUpdate) {
                container.pendingLargeUpdate = false;
                container.invalidated = false;
                page.markDirty();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (FlippingContainer container : containers) {
            container.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public View getCurrentView() {
        return currentIndex < containers.size() ? containers.get(currentIndex) : null;
    }

    @Override
    public void onDirectionChanged(FlipDirection dir) {
        scheduleRefresh();
    }

    @Override
    public void onPageFlipped(FlipDirection dir) {
        // A move out of range is ignored but still refreshes: with 3 containers and currentIndex
        // 2, NEXT gives 3, which fails the bound, so currentIndex stays 2.
        int index = dir == FlipDirection.NEXT ? currentIndex + 1 : currentIndex - 1;
        if (index >= 0 && index < containers.size()) {
            currentIndex = index;
            lastRenderOrder++;
        }
        scheduleRefresh();
    }

    /** The next page, made ready to be snapshot. */
    @Override
    protected View getNextView() {
        return readyContainer(currentIndex + 1);
    }

    @Override
    public int getNumberOfPages() {
        return containers.size();
    }

    @Override
    protected View getPreviousView() {
        return readyContainer(currentIndex - 1);
    }

    private FlippingContainer readyContainer(int index) {
        if (index < 0 || index >= containers.size()) {
            return null;
        }
        FlippingContainer container = containers.get(index);
        container.ensurePage();
        return container;
    }

    @Override
    public ViewSnapshot getSnapshot(int index) {
        FlippingContainer container = readyContainer(index);
        return container == null ? null : ScreenshotPool.getInstance(getContext(), 0).captureView(container);
    }
}
