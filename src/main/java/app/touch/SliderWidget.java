/*
 * Slider control whose value, kept in stateBuf[0] between 0 and 1, places a thumb sprite along a
 * track. A drag turns the pointer position into a value; fillState clamps it, converts it to the
 * thumb's centre pixel and moves the type-1 child sprite there under SpriteState.stateLock, and
 * arrange repeats the placement after layout. Pressing records the grab offset and raises the
 * thumb's priority, which advances its texture tile in the renderer.
 */
package app.touch;

public final class SliderWidget extends TouchTarget {
	   public SpriteState target;
	   public int offset;      
	   public final boolean horizontal;
	   public final boolean snapOnRelease;      
	   public final float[] savedValue= new float[] {-1};

	   public SliderWidget(final int layoutRes, final boolean horizontal, final boolean snapOnRelease) {
	      super(layoutRes, new float[] {0, 0, 0, 0}, new float[] {1, 1, 0, 0});
	      this.horizontal= horizontal;
	      this.snapOnRelease= snapOnRelease;
	      this.selected= true;
	   }
	      
	   @Override
	   public final void addChild(final SpriteState spriteState) {
	      // A later type-1 child replaces the earlier target; every child still goes to the
	      // superclass.
	      if (spriteState.type== 1) this.target= spriteState;
	      super.addChild(spriteState);
	   }

	   @Override
	   public final boolean handleDrag(final int x, final int y, final int button, final int modifier) {
	      if (this.horizontal) {
	         // Inverse of the placement in fillState: with position 0, cellStarts[0] 10,
	         // cellSizes[0] 210, cellSizes[2] 10 and offset 0, x 115 gives (115-10-5)/200 = 0.5.
	         this.stateBuf[0]= ((x - this.offset -this.cellStarts[0] - this.cellSizes[2]/2 - this.position[0]) / (float) (this.cellSizes[0] - this.cellSizes[2]));
	      } else {
	         this.stateBuf[0]= ((y - this.offset -this.cellStarts[1] - this.cellSizes[3]/2 - this.position[1]) / (float) (this.cellSizes[1] - this.cellSizes[3]));
	      }
	      // Passing stateBuf itself means fillState only clamps it, so 1.2 becomes 1.
	      fillState(this.stateBuf);
	      return true;
	   }

	   @Override
	   public final boolean hitTest(final int x, final int y) {
	      if (!this.enabled) return false;
	      // Hit area spans cellSizes[1] across the track and 1.5 thumb widths centred on the
	      // thumb, 7.5 pixels either side for width 10; the edges themselves miss.
	      if (SpriteManager.dirty) return super.hitTest(x, y);
	      if (this.horizontal) {
	      		if (x>(this.position[0]+this.cellStarts[2]-this.cellSizes[2]/2*1.5f)&&(x<(this.position[0]+this.cellStarts[2]+this.cellSizes[2]/2*1.5f))
	      				 &&(y>(this.position[1]+this.cellStarts[1]))&&(y<(this.position[1]+this.cellStarts[1]+this.cellSizes[1]))) {
	      			return true;
	      		}
	      		else return false;
	      } else {
	      		if (x>(this.position[0]+this.cellStarts[0])&&(y>(this.position[1]+this.cellStarts[3]-this.cellSizes[3]/2*1.5f))&&(x<(this.position[0]+this.cellStarts[0]+this.cellSizes[0]))
	      			&&(y<(this.position[1]+this.cellStarts[3]+this.cellSizes[3]/2*1.5f))) {
		      		return true;
		      } 
		      	else return false;
	      }
	   }

