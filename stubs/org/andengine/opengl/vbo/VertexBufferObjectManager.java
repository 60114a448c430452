// Stand-in for AndEngine's VertexBufferObjectManager. Nothing is drawn, so it holds nothing;
// entities only carry it.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
