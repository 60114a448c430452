// Stand-in for AndEngine's IResolutionPolicy. Nothing is drawn, so the render view keeps the
// size its layout gives it and the policy is only carried in the EngineOptions.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
