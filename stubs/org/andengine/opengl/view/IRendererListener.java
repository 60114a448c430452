// Stand-in for AndEngine's IRendererListener. Nothing is drawn, so no surface calls come; the
// interface only marks who set up the RenderSurfaceView.
package org.andengine.opengl.view;

public interface IRendererListener {
}
