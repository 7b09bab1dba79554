/*
 * GLRenderer subclass whose hooks are all empty, so it adds no textures, settings or per-update
 * work of its own.
 */
package com.ixremex.lib;

import android.content.Context;

import com.bravivex.lib.GLRenderer;

public class GLPostImage extends GLRenderer {

	public GLPostImage(Context context) {
		super(context);
	}

	@Override
	public void onPause() {

	}

	@Override
	protected void init_texture() {
	}

    protected void reset_param() {};
    protected void reloadsettings() {};
	
	protected void child_update(long now,long game_time) {

	}


}
