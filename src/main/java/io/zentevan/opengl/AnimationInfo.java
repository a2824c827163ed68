/*
 * Plain data holder for the native renderer's init call, next to a RenderInfo. It records the
 * animator kind and animation number, the corners of a start and an end rectangle as floats, and
 * dae and intro path strings, which start out empty rather than null.
 */
package io.zentevan.opengl;

import android.graphics.Rect;

public class AnimationInfo extends Object{

	public static final int SINGLE_TEXTURE_ANIMATOR = 0;
	public static final int DOUBLE_TEXTURE_ANIMATOR = 1;
	public static final int DYNAMIC_TEXTURE_ANIMATOR = 2;
	
	public int kind;
	public int animator_kind;
	
	public float ix0, iy0, ix1, iy1, fx0, fy0, fx1, fy1;
	public String dae;
	public String dae_intro;
	
	public AnimationInfo(int animator_kind, int animation){
		dae = "";
		dae_intro = "";
		this.kind = animation;
		this.animator_kind = animator_kind;
	}
	
	/**
	 * Only the edge coordinates are copied. The i fields take the initial rect and the f fields
	 * take the final one, so width and height must be derived from the corners.
	 */
	public void setBounds( Rect init_rect, Rect final_rect){
		ix0 = init_rect.left;
		iy0 = init_rect.top;
		ix1 = init_rect.right;
		iy1 = init_rect.bottom;
		fx0 = final_rect.left;
		fy0 = final_rect.top;
		fx1 = final_rect.right;
		fy1 = final_rect.bottom;

	}
	
	public void setDae( String path){
		this.dae = path;
	}
	
	public void setIntro(String intro) {
		this.dae_intro = intro;
	}
		
}
