package app.touch;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

public final class RenderView extends GLSurfaceView {

	public final GfxRenderer renderer;
	public final SparseArray<TouchTarget> widgets;	
	public final SpriteManager listener;

	public RenderView(ARC2 context, SparseArray<TouchTarget> widegets, SpriteManager input) {
		super(context);
		
	      this.widgets = widegets; 
	      this.listener = input; 
	      
	      // instantiate the renderer
	      renderer = new GfxRenderer();
	      
	      // Create an OpenGL ES 2.0 context.
	      setEGLContextClientVersion(2);
	      
	      // setup GL to use 8-bit RGBA with no depth buffer 
	      setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	      
	      // set EGL window format to transparent
	      this.getHolder().setFormat(PixelFormat.TRANSPARENT);
	      
	      // forward rendering to screen-wide GfxRenderer class
	      setRenderer( renderer );
	      
	      // block until next forced renderer update
	      setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	      setZOrderMediaOverlay(true);
	}
	
	@Override
	public final void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		
		// flush all running multitouch slots
		listener.flushSlots();
	}

	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		System.nanoTime();
		
		// obtain listener mutex for iterating over target layout array
		TouchTarget.lock.acquireUninterruptibly();
		
		// initialize scissor and pivot dimensions to the screen, if new layout iteration was not requested
		if( !renderer.reloadRequested ){
			renderer.focus[0] = 0;
			renderer.focus[1] = 0;
			
			renderer.pivot[0] = width;
			renderer.pivot[1] = height;
		}
		
	      float fuskScale, fiskScale; 
	      // A zero-sized surface skips the ratios and uses scale 1, avoiding division by zero;
	      // scroll is left untouched in that case.
	      if ( (width != 0) && (height != 0) ){
	    	  // ratio of the pivot size to the surface size for each axis
	          fiskScale =  (float)renderer.pivot[0] / (float)width;
	          fuskScale =  (float)renderer.pivot[1] / (float)height;
	          
	    	  // compute base scaling factor - the axis with the smaller ratio limits the scale
	          if( fiskScale > fuskScale ){
	              // compute horizontal fixup to compensate for letterboxing
	              int diff = (int) ( renderer.pivot[0] - ( (float)width * fuskScale ) );
	              // apply pivot fixup
	              renderer.scroll[0] = (int)((float)diff / 2);
	              // push scroll for other axis
	              renderer.scroll[1] = 0;
	              
	              // use the limiting scale
	              fiskScale = fuskScale; 
	       }else{
	              // compute vertical fixup to compensate for letterboxing
	              int diff = (int) ( renderer.pivot[1] - ( (float)height * fiskScale ) );
	              // apply pivot fixup
	              renderer.scroll[1] = (int)((float)diff / 2);
	              // push scroll for other axis
	              renderer.scroll[0] = 0;
	       }
	      }else{
	    	  fiskScale = 1f;
	      }
		
		// keep the inverse of the estimated zoom level for a re-layout pass
	    renderer.zoom = 1/fiskScale;
		
		// iterate all target affixed TouchGridLayouts and perform a relayout based on new surface dimensions
		for( int m = 0 , k = widgets.size() ; m < k ; ++m ){
			// obtain current target
			final TouchTarget target = widgets.valueAt( m );
			
			// parse relative to absolute presentation for both
			resolveBounds( target, width, height );
      	
          	// parse alledged relative presentation for cells to absolute
          	scaleLayout( target );
          	
          	// fold into first new layout
          	target.arrange( width, height );      	
		
			// obtain state critical section
			SpriteState.stateLock.acquireUninterruptibly();
			
			// layout and queue all attained dynamic elements
          	layoutChildren( target );
			
			// release state lock
			SpriteState.stateLock.release();
		}
		
		// release target mutex
		TouchTarget.lock.release();
		
		super.surfaceChanged(holder, format, width, height);
	}
	
	/**
	 * Each flag selects between a fraction of the screen dimension and an absolute pixel value.
	 * For example, origin 0.25 with a 800-wide screen gives position 200 when flagged, and 0
	 * (truncated) when not.
	 */
	public static void resolveBounds( TouchTarget target, int screenWidth, int screenHeight ) {
		final boolean[] flags = target.flags;
		final float[] scale = target.scale;
		final int[] size = target.size;
		final float[] origin = target.origin;
		final int[] position = target.position;
		
		// parse alledged relative presentation for both position and dimension
        if( flags[0] )
      	  position[0] = (int)( (float)screenWidth*origin[0] );
        else
      	  position[0] = (int) origin[0];
        if( flags[1] )
      	  position[1] = (int) ( (float)screenHeight*origin[1] );
        else
      	  position[1] = (int) origin[1];
        if( flags[2] )
      	  size[0] = (int)( (float)screenWidth*scale[0] );
        else
      	  size[0] = (int) scale[0];
        if( flags[3] )
      	  size[1] = (int)( (float)screenHeight*scale[1] );
        else
      	  size[1] = (int) scale[1];
	}

	public static void scaleLayout( TouchTarget target ) {
		// parse alledged relative dimensions for TouchGridLayout cells into absolute presentation 
        for( int idx = 0 ; idx < target.columnWidths.length ; idx += 2 ) {
      	  // parse alledged proportions for start points
      	  target.cellStarts[idx] = (int) ( (float)target.columnWidths[idx] * (float)target.size[0] );
      	  target.cellStarts[idx + 1]  = (int) ( (float)target.columnWidths[idx + 1] * (float)target.size[1] );
      	  
      	  // parse alledged proportions for cell dimensions
      	  target.cellSizes[idx] = (int) ( (float)target.rowHeights[idx] * (float)target.size[0] );
      	  target.cellSizes[idx + 1]  = (int) ( (float)target.rowHeights[idx + 1] * (float)target.size[1] );
        }
	}

	public static void layoutChildren( TouchTarget target ) {
		// parse alledged dimensions for dynamic children of this layout into absolute presentation
        final ArrayList<SpriteState> children = target.allItems;
        final int targetSize[] = target.size;
		            
		for( int idx = 0 , k = children.size() ; idx < k ; ++idx ) {
			// obtain current layout child state
			final SpriteState drawable = children.get( idx );

			// parse alledged relative dimensions for the gravity mask to a concrete size
			final boolean[] fields = drawable.flip;
			final float[] scale = drawable.scale;
			final int[] pixelSize = drawable.pixelSize;
			if( fields[0] == true )
			pixelSize[0] = (int) ( targetSize[0] * scale[0] );
			else
			pixelSize[0] = (int) ( scale[0] );

			if( fields[1] == true )
			pixelSize[1] = (int) ( targetSize[1] * scale[1] );
			else
			pixelSize[1] = (int) ( scale[1] );

			// set child pivot containing field to match values 
			final int[] anchor = drawable.anchor;
			final float[] pivot = drawable.pivot;
			// The anchor is the pivot expressed in pixels. The offset places the child's pivot at
			// its relative position inside the parent. For example, width 200, position 0.5,
			// parent x 10 and pivot 0.5 of a 40-pixel child gives 100+10-20 = 90.
			anchor[0] = (int) ( pivot[0] * pixelSize[0] );
			anchor[1] = (int) ( pivot[1] * pixelSize[1] );

			// parse alledged relative offset for the parent to a full offset for the current child -
			// add a pivot offset in sense to the local pivot is referred
			final int[] offset = drawable.pixelOffset;
			final int[] parentTop = target.position;
			final float[] position = drawable.position;
			offset[0] = (int) ( targetSize[0] * position[0] ) + parentTop[0] - anchor[0];
			offset[1] = (int) ( targetSize[1] * position[1] ) + parentTop[1] - anchor[1];

			// ready the child for rendering by removing obstructing lock 
			drawable.locked = false;
		}
	}
}
