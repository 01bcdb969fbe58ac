package androidx.activity;

/*
 * Kinds 0-4 and 6-9 of b, copied from AndroidX internals that no app code posts (ComponentActivity
 * back press, a fragment view transition end, DialogFragment dismiss, FragmentManager
 * execPendingActions, DrawerArrowDrawable, AutoScrollHelper, DropDownListView, Toolbar's
 * ActionMenuPresenter, ViewDragHelper). They use package-private members of those libraries under
 * obfuscated names, so this file stays out of the build (pom.xml excludes it; README names it).
 * The fields are b's (b = kind, c = payload).
 */

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.i0_2;
import androidx.fragment.app.o_2;
import d.j_2;

import java.util.WeakHashMap;

final class BLibraryKinds implements Runnable {
    public final int b;

    public final Object c;

    BLibraryKinds(int b, Object c) {
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        switch (this.b) {
            case 0:
                try {
                    f_2.c((j_2) this.c);
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                }
                break;
            case 1: {
                androidx.fragment.app.f_2 onStartTask = (androidx.fragment.app.f_2) this.c;
                onStartTask.a.endViewTransition(onStartTask.b);
                onStartTask.c.d();
                break;
            }
            case 2: {
                o_2 dismissDialogTask = (o_2) this.c;
                dismissDialogTask.T.onDismiss(dismissDialogTask.b0);
                break;
            }
            case 3: {
                i0_2 fragmentManager = (i0_2) this.c;
                fragmentManager.x(true);
                break;
            }
            case 4: {
                f.e_2 drawable = (f.e_2) this.c;
                drawable.a(true);
                drawable.invalidateSelf();
                break;
            }
            case 6: {
                j0.c_2 helper = (j0.c_2) this.c;
                k.c1_2 target = helper.d;
                j0.a_2 scroller = helper.b;
                if (helper.p) {
                    if (helper.n) {
                        helper.n = false;
                        helper.b.e = AnimationUtils.currentAnimationTimeMillis();
                        helper.b.g = -1L;
                        helper.b.f = helper.b.e;
                        scroller.h = 0.5F;
                    }

                    if ((scroller.g <= 0L || AnimationUtils.currentAnimationTimeMillis() <= scroller.g + scroller.i) && helper.e()) {
                        if (helper.o) {
                            helper.o = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0F, 0.0F, 0);
                            target.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }

                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }

                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.a(now);
                        float fourValue = 4.0F * value;
                        long elapsed = now - scroller.f;
                        scroller.f = now;
                        float delta = (float) elapsed * (-4.0F * value * value + fourValue);
                        int scrollBy = (int) (delta * scroller.d);
                        helper.r.scrollListBy(scrollBy);
                        WeakHashMap animatorMap = g0.s_2.a;
                        target.postOnAnimation(this);
                    } else {
                        helper.p = false;
                    }
                }
                break;
            }
            case 7: {
                k.c1_2 listView = (k.c1_2) this.c;
                listView.n = null;
                listView.drawableStateChanged();
                break;
            }
            case 8: {
                ActionMenuView menuView = ((Toolbar) this.c).b_2;
                if (menuView != null) {
                    k.j_2 presenter = menuView.u;
                    if (presenter != null) {
                        presenter.l();
                    }
                }
                break;
            }
            case 9:
                ((m0.e_2) this.c).n(0);
                break;
        }
    }
}
