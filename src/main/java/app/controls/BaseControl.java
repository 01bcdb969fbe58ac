/*
 * Base for on-screen input controls: holds each control's placement, scale, properties and sprite
 * handle, and provides the shared edit-mode behaviour. In edit mode, moveTo clamps each drag step
 * into targetPosition and pushes it to the ControlLayout.editor sprite manager. The release event
 * in onEvent then commits targetPosition into position. setScale resizes the sprite but keeps the
 * new scale only if the scaled control still fits on screen. The positioning methods all act on
 * handle, which subclasses assign in build.
 */
package app.controls;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import app.touch.RendererHolder;
import app.touch.SpriteManager;
import app.touch.TouchTarget;

public abstract class BaseControl 
{
	/**
	 * Single-permit semaphore held statically, so all controls share the one permit.
	 */
	public static final Semaphore renderLock = new Semaphore( 1 );

	public float angle = 0.0F;
	public int variant = 0;
	/**
	 * Sprite-manager item id; it stays -1 until a subclass's build creates the item.
	 */
	public int handle = -1;
	/** Draw order of the control's sprite (SpriteManager.setOrder); 0 unless a control sets it. */
	public int order = 0;

	public String label = null;
	public final float[] position = new float[ 2 ];

	public final float[] size = new float[ 2 ];
	/**
	 * Eight floats, copied one by one in copyFrom.
	 */
	public final float[] bounds = new float[ 8 ];
	public int state = 0;
	public int anchor = 1;
	public int icon = -1;

	public final float[] touchBounds = new float[ 8 ];

	public boolean attached = false;

	public boolean enabled = true;
	public boolean active = true;
	/**
	 * Drag destination written by moveTo; it becomes position only when the edit-mode release
	 * event reaches onEvent.
	 */
	public final float[] targetPosition = new float[ 2 ];
	public final float[] scratch = new float[ 2 ];
	public float scale = 1;
	/**
	 * Offset between the control and the first touch point of a drag; -1 means not yet captured,
	 * and onEvent resets both to -1 on release.
	 */
	public float dragOffsetX = -1, dragOffsetY = -1;

	/**
	 * Raw list of Property objects, kept in insertion order and unique by key through setProperty.
	 */
	public final ArrayList properties = new ArrayList();

	public BaseControl( float positionX, float positionY, int anchorCorner )
	{
		position[ 0 ] = positionX;
		position[ 1 ] = positionY;
		anchor = anchorCorner;
	}

	/**
	 * Finds the key by linear search and updates that Property in place, so the list order is
	 * kept; otherwise appends a new one. Subclasses override this, call it first and then parse
	 * the value.
	 */
	public void setProperty( String prop, String value )
	{
		for ( int i = 0; i < properties.size(); i++ )
		{
			if ( ( ( Property ) properties.get(i) ).key.equals( prop ) )
			{
				((Property) properties.get(i)).setValue( value );

				return;
			}
		}

		Property newProperty = new Property( prop, value );

		properties.add( newProperty );

		return;
	}

	public void reset()
	{

	}

	/**
	 * Copies variant, position, anchor, scale, angle, label, properties and bounds from src;
	 * handle, size, order and state keep their current values. Properties are re-added through
	 * setProperty, so a subclass override parses them again, for example to rebuild its key
	 * arrays. src must be another instance: its list is read by reference after this list has been
	 * cleared.
	 */
	public void copyFrom( BaseControl src )
	{
		int 			  newVariant;
		final ArrayList   newProperties;
		final 	   float  newPositionX, newPositionY;
		final 	   int 	  newAnchorMode;
		final 	   float  newScale, newAngle;
		final BaseControl srcControl;

		srcControl = src;
		newVariant = src.variant;
		newProperties = src.properties;
		newPositionX   = srcControl.position[ 0 ];
		newPositionY   = srcControl.position[ 1 ];

		variant = newVariant;

		newAnchorMode = srcControl.anchor;
		
		position[ 0 ] = newPositionX;
		position[ 1 ] = newPositionY;
		anchor = newAnchorMode;
		newScale = srcControl.scale;
		scale = newScale;
		newAngle = srcControl.angle;
		angle = newAngle;
		
		if ( src.label != null ) 
		{
			label = new String( src.label );
		}
		else
		{
			label = null;
		}

		properties.clear();

		for ( int i = 0; i < newProperties.size(); i++ )
		{
			setProperty( ( ( Property )(newProperties.get( i ) ) ).key, ( ( Property )(newProperties.get( i ) ) ).value );
		}
		
		for ( int i = 0; i < 8; i++ )
		{
			final float bound;

			bound = srcControl.bounds[ i ];
			bounds[ i ] = bound;
		}
	}

