package app.alrevel.support;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import upnp.Argument;

import com.google.crypto.tink.subtle.Hex;

import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.relay.PhotoItem;
import app.relay.DeviceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.remote.RemoteSession;
import app.remote.KeyMapper;

import app.layouteditor.TutorialPage;

import soap.ProtocolException;
import soap.UpnpAction;

import app.touch.SpriteState;
import app.touch.GfxRenderer;

import upnp.ProfileEntry;

public final class MultiTypeHolder implements OnApplyWindowInsetsListener, ViewPager.OnPageChangeListener
{
	public final int kind;
	public Object first, second;

	/**
	 * The arguments are stored crosswise: a goes to second and b to first. Every delegating
	 * constructor below depends on this, for example the Container constructor leaves the list in
	 * first and the container in second.
	 */
	public MultiTypeHolder( final int kind, final Object a, final Object b )
	{
		this.kind = kind;
		this.second = a;
		this.first = b;
	}

	/**
	 * Local address of the gateway host, without slashes.
	 */
	public static String getHostName()
	{
		return ProfileEntry.getLocalAddress().toString().replace( "/", "" );
	}

	/**
	 * Counts how many rows of width span are needed for length items. With length 5 and span 2 the
	 * loop ends with two full rows and span_count 1, and since 1 + 1 is not above 2 the result is
	 * 2. With length 4 and span 2 it is also 2. With span 1 every item closes a row, so length 3
	 * gives 3.
	 */
	public static int countWraps( final int length, final int span )
	{
		int span_count = 0, count = 0, wrap_count = 0;
		for ( count = 0; count < length; count ++ )
		{
			span_count ++;
			if ( span_count == span )
			{
				wrap_count ++;
				span_count = 0;
			}
			else if ( span_count > span )
			{
				wrap_count ++;
				span_count = 1;
			}
		}
		// A leftover partial row adds one only when it would reach span with one more item.
		return ( span_count + 1 ) > span ? wrap_count + 1 : wrap_count;
	}

	public void clearCounts()
	{
		( (SparseIntArray) first ).clear();
	}

	/**
	 * Discovery runs once, when first is still null. The mapping is sent to every discovered
	 * profile, but r is reset on each iteration, so the return value reflects only the last
	 * profile. Error 718 from a profile yields false for that profile. Any other protocol error is
	 * thrown at once and the remaining profiles are skipped.
	 */
	public boolean addPortMapping( final String sourceIP, final int externalPort, final String localIP, final int localPort ) throws IOException, ProtocolException
	{
		if ( first == null )
		{
			first = ProfileEntry.discover();
		}
		if ( first != null )
		{
			boolean r = false;
			for ( ProfileEntry profile : (ProfileEntry[]) first )
			{
				final String remoteHost = sourceIP == null ? "" : sourceIP;
				// An external port of 0 is sent without range checking. The local port is always
				// checked.
				if ( externalPort != 0 )
				{
					ProfileEntry.checkPort( externalPort );
				}
				ProfileEntry.checkPort( localPort );
				final UpnpAction action = profile.service.getAction( "AddPortMapping" );
				action.setInput( "NewRemoteHost", remoteHost );
				action.setInput( "NewExternalPort", Integer.toString( externalPort ) );
				action.setInput( "NewProtocol", "UDP" );
				action.setInput( "NewInternalPort", Integer.toString( localPort ) );
				action.setInput( "NewInternalClient", localIP );
				action.setInput( "NewEnabled", "1" );
				action.setInput( "NewPortMappingDescription", "Alrevel (Android)" );
				// A lease duration of 0 is sent as the string "0".
				action.setInput( "NewLeaseDuration", Integer.toString( 0 ) );
				try
				{
					action.execute();
					r = true;
				}
				catch ( ProtocolException e )
				{
					if ( e.errorCode != 718 )
					{
						throw e;
					}
					r = false;
				}
			}
			return r;
		}
		return false;
	}

