// Stand-in for a Capacitor plugin's lazy view factory: kind 1 makes the holder's content view.
package com.capacitorjs.plugins.filesystem;

import android.app.Activity;
import android.widget.FrameLayout;

import app.core.TypedHolder;
import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0<Object> {
    private final int kind;
    private final TypedHolder holder;

    public a_2(int kind, TypedHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public Object invoke() {
        return new FrameLayout((Activity) holder.target);
    }
}
