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

import androidx.fragment.app.i0_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import actionmode.ActionModeAdapter;
import actionmode.ActionModeData;
import actionmode.ActionModeWrapper;

import appcompat.CompatDelegate;
import appcompat.SyncListener;

import upnp.Argument;

import behavior.BehaviorHolder;

import codec.Hex;

import collection.LongSparseArray;
import collection.SimpleArrayMap;

import common.Holder;

import constraint.ConstraintData;
import constraint.ConstraintSetParser;
import constraint.CustomAttributeParser;

import fonts.TypefaceResult;

import viewcompat.LayoutInfo;
import viewcompat.OnApplyInsetsListener;
import viewcompat.WindowInsetsCompat;
import viewcompat.ViewCompat;
import viewcompat.ViewPropertyAnimatorCompat;

import menu.MenuWrapper;
import menu.SupportMenu;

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

import model.Container;

import app.relay.PhotoItem;
import relay.DeviceInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.remote.RemoteSession;
import app.remote.KeyMapper;

import recycler.ChildInfo;
import recycler.ViewBoundsChecker;
import recycler.ViewBoundsHelper;
import recycler.ViewInfoStore;
import recycler.RecyclerHolder;

import app.layouteditor.TutorialPage;

import review.ReviewService;

import soap.ProtocolException;
import soap.UpnpAction;

import spans.Span;
import spans.SpanList;

import tasks.PendingTask;
import tasks.TaskListener;
import tasks.TaskSource;

import ui.FontCallback;
import ui.RelativePadding;

import upnp.ProfileEntry;

