/*
 * When run, passes a key/value pair to the activity, and skips the call if either string is null.
 */
package app.remote;

import com.rennezo.alrevel.ARC2;

public final class KeyValueRunnable implements Runnable {
    public final int caseId;
    public final ARC2 activity;
    public final String key;
    public final String value;

    /**
     * kind is stored as caseId and selects the branch in run.
     */
    public KeyValueRunnable(ARC2 activity, String key, String value, int kind) {
        caseId = kind;
        this.activity = activity;
        this.key = key;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Case 0 and every other caseId make the same null-checked call, so the kind given to the
        // constructor does not change the outcome.
        switch (caseId) {
            case 0:
                String key = this.key;
                if (key != null) {
                    String value = this.value;
                    if (value != null) {
                        activity.applyKeyValue(key, value);
						return;
                    }
                    return;
                }
                return;
            default:
                String otherKey = this.key;
                if (otherKey != null) {
                    String otherValue = this.value;
                    if (otherValue != null) {
                        activity.applyKeyValue(otherKey, otherValue);
						return;
                    }
                    return;
                }
                return;
        }
    }
}
