package app.touch;

public final class SlotControl extends TouchTarget{

	// pressed flag per slot and the currently selected slot
	public final int[] slots = new int[16];
	public int selected = 0;
	
	public SlotControl(int id){
		// set up the grid layout
		super(id, new float[] { 0f, 0f }, new float[] { 1f, 1f });
		
		// initialize all event slots to be non-active
	      for( int idx = 0 ; idx < slots.length ; idx++ ) slots[idx] = 0;
	}
	
	@Override
	public final boolean handleDrag( int x, int y, int p, int i ){
		// check iff the event is relevant by testing if pointer is inside the control cell
		if( x <= position[0] + cellStarts[0] || y <= position[1] + cellStarts[1] ) return true;
		if( x >= position[0] + cellStarts[0] + cellSizes[0] || y >= position[1] + cellStarts[1] + cellSizes[1] ) return true;		
		
	      // determine slot position relative to other currently active slots 
	      int remap = -1;
	      // look for currently pressed slots after the selected one to remap to
	      for( int idx = selected + 1 ; idx < slots.length ; idx++ ){
	         if( slots[idx] ==  1 ){
	            remap = idx;
	            break;
	         }
	      }
	      // if none found look from start of slot array
	      if( remap == -1 ) for( int idx = 0 ; idx < selected + 1 ; idx++ ) if( slots[idx] == 1 ){
	         remap = idx;
	         break;
	      }
	      	      
	      // emit control state and remap currently selected slot 
	      selected = remap;
	      stateBuf[0] = selected;
	      stateBuf[1] = x;
	      stateBuf[2] = y;
	      
		return true;
	}
	
	@Override
	public final boolean hitTest( int x, int y ){
		if( !enabled ) return false;
		
		// check if pointer is inside the control cell 
		if( x <= position[0] + cellStarts[0] || y <= position[1] + cellStarts[1] ) return false;
		if( x >= position[0] + cellStarts[0] + cellSizes[0] || y >= position[1] + cellStarts[1] + cellSizes[1] ) return false;
		
		return true;
	}
	
	@Override
	public final void setPressed( boolean value, int x, int y, int m ){
		// call super pressed method 
		super.setPressed( value, x, y, m );
		
		// set slot availability
		if( value ) {
			// m indexes the 16-entry slot array directly, so a pointer index of 16 or more would
			// throw.
			slots[m] = 1;
			
			// emit the pressed slot; select the highest pressed slot, so the next drag pass
			// wraps round to the lowest one first
			selected = slots.length - 1;
			while( slots[selected] == 0 ) selected--;
			stateBuf[0] = m;
			stateBuf[1] = x;
			stateBuf[2] = y;
		}
		
		if( !value ) {
			slots[m] = 0;
			
			// reset control state upon release 
			stateBuf[0] = 0;
			stateBuf[1] = 0;
			stateBuf[2] = 0;
			stateBuf[3] = 0;
		}
	}
	
	@Override
	public final void fillState( float[] out ){
	}
}
