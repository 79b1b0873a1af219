/*
 * Accessibility service that publishes itself through the static instance while it is bound, so
 * other code can reach it to enter text and go to the home screen. findEditableNode walks a node
 * tree depth-first and returns the first editable node.
 */
package com.haitao.airmirror;

import android.accessibilityservice.*;
import android.content.*;
import android.view.accessibility.*;

/** 无障碍服务：替控制端输入文字、回到桌面。 */
public class ControlAccessibilityService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onUnbind. It is volatile so a write made here is
     * seen by other threads without locking.
     */
    public static volatile ControlAccessibilityService instance;
    private volatile boolean active;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        active = true;
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        active = false;
        instance = null;
        return super.onUnbind(intent);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Pre-order search: returns root itself if it is editable, otherwise the first match in child
     * order. A null root, or a tree with no editable node, gives null.
     */
    public static AccessibilityNodeInfo findEditableNode(AccessibilityNodeInfo root) {
        if (root == null) return null;
        if (root.isEditable()) return root;
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo found = findEditableNode(root.getChild(i));
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
