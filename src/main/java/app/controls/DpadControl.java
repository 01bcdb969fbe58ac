/*
 * On-screen slider that maps one touch axis to key presses. A horizontal instance drives its
 * OnLeft and OnRight keys, and a vertical one its OnUp and OnDown keys. Key names from properties
 * are parsed into four fixed five-slot arrays, where -1 marks an empty slot. build assembles a
 * two-layer track-and-pointer item in ControlLayout.editor. Outside edit mode, onEvent releases
 * every mapped key and then presses the side chosen by timestamp[0], with a dead zone in the
 * middle.
 */
package app.controls;

import com.rennezo.alrevel.R;

import app.relay.FrameEncoder;
import app.remote.RemoteSession;
import app.remote.KeyMapper;
import app.touch.SpriteManager;

public final class DpadControl extends BaseControl
{
	/**
	 * Fixed at construction; it picks the item kind, the drawables and which key pair onEvent
	 * presses.
	 */
	public final boolean horizontal;
	public final boolean withPointer;
	/**
	 * Key slots filled by KeyMapper.parseKeyNames; the loops treat -1 as an empty slot.
	 */
	public final int[] upKeys = new int[ 5 ];
	public final int[] downKeys = new int[ 5 ];
	public final int[] leftKeys = new int[ 5 ];
	public final int[] rightKeys = new int[ 5 ];

	/**
	 * Track sprite looked up lazily by build; trackLoaded records whether both it and the pointer
	 * sprite were found.
	 */
	public Sprite track = null;

	public boolean trackLoaded = false;

	/**
	 * Variant encodes axis and pointer: 9 or 10 with the pointer, 1 or 2 without, horizontal
	 * first. Default bindings cover only this instance's axis. Field initialisers have already run
	 * before this body, so setProperty can parse into the key arrays.
	 */
	public DpadControl( float positionX, float positionY, int anchorMode, boolean horizontalAxis, boolean addBobber )
	{
		super( positionX, positionY, anchorMode );

		horizontal = horizontalAxis;
		withPointer = addBobber;

		if ( addBobber )
		{
			if ( horizontalAxis )
			{
				variant = 9;
			}
			else
			{
				variant = 10;
			}
		}
		else
		{
			if ( horizontalAxis )
			{
				variant = 1;
			}
			else
			{
				variant = 2;
			}
		}

		setProperty( "size", "1.0" );

		if ( horizontalAxis )
		{
			setProperty( "OnLeft", "A" );
			setProperty( "OnRight", "D" );
		}
		else
		{
			setProperty( "OnUp", "W" );
			setProperty( "OnDown", "S" );
		}
	}

	/**
	 * Stores the property, then refreshes the matching key array; any other key is only stored.
	 */
	@Override
	public void setProperty( String propName, String createdValue )
	{
		super.setProperty( propName, createdValue );

		if ( propName.equals( "OnUp" ) )
		{
			KeyMapper.parseKeyNames( createdValue, upKeys );
		}

		if ( propName.equals( "OnDown" ) )
		{
			KeyMapper.parseKeyNames( createdValue, downKeys );
		}

		if ( propName.equals( "OnLeft" ) )
		{
			KeyMapper.parseKeyNames( createdValue, leftKeys );
		}

		if ( propName.equals( "OnRight" ) )
		{
			KeyMapper.parseKeyNames( createdValue, rightKeys );
		}

		return;
	}

