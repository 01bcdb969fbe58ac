package app.dialog;

/*
 * Kinds of TaskRunner copied from library internals that no app code builds. Each needs
 * package-private members of the real library, so this file stays out of the build (pom.xml
 * excludes it; README names it):
 *   18 RecyclerView FastScroller hide runnable (FastScroller is package-private)
 *   19 RecyclerView item-animator runner (mItemAnimator, mPostedAnimatorRunner and
 *      DefaultItemAnimator's pending lists are not public)
 *   20 StaggeredGridLayoutManager checkForGaps runnable (checkForGaps is package-private)
 *   24 ActivityCompat.recreate runnable (androidx.core.app.ActivityRecreator is package-private)
 *   25 ViewPager end-scroll runnable (setScrollState and populate are package-private)
 * The fields are TaskRunner's (action, target).
 */

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import android.animation.ValueAnimator;
import android.view.ViewPropertyAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;
import app.compat.ActivityRecreator;
import app.recycler.BaseItemAnimator;
import app.recycler.ListItemAnimator;
import app.recycler.PendingAnimationRunner;
import app.recycler.PendingChange;
import app.recycler.PendingMove;
import app.recycler.RecyclerHolder;
import app.recycler.RemoveAnimationListener;
import app.recycler.ScrollbarAnimator;

final class TaskRunnerLibraryKinds implements Runnable {
    public final int action;

    public final Object target;

    TaskRunnerLibraryKinds(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (action) {
            case 18:
                ScrollbarAnimator animator = (ScrollbarAnimator) target;
                ValueAnimator valueAnimator = animator.fadeAnimator;
                int i = animator.animationState;
                // Only state 1 cancels the running fade before restarting it; state 2 restarts
                // directly. Both go to state 3 and fade from the current value to 0 over 500 ms,
                // and any other state leaves the animator alone.
                switch (i) {
                    case 1:
                        valueAnimator.cancel();
                }
                if (i == 1 || i == 2) {
                    animator.animationState = 3;
                    // The fade starts from the current animated value so the scrollbar does not
                    // jump back to full opacity.
                    valueAnimator.setFloatValues(new float[]{((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f});
                    valueAnimator.setDuration(500L);
                    valueAnimator.start();
                    break;
                } else {
                    break;
                }
            case 19: {
                RecyclerView recyclerView = (RecyclerView) target;
                BaseItemAnimator baseAnimator = recyclerView.mItemAnimator;
                if (baseAnimator != null) {
                    ListItemAnimator itemAnimator = (ListItemAnimator) baseAnimator;
                    long removeDuration = itemAnimator.removeDuration;
                    ArrayList pendingRemovals = itemAnimator.pendingRemovals;
                    boolean removalsEmpty = pendingRemovals.isEmpty();
                    ArrayList pendingMoves = itemAnimator.pendingMoves;
                    boolean movesEmpty = pendingMoves.isEmpty();
                    ArrayList pendingChanges = itemAnimator.pendingChanges;
                    boolean changesEmpty = pendingChanges.isEmpty();
                    ArrayList pendingAdditions = itemAnimator.pendingAdditions;
                    boolean additionsEmpty = pendingAdditions.isEmpty();
                    // Removals start first; moves and changes wait removeDuration when any removal
                    // is running, and additions wait until removals and the longer of the move and
                    // change animations have run.
                    if (!removalsEmpty || !movesEmpty || !additionsEmpty || !changesEmpty) {
                        int size = pendingRemovals.size();
                        for (int index = 0; index < size; index++) {
                            RecyclerHolder holder = (RecyclerHolder) pendingRemovals.get(index);
                            View view = holder.itemView;
                            ViewPropertyAnimator animation = view.animate();
                            itemAnimator.removeAnimations.add(holder);
                            animation.setDuration(removeDuration).alpha(0.0f)
                                    .setListener(new RemoveAnimationListener(itemAnimator, holder, animation, view))
                                    .start();
                        }
                        pendingRemovals.clear();
                        if (!movesEmpty) {
                            // The batch is copied before the pending list is cleared, so the
                            // delayed runner keeps its own items while new pending moves can
                            // collect.
                            ArrayList moves = new ArrayList<>();
                            moves.addAll(pendingMoves);
                            itemAnimator.movesList.add(moves);
                            pendingMoves.clear();
                            Runnable moveRunner = new PendingAnimationRunner(itemAnimator, moves, 0);
                            if (removalsEmpty) {
                                moveRunner.run();
                            } else {
                                ((PendingMove) moves.get(0)).holder.itemView.postOnAnimationDelayed(moveRunner, removeDuration);
                            }
                        }
                        if (!changesEmpty) {
                            ArrayList changes = new ArrayList<>();
                            changes.addAll(pendingChanges);
                            itemAnimator.changesList.add(changes);
                            pendingChanges.clear();
                            Runnable changeRunner = new PendingAnimationRunner(itemAnimator, changes, 1);
                            if (removalsEmpty) {
                                changeRunner.run();
                            } else {
                                ((PendingChange) changes.get(0)).oldHolder.itemView.postOnAnimationDelayed(changeRunner, removeDuration);
                            }
                        }
                        if (!additionsEmpty) {
                            ArrayList additions = new ArrayList<>();
                            additions.addAll(pendingAdditions);
                            itemAnimator.additionsList.add(additions);
                            pendingAdditions.clear();
                            Runnable additionRunner = new PendingAnimationRunner(itemAnimator, additions, 2);
                            if (removalsEmpty && movesEmpty && changesEmpty) {
                                additionRunner.run();
                            } else {
                                long removeDelay = removalsEmpty ? 0L : removeDuration;
                                long moveDelay = movesEmpty ? 0L : itemAnimator.moveDuration;
                                long changeDelay = changesEmpty ? 0L : itemAnimator.changeDuration;
                                // For example, removeDuration 120 with moveDuration 250 and
                                // changeDuration 250 delays additions by 120 + max(250, 250) = 370
                                // ms; an empty group counts as 0.
                                long delay = removeDelay + Math.max(moveDelay, changeDelay);
                                View firstView = ((RecyclerHolder) additions.get(0)).itemView;
                                firstView.postOnAnimationDelayed(additionRunner, delay);
                            }
                        }
                    }
                }
                // Clearing this flag lets the view post the next animator run; it is reset even
                // when there is no item animator.
                recyclerView.mPostedAnimatorRunner = false;
                break;
            }
            case 20:
                ((StaggeredGridLayoutManager) target).checkForGaps();
                break;
            case 24:
                Activity activity = (Activity) target;
                // activity.recreate() is called only when ActivityRecreator.recreate returns
                // false, and a finishing activity is never recreated.
                if (!activity.isFinishing() && !ActivityRecreator.recreate(activity))
                    activity.recreate();
                break;
            case 25:
                ViewPager viewPager = (ViewPager) target;
                viewPager.setScrollState(0);
                viewPager.populate();
                break;
        }
    }
}
