package app.touch;

import java.util.ArrayList;

public final class GestureControl extends TouchTarget{

	// computed touch parameters 
	public final int[] touchPoint = new int[2];
	
	public final float[] lastPoint = new float[2];
	public final float[] anchorPoint = new float[2];
	public final float[] delta = new float[2];
	
	public boolean committed = false;
	
	// bookkeeping fields
	public boolean awaitingSecond = false;
	public float currentDistance = -1;
	public float lastDistance = -1;
	public int tapCount = 0;
	
	public GestureControl(int id){
		// set up the grid layout with 3 cells
		super(id, new float[] { 0f, 0f, 0f, 0f, 0f, 0f }, new float[] { 1f, 1f, 0f, 0f, 1f, 1f });
	}
	
	@Override
	public final boolean handleDrag( int x, int y, int p, int i ){
		// check initial pressed state
		if( !committed ) {
			// check if pointer is inside the first pad
			if( 	x > position[0] + cellStarts[0] && y > position[1] + cellStarts[1]
					&&	x < position[0] + cellStarts[0] + cellSizes[0] && y < position[1] + cellStarts[1] + cellSizes[1]
			){
				// track delta for the position pad
				trackDelta( x, y, p, i );
				// report which pad got pressed
				stateBuf[7] = 0;
			}else
			
			// check if pointer is inside the second pad
			if( 	x > position[0] + cellStarts[2] && y > position[1] + cellStarts[3]
					&&	x < position[0] + cellStarts[2] + cellSizes[2] && y < position[1] + cellStarts[3] + cellSizes[3]
			){
				// track delta for the position pad
				trackDelta( x, y, p, i );
				// report which pad got pressed
				stateBuf[7] = 1;
			}else{
				stateBuf[0] = 0;
				stateBuf[1] = 0;
							
				stateBuf[6] = 0;
				
				anchorPoint[0] = -1;
				anchorPoint[1] = -1;
			}
			
		}else							
		// check if pointer is inside the pinch area
		if( x > position[0] + cellStarts[4] && y > position[1] + cellStarts[5]
				&&	x < position[0] + cellStarts[4] + cellSizes[4] && y < position[1] + cellStarts[5] + cellSizes[5]
				&& tapCount > 1
		){
			// Consecutive drag events alternate between the two pointers: the first stores a
			// point, the second measures the distance to it and replaces it with the midpoint.
			if( !awaitingSecond ){
				// set the first touch point
				touchPoint[0] = x;
				touchPoint[1] = y;
			}else{		
				// compute current raw distance
				currentDistance = (float)Math.sqrt( (touchPoint[0] - x)*(touchPoint[0] - x) + (touchPoint[1] - y)*(touchPoint[1] - y) );
				
				// initialize last stored distance float
				if( lastDistance == -1 ) lastDistance = currentDistance;
				
				// compute the mid point  
				touchPoint[0] = (touchPoint[0] + x)/2;
				touchPoint[1] = (touchPoint[1] + y)/2;
				
				// emit pinch state iff the distance changed more than the threshold since the last step
				if( Math.abs( currentDistance - lastDistance ) > 6 ){
					// direction of the change
					float sig = ( lastDistance - currentDistance );
					
					if( sig < 0 ){
						stateBuf[6] = 1;
					}else
					if( sig == 0 ){
						stateBuf[6] = 0;
					}else {
						stateBuf[6] = -1;
					}
					
					// set positional state
					stateBuf[4] = touchPoint[0];
					stateBuf[5] = touchPoint[1];
				}else {
					// reset state if no action triggered this
					stateBuf[4] = 0;
					stateBuf[5] = 0;
					stateBuf[6] = 0;
				}
				
				// finally active pinch slot
				stateBuf[7] = 3;
				
				// Stores the distance from every paired event, not only the emitting ones, so the
				// threshold applies to per-step change and slow pinches never emit.
				lastDistance = currentDistance; 
			}

			// flip state of awaitingSecond
			awaitingSecond = !awaitingSecond;	
		}else{
			stateBuf[0] = 0;
			stateBuf[1] = 0;
						
			stateBuf[4] = 0;
			stateBuf[5] = 0;
			
			stateBuf[6] = 0;
			
			anchorPoint[0] = -1;
			anchorPoint[1] = -1;
			
			// Leaving the pinch area resets the distance baseline and counts an extra touch; the
			// pinch branch stays closed until two such counts accumulate.
			lastDistance = -1;
			++tapCount;			
		}
		
		return true;
	}
	
