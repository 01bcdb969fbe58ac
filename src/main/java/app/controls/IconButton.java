/*
 * Push button whose sprite is a background drawable with an icon layer on top. The iconResource,
 * icon and angle fields select the background, the icon style and a horizontal translation.
 * Changes to the icon and color properties redraw the item in ControlLayout.editor once it is
 * attached. Outside edit mode, a press (event type 0) on its handle starts a BlinkTask on a new
 * thread unless one is still running.
 */
package app.controls;

import com.rennezo.alrevel.R;

import androidx.fragment.app.BlinkTask;
import app.remote.KeyMapper;
import app.touch.SpriteManager;
import app.touch.TouchTarget;

public final class IconButton extends BaseControl
{
	/**
	 * Thread running the current BlinkTask; it is replaced only after it has finished.
	 */
	public Thread blinkThread;
	public BlinkTask blinkTask;

	public int[] sequenceKeys;
	public Sprite sprite;
	public boolean spriteLoaded;
	/**
	 * Background drawable id used by build, drawIcon and setColor; setColor switches it between
	 * the plain and red drawables.
	 */
	public int iconResource;

	public IconButton( float positionX, float positionY, int anchorMode )
	{
		super( positionX, positionY, anchorMode );
	}

	@Override
	public void setProperty( String propName, String createdValue )
	{
		super.setProperty( propName, createdValue );

		if ( propName.equals( "Sequence" ) )
		{
			final int[] targetKeys = sequenceKeys;

			KeyMapper.parseKeyNames( createdValue, targetKeys );
		}
		else if ( propName.equals( "icon" ) )
		{
			final int idx;

			idx = Integer.parseInt( createdValue );
			icon = idx;

			// Before build there is no item to redraw, and build later draws with the stored icon.
			// When attached, the old layers are cleared first so drawIcon does not add duplicates.
			if ( attached )
			{
				final int target = handle;
				final SpriteManager packer = ControlLayout.editor;

				packer.clearSprite( target );
				drawIcon();
				packer.refreshSprite( target );
				packer.requestRedraw();
			}
		}
		else if ( propName.equals( "color" ) )
		{
			if ( createdValue.equals( "blue" ) ) setColor( 0 );
			if ( createdValue.equals( "red" ) ) setColor( 1 );
			if ( createdValue.equals( "green" ) ) setColor( 2 );
			if ( createdValue.equals( "yellow" ) ) setColor( 3 );
			if ( createdValue.equals( "gray" ) ) setColor( 4 );
		}

		return;
	}

	@Override
	public final void onEvent( int triggerType, int triggerTarget, final float[] timestamp )
	{
		super.onEvent( triggerType, triggerTarget, timestamp );

		if ( ControlLayout.editMode )
		{
			return;
		}

		if ( triggerTarget == handle )
		{
			if ( triggerType == 0 )
			{
				if ( blinkTask == null )
				{
					blinkTask = new BlinkTask( this );
				}

				// A new thread starts only when none exists or the previous one has ended, so
				// presses during a blink start nothing.
				if ( blinkThread == null )
				{
					blinkThread = new Thread( new BlinkTask( this ) );
					blinkThread.start();

					return;
				}

				if ( !blinkThread.isAlive() )
				{
					blinkThread = new Thread( new BlinkTask( this ) );
					blinkThread.start();
				}
			}
		}

		return;
	}

	@Override
	public final void build()
	{
		// Lazy lookup keyed by iconResource; a missing sprite leaves the control unbuilt and
		// unattached.
		if ( !spriteLoaded )
		{
			final Object src;

			src = ControlLayout.dragSelection.sprites.get( iconResource );
			sprite = ( Sprite )src;

			spriteLoaded = sprite != null;
		}

		if ( !spriteLoaded )
		{
			return;
		}
		
		final SpriteManager packer;

		packer = ControlLayout.editor;

		handle = packer.createItem( 4 );
		packer.setMode( handle, anchor );

		packer.setSizeAndFlip( position[ 0 ], position[ 1 ], handle, 3 );
		packer.setPositionAndFlip( sprite.width, sprite.height, handle, 0 );

		drawIcon();

		packer.commitPending();

		// Unscaled extents go into size before the scaled size is applied.
		packer.getPosition( handle, size );

		packer.setPositionAndFlip( sprite.width * scale, sprite.height * scale, handle, 0 );

		// The translation set by setColor is reapplied only for the coloured drawable and only for
		// positive angles, so red, with angle 0, needs none.
		if ( iconResource != R.drawable.arc_control_button )
		{
			final float angleX;

			angleX = angle;
	
			if ( angleX > 0 )
			{
				packer.setTranslation( angleX, 0, handle );
			}		
		}

		updateBounds();

		attached = true;
	}

	@Override
	public final void onLayout()
	{
	}

	/**
	 * Adds both layers to the item; callers that redraw must call clearSprite first. An unset icon
	 * (-1) is drawn with style 0.
	 */
	public final void drawIcon()
	{
		final int id = handle;
		final SpriteManager packer = ControlLayout.editor;

		/* button background */
		packer.startItem( id, iconResource, 2 );
		packer.setPosition( 0, 0, 0.1F );
		packer.setFlipScale( 1,1, 3 );
		packer.releaseActive();

		/* icon on top of the background */
		packer.startItem( id, R.drawable.arc_control_button_icons, 0 );
		packer.setPosition( 0, 0, 0.2F );
		packer.setFlipScale( 1,1, 3 );
		final int idx;
		
		idx = icon;
		
		packer.setStyle( idx != -1 ? idx : 0x00000000 );
		packer.releaseActive();
		
		return;
	}

	/**
	 * Index 4 (gray) switches to the plain drawable, resets the touch target's offset point under
	 * TouchTarget.lock and keeps angle. Every other index uses the red drawable and sets angle,
	 * which is applied as the x translation: index 1 keeps 0, 0 gives 0.550, 2 gives 0.293 and 3
	 * gives 0.1388.
	 */
	public final void setColor( int hue )
	{
		final SpriteManager packer = ControlLayout.editor;

		if ( hue == 4 )
		{
			if ( iconResource != R.drawable.arc_control_button )
			{
				iconResource = R.drawable.arc_control_button;
				packer.clearSprite( handle );

				drawIcon();

				final int target = handle;

				TouchTarget.lock.acquireUninterruptibly();

				Object obj = packer.sprites.get( target );

				if ( obj != null )
				{
					final TouchTarget hit = ( TouchTarget ) obj;

					hit.setOffsetPoint( -1.0F, -1.0F, -1.0F );
				}

				TouchTarget.lock.release();

				packer.refreshSprite( handle );

				packer.requestRedraw();
			}

			return;
		}

		// The layers are rebuilt only when the drawable changes; the translation is updated on
		// every call.
		if ( iconResource != R.drawable.arc_control_button_red )
		{
			iconResource = R.drawable.arc_control_button_red;
			packer.clearSprite( handle );

			drawIcon();
			packer.refreshSprite( handle );
		}

		angle = 0.0F;

		if ( hue == 0 )
		{
			angle = 0.550F;
		}

		if ( hue == 2 )
		{
			angle = 0.293F;
		}

		if ( hue == 3 )
		{
			angle = 0.1388F;
		}

		packer.setTranslation( angle, 0, handle );

		packer.requestRedraw();
	}
}