	public byte[] readKeyset() throws CharConversionException, FileNotFoundException
	{
		final String key = (String) second;
		try
		{
			// A stored value that is not a string throws ClassCastException, and a malformed hex
			// string makes decode throw IllegalArgumentException. Both are reported as the same
			// CharConversionException, which is an IOException.
			final String hexKey = ( (SharedPreferences) first ).getString( key, null );
			if ( hexKey == null )
			{
				throw new FileNotFoundException(
						"can't read keyset; the pref value " + key + " does not exist" );
			}
			return Hex.decode( hexKey );
		}
		catch ( ClassCastException | IllegalArgumentException ex )
		{
			// Propagate the exception as an IOException.
			throw new CharConversionException( "can't read keyset; the pref value " + key + " is not a valid hex string" );
		}
	}

	/**
	 * Removes the UDP mapping on every profile. Error 714 is ignored, so deleting a mapping that
	 * does not exist is not an error. Other protocol errors stop the loop.
	 */
	public void deletePortMapping( final String sourceIP, final int externalPort ) throws IOException, ProtocolException
	{
		if ( first == null )
		{
			first = ProfileEntry.discover();
		}
		if ( first != null )
		{
			for ( ProfileEntry profile : (ProfileEntry[]) first )
			{
				final String remoteHost = sourceIP == null ? "" : sourceIP;
				ProfileEntry.checkPort( externalPort );
				final UpnpAction action = profile.service.getAction( "DeletePortMapping" );
				action.setInput( "NewRemoteHost", remoteHost );
				action.setInput( "NewExternalPort", Integer.toString( externalPort ) );
				action.setInput( "NewProtocol", "UDP" );
				try
				{
					action.execute();
				}
				catch ( ProtocolException e )
				{
					if ( e.errorCode != 714 )
					{
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Updates the tutorial views to reflect the current position within the options pager.
	 */
	public void setTutorialArrows( final boolean hasExternalIp )
	{
		final TutorialPage page = (TutorialPage) second;

		final View rootView = page.app.findViewById( R.id.tutorial_layout );
		final ImageView closeTutorial = (ImageView) rootView.findViewById( R.id.imageView_tutorial_close_page );
		final ImageView nextPage = (ImageView) rootView.findViewById( R.id.imageView_tutorial_right_page );
		final ImageView prevPage = (ImageView) rootView.findViewById( R.id.imageView_tutorial_left_page );

		// Page 0 never shows a back arrow and page 1 never shows a forward arrow. When
		// hasExternalIp is false, all three controls are hidden.
		final int item = page.pager.getCurrentItem();
		if ( closeTutorial != null )
		{
			closeTutorial.setVisibility( hasExternalIp ? View.VISIBLE : View.GONE );
		}
		if ( prevPage != null )
		{
			if ( item == 0 )
			{
				prevPage.setVisibility( View.GONE );
			}
			else
			{
				prevPage.setVisibility( hasExternalIp ? View.VISIBLE : View.GONE );
			}
		}
		if ( nextPage != null )
		{
			if ( item == 1 )
			{ // If last page hide next page image.
				nextPage.setVisibility( View.GONE );
			}
			else
			{
				nextPage.setVisibility( hasExternalIp ? View.VISIBLE : View.GONE );
			}
		}
	}

	/**
	 * Kind 21 is the tutorial pager's listener: each newly selected page shows the arrows for its
	 * position.
	 */
	@Override
	public void onPageSelected( final int position )
	{
		setTutorialArrows( true );
	}

	@Override
	public void onPageScrolled( final int position, final float positionOffset, final int positionOffsetPixels )
	{
	}

	@Override
	public void onPageScrollStateChanged( final int state )
	{
	}

	/**
	 * Merge sort of the inclusive range [low, high] of the span list, ordered by start + size.
	 * first is scratch space with 20 slots, so high must stay below 20. Ties take the right half
	 * first.
	 */
	public void sortRange( final int low, final int high )
	{
		if ( low < high )
		{
			final int middle = ( low + high ) / 2;
			sortRange( low, middle );
			sortRange( middle + 1, high );
			final ArrayList<SpriteState> listP = ( (GfxRenderer) second ).sprites;
			for ( int i = low; i <= high; i ++ )
			{
				( (SpriteState[]) first )[ i ] = listP.get( i );
			}
			int l = low;
			int m = low;
			int n = middle + 1;
			while ( m <= middle && n <= high )
			{
				if ( ( (SpriteState[]) first )[ m ].layer + ( (SpriteState[]) first )[ m ].depth < ( (SpriteState[]) first )[ n ].layer + ( (SpriteState[]) first )[ n ].depth )
				{
					listP.set( l, ( (SpriteState[]) first )[ m ] );
					l ++;
					m ++;
				}
				else
				{
					listP.set( l, ( (SpriteState[]) first )[ n ] );
					l ++;
					n ++;
				}
			}
			// Elements left over in the right half are already in their final slots, so only the
			// left half needs copying back.
			while ( m <= middle )
			{
				listP.set( l, ( (SpriteState[]) first )[ m ] );
				l ++;
				m ++;
			}
		}
	}

	/**
	 * Each call replaces the map, so icons from an earlier device are dropped. Only items with
	 * icon data are kept, keyed by their key field.
	 */
	public synchronized void loadIcons( final DeviceInfo device )
	{
		first = new HashMap<>();
		final ArrayList list = new ArrayList<>();
		RemoteSession.instance.session.session.fetchShortcuts( device.id, list );
		for ( int i = 0; i < list.size(); i ++ )
		{
			final String key = ( (PhotoItem) list.get( i ) ).id;
			final PhotoItem item = (PhotoItem) list.get( i );
			if ( item.iconData != null )
			{
				KeyMapper.fileBaseName( item.path );
				// If the stream cannot be decoded into a drawable, the default icon is used
				// instead.
				if ( ( item.icon = (BitmapDrawable) Drawable.createFromStream( new ByteArrayInputStream( item.iconData ),
						item.path + "_bitmap" ) ) == null )
				{
					item.icon = (BitmapDrawable) ( (ARC2) second ).getResources().getDrawable( R.drawable.default_icon );
				}
				final BitmapDrawable drawable = (BitmapDrawable) ( (ARC2) second ).getResources()
						.getDrawable( R.drawable.default_screenshot );
				( (HashMap) first ).put( key, item );
			}
		}
	}

	public void addEntry( Object value, String key )
	{
		( (ArrayList<String>) first ).add( key + "=" + value );
	}

	public void push2( final Runnable runnable )
	{
		// The lock is the object in second, not this holder, so every writer of the list must lock
		// that same object.
		synchronized ( second )
		{
			( (LinkedList<Runnable>) first ).push( runnable );
		}
	}

	/**
	 * The name is stored exactly as given. getHeader upper-cases its argument, so an entry added
	 * here is found only if its name is already upper case.
	 */
	public void putHeader( final Argument argument, final String value )
	{
		HashMap<String, Argument> m = (HashMap<String, Argument>) first;
		m.put( argument.name, argument );
		HashMap<String, String> h = (HashMap<String, String>) second;
		h.put( argument.name, value );
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets( final View view, final WindowInsetsCompat windowInsets )
	{
		WindowInsetsCompat insets;
		switch ( kind )
		{
			default:
			{
				final ViewGroup v = (ViewPager) second;
				insets = ViewCompat.onApplyWindowInsets( view, windowInsets );
				if ( !insets.isConsumed() )
				{
					Rect mTempRect = (Rect) first;
					/*
					 * We need to ensure that applying the insets maintains the minimum insets
					 * for the ViewPager. ViewPager *doesn't* by default, so do that here in a
					 * similar way.
					 */
					mTempRect.left = insets.getSystemWindowInsetLeft();
					mTempRect.top = insets.getSystemWindowInsetTop();
					mTempRect.right = insets.getSystemWindowInsetRight();
					mTempRect.bottom = insets.getSystemWindowInsetBottom();

					// Each child gets the full insets, and the smallest inset any child leaves on
					// each side becomes the pager's result.
					for ( int i = 0, count = v.getChildCount(); i < count; i ++ )
					{
						final WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets( v.getChildAt( i ), insets );
						mTempRect.left = Math.min( childInsets.getSystemWindowInsetLeft(), mTempRect.left );
						mTempRect.top = Math.min( childInsets.getSystemWindowInsetTop(), mTempRect.top );
						mTempRect.right = Math.min( childInsets.getSystemWindowInsetRight(), mTempRect.right );
						mTempRect.bottom = Math.min( childInsets.getSystemWindowInsetBottom(), mTempRect.bottom );
					}
					insets = insets.replaceSystemWindowInsets( mTempRect.left, mTempRect.top, mTempRect.right, mTempRect.bottom );
				}
			}
		}
		return insets;
	}

	@Override
	public String toString()
	{
		switch ( kind )
		{
			case 4:
			{
				final StringBuilder sb = new StringBuilder( 100 );
				sb.append( second.getClass().getSimpleName() ).append( '{' );
				final ArrayList<String> list = (ArrayList<String>) first;
				int size = list.size();
				for ( int i = 0; i < size; i ++ )
				{
					sb.append( list.get( i ) );
					if ( i < size - 1 )
					{
						sb.append( ", " );
					}
				}
				sb.append( '}' );
				return sb.toString();
			}
			case 24:
			{
				StringBuffer buff = new StringBuffer();

				HashMap<String, Argument> m = (HashMap<String, Argument>) first;
				HashMap<String, String> h = (HashMap<String, String>) second;

				// Lines follow the map's iteration order, not the order of insertion.
				Iterator<String> en = m.keySet().iterator();

				while ( en.hasNext() )
				{
					String nam = (String) en.next();
					String val = (String) h.get( nam );
					buff.append( nam );
					buff.append( "=" );
					buff.append( val );
					if ( en.hasNext() )
					{
						buff.append( "\n" );
					}
				}
				return buff.toString();
			}
			default:
				return super.toString();
		}
	}

	/**
	 * A missing array is created with max(capacity, 10) + 1 slots, all set to -1. For example, a
	 * capacity of 3 gives 11 slots. A short array keeps doubling until it is longer than capacity:
	 * 11 slots with capacity 30 become 22, then 44. The new slots are also set to -1.
	 */
	public void ensureCapacity( final int capacity )
	{
		if ( first == null )
		{
			first = new int[ Math.max( capacity, 10 ) + 1 ];
			Arrays.fill( (int []) first, -1 );
			return;
		}
		if ( capacity >= ( (int []) first ).length )
		{
			final int oldLength = ( (int []) first ).length;
			int newLength = oldLength;
			while ( newLength <= capacity )
			{
				newLength = newLength * 2;
			}
			final int[] newIntArray = new int[ newLength ];
			System.arraycopy( (int []) first, 0, newIntArray, 0, oldLength );
			first = newIntArray;
			Arrays.fill( newIntArray, oldLength, newLength, -1 );
		}
	}

	public String getExternalIp() throws IOException, ProtocolException
	{
		if ( first == null )
		{
			first = ProfileEntry.discover();
		}
		// The first discovered profile is used and remembered in second. An empty discovery result
		// returns null.
		if ( first != null && ( (ProfileEntry[]) first ).length > 0 )
		{
			final ProfileEntry entry = ( (ProfileEntry[]) first )[ 0 ];
			second = entry;
			final UpnpAction action = entry.service.getAction( "GetExternalIPAddress" );
			return (String) ( (HashMap) action.execute().second ).get( "NewExternalIPAddress" );
		}
		return null;
	}

	public String getHeader( String name )
	{
		HashMap<String, String> h = (HashMap<String, String>) second;
		// Names are matched in upper case because the parsing constructor upper-cases every header
		// name it stores.
		String val = (String) h.get( name.toUpperCase() );
		if ( val == null )
		{
			throw new IllegalArgumentException( "HTTP field " + name + " is not present" );
		}
		return val;
	}

	public MultiTypeHolder( final int kind, final boolean flag )
	{
		this.kind = kind;
	}

	public MultiTypeHolder( final Object a, final Object b, final int kind, final boolean flag )
	{
		this.kind = kind;
		this.first = a;
		this.second = b;
	}

	public MultiTypeHolder( final Object container )
	{
		this( 4, container, new ArrayList<String>() );
	}

	/**
	 * Parses a CRLF-separated HTTP message. The first line is kept trimmed in first. Headers go
	 * into second with upper-cased names and trimmed values, and a later duplicate replaces an
	 * earlier one. The first empty line ends the headers, and later lines are never read as
	 * headers. A blank message, or a header line without a colon, throws IllegalArgumentException.
	 */
	public MultiTypeHolder( final String val )
	{
		this( 22, false );
		if ( val.trim().length() == 0 )
		{
			throw new IllegalArgumentException( "Empty HTTP response message" );
		}
		StringBuffer textPart = new StringBuffer();
		boolean valPart = false;
		second = new HashMap<String, String>();
		String[] lines = val.split( "\\r\\n" );
		for ( int i = 0; i < lines.length; i ++ )
		{
			String line = lines[ i ];
			if ( i == 0 )
			{
				first = line.trim();
			}
			else
			{
				if ( line.length() == 0 )
				{
					valPart = true;
				}
				else
				{
					if ( valPart )
					{
						textPart.append( line );
						textPart.append( "\r\n" );
					}
					else
					{
						if ( line.length() > 0 )
						{
							int colon = line.indexOf( ':' );
							if ( colon == -1 )
							{
								throw new IllegalArgumentException( "Invalid HTTP message header :" + line );
							}
							String name = line.substring( 0, colon ).toUpperCase();
							String value = line.substring( colon + 1 ).trim();
							HashMap<String, String> h = (HashMap<String, String>) second;
							h.put( name, value );
						}
					}
				}
			}
		}
	}

	/**
	 * Kind 9 holds an editor for the preferences and every other kind holds the preferences
	 * themselves. Both use the same preferences file in private mode, 0, and keep key in second.
	 */
	public MultiTypeHolder( final int kind, final Context context, final String key )
	{
		this.kind = kind;
		switch ( kind )
		{
			case 9:
				second = key;
				first = context.getApplicationContext().getSharedPreferences( "remotlypref", 0 ).edit();
				return;
			default:
				second = key;
				first = context.getApplicationContext().getSharedPreferences( "remotlypref", 0 );
				return;
		}
	}

	/**
	 * The two lists are read in parallel, so positions must be at least as long as colors.
	 */
	public MultiTypeHolder( final ArrayList<Integer> colors, final ArrayList<Float> positions )
	{
		this( 25, false );
		final int n = colors.size();
		first = new int[ n ];
		second = new float[ n ];
		for ( int i = 0; i < n; ++ i )
		{
			( (int[]) first )[ i ] = colors.get( i );
			( (float[]) second )[ i ] = positions.get( i );
		}
	}

	/**
	 * The two colors are placed at the ends, 0 and 1. The three-color form below adds a middle
	 * stop at 0.5.
	 */
	public MultiTypeHolder( final int a, final int b )
	{
		this( 25, false );
		first = new int[] { a, b };
		second = new float[] { 0.0f, 1f };
	}

	public MultiTypeHolder( final int a, final int b, final int c )
	{
		this( 25, false );
		first = new int[] { a, b, c };
		second = new float[] { 0.0f, 0.5f, 1f };
	}

	public MultiTypeHolder( final Animation anim )
	{
		this( 2, null, anim );
	}

	public MultiTypeHolder( final Animator anim )
	{
		this( 2, anim, null );
	}

	public MultiTypeHolder( final ViewPager viewPager )
	{
		this( 23, viewPager, new Rect() );
	}

	public MultiTypeHolder( final GfxRenderer adapter )
	{
		// The 20-slot array is the scratch space used by sortRange.
		this( 12, adapter, new SpriteState[ 20 ] );
	}

	/**
	 * Kind 18 holds the per-holder info map and the offscreen LongSparseArray used by the recycler
	 * methods above. Every other kind holds two empty SparseIntArrays.
	 */
	public MultiTypeHolder( final int kind )
	{
		this.kind = kind;
		switch ( kind )
		{
			case 18:
				first = new SimpleArrayMap();
				second = new LongSparseArray();
				return;
			default:
				first = new SparseIntArray();
				second = new SparseIntArray();
				return;
		}
	}
}
