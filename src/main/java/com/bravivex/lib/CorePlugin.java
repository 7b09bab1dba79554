package com.bravivex.lib;

// Told by the renderer when a texture it set up is ready and when its animation ends
public interface CorePlugin {

	void onSettingParameterWhenDone();

	void onAnimationDone(TextureObject textureObject);
}