	/**
	 * Shared edit-mode handling: a type-1 event aimed at this control's handle commits the dragged
	 * targetPosition and clears the drag offset, so the next drag captures a new one.
	 */
	public void onEvent( int triggerType, int triggerTarget, final float[] timestamp )
	{
		if ( triggerType == 1 )
        {        
			if ( ControlLayout.editMode )
	        {
	            if ( triggerTarget == handle )
	            {
	                position[ 0 ] = targetPosition[ 0 ];
	                position[ 1 ] = targetPosition[ 1 ];
	        		dragOffsetX = -1;
					dragOffsetY = -1;
		        }
			}   
        }
	}

	public abstract void build();

	public void onLayout()
	{

	}

	/**
	 * Reads the item's two extents into scratch and derives the draw order from them: extents 0.2
	 * by 0.25 give 10 / 0.05 = 200. A zero extent divides to infinity, which the int cast turns
	 * into Integer.MAX_VALUE.
	 */
	public final void updateBounds()
	{
		final SpriteManager renderer = RendererHolder.renderer;

		renderer.getPosition( handle, scratch ); 
		
		// smaller controls get a higher order
		renderer.setOrder( handle, (int) ( 10.0F / ( scratch[ 0 ] * scratch[ 1 ] ) ) );

		return;
	}

	/**
	 * With press set, only the scale field changes. Otherwise the scaled size is applied to the
	 * sprite first and then checked against the screen. The field keeps the new scale only when
	 * the check passes; a failing size stays drawn and is marked by a highlight.
	 */
	public final void setScale( float newScale, boolean press )
	{
		final float scaledX, scaledY;
		boolean valid;
		int touchTarget;

		valid = false;

		if ( !press )
		{
			scaledX = size[ 0 ] * newScale;
			scaledY = size[ 1 ] * newScale;

			final SpriteManager packer = ControlLayout.editor;

			packer.setPositionAndFlip( scaledX, scaledY, handle, 3 );

			final SparseArray sprites = packer.sprites;
			packer.refreshSprite( handle );

			/* the scaled control has to stay inside the screen */
			if ( anchor == 4 ) 
			{
				// Centre-anchored coordinates run from -0.5 to 0.5, so half the scaled extent must
				// fit on each side of position.
				if ( position[ 0 ] - scaledX / 2 >= -0.5 && position[ 0 ] + scaledX / 2 <= 0.5 )
				{
					if ( position[ 1 ] - scaledY / 2 >= -0.5 && position[ 1 ] + scaledY / 2 <= 0.5 )
					{
						valid = true;
					}
				}
			}
			else
			{
				final float absoluteX, absoluteY;

				// Corner-anchored: the far edge is position plus the full scaled extent. For
				// example, x 0.8 with width 0.3 gives 1.1, which fails.
				absoluteX = position[ 0 ] + scaledX;
				absoluteY = position[ 1 ] + scaledY;

				if ( absoluteX >= 0 && absoluteX <= 1 )
				{
					if ( absoluteY >= 0 && absoluteY <= 1 )
					{
						valid = true;
					}
				}
			}

			if ( valid )
			{
				scale = newScale;
			
				// Leaving the invalid state: the touch target's base point is reset to -1 while
				// TouchTarget.lock is held around the sprite-map read and the change.
				if ( highlighted )
				{
					touchTarget = handle;

					final Semaphore releaseLock = TouchTarget.lock;

					releaseLock.acquireUninterruptibly();

					Object hit = sprites.get( touchTarget );

					TouchTarget t;

					if ( hit != null )
					{
						t = ( TouchTarget )hit;

						t.setBasePoint( -1, -1, -1 );
					}

					releaseLock.release();

					highlighted = false;
				}

				updateBounds();
				packer.requestRedraw();

				return;
			}

			// Entering the invalid state: the base point is set to 1, 0, 0 once, and highlighted
			// keeps later failing calls from repeating this.
			if ( !highlighted )
			{
				touchTarget = handle;

				final Semaphore revertLock = TouchTarget.lock;

				revertLock.acquireUninterruptibly();

				Object hit = sprites.get( touchTarget );

				TouchTarget t;

				if ( hit != null )
				{
					t = ( TouchTarget )hit;

					t.setBasePoint( 1.0F, 0.0F, 0.0F );
				}

				revertLock.release();

				highlighted = true;
			}

			updateBounds();
			packer.requestRedraw();

			return;
		}

		scale = newScale;

		return;
	}