	/**
	 * Looks up the track and pointer sprites once. If either is missing, it returns without
	 * creating an item and leaves handle and attached unchanged, so a later call can retry.
	 */
	@Override
	public final void build()
	{
		boolean positiveAxis;

		if ( !trackLoaded )
		{
			Object src;

			if ( horizontal )
			{
				src = ControlLayout.dragSelection.sprites.get( R.drawable.arc_control_slider_horizontal );
				track = ( Sprite )src;
			}
			else
			{
				src = ControlLayout.dragSelection.sprites.get( R.drawable.arc_control_slider_vertical );
				track = ( Sprite )src;
			}

			src = ControlLayout.dragSelection.sprites.get( R.drawable.arc_control_slider_pointer );
			final Sprite handle;

			handle = ( Sprite )src;

			// The pointer sprite is only checked here; the local name hides the handle field
			// inside this block only.
			if ( track == null || handle == null )
			{
				trackLoaded = false;
			}
			else
			{
				trackLoaded = true;
			}
		}

		if ( !trackLoaded )
		{
			return;
		}

		positiveAxis = horizontal;
		final float posCenter;

		posCenter = 0.2900F;

		final SpriteManager packer;

		// Horizontal branch. The vertical branch mirrors it with point values and pointer scale
		// swapped between axes, and with item kinds 8 and 3 instead of 7 and 2.
		if ( positiveAxis )
		{
			packer = ControlLayout.editor;

			if ( withPointer )
			{
				// Item kind 7 with the pointer, 2 without.
				handle = packer.createItem( 7 );
			}
			else
			{
				handle = packer.createItem( 2 );
			}
			
			// The item is placed at the stored position and first sized to the unscaled track.
			packer.setMode( handle, anchor );
			packer.setSizeAndFlip( position[ 0 ], position[ 1 ], handle, 3 );
			packer.setPositionAndFlip( track.width, track.height, handle, 0 );

			float[] uvMin, uvMax;
			
			uvMin = new float[ 4 ];
			uvMax = new float[ 4 ];

			uvMin[ 0 ] = 0.05251F;
			uvMin[ 1 ] = -0.1F;
			uvMin[ 2 ] = 0.0F;
			uvMin[ 3 ] = 0.0F;

			uvMax[ 0 ] = 0.8949F;
			uvMax[ 1 ] = 1.2F;
			uvMax[ 2 ] = posCenter;
			uvMax[ 3 ] = 0.0F;

			// setPoints receives two four-float arrays; posCenter goes into the third slot here
			// and into the fourth slot in the vertical branch.
			packer.setPoints(handle, uvMin, uvMax );

			// Only the pointer variant gets a one-element matrix holding 0.5.
			if ( withPointer )
			{
				float[] matrix;

				matrix = new float[ 1 ];
				matrix[ 0 ] = 0.5F;

				packer.setMatrix( handle, matrix );
			}

			// Pointer layer at depth 0.2 over the track layer at 0.1. Each startItem is closed by
			// releaseActive before the next one starts.
			packer.startItem( handle, R.drawable.arc_control_slider_pointer, 1 );
			packer.setPivotY( 0.5f );
			packer.setPosition( 0.0F, 0.5F, 0.2F );
			packer.setFlipScale( 0.2694F, 0.7195F, 3 );
			packer.releaseActive();

			packer.startItem( handle, R.drawable.arc_control_slider_horizontal, 2 );
			packer.setPosition( 0.0F, 0.0F, 0.1F );
			packer.setFlipScale( 1, 1, 3 );
			packer.releaseActive();

			packer.commitPending();

			// Unscaled extents are read into size after commitPending; setScale and moveTo later
			// multiply size by scale.
			packer.getPosition( handle, size );

			// Both branches reapply scale after the size readback.
			packer.setPositionAndFlip( track.width * scale, track.height * scale, handle, 0 );
		}
		else
		{
			packer = ControlLayout.editor;

			if ( withPointer )
			{
				handle = packer.createItem( 8 );
			}
			else
			{
				handle = packer.createItem( 3 );
			}

			packer.setMode( handle, anchor );
			packer.setSizeAndFlip( position[ 0 ], position[ 1 ], handle, 3 );
			packer.setPositionAndFlip( track.width, track.height, handle, 0 );

			float[] uvMin, uvMax;
			
			uvMin = new float[ 4 ];
			uvMax = new float[ 4 ];

			uvMin[ 0 ] = -0.1F;
			uvMin[ 1 ] = 0.05251F;
			uvMin[ 2 ] = 0.0F;
			uvMin[ 3 ] = 0.0F;

			uvMax[ 0 ] = 1.2F;
			uvMax[ 1 ] = 0.8949F;
			uvMax[ 2 ] = 0.0F;
			uvMax[ 3 ] = posCenter;

			packer.setPoints(handle, uvMin, uvMax );

			if ( withPointer )
			{
				float[] matrix;

				matrix = new float[ 1 ];
				matrix[ 0 ] = 0.5F;

				packer.setMatrix( handle, matrix );
			}

			packer.startItem( handle, R.drawable.arc_control_slider_pointer, 1 );
			packer.setPivotY( 0.5f );
			packer.setPosition( 0.5F, 0.0F, 0.2F );
			packer.setFlipScale( 0.7195F, 0.2694F, 3 );
			packer.releaseActive();

			packer.startItem( handle, R.drawable.arc_control_slider_vertical, 2 );
			packer.setPosition( 0.0F, 0.0F, 0.1F );
			packer.setFlipScale( 1, 1, 3 );
			packer.releaseActive();

			packer.commitPending();

			packer.getPosition( handle, size );

			packer.setPositionAndFlip( track.width * scale, track.height * scale, handle, 0 );
		}

		// Draw order follows the final scaled extents, and attached is set only after a full
		// build.
		updateBounds();

		attached = true;

		return;
	}

