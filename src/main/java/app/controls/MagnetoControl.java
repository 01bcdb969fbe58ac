/*
 * Button-style control driven by the magnetometer instead of touch. build registers it with
 * ControlLayout.controller. Each onMagnetometer reading outside edit mode compares the three axis
 * values with threshold. While any value exceeds it, the OnPress keys are sent as pressed and the
 * sprite is shown active; when all fall back, the keys are released once and the sprite is
 * deactivated. magnetoActive carries that state across copyFrom and into build.
 */
package app.controls;

import android.hardware.SensorEvent;

import com.rennezo.alrevel.R;

import app.relay.FrameEncoder;
import app.remote.RemoteSession;
import app.remote.KeyMapper;
import app.touch.SpriteManager;

/**
 * Presses its keys while the magnetic field reading exceeds the threshold.
 */
public final class MagnetoControl extends BaseControl implements SensorCallback
{
	public Sprite sprite;
	public boolean spriteLoaded;

    public int pressKeys[];

    /**
     * True while a reading is above threshold; build uses it for the sprite's initial active
     * state.
     */
    public boolean magnetoActive;

    public float threshold;

	public MagnetoControl( float positionX, float positionY, int anchorMode )
	{
		super( positionX, positionY, anchorMode );
	}

	@Override
	public final void reset()
	{

	}

	/**
	 * magnetoActive is copied only when src is a MagnetoControl; for any other type the cast fails
	 * and only the base fields are copied.
	 */
	@Override
	public final void copyFrom( BaseControl src )
	{
		super.copyFrom( src );

		try
		{
			magnetoActive = ( ( MagnetoControl ) src ).magnetoActive;
		}
		catch ( ClassCastException e )
		{
			/* ignore */
		}
	}

	@Override
	public final void build()
	{
		final SensorRouter hub;
		
		hub = ControlLayout.controller;
		
		// Registration happens before the sprite check, so readings arrive even when no sprite was
		// found. attached then stays false, which blocks the active-state changes.
		hub.setMagnetometerListener( this );
		
		if ( !spriteLoaded )
		{
			final Object src;

			src = ControlLayout.dragSelection.sprites.get( R.drawable.arc_control_button );
			sprite = ( Sprite )src;

			spriteLoaded = sprite != null;
		}

		if ( !spriteLoaded )
		{
			return;
		}
		
		SpriteManager packer;
		
		packer = ControlLayout.editor;
		
		handle = packer.createItem( 0 );
		packer.setSizeAndFlip( position[ 0 ], position[ 1 ], handle, 3 );
		// The item is sized to half the sprite's width and height, and unlike the other controls
		// no scale is applied.
		packer.setPositionAndFlip( sprite.width / 2, sprite.height / 2, handle, 0 );
		packer.setMode( handle, anchor );
		
		float[] minUV, maxUV;

		minUV = new float[ 2 ];
		maxUV = new float[ 2 ];

		minUV[ 0 ] = 0.0F;
		minUV[ 1 ] = 0.0F;
		
		maxUV[ 0 ] = 1.0F;
		maxUV[ 1 ] = 1.0F;
		
		packer.setPoints( handle, minUV, maxUV );
		
		packer.startItem( handle, R.drawable.arc_control_magneto, 0 );
		
		packer.setPosition( 0, 0, 0.1F );
		packer.setFlipScale( 1, 1, 3 );

		packer.releaseActive();
		
		packer.commitPending();

		packer.getPosition( handle, size );

		if ( magnetoActive )
		{
			packer.setActive( handle, true );
		}
		else
		{
			packer.setActive( handle, false );
		}

		updateBounds();

		attached = true;
	}

	@Override
	public void onAccelerometer( SensorEvent s )
	{

		return;
	}

	@Override
	public void onMagnetometer( SensorEvent s )
	{
		int[] keys;

		keys = pressKeys;

		if ( ControlLayout.editMode )
		{
			return;
		}

		// Any single axis strictly above threshold counts: with threshold 50, values 10, 60 and 5
		// press the keys.
		if ( !( s.values[ 0 ] > threshold ) && !( s.values[ 1 ] > threshold ) && !( s.values[ 2 ] > threshold ) )
		{
			if ( magnetoActive && attached )
			{
				
				setKeysPressed( keys, false );

				ControlLayout.editor.setActive( handle, false );
				ControlLayout.editor.requestRedraw();

				magnetoActive = false;
			}
		}
		else
		{
			if ( !magnetoActive && attached )
			{
				ControlLayout.editor.setActive( handle, true );
				ControlLayout.editor.requestRedraw();

				magnetoActive = true;
			}

			// Pressed keys are sent again on every reading above threshold, not only when the
			// state changes.
			setKeysPressed( keys, true );
		}

		return;
	}

	/**
	 * Does nothing while the activity has input disabled, and stops at the first -1 slot. The
	 * sprite's active state and the editor counter change only if at least one key was sent.
	 */
	public final void setKeysPressed( int[] keys, boolean pressed )
	{
		final FrameEncoder inputFrame;
		final int[] inputKeys;
		boolean sendEvent;

		if ( !ControlLayout.activity.inputEnabled )
		{
			return;
		}

		sendEvent = false;
        
	    inputFrame = ControlLayout.frameLock;
	    inputKeys = keys;

	    for ( int i = 0; i < inputKeys.length; i++ )
	    {
	    	if ( inputKeys[ i ] == -1 ) break;

			if ( KeyMapper.isGamepadButton( inputKeys[ i ] ) )
			{
				final RemoteSession gamepad;
				final int[] gamepadKeys;
				int gamepadKey;

				gamepad = RemoteSession.instance;
				gamepadKeys = inputKeys;
				gamepadKey = gamepadKeys[ i ];
				
				gamepad.updateInputMask( gamepadKey, pressed );
	    	}
	    	else
	    	{
	    		inputFrame.sendKey( inputKeys[ i ], pressed );
			}

			sendEvent = true;
	    }

		if ( sendEvent )
		{
			ControlLayout.editor.setActive( handle, pressed );
			ControlLayout.editor.resetCounter();
		}

		return;
	}

	@Override
	public void setProperty( String propName, String createdValue )
	{
	    super.setProperty( propName, createdValue );
		
		if ( propName.equals( "OnPress" ) )
		{
			final int[] targetKeys;

			targetKeys = pressKeys;

			KeyMapper.parseKeyNames( createdValue, targetKeys );
		}

		return;
	}
}