	   @Override
	   public final void setPressed(final boolean pressed, final int x, final int y, final int button) {
	      // With fewer than two items a press is ignored entirely, including the superclass
	      // handling.
	      if (this.allItems.size()< 2) return;
	      super.setPressed(pressed, x, y, button);
	      SpriteState.stateLock.acquireUninterruptibly();
	      if (pressed) {
	         if (this.horizontal) {
	            // Offset is the grab point relative to the thumb centre, so handleDrag keeps that
	            // point under the pointer instead of jumping the thumb.
	            this.offset= x - (this.position[0] + this.cellStarts[2]);
	         } else {
	            this.offset= y - (this.position[1] + this.cellStarts[3]);
	         }
	         // Priority is added to the tile index in GfxRenderer, so a pressed thumb shows the
	         // next tile.
	         if (this.target != null) this.target.priority = 1;	
	      }
	      if (!pressed) {
	         if (this.target != null) this.target.priority = 0;	
	      }	
	      SpriteState.stateLock.release();
	      // Called after the release because fillState takes stateLock itself and a Semaphore is
	      // not reentrant.
	      if (!pressed) if (this.snapOnRelease) fillState(this.savedValue);
	   }

	   @Override
	   public final void fillState(final float[] state) {
	      // -1 marks no saved value; the first call stores stateBuf[0] as it was then, and a
	      // release with snapOnRelease feeds it back.
	      if (this.savedValue[0] == -1) this.savedValue[0]= this.stateBuf[0];
	      if (this.stateBuf[0] < 0) this.stateBuf[0]= 0;
	      else if (this.stateBuf[0] >1) this.stateBuf[0]= 1;
	      else this.stateBuf[0]= state[0];
	      if (this.horizontal) {
	    	  // Value to thumb centre: 0.5 on the track above gives 0.5*200 + 10 + 5 = 115;
	    	  // columnWidths[2] keeps it as a fraction of the widget width.
	    	  this.cellStarts[2]=(int)(this.stateBuf[0] * (this.cellSizes[0] - this.cellSizes[2]))+this.cellStarts[0] + this.cellSizes[2]/2;
		      this.columnWidths[2]= (this.cellStarts[2]) / (float) this.size[0];
		      SpriteState.stateLock.acquireUninterruptibly();
		      if (this.target != null) {
		          this.target.position[0]= this.columnWidths[2];
		          // pixelOffset is absolute: widget position plus thumb centre minus the sprite's
		          // anchor.
		          this.target.pixelOffset[0]= this.position[0] + this.cellStarts[2] - this.target.anchor[0];
		      }
	      } else {
	    	  this.cellStarts[3]=(int)(this.stateBuf[0] * (this.cellSizes[1] - this.cellSizes[3]))+this.cellStarts[1] + this.cellSizes[3]/2;
		      this.columnWidths[3]= (this.cellStarts[3] / (float) this.size[1]);
		      SpriteState.stateLock.acquireUninterruptibly();
		      if (this.target!= null) {
		    	  	this.target.position[1]= this.columnWidths[3];
		    	  	this.target.pixelOffset[1]= this.position[1] + this.cellStarts[3] - this.target.anchor[1];
		      }
	      }
	      // Clearing locked makes the renderer rebuild the thumb's matrix on the next frame.
	      if (this.target!= null) this.target.locked= false;
	      SpriteState.stateLock.release();
	   }

	   @Override
	   public final void arrange(final int width, final int height) {
	      // Re-places the thumb from the stored value after the superclass lays out; unlike
	      // fillState this takes no lock and leaves pixelOffset and locked unchanged.
	      super.arrange(width, height);
	      if (this.horizontal) {
	    	 this.cellStarts[2]=(int)(this.stateBuf[0] * (this.cellSizes[0] - this.cellSizes[2]))+this.cellStarts[0] + this.cellSizes[2]/2;
	         this.columnWidths[2]= this.cellStarts[2] / (float) this.size[0];
	         if (this.target != null) this.target.position[0]= this.columnWidths[2];
	      } else {
	    	  this.cellStarts[3]=(int)(this.stateBuf[0] * (this.cellSizes[1] - this.cellSizes[3]))+this.cellStarts[1] + this.cellSizes[3]/2;
	         this.columnWidths[3]= this.cellStarts[3] / (float) this.size[1];
	         if (this.target != null) this.target.position[1]= this.columnWidths[3];
	      }
	   }
	}