	@Override
	public final boolean hitTest( int x, int y ){
		if( !enabled ) return false;
		
		// change hit area depending on press state
		if( !pressed ){
			// update point position
			touchPoint[0] = x;
			touchPoint[1] = y;
			
			return super.hitTest( x, y );
		}
		
		// start of the pinch cell 
		int cellStart = (int)( cellStarts[4] );
		
		// check if pointer is inside hover area 
		if( x <= position[0] + cellStart || y <= position[1] + cellStarts[5] ) return false;
		if( x >= position[0] + cellStart + cellSizes[4] || y >= position[1] + cellStarts[5] + cellSizes[5] ) return false;
		
		return true;
	}
	
	@Override
	public final void setPressed( boolean value, int x, int y, int m ){
		// commit when pressed again while already pressed
		if( value == true && pressed == true && committed == false ) committed = true;
		
		// call super pressed method 
		super.setPressed( value, x, y, m );
		
		// reset state on press
		if( value == true ) {
			// generate inital state on dimensions			
			stateBuf[0] = 0;
			stateBuf[1] = 0;
						
			stateBuf[6] = 0;
			
			// set appropriate active slot state 
			stateBuf[7] = zoneAt( x, y );
			
			anchorPoint[0] = -1;
			anchorPoint[1] = -1;
			
			awaitingSecond = false;
		}
		
		if( value == false ) {
			stateBuf[0] = 0;
			stateBuf[1] = 0;
		
			stateBuf[4] = 0;
			stateBuf[5] = 0;
			
			stateBuf[6] = 0;
			
			// set appropriate active slot state
			stateBuf[7] = zoneAt( x, y );
			
			anchorPoint[0] = -1;
			anchorPoint[1] = -1;
			
			lastDistance = -1;
			tapCount = 0;
			awaitingSecond = false;
			
			// upon release of a committed control
			if( committed ){
				// set pressed to stay active and remove commitment
				pressed = true;
				committed = false;
				
				// start critical section 
				SpriteState.stateLock.acquireUninterruptibly();
					
				// flag all dependent items
				for( SpriteState sp : typeTwoItems ) sp.priority = 1;
						
				// release lock
				SpriteState.stateLock.release();
			}
		}
	}
	
	@Override
	public final void fillState( float[] out ){
		// copy values to internal state buffer
		stateBuf[0] = out[0];
		stateBuf[1] = out[1];
		stateBuf[2] = out[2];
		stateBuf[3] = out[3];
		
		stateBuf[6] = out[6];
		
		stateBuf[7] = out[7];
	}
	
	public final void trackDelta( int x, int y, int p, int i ){
		// skip repeated events
		if( lastPoint[0] == x && lastPoint[1] == y && anchorPoint[0] == p && anchorPoint[1] == i ){
			// reset delta values to zero - no action
			delta[0] = 0;
			delta[1] = 0;
		}else{
			// compute raw delta
			delta[0] = x - p;
			delta[1] = y - i;
			
			// save non zero delta point
			lastPoint[0] = x;
			lastPoint[1] = y;
			
			// save touch anchor point
			anchorPoint[0] = p;
			anchorPoint[1] = i;
		}
		
		// post processing and state emit of event - obtain either delta or a zero change value
		stateBuf[0] = (int) delta[0];
		stateBuf[1] = (int) delta[1];
		
		// transfer absolute point into retained members
		stateBuf[2] = x;
		stateBuf[3] = y;
	}
	
	/**
	 * The pinch cell is tested first and only while committed; the pads only while not committed.
	 * A point outside the active cells returns -1.
	 */
	public final float zoneAt(int x, int y){
		// check if pointer is inside the pinch area - other cells are disabled if control is committed
				if( 	x > position[0] + cellStarts[4] && y > position[1] + cellStarts[5]
						&&	x < position[0] + cellStarts[4] + cellSizes[4] && y < position[1] + cellStarts[5] + cellSizes[5]
						&& committed
				){
					return 3;
				}else
				// check if pointer is inside the first pad
				if( 	x > position[0] + cellStarts[0] && y > position[1] + cellStarts[1]
						&&	x < position[0] + cellStarts[0] + cellSizes[0] && y < position[1] + cellStarts[1] + cellSizes[1]
						&& !committed
				){
					return 0;
				}else
				
				// check if pointer is inside the second pad
				if( 	x > position[0] + cellStarts[2] && y > position[1] + cellStarts[3]
						&&	x < position[0] + cellStarts[2] + cellSizes[2] && y < position[1] + cellStarts[3] + cellSizes[3]
						&& !committed
				){
					return 1;
				}else{
					return -1;
				}
	}
}
