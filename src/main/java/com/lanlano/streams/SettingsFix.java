/*
 * Adds D-pad handling to a settings screen and picks its starting focus. focus() reads the
 * activity's "body" field by reflection, has wire() put key listeners on header rows (children
 * tagged with a "section:" prefix), then requests focus on the first candidate that accepts it.
 * Listeners look up the header's position when a key arrives, so they keep working if rows shift.
 * Headers added after wire() get no listener. Every failure is swallowed.
 */
package com.lanlano.streams;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * SettingsFix: a D-pad focus helper for a settings body that is a flat list
 * of groups, each group being a header row (tagged "section:") followed by
 * the group's items.
 *
 * Everything is guarded so that if the activity isn't what we expect (no
 * "body" group, no "section:" tags) this is a no-op.
 */
public final class SettingsFix {

    private SettingsFix() {
    }

    /**
     * Wires D-pad key handling onto every group header in the settings body,
     * then focuses the preferred view, otherwise the first focusable header,
     * otherwise the body itself.
     */
    public static void focus(Activity activity, View preferred) {
        try {
            ViewGroup body = body(activity);
            if (body != null) {
                wire(body);
            }
            // Listeners are attached before any focus request, so a header that gets focus here
            // already handles keys. A preferred view still wins when no body was found.
            if (preferred != null && preferred.requestFocus()) {
                return;
            }
            if (body != null) {
                for (int i = 0; i < body.getChildCount(); i++) {
                    View v = body.getChildAt(i);
                    if (isHeader(v) && v.requestFocus()) {
                        return;
                    }
                }
                // This runs only when no header child accepts focus.
                body.requestFocus();
            }
        } catch (Throwable ignored) {
        }
    }

    private static ViewGroup body(Activity activity) {
        try {
            // getDeclaredField searches only the activity's own runtime class, so a field declared
            // in a superclass throws and yields null.
            Field f = activity.getClass().getDeclaredField("body");
            f.setAccessible(true);
            Object o = f.get(activity);
            // A null value or a non-ViewGroup value also gives null, which makes focus() skip
            // wiring.
            return o instanceof ViewGroup ? (ViewGroup) o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isHeader(View v) {
        // A null view or a tag that is not a String counts as not a header.
        Object t = v == null ? null : v.getTag();
        return t instanceof String && ((String) t).startsWith("section:");
    }

    /**
     * Sets an OnKeyListener on every group header in the settings body.
     *
     * DOWN, from a header: focus the first visible focusable among the rows
     * of its own group. UP, from a header: focus the bottom-most visible
     * focusable of the group above. If nothing matches before the next
     * header, the event is left alone and normal focus navigation takes over.
     */
    private static void wire(ViewGroup body) {
        for (int i = 0; i < body.getChildCount(); i++) {
            View header = body.getChildAt(i);
            if (!isHeader(header)) {
                continue;
            }
            header.setOnKeyListener((v, key, ev) -> {
                // Key-up events and the repeats of other keys return false, so they are never
                // consumed here.
                if (ev.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // The index is read at event time rather than captured from i, so it stays correct
                // after children are inserted or removed.
                int self = body.indexOfChild(v);
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    for (int j = self + 1; j < body.getChildCount(); j++) {
                        View next = body.getChildAt(j);
                        if (isHeader(next)) {
                            // Reaching the next header means this group has no visible focusable
                            // row, so default navigation handles the key.
                            return false;
                        }
                        View first = first(next);
                        if (first != null) {
                            // If the target refuses focus, false lets the framework move focus
                            // instead.
                            return first.requestFocus();
                        }
                    }
                    return false;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    // Scanning upward, the first row with a focusable is the lowest row of the
                    // group above. Its header ends the search without being chosen.
                    for (int j = self - 1; j >= 0; j--) {
                        View prev = body.getChildAt(j);
                        if (isHeader(prev)) {
                            return false;
                        }
                        View last = last(prev);
                        if (last != null) {
                            return last.requestFocus();
                        }
                    }
                }
                return false;
            });
        }
    }

    /** First focusable under v in FOCUS_DOWN order, or null if v is not visible or has none. */
    private static View first(View v) {
        ArrayList<View> out = new ArrayList<>();
        // Rows that are INVISIBLE or GONE give no candidates, so callers move on to the next row.
        if (v.getVisibility() == View.VISIBLE) {
            v.addFocusables(out, View.FOCUS_DOWN);
        }
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Bottom-most focusable under v by on-screen position, leftmost within
     * that row (positions within 4px vertically count as one row), or null.
     */
    private static View last(View v) {
        ArrayList<View> out = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            v.addFocusables(out, View.FOCUS_UP);
        }
        int[] at = new int[2];
        View pick = null;
        int top = Integer.MIN_VALUE;
        int left = Integer.MAX_VALUE;
        for (View c : out) {
            c.getLocationOnScreen(at);
            // A candidate is skipped unless it sits more than 4px below the current pick, or is
            // within 4px of it and further left. With a pick at (10,500): (0,502) replaces it,
            // (0,300) is skipped, and (50,600) replaces it.
            if (at[1] <= top + 4 && (Math.abs(at[1] - top) > 4 || at[0] >= left)) {
                continue;
            }
            top = at[1];
            left = at[0];
            pick = c;
        }
        return pick;
    }

}
