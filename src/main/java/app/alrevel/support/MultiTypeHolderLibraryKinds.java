package app.alrevel.support;

/*
 * Kinds of MultiTypeHolder copied from library internals that no app code builds. Each needs
 * package-private classes or members of the real library (or Play Core, which is not served), so
 * this file stays out of the build (pom.xml excludes it; README names it):
 *   0  launchConfirmation, onComplete, ReviewClient form: Play Core review internals (not served)
 *   3  onPanel* and the fragment-manager form: FragmentLifecycleCallbacksDispatcher (package-private)
 *   17 isViewInBounds, findViewWithin: RecyclerView ViewBoundsCheck (package-private)
 *   18 popTransientInfo, clearFlag, removeEntry, setInfo: RecyclerView ViewInfoStore (package-private)
 *   19 onApplyWindowInsets: BottomSheetBehavior insets listener (private members)
 *   removeItems, removeRange: StaggeredGridLayoutManager LazySpanLookup (package-private)
 *   finishActionMode, prepareActionMode: AppCompatDelegateImpl ActionModeCallbackWrapperV9
 *   deliverResult: androidx.core.provider.CallbackWithHandler (package-private)
 *   parseConstraintSet: ConstraintLayoutStates (package-private, constraintlayout not used)
 * The fields and forms below are MultiTypeHolder's (kind, first, second).
 */

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.Xml;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.rennezo.alrevel.ARC2;

import androidx.fragment.app.i0_2;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import actionmode.ActionModeAdapter;
import actionmode.ActionModeData;
import actionmode.ActionModeWrapper;
import appcompat.CompatDelegate;
import appcompat.SyncListener;
import behavior.BehaviorHolder;
import common.Holder;
import constraint.ConstraintData;
import constraint.ConstraintSetParser;
import constraint.CustomAttributeParser;
import fonts.TypefaceResult;
import viewcompat.LayoutInfo;
import viewcompat.ViewPropertyAnimatorCompat;
import menu.MenuWrapper;
import menu.SupportMenu;
import recycler.ChildInfo;
import recycler.ViewBoundsChecker;
import recycler.ViewBoundsHelper;
import recycler.ViewInfoStore;
import recycler.RecyclerHolder;
import review.ReviewService;
import tasks.PendingTask;
import tasks.TaskListener;
import tasks.TaskSource;
import ui.FontCallback;
import ui.RelativePadding;

final class MultiTypeHolderLibraryKinds implements TaskListener, Holder
{
	public final int kind;
	public Object first, second;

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
							// Each constraint (a Guideline or Barrier too) is keyed by its view
							// id, so a later entry for the same id replaces the earlier one.
							if ( tagName.equalsIgnoreCase( "Constraint" ) || tagName.equalsIgnoreCase( "Guideline" ) || tagName.equalsIgnoreCase( "Barrier" ) )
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

	public MultiTypeHolder( final ReviewClient remoteTool )
	{
		this( 0, new Handler( Looper.getMainLooper() ), remoteTool );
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

	public WindowInsetsCompat onApplyWindowInsets( final View view, final WindowInsetsCompat windowInsets )
	{
		WindowInsetsCompat insets = windowInsets;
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
		}
		return insets;
	}
}
