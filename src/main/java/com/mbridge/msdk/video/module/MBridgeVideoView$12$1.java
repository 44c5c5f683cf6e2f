/*
 * Click listener that, on each click, passes the outer video view reached through parent and the
 * fixed label "video_play_click" to a static MBridgeVideoView method.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ClickListener;

final class MBridgeVideoView$12$1 extends ClickListener {
    final MBridgeVideoView$12 parent;

    MBridgeVideoView$12$1(MBridgeVideoView$12 o) {
        super();

        // Stored so handleClick can reach the outer video view through parent.this$0.
        parent = o;
    }

    @Override
    protected final void handleClick(View view) {
        MBridgeVideoView.access$68600(parent.this$0, "video_play_click");
    }
}
