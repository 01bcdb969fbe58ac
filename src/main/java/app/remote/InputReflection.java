package app.remote;

import android.hardware.input.InputManager;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up platform members that may be absent on a given API level; callers must check for null
 * or -1 before use.
 */
public abstract class InputReflection {
   public static final Method setCursorVisibilityMethod;
   public static int axisRelativeX;
   public static int axisRelativeY;

    static {
        Method method = null;
        // -1 marks an axis the platform does not define.
        axisRelativeX = -1;
        axisRelativeY = -1;

        try {
            // Stays null when InputManager has no setCursorVisibility(boolean) method.
            method = InputManager.class.getMethod("setCursorVisibility", Boolean.TYPE);
        } catch (NoSuchMethodException e) {
        }

        setCursorVisibilityMethod = method;

        try {
            Field field = MotionEvent.class.getField("AXIS_RELATIVE_X");

            try {
                axisRelativeX = (Integer) field.get(null);
            } catch (IllegalAccessException e) {
            }
        } catch (NoSuchFieldException e) {
        }

        try {
            Field field = MotionEvent.class.getField("AXIS_RELATIVE_Y");

            try {
                axisRelativeY = (Integer) field.get(null);
            } catch (IllegalAccessException e) {
            }
        } catch (NoSuchFieldException e) {
        }

    }
}