	public void setVisible( boolean show )
	{
		ControlLayout.editor.setActive( handle, show );

		active = show;
	}
	public boolean highlighted = false;

	/**
	 * Turns a touch point into a clamped drag target. The switch flips axes per anchor so the
	 * point shares position's origin: anchor 1 maps y 0.3 to 0.7, and anchor 4 shifts both axes by
	 * -0.5.
	 */
	public final void moveTo( float finalX, float finalY )
	{
		final SpriteManager packer = ControlLayout.editor;

		/* current handle raw axes are flipped about one origin 
		 * this code takes care of providing the same origin as bounds
		 */
		switch ( anchor )
		{
			case  1:
				finalY = 1 - finalY;
				break;

			case  2:
				finalY = 1 - finalY;
				finalX = 1 - finalX;
				break;

			case  3:
				finalX = 1 - finalX;
				break;

			case  4:
				finalX = finalX - 0.5F;
				finalY = finalY - 0.5F;
		}

		// The first move of a drag records how far the control is from the finger, so the control
		// does not jump under the touch point.
		if ( dragOffsetX == -1 )
		{
			dragOffsetX = position[ 0 ] - finalX;
			dragOffsetY = position[ 1 ] - finalY;
		}

		finalX += dragOffsetX;
		finalY += dragOffsetY;

		float   leftBound, rightBound;
		float   topBound, bottomBound;

		// The legal ranges keep the whole scaled control on screen. Centre anchoring leaves half
		// the extent at each edge; corner anchoring leaves the full extent at the far edge.
		if ( anchor == 4 )
		{
			leftBound = -0.5F;
			bottomBound = -0.5F;

			rightBound = 0.5F - ( size[ 0 ] * scale ) / 2.0F;
			topBound = 0.5F - ( size[ 1 ] * scale ) / 2.0F;
			leftBound += ( size[ 0 ] * scale ) / 2.0F;
			bottomBound += ( size[ 1 ] * scale ) / 2.0F;
		}
		else
		{
			leftBound = 0;
			bottomBound = 0;

			rightBound = 1;
			topBound = 1;

			rightBound -= size[ 0 ] * scale;
			topBound -= size[ 1 ] * scale;
		}

		// Each axis is checked separately. An out-of-range value leaves that axis of
		// targetPosition at its previous value, so the control slides along the edge.
		if( finalY >= bottomBound )
		{
			if ( finalY <= topBound )
			{
				targetPosition[ 1 ] = finalY;
			}
		}

		if ( finalX >= leftBound )
		{
			if ( finalX <= rightBound )
			{
				targetPosition[ 0 ] = finalX;
			}
		}
		
		// Only the sprite moves here; position itself changes on release in onEvent.
		packer.setSizeAndFlip( targetPosition[ 0 ], targetPosition[ 1 ], handle, 3 );
		packer.refreshSprite( handle );

		packer.requestRedraw();
	}
}
