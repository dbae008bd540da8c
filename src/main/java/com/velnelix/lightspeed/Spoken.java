/*
 * Exposes each row a host view draws as a virtual accessibility node, with ids, text, bounds and
 * focus taken from a Source. createAccessibilityNodeInfo builds the host node with one child per
 * row and a Button-like node per row. performAction turns reader focus and clicks into Source
 * calls and the matching events. The host calls focusMoved and readAgain when its own focus or
 * rows change, and keyClick to drop an OK key press the reader has already turned into a click.
 */
package com.velnelix.lightspeed;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;

/** The rows a view draws, as nodes a screen reader reads, follows and clicks. */
final class Spoken extends AccessibilityNodeProvider {
    /** The drawn rows: ids from 1, their text and bounds, and the focus they keep. */
    interface Source {
        void items(List<Integer> out);
        String text(int id);
        boolean bounds(int id, Rect out);
        int focused();
        void focus(int id);
        void click(int id);
    }

    private final View host;
    private final Source source;
    private final Rect rect = new Rect();
    /**
     * HOST_VIEW_ID here means no row holds the reader's focus.
     */
    private int accessibilityFocus = HOST_VIEW_ID;
    /**
     * Uptime of the last reader click, -1 when none is pending for keyClick.
     */
    private long clickedAt = -1;

    Spoken(View host, Source source) {
        this.host = host;
        this.source = source;
    }

    private List<Integer> items() {
        List<Integer> ids = new ArrayList<>();
        source.items(ids);
        return ids;
    }

    @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
        if (id == HOST_VIEW_ID) {
            AccessibilityNodeInfo info = new AccessibilityNodeInfo(host);
            host.onInitializeAccessibilityNodeInfo(info);
            for (int i : items()) info.addChild(host, i);
            return info;
        }
        // Ids of rows no longer drawn get no node.
        if (!items().contains(id)) return null;
        AccessibilityNodeInfo info = new AccessibilityNodeInfo(host, id);
        info.setParent(host);
        info.setPackageName(host.getContext().getPackageName());
        info.setClassName(android.widget.Button.class.getName());
        info.setText(source.text(id));
        if (source.bounds(id, rect)) {
            info.setBoundsInParent(rect);
            int[] at = new int[2];
            host.getLocationOnScreen(at);
            // Bounds in parent are relative to the host; shifting them by the host's screen
            // position gives screen bounds.
            rect.offset(at[0], at[1]);
            info.setBoundsInScreen(rect);
        }
        info.setVisibleToUser(true);
        info.setEnabled(true);
        info.setFocusable(true);
        info.setClickable(true);
        info.setFocused(id == source.focused());
        info.setAccessibilityFocused(id == accessibilityFocus);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        // Offers whichever focus action is valid next: clear on the focused row, take on the
        // others.
        info.addAction(id == accessibilityFocus
            ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return info;
    }

    @Override public boolean performAction(int id, int action, Bundle arguments) {
        if (id == HOST_VIEW_ID) return host.performAccessibilityAction(action, arguments);
        if (!items().contains(id)) return false;
        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                accessibilityFocus = id;
                // Drawn focus follows reader focus so both stay on the same row.
                source.focus(id);
                send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (accessibilityFocus == id) accessibilityFocus = HOST_VIEW_ID;
                send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLICK:
                source.focus(id);
                // Stamped before the click so keyClick can ignore the key press that produced this
                // click.
                clickedAt = SystemClock.uptimeMillis();
                send(id, AccessibilityEvent.TYPE_VIEW_CLICKED);
                source.click(id);
                return true;
            default:
                return false;
        }
    }

    /** The drawn focus moved (or the screen changed): the reader follows it. */
    void focusMoved() {
        int id = source.focused();
        // Reader focus moves along only while a row already holds it; with focus on the host it
        // stays there.
        if (accessibilityFocus != HOST_VIEW_ID) accessibilityFocus = id;
        send(id, AccessibilityEvent.TYPE_VIEW_FOCUSED);
        readAgain();
    }

    /** The rows changed: the reader reads the list again. */
    void readAgain() {
        send(HOST_VIEW_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Whether a key's OK press may activate the row: false once, right after the screen reader
     * clicked the row itself for that same press.
     */
    boolean keyClick() {
        long at = clickedAt;
        clickedAt = -1;
        // A reader click at 1000 ms and the OK press at 1200 ms give 200, not over 500, so false;
        // clickedAt is already reset, so the next press returns true.
        return at < 0 || SystemClock.uptimeMillis() - at > 500;
    }

    private void send(int id, int type) {
        AccessibilityManager am = host.getContext().getSystemService(AccessibilityManager.class);
        ViewParent parent = host.getParent();
        // No event is sent while accessibility is off or the host is detached.
        if (am == null || !am.isEnabled() || parent == null) return;
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.setPackageName(host.getContext().getPackageName());
        e.setSource(host, id);
        if (id != HOST_VIEW_ID) e.getText().add(source.text(id));
        else e.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        parent.requestSendAccessibilityEvent(host, e);
    }
}