public final class MultiTypeHolder implements TaskListener, OnApplyInsetsListener, Holder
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

	public boolean isViewInBounds( final View view )
	{
		final ViewBoundsChecker checker = (ViewBoundsChecker) second;
		final ViewBoundsHelper helper = (ViewBoundsHelper) first;
		final int childStart = helper.getParentStart(), childEnd = helper.getParentEnd();
		final int boundsStart = helper.getChildStart( view ), boundsEnd = helper.getChildEnd( view );
		checker.rvStart = childStart;
		checker.rvEnd = childEnd;
		checker.childStart = boundsStart;
		checker.childEnd = boundsEnd;
		// The checker is shared, so all five fields must be written before boundsMatch reads them.
		checker.flags = 24579;
		return checker.boundsMatch();
	}

	/**
	 * The suppression covers getWindowSystemUiVisibility, which is deprecated in the platform.
	 */
	@SuppressWarnings( "deprecation" )
	public PendingTask launchConfirmation( final Activity activity, final Request request )
	{
		final StatusEvent status = (StatusEvent) request;
		// A no-op request returns a task that is already complete with a null result. Listeners
		// are flushed only after the lock is released.
		if ( status.noOp )
		{
			final PendingTask task = new PendingTask();
			synchronized ( task.lock )
			{
				task.checkNotComplete();
				task.complete = true;
				task.result = null;
			}
			task.listeners.flush( task );
			return task;
		}
		final Intent intent = new Intent( activity, PlayCoreDialogWrapperActivity.class );
		intent.putExtra( "confirmation_intent", status.confirmationIntent );
		intent.putExtra( "window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility() );
		final TaskSource source = new TaskSource();
		// The result receiver posts on the handler held in second and completes source.task, which
		// is the value returned to the caller.
		intent.putExtra( "result_receiver", new AppItem( ( (Handler) second ), source ) );
		activity.startActivity( intent );
		return source.task;
	}

	/**
	 * Moves the entries from startIndex upward by itemCount and fills the gap with -1. Entries
	 * pushed past the end of the array are dropped. Children at or after startIndex have their
	 * positions raised by the same amount.
	 */
	public void removeItems( final int startIndex, final int itemCount )
	{
		// An index past the array is ignored because there is nothing to shift.
		if ( first == null || startIndex >= ( (int[]) first ).length )
		{
			return;
		}
		final int endIndex = startIndex + itemCount;

		// Growing the array first keeps endIndex in range for both the copy and the fill.
		ensureCapacity( endIndex );

		System.arraycopy( (int []) first, startIndex,
				(int []) first, endIndex,
				( ( (int []) first ).length - startIndex - itemCount ) );
		Arrays.fill( (int []) first, startIndex, endIndex, -1 );

		if ( second != null )
		{
			for ( int i = ((ArrayList<ChildInfo>) second).size() - 1; i >= 0; i -- )
			{
				final ChildInfo childInfo = ((ArrayList<ChildInfo>) second).get( i );
				if ( childInfo.position >= startIndex )
				{
					childInfo.position += itemCount;
				}
			}
		}
	}

	/**
	 * Closes the gap [startAdapterPos, startAdapterPos + itemCount) by moving the tail down, then
	 * marks the freed last itemCount slots -1. Children inside the range are removed. Children
	 * past it move down by itemCount.
	 */
	public void removeRange( final int startAdapterPos, final int itemCount )
	{
		if ( first == null || startAdapterPos >= ( (int[]) first ).length )
		{
			return;
		}
		final int endAdapterPos = startAdapterPos + itemCount;

		ensureCapacity( endAdapterPos );

		System.arraycopy( (int[]) first, endAdapterPos,
				(int[]) first, startAdapterPos,
				( ( (int[]) first ).length - startAdapterPos - itemCount ) );

		final int end = ( (int[]) first ).length - itemCount;
		Arrays.fill( (int[]) first, end, ( (int[]) first ).length, -1 );

		if ( second != null )
		{
			// Iterating backward keeps the indices valid while children are removed from the list.
			for ( int i = ((ArrayList<ChildInfo>) second).size() - 1; i >= 0; i -- )
			{
				final ChildInfo childInfo = ((ArrayList<ChildInfo>) second).get( i );
				if ( childInfo.position >= startAdapterPos )
				{
					if ( childInfo.position < endAdapterPos )
					{
						( (ArrayList<ChildInfo>) second ).remove( i );
					}
					else
					{
						childInfo.position -= itemCount;
					}
				}
			}
		}
	}

	/**
	 * The action mode has been finished.
	 *
	 * @param mode The action mode that just finished.
	 */
	public void finishActionMode( final ActionModeData mode )
	{
		final ActionModeWrapper wrapper = (ActionModeWrapper) first;
		( (ActionMode.Callback) wrapper.callback ).onDestroyActionMode( wrapper.getActionModeWrapper( mode ) );
		final CompatDelegate delegate = (CompatDelegate) second;
		if ( delegate.actionModePopup != null )
		{
			delegate.window.getDecorView().removeCallbacks( delegate.showActionModePopup );
		}
		if ( delegate.actionModeView != null )
		{
			// Cancel any running fade before fading the action mode view out.
			final ViewPropertyAnimatorCompat running = delegate.fadeAnim;
			if ( running != null )
			{
				running.cancel();
			}
			// The fade listener is attached after fadeAnim is replaced, so any cancel above only
			// affects the previous animation.
			final ViewPropertyAnimatorCompat anim = ViewCompat.animate( delegate.actionModeView );
			anim.alpha( 0f );
			delegate.fadeAnim = anim;
			anim.setListener( new SyncListener( 2, this ) );
		}
		// Clearing actionMode and then requesting insets lets the sub decor lay out again without
		// the bar.
		delegate.actionMode = null;
		delegate.subDecor.requestApplyInsets();
	}

	/**
	 * Prepares the action mode, wrapping the menu once per menu instance.
	 *
	 * @param mode The action mode being prepared.
	 */
	public boolean prepareActionMode( final ActionModeData mode, final Menu menu )
	{
		final CompatDelegate delegate = (CompatDelegate) second;
		delegate.subDecor.requestApplyInsets();
		final ActionModeWrapper amwrapper = (ActionModeWrapper) first;
		final ActionMode.Callback cb = (ActionMode.Callback) amwrapper.callback;
		final ActionModeAdapter modeAdapter = amwrapper.getActionModeWrapper( mode );
		// One wrapper is cached per framework menu, so repeated prepare calls reuse the same
		// MenuWrapper instead of creating a new one.
		final SimpleArrayMap menus = (SimpleArrayMap) amwrapper.menus;
		Menu wrappedMenu = (Menu) menus.getOrDefault( menu, null );
		if ( wrappedMenu == null )
		{
			wrappedMenu = new MenuWrapper( (Context) amwrapper.context, (SupportMenu) menu );
			menus.put( menu, wrappedMenu );
		}
		return cb.onPrepareActionMode( modeAdapter, wrappedMenu );
	}

	/**
	 * Posts the typeface result to the callback on the handler's thread.
	 */
	public void deliverResult( final TypefaceResult outcome )
	{
		final Handler handler = (Handler) second;
		final FontCallback callback = (FontCallback) first;
		final int result = outcome.result;
		// A result of 0 carries a typeface. Any other value is passed to the callback as a failure
		// code. Both paths post to the handler, so the callback never runs on the caller's thread.
		if ( result == 0 )
		{
			final Typeface typeface = outcome.typeface;
			handler.post( new androidx.fragment.app.c_2( 1, callback, typeface ) );
		}
		else
		{
			handler.post( new com.google.android.material.datepicker.g_2( callback, result, 1 ) );
		}
	}

	/**
	 * Discovery runs once, when first is still null. The mapping is sent to every discovered
	 * profile, but r is reset on each iteration, so the return value reflects only the last
	 * profile. Error 718 from a profile yields false for that profile. Any other protocol error is
	 * thrown at once and the remaining profiles are skipped.
	 */
	public boolean addPortMapping( final String sourceIP, final int externalPort, final String localIP, final int localPort ) throws ProtocolException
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

	/**
	 * Only the first id attribute is processed. If there is none, nothing is stored. The parsed
	 * set is stored under that id in the SparseArray held in second, even when parsing stopped on
	 * an exception.
	 */
	public void parseConstraintSet( final Context context, final XmlResourceParser parser )
	{
		final ConstraintSetParser set = new ConstraintSetParser();
		final int numRules = parser.getAttributeCount();
		for ( int i = 0; i < numRules; i ++ )
		{
			final String attrName = parser.getAttributeName( i );
			if ( "id".equals( attrName ) )
			{
				final String foundAt = parser.getAttributeValue( i );
				int index;
				// The -1 fallback, which reads the number after the first character, applies only
				// when the value has no '/'. If the value is a single character, -1 remains as the
				// key.
				if ( foundAt.contains( "/" ) )
				{
					index = context.getResources().getIdentifier( foundAt.substring( foundAt.indexOf( '/' ) + 1 ), "id", context.getPackageName() );
				}
				else
				{
					index = -1;
				}
				if ( index == -1 )
				{
					if ( foundAt.length() > 1 )
					{
						index = Integer.parseInt( foundAt.substring( 1 ) );
					}
					else
					{
						android.util.Log.e( "ConstraintLayoutStates", "error in parsing id" );
					}
				}
				try
				{
					int eventType = parser.getEventType();
					ConstraintData current = null;
					// The loop consumes events until the closing ConstraintSet tag, so the parser
					// is left just after this set.
					for ( ; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() )
					{
						if ( eventType == XmlPullParser.START_DOCUMENT )
						{
							parser.getName();
						}
						else if ( eventType == XmlPullParser.START_TAG )
						{
							final String tagName = parser.getName();
							switch ( tagName )
							{
								case "Constraint":
									current = ConstraintSetParser.parseConstraint( context, Xml.asAttributeSet( parser ) );
									break;
								case "Barrier":
								{
									current = ConstraintSetParser.parseConstraint( context, Xml.asAttributeSet( parser ) );
									current.layout.helperType = 1;
								}
								break;
								case "Guideline":
								{
									current = ConstraintSetParser.parseConstraint( context, Xml.asAttributeSet( parser ) );
									current.layout.isGuideline = true;
								}
								break;
								case "Layout":
								{
									// Layout, Motion, PropertySet, Transform and CustomAttribute
									// must appear inside a Constraint, Barrier or Guideline.
									// Otherwise parsing aborts with an unchecked exception that is
									// not caught below.
									if ( current == null )
									{
										throw new RuntimeException( "XML parser error must be within a Constraint " + parser.getLineNumber() );
									}
									current.layout.fillFromAttributes( context, Xml.asAttributeSet( parser ) );
								}
								break;
								case "Motion":
								{
									if ( current == null )
									{
										throw new RuntimeException( "XML parser error must be within a Constraint " + parser.getLineNumber() );
									}
									current.motion.fillFromAttributes( context, Xml.asAttributeSet( parser ) );
								}
								break;
								case "PropertySet":
								{
									if ( current == null )
									{
										throw new RuntimeException( "XML parser error must be within a Constraint " + parser.getLineNumber() );
									}
									current.propertySet.fillFromAttributes( context, Xml.asAttributeSet( parser ) );
								}
								break;
								case "Transform":
								{
									if ( current == null )
									{
										throw new RuntimeException( "XML parser error must be within a Constraint " + parser.getLineNumber() );
									}
									current.transform.fillFromAttributes( context, Xml.asAttributeSet( parser ) );
								}
								break;
								case "CustomAttribute":
								{
									if ( current == null )
									{
										throw new RuntimeException( "XML parser error must be within a Constraint " + parser.getLineNumber() );
									}
									CustomAttributeParser.parse( context, parser, current.customAttributes );
								}
								break;
								default:
									break;
							}
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							final String tagName = parser.getName();
							if ( "ConstraintSet".equals( tagName ) )
							{
								break;
							}
							// Each constraint is keyed by its view id, so a later entry for the
							// same id replaces the earlier one.
							if ( tagName.equalsIgnoreCase( "Constraint" ) )
							{
								set.constraints.put( current.viewId, current );
								current = null;
							}
						}
					}
				}
				catch ( XmlPullParserException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				( (SparseArray) second ).put( index, set );
				return;
			}
		}
	}

	/**
	 * Clears the given flag (4 = pre layout, 8 = post layout) from the holder's record and returns the
	 * matching layout info. The record is recycled once neither flag is left.
	 *
	 * @param holder The ViewHolder whose record is read.
	 * @param flag   The flag to clear.
	 */
	public LayoutInfo popTransientInfo( final RecyclerHolder holder, final int flag )
	{
		final SimpleArrayMap infos = (SimpleArrayMap) first;
		final int index = infos.indexOfKey( holder );
		if ( index < 0 )
		{
			return null;
		}
		final ViewInfoStore info = (ViewInfoStore) infos.valueAt( index );
		if ( info == null || ( info.flags & flag ) == 0 )
		{
			return null;
		}
		// The flag is cleared before checking whether it is 4 or 8. Any other flag set in the
		// record is therefore removed even when the exception is thrown.
		final int oldFlags = info.flags;
		info.flags = oldFlags & ~flag;
		final LayoutInfo result;
		if ( flag == 4 )
		{
			result = info.preInfo;
		}
		else if ( flag == 8 )
		{
			result = info.postInfo;
		}
		else
		{
			throw new IllegalArgumentException( "Must provide flag PRE or POST" );
		}
		// Remove the record when neither pre nor post info is left.
		if ( ( info.flags & 0xc ) == 0 )
		{
			infos.removeAt( index );
			info.flags = 0;
			info.preInfo = null;
			info.postInfo = null;
			ViewInfoStore.pool.release( info );
		}
		return result;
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

	public void clearFlag( final RecyclerHolder holder )
	{
		final ViewInfoStore info = (ViewInfoStore) ( (SimpleArrayMap) first ).getOrDefault( holder, null );
		if ( info == null )
		{
			return;
		}
		// Only bit 1 is cleared. The pre and post flags, and the record itself, stay in place.
		info.flags &= ~1;
	}

	/**
	 * Removes the UDP mapping on every profile. Error 714 is ignored, so deleting a mapping that
	 * does not exist is not an error. Other protocol errors stop the loop.
	 */
	public void deletePortMapping( final String sourceIP, final int externalPort ) throws ProtocolException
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

	public void removeEntry( final RecyclerHolder holder )
	{
		final LongSparseArray mOffscreenRemoved = (LongSparseArray) second;
		// Only the last matching slot is marked DELETED. The garbage flag lets the array compact
		// itself later instead of shifting now.
		for ( int index = mOffscreenRemoved.size() - 1; index >= 0; index -- )
		{
			if ( holder == mOffscreenRemoved.valueAt( index ) )
			{
				if ( mOffscreenRemoved.values[ index ] != LongSparseArray.DELETED )
				{
					mOffscreenRemoved.values[ index ] = LongSparseArray.DELETED;
					mOffscreenRemoved.garbage = true;
				}
				break;
			}
		}
		// The record is returned to the pool only after its fields are reset, as in
		// popTransientInfo.
		final ViewInfoStore info = (ViewInfoStore) ( (SimpleArrayMap) first ).remove( holder );
		if ( info != null )
		{
			info.flags = 0;
			info.preInfo = null;
			info.postInfo = null;
			ViewInfoStore.pool.release( info );
		}
	}

	/**
	 * Updates the tutorial views to reflect the current position within the options pager.
	 */
	public void setTutorialArrows( final boolean hasExternalIp )
	{
		final TutorialPage page = (TutorialPage) second;

		final View rootView = page.host.findViewById( R.id.tutorial_layout );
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
			final ArrayList<Span> listP = ( (SpanList) second ).spans;
			for ( int i = low; i <= high; i ++ )
			{
				( (Span[]) first )[ i ] = listP.get( i );
			}
			int l = low;
			int m = low;
			int n = middle + 1;
			while ( m <= middle && n <= high )
			{
				if ( ( (Span[]) first )[ m ].start + ( (Span[]) first )[ m ].size < ( (Span[]) first )[ n ].start + ( (Span[]) first )[ n ].size )
				{
					listP.set( l, ( (Span[]) first )[ m ] );
					l ++;
					m ++;
				}
				else
				{
					listP.set( l, ( (Span[]) first )[ n ] );
					l ++;
					n ++;
				}
			}
			// Elements left over in the right half are already in their final slots, so only the
			// left half needs copying back.
			while ( m <= middle )
			{
				listP.set( l, ( (Span[]) first )[ m ] );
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
		RemoteSession.current.client.loadApps( device, list );
		for ( int i = 0; i < list.size(); i ++ )
		{
			final String key = ( (PhotoItem) list.get( i ) ).key;
			final PhotoItem item = (PhotoItem) list.get( i );
			if ( item.iconData != null )
			{
				KeyMapper.prepare( item.name );
				// If the stream cannot be decoded into a drawable, the default icon is used
				// instead.
				if ( ( item.icon = (BitmapDrawable) Drawable.createFromStream( new ByteArrayInputStream( item.iconData ),
						item.name + "_bitmap" ) ) == null )
				{
					item.icon = (BitmapDrawable) ( (ARC2) second ).getResources().getDrawable( R.drawable.default_icon );
				}
				final BitmapDrawable drawable = (BitmapDrawable) ( (ARC2) second ).getResources()
						.getDrawable( R.drawable.default_screenshot );
				( (HashMap) first ).put( key, item );
			}
		}
	}

	@Override
	public void onComplete( final PendingTask task )
	{
		final ReviewService service = (ReviewService) first;
		final TaskSource source = (TaskSource) second;
		// The lock is the service's own, the same one that guards pendingSources elsewhere.
		synchronized ( service.lock )
		{
			service.pendingSources.remove( source );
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
			case 19:
			{
				// Apply the system window insets to the bottom sheet's padding.
				final BehaviorHolder holder = (BehaviorHolder) first;
				final RelativePadding state = (RelativePadding) second;
				final int paddingLeft = state.start;
				final int paddingRight = state.end;
				final int paddingBottom = state.bottom;
				final boolean useGestureInsets = holder.useGestureInsets;
				final BottomSheetBehavior behavior = (BottomSheetBehavior) holder.behavior;
				behavior.r = windowInsets.getSystemWindowInsetTop();
				final boolean isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
				// Padding is rebuilt from the saved relative padding plus the inset, not from the
				// current padding, so applying insets repeatedly does not add them up. In RTL,
				// start and end are swapped to map onto left and right.
				int bottomPadding = view.getPaddingBottom();
				int leftPadding = view.getPaddingLeft();
				int rightPadding = view.getPaddingRight();
				final boolean bottomInsets = behavior.m;
				if ( bottomInsets )
				{
					behavior.q = windowInsets.getSystemWindowInsetBottom();
					bottomPadding = behavior.q + paddingBottom;
				}
				if ( behavior.n )
				{
					int startPadding = isRtl ? paddingRight : paddingLeft;
					leftPadding = windowInsets.getSystemWindowInsetLeft() + startPadding;
				}
				if ( behavior.o )
				{
					int endPadding = isRtl ? paddingLeft : paddingRight;
					rightPadding = windowInsets.getSystemWindowInsetRight() + endPadding;
				}
				view.setPadding( leftPadding, view.getPaddingTop(), rightPadding, bottomPadding );
				if ( useGestureInsets )
				{
					behavior.k = windowInsets.impl.getMandatorySystemGestureInsets().bottom;
				}
				// The behavior recalculates only when an inset it uses has changed.
				if ( bottomInsets || useGestureInsets )
				{
					behavior.J();
				}
				insets = windowInsets;
				break;
			}
			default:
			{
				final ViewGroup v = (ViewPager) second;
				insets = ViewCompat.onApplyWindowInsets( view, windowInsets );
				if ( !insets.impl.isConsumed() )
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

	/**
	 * Sets the post layout information of the holder's record, creating the record if needed.
	 *
	 * @param info The recorded information
	 */
	public void setInfo( RecyclerHolder holder, LayoutInfo info )
	{
		// Only the post flag, 8, is set here. Pre info and the other bits in an existing record
		// stay as they are.
		final SimpleArrayMap infos = (SimpleArrayMap) first;
		ViewInfoStore infoStore = (ViewInfoStore) infos.getOrDefault( holder, null );
		if ( infoStore == null )
		{
			infoStore = ViewInfoStore.obtain();
			infos.put( holder, infoStore );
		}
		infoStore.postInfo = info;// post layout
		infoStore.flags |= 8;
	}

	public void onPanelHidden( final boolean from_drag )
	{
		// The parent is always notified with true, whatever from_drag is. The same holds for every
		// onPanel method below.
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelHidden( true );
		}
		// Any registered callback entry makes the dispatch fail.
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelCollapsed( final boolean from_drag )
	{
		final i0_2 manager = (i0_2) second;
		final ARC2 activity = manager.n.y;
		final androidx.fragment.app.s_2 parent = manager.p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelCollapsed( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelExpanded( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelExpanded( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelAnchored( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelAnchored( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelDragging( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelDragging( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelSettling( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelSettling( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelOpened( final boolean from_drag )
	{
		final i0_2 manager = (i0_2) second;
		final ARC2 activity = manager.n.y;
		final androidx.fragment.app.s_2 parent = manager.p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelOpened( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelClosed( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelClosed( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelReleased( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelReleased( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelFlung( final boolean from_fling_or_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelFlung( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_fling_or_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelShown( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelShown( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelTouched( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelTouched( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelMoved( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelMoved( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	public void onPanelDismissed( final boolean from_drag )
	{
		final androidx.fragment.app.s_2 parent = ( (i0_2) second ).p_3;
		if ( parent != null )
		{
			parent.i().k.onPanelDismissed( true );
		}
		final Iterator iterator = ( (CopyOnWriteArrayList) first ).iterator();
		if ( iterator.hasNext() )
		{
			if ( iterator.next() != null )
			{
				throw new ClassCastException();
			}
			if ( from_drag )
			{
				throw null;
			}
			throw null;
		}
	}

	@Override
	public String toString()
	{
		switch ( kind )
		{
			case 4:
			{
				final StringBuilder sb = new StringBuilder( 100 );
				sb.append( ( (Container) second ).getClass().getSimpleName() ).append( '{' );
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

	public String getExternalIp()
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

	public View findViewWithin( int start, final int end, final int acceptCVEFlags, final int acceptFlags )
	{
		final ViewBoundsChecker checker = (ViewBoundsChecker) second;
		final ViewBoundsHelper helper = (ViewBoundsHelper) first;
		final int childStart = helper.getParentStart(), childEnd = helper.getParentEnd();

		final int next = end > start ? 1 : -1;
		View acceptedView = null;
		for ( ; start != end; start += next )
		{
			final View child;
			switch ( helper.type )
			{
				case 0:
					child = helper.layoutManager.getChildAt( start );
					break;
				default:
					child = helper.layoutManager.getChildAt( start );
					break;
			}
			final int boundsStart = helper.getChildStart( child );
			final int boundsEnd = helper.getChildEnd( child );
			checker.rvStart = childStart;
			checker.rvEnd = childEnd;
			checker.childStart = boundsStart;
			checker.childEnd = boundsEnd;
			if ( acceptCVEFlags != 0 )
			{
				checker.flags = acceptCVEFlags;
				if ( checker.boundsMatch() )
				{
					return child; // fully visible view
				}
			}
			if ( acceptFlags != 0 )
			{
				checker.flags = acceptFlags;
				if ( checker.boundsMatch() )
				{
					acceptedView = child; // acceptable, but not fully visible
				}
			}
		}
		return acceptedView;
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

	public MultiTypeHolder( final ReviewClient remoteTool )
	{
		this( 0, new Handler( Looper.getMainLooper() ), remoteTool );
	}

	public MultiTypeHolder( final Container container )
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

	public MultiTypeHolder( final i0_2 frag )
	{
		this( 3, frag, new CopyOnWriteArrayList() );
	}

	public MultiTypeHolder( final ViewBoundsHelper helper )
	{
		this( 17, false );
		this.first = helper;
		final ViewBoundsChecker checker = new ViewBoundsChecker();
		checker.flags = 0;
		second = checker;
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

	public MultiTypeHolder( final SpanList adapter )
	{
		// The 20-slot array is the scratch space used by sortRange.
		this( 12, adapter, new Span[ 20 ] );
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
