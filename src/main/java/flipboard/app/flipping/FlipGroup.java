/*
 * A page type with no layout or host of its own that exposes first and second pages and returns
 * statically held geometry buffers instead of per-instance ones.
 */
package flipboard.app.flipping;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FlipGroup extends FlipPage2 {

    PageView sideGroup;
    public Boolean enabled;
    protected FlipGroup() {
        super(null, null);
    }
    private FlipPage2 first, second;

    @Override
    public FlipPage2 getFirst() {
        return first;
    }
    @Override
    public FlipPage2 getSecond() {
        return second;
    }

    @Override
    FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }
    @Override
    FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    /**
     * Each buffer holds 8 floats in direct, native-order memory, as GL pointer calls need; because
     * they are static, every FlipGroup instance reads and writes the same two buffers.
     */
    protected static final FloatBuffer vertexBuffer;
    protected static final FloatBuffer texCoordBuffer;


    static {
        // FLOAT is 4 bytes
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();

        ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(8 * 4);
        texByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texByteBuffer.asFloatBuffer();
    }

}