	/**
	 * super.onEvent runs first so edit-mode drags still commit. Outside edit mode, only events
	 * aimed at this control's handle act.
	 */
	@Override
	public final void onEvent( int triggerType, int triggerTarget, final float[] timestamp )
	{
		super.onEvent( triggerType, triggerTarget, timestamp );
		final boolean release, focused;

		if ( ControlLayout.editMode )
		{
			return;
		}

		// Type 1 means release: the keys are released and none are pressed again.
		release = triggerType == 1;
		focused = triggerTarget == handle;

		if ( !focused )
		{
			return;
		}

		final boolean positiveAxis;
		boolean positive;
		float delta;

		positiveAxis = horizontal;
		positive = !release;
		// timestamp[0] selects the side: below 0.45 presses left or up, above 0.55 presses right
		// or down, and 0.45 to 0.55 presses nothing. For example, 0.3 on a horizontal slider
		// presses the OnLeft keys.
		delta = timestamp[ 0 ];

		/* release every mapped key before pressing the ones for the current position */
		for ( int i = 0; i < upKeys.length; i++ )
		{
			// Unlike the press loops, this loop checks every slot instead of stopping at the first
			// -1, and it releases all four arrays whatever the axis.
			if ( upKeys[ i ] != -1 )
			{
				// Gamepad buttons go through the RemoteSession input mask; every other key is sent
				// through ControlLayout.frameLock.
				if ( KeyMapper.isGamepadButton( upKeys[ i ] ) )
				{
					RemoteSession.instance.updateInputMask( upKeys[ i ], false );
				}
				else
				{
					ControlLayout.frameLock.sendKey( upKeys[ i ], false );
				}
			}

			if ( downKeys[ i ] != -1 )
			{
				if ( KeyMapper.isGamepadButton( downKeys[ i ] ) )
				{
					RemoteSession.instance.updateInputMask( downKeys[ i ], false );
				}
				else
				{
					ControlLayout.frameLock.sendKey( downKeys[ i ], false );
				}
			}

			if ( leftKeys[ i ] != -1 )
			{
				if ( KeyMapper.isGamepadButton( leftKeys[ i ] ) )
				{
					RemoteSession.instance.updateInputMask( leftKeys[ i ], false );
				}
				else
				{
					ControlLayout.frameLock.sendKey( leftKeys[ i ], false );
				}
			}

			if ( rightKeys[ i ] != -1 )
			{
				if ( KeyMapper.isGamepadButton( rightKeys[ i ] ) )
				{
					RemoteSession.instance.updateInputMask( rightKeys[ i ], false );
				}
				else
				{
					ControlLayout.frameLock.sendKey( rightKeys[ i ], false );
				}
			}
		}

		if ( positive )
		{
			if ( positiveAxis )
			{
				if ( delta < 0.45 )
				{
					final int[] upKeys2;

					upKeys2 = leftKeys;

					for ( int i = 0; i < upKeys2.length; i++ )
					{
						// Press loops stop at the first empty slot, so bound keys must sit at the
						// front of the array.
						if ( upKeys2[ i ] == -1 )
						{
							break;
						}

						if ( KeyMapper.isGamepadButton( upKeys2[ i ] ) )
						{
							final RemoteSession gamepad;
							final int[] gamepadKeys;

							gamepad = RemoteSession.instance;
							gamepadKeys = leftKeys;
							gamepad.updateInputMask( gamepadKeys[ i ], true );
						}
						else
						{
							final FrameEncoder inputFrame;

							inputFrame = ControlLayout.frameLock;

							inputFrame.sendKey( leftKeys[ i ], true );
						}

					}
				}
				else if ( delta > 0.55 )
				{
					final int[] rightKeys2;

					rightKeys2 = rightKeys;

					for ( int i = 0; i < rightKeys2.length; i++ )
					{
						if ( rightKeys2[ i ] == -1 )
						{
							break;
						}

						if ( !KeyMapper.isGamepadButton( rightKeys2[ i ] ) )
						{
							final FrameEncoder inputFrame;

							inputFrame = ControlLayout.frameLock;

							inputFrame.sendKey( rightKeys[ i ], true );
						}
						else
						{
							final RemoteSession gamepad;
							final int[] gamepadKeys;

							gamepad = RemoteSession.instance;
							gamepadKeys = rightKeys;
							gamepad.updateInputMask( gamepadKeys[ i ], true );
						}
					}
				}
			}
			else
			{
				if ( delta < 0.45 )
				{
					final int[] rightKeys2;

					rightKeys2 = upKeys;

					for ( int i = 0; i < rightKeys2.length; i++ )
					{
						if ( rightKeys2[ i ] == -1 )
						{
							break;
						}

						if ( !KeyMapper.isGamepadButton( rightKeys2[ i ] ) )
						{
							final FrameEncoder inputFrame;

							inputFrame = ControlLayout.frameLock;

							inputFrame.sendKey( upKeys[ i ], true );
						}
						else
						{
							RemoteSession.instance.updateInputMask( rightKeys2[ i ], true );
						}
					}
				}
				else if ( delta > 0.55 )
				{
					final int[] leftKeys2;

					leftKeys2 = downKeys;

					for ( int i = 0; i < leftKeys2.length; i++ )
					{
						if ( leftKeys2[ i ] == -1 )
						{
							break;
						}

						if ( !KeyMapper.isGamepadButton( leftKeys2[ i ] ) )
						{
							final FrameEncoder inputFrame;

							inputFrame = ControlLayout.frameLock;

							inputFrame.sendKey( leftKeys2[ i ], true );
						}
						else
						{
							final RemoteSession gamepad;
							final int[] gamepadKeys;

							gamepad = RemoteSession.instance;
							gamepadKeys = leftKeys2;

							gamepad.updateInputMask( gamepadKeys[ i ], true );
						}
					}
				}
			}
		}
	}
}
